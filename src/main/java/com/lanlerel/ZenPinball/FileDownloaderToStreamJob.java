/*
 * A download job that keeps nothing. Each chunk is copied into a FileDownloaderResponse and sent
 * at once with status 0 on the job's callback id, and the end goes through ReportFinished with 0
 * as metadata. Native code therefore gets several calls on one id: the chunks, then the end.
 */
package com.lanlerel.ZenPinball;

import android.util.Log;

import com.lanlerel.px.JniLib;

import java.util.Arrays;

/**
 * Hands each chunk to native code as it arrives (RESULT_CHUNK, the byte count in m_MetaData),
 * then the end with its RESULT_ code.
 */
public class FileDownloaderToStreamJob extends FileDownloaderJobBase
{
    private boolean m_Started;

    public FileDownloaderToStreamJob(FileDownloaderService service, String url, String[] headers, byte[] postData, int callbackId)
    {
        super(service, url, headers, postData, callbackId);
    }

    protected void OnStart() throws Exception
    {
        m_Started = true;
    }

    protected void OnChunkReceived(byte data[], int count) throws Exception
    {
        // The buffer is reused for the next read, so the engine gets its own copy.
        FileDownloaderResponse fileDownloaderResponse = new FileDownloaderResponse();
        fileDownloaderResponse.m_Response = RESULT_CHUNK;
        fileDownloaderResponse.m_MetaData = count;
        // copyOf with count trims the copy to the valid bytes: a 4096-byte buffer holding 100
        // bytes yields a 100-byte array.
        fileDownloaderResponse.m_Data = Arrays.copyOf(data, count);

        JniLib.onRequestCompleted(m_CallbackId, 0, fileDownloaderResponse);
    }

    protected void OnFinished(eResult result, String msg)
    {
        // Before OnStart this is the base constructor's malformed URL: the job still runs, fails
        // for want of a URL and reports the error from run().
        if(!m_Started)
        {
            return;
        }

        Log.d("FileDownloader", "FileDownloaderToStreamJob.OnFinished: " + result + " " + msg);

        ReportFinished(result, 0);
    }
}
