/*
 * A download job that gathers the body in a ByteArrayOutputStream made in OnStart and grown with
 * each chunk. On Downloaded the whole array goes to the FinishedCallback and ReportFinished is not
 * called here, so the callback makes the final report; any other result is reported with 0 as
 * metadata.
 */
package com.lanlerel.ZenPinball;

import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Collects the body in memory. A completed download hands the bytes to the FinishedCallback, which
 * reports them; any other end is reported here once with its RESULT_ code.
 */
public class FileDownloaderToMemoryJob extends FileDownloaderJobBase
{
    /**
     * Gets the full body once, and only after a completed download.
     */
    public interface FinishedCallback
    {
        void OnFinished(byte[] buffer);
    }

    private FinishedCallback        m_Callback;
    private ByteArrayOutputStream   m_Buffer;
    private boolean                 m_Started;

    public FileDownloaderToMemoryJob(FileDownloaderService service, String url, byte[] postData, int callbackId, FinishedCallback callback)
    {
        super(service, url, null, postData, callbackId);
        m_Callback = callback;
    }

    protected void OnStart() throws Exception
    {
        m_Started = true;
        m_Buffer = new ByteArrayOutputStream();
    }

    protected void OnChunkReceived(byte data[], int count) throws Exception
    {
        m_Buffer.write(data, 0, count);
    }

    protected void OnFinished(eResult result, String msg)
    {
        // Before OnStart this is the base constructor's malformed URL: the job still runs, fails
        // for want of a URL and reports the error from run().
        if(!m_Started)
        {
            return;
        }

        Log.d("FileDownloader", "FileDownloaderToMemoryJob.OnFinished: " + result + " " + msg);

        if(result == eResult.Downloaded)
        {
            // toByteArray returns a copy, so the callback may keep the array.
            m_Callback.OnFinished(m_Buffer.toByteArray());
            return;
        }

        ReportFinished(result, 0);
    }
}
