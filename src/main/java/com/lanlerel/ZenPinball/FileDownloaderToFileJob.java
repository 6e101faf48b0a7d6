/*
 * A download job whose body goes to a file. OnStart opens the output at m_Path and each chunk is
 * written as it arrives. OnFinished closes the stream, deletes the file unless the result is
 * Downloaded, and reports with the file handle. m_Started records that OnStart has run.
 */
package com.lanlerel.ZenPinball;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the body to m_Path. The end is reported once, with the RESULT_ code and the file handle
 * in m_MetaData; a download that did not complete leaves no file behind.
 */
public class FileDownloaderToFileJob extends FileDownloaderJobBase
{
    private String              m_Path;
    /**
     * Handed back to native code in the report so it can match the file; nothing is opened with
     * it.
     */
    private int                 m_FileHandle;
    private FileOutputStream    m_FOS;
    private boolean             m_Started;

    public FileDownloaderToFileJob(FileDownloaderService service, String url, String path, byte[] postData, int fileHandle, int callbackId)
    {
        super(service, url, null, postData, callbackId);
        m_Path = path;
        m_FileHandle = fileHandle;
    }

    protected void OnStart() throws Exception
    {
        m_Started = true;
        // Overwrites any file already at m_Path.
        m_FOS = new FileOutputStream(m_Path);
    }

    protected void OnChunkReceived(byte data[], int count) throws Exception
    {
        m_FOS.write(data, 0, count);
    }

    protected void OnFinished(eResult result, String msg)
    {
        // Before OnStart this is the base constructor's malformed URL: the job still runs, fails
        // for want of a URL and reports the error from run().
        if(!m_Started)
        {
            return;
        }

        Log.d("FileDownloader", "FileDownloaderToFileJob.OnFinished: " + result + " " + msg);

        if(m_FOS != null)
        {
            try
            {
                m_FOS.close();
            }
            catch (IOException e)
            {
                // A failed close turns even a finished download into an error, and the file is
                // then deleted below.
                result = eResult.Error;
            }
        }

        if(result != eResult.Downloaded)
        {
            new File(m_Path).delete();
        }

        ReportFinished(result, m_FileHandle);
    }
}
