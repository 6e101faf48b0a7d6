/*
 * Runs one HTTP request on its own thread and streams the response body to subclass hooks. The
 * constructor rewrites and parses the URL and keeps the headers, body and callback id; run() holds
 * a partial wake lock, calls OnStart, sends headers and any POST body, reports the total size and
 * the running downloaded size to native code, and passes each chunk to OnChunkReceived. Success,
 * an HTTP error status, cancellation and exceptions each end in an OnFinished call with an
 * eResult. run's finally block releases the wake lock and then calls the service's
 * finishedDownload so the service can free the job's slot.
 */
package com.lanlerel.ZenPinball;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.lanlerel.px.JniLib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FileDownloaderJobBase extends Thread
{
    /**
     * Codes 0 to 3 are final statuses chosen by ReportFinished; RESULT_DOWNLOADED_SIZE and
     * RESULT_TOTAL_SIZE go out as m_Response with status 0 while data is still arriving.
     */
    public static final int RESULT_OK               = 0;
    public static final int RESULT_ERROR            = 1;
    public static final int RESULT_NOT_FOUND        = 2;
    public static final int RESULT_CANCELLED        = 3;
    public static final int RESULT_DOWNLOADED_SIZE  = 4;
    public static final int RESULT_TOTAL_SIZE       = 5;
    public static final int RESULT_CHUNK            = 6;

    /**
     * Outcome handed to OnFinished; ReportFinished maps it to a RESULT_ code, with Error reaching
     * RESULT_ERROR through the switch's default.
     */
    public enum eResult
    {
        Downloaded,
        NotFound,
        Cancelled,
        Error
    }

    private FileDownloaderService   m_DownloaderService;
    private String[]                m_Headers;
    private byte[]                  m_PostData;
    private URL                     m_Url;
    /**
     * Volatile because cancelJob is called from the service's caller thread while run() reads the
     * flag on the job thread.
     */
    private volatile boolean        m_Cancelled;
    /**
     * Also the job's key in the service's maps; a value of -1 suppresses the size and progress
     * reports.
     */
    protected int                   m_CallbackId;

    public FileDownloaderJobBase(FileDownloaderService fileDownloaderService, String url, String[] headers, byte[] postData, int callbackId)
    {
        try
        {
            m_DownloaderService = fileDownloaderService;
            // Set before the URL is parsed, so a malformed URL's error reaches the engine (and the
            // service's maps) under this id.
            m_CallbackId = callbackId;
            String requestUrl = url;
            // lanlerel.com hosts are always requested over https on the default port
            if(url.startsWith("http://") && url.contains("lanlerel.com"))
            {
                requestUrl = url.replace("http://", "https://");
                Pattern p = Pattern.compile(":\\d+");
                Matcher matcher = p.matcher(requestUrl);
                requestUrl = matcher.replaceFirst("");
            }

            Log.d("FileDownloader", "FileDownloaderJobBase: " + requestUrl);

            m_Url = new URL(requestUrl);
            m_Headers = headers;
            m_PostData = postData;
            m_Cancelled = false;
        }
        catch (MalformedURLException e)
        {
            // Reports the URL as passed in, before any rewrite.
            OnFinished(eResult.Error, "MalformedURL: " + url);
        }
    }

    public void cancelJob()
    {
        m_Cancelled = true;
    }

    public int getJobId()
    {
        return m_CallbackId;
    }

    public void run()
    {
        // The lock is tagged with the concrete subclass name; a failed acquire is ignored, so the
        // download still runs without it.
        PowerManager pm = (PowerManager) m_DownloaderService.GetActivity().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        try
        {
            wl.acquire();
        }
        catch(Exception e)
        {
        }
        InputStream input = null;
        HttpURLConnection connection = null;
        // True only when the read loop reaches end of stream with no cancel and no exception; the
        // finally block uses it to send Downloaded after cleanup.
        boolean completed = false;
        try
        {
            OnStart();

            connection = (HttpURLConnection)m_Url.openConnection();

            // set given request headers
            if(m_Headers != null && m_Headers.length > 0)
            {
                for(String header : m_Headers)
                {
                    // Splits at the first colon, so "Authorization: Bearer a:b" gives name
                    // "Authorization" and value "Bearer a:b"; a header with no colon makes
                    // substring throw, which ends the job through the Error path.
                    int index = header.indexOf(':');
                    connection.addRequestProperty(header.substring(0, index).trim(), header.substring(index + 1).trim());
                }
            }

            // set post data if provided
            if(m_PostData != null && m_PostData.length > 0)
            {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");

                // The body must be written before getResponseCode, which sends the request and
                // reads the reply.
                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                output.write(m_PostData);
                output.flush();
                output.close();
            }

            int responseCode = connection.getResponseCode();
            // Every 2xx and 3xx code is accepted; anything else, e.g. 404 or 500, is reported as
            // NotFound with "HTTP Error: 404", not as Error.
            if(responseCode < 200 || responseCode > 399)
            {
                OnFinished(eResult.NotFound, "HTTP Error: " + responseCode);
                return;
            }

            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as the total size.
            int size = connection.getContentLength();
            if(m_CallbackId != -1)
            {
                FileDownloaderResponse fileDownloaderResponse = new FileDownloaderResponse();
                fileDownloaderResponse.m_Response = RESULT_TOTAL_SIZE;
                fileDownloaderResponse.m_MetaData = size;
                fileDownloaderResponse.m_Data = null;

                // Status 0 marks this as a progress message rather than a final result.
                JniLib.onRequestCompleted(m_CallbackId, 0, fileDownloaderResponse);
            }

            input = connection.getInputStream();
            byte data[] = new byte[4096];
            int count;
            long total = 0;

            while((count = input.read(data)) != -1)
            {
                // Checked only after a read returns, so a blocked read delays cancellation and the
                // chunk just read is dropped without reaching OnChunkReceived.
                if (m_Cancelled)
                {
                    OnFinished(eResult.Cancelled, "Cancelled");
                    return;
                }

                // A long running count, so reads of 4096 and then 1000 bytes report 4096 and then
                // 5096.
                total += count;
                if(m_CallbackId != -1)
                {
                    FileDownloaderResponse fileDownloaderResponse = new FileDownloaderResponse();
                    fileDownloaderResponse.m_Response = RESULT_DOWNLOADED_SIZE;
                    fileDownloaderResponse.m_MetaData = total;
                    fileDownloaderResponse.m_Data = null;

                    JniLib.onRequestCompleted(m_CallbackId, 0, fileDownloaderResponse);
                }

                // The same 4096-byte buffer is refilled on every pass and only its first count
                // bytes are valid, so a subclass must copy what it keeps.
                OnChunkReceived(data, count);
            }

            completed = true;
        }
        catch (Exception e)
        {
            OnFinished(eResult.Error, "Exception: " + e.getClass().getSimpleName() + " Msg: " + e.getMessage());
        }
        finally
        {
            // Nested so the wake lock release and finishedDownload still run if disconnect or
            // OnFinished throws.
            try
            {
                try
                {
                    if(input != null)
                    {
                        input.close();
                    }
                }
                catch (IOException ignored)
                {
                }

                if(connection != null)
                {
                    connection.disconnect();
                }

                // completion is reported only after the connection has been released
                if(completed)
                {
                    OnFinished(eResult.Downloaded, "completed");
                }
            }
            finally
            {
                try
                {
                    wl.release();
                } catch(Exception e)
                {
                }

                // Called last, once every callback for this job has been sent.
                m_DownloaderService.finishedDownload(this);
            }
        }
    }

    /**
     * Reports an end to native code once: its RESULT_ code, both as the status and in the
     * response, with metaData beside it.
     */
    protected void ReportFinished(eResult result, long metaData)
    {
        FileDownloaderResponse fileDownloaderResponse = new FileDownloaderResponse();
        switch(result)
        {
            case Downloaded:    fileDownloaderResponse.m_Response = RESULT_OK; break;
            case NotFound:      fileDownloaderResponse.m_Response = RESULT_NOT_FOUND; break;
            case Cancelled:     fileDownloaderResponse.m_Response = RESULT_CANCELLED; break;
            default:            fileDownloaderResponse.m_Response = RESULT_ERROR; break;
        }
        fileDownloaderResponse.m_MetaData = metaData;
        fileDownloaderResponse.m_Data = null;

        // Unlike the progress calls, the status argument here equals m_Response.
        JniLib.onRequestCompleted(m_CallbackId, fileDownloaderResponse.m_Response, fileDownloaderResponse);
    }

    /**
     * OnStart runs on the job thread before the connection opens; if it throws, the job ends
     * through the Error path.
     */
    protected abstract void OnStart() throws Exception;
    protected abstract void OnChunkReceived(byte data[], int count) throws Exception;
    /**
     * Usually called on the job thread, but a malformed URL makes the constructor call it on the
     * creating thread.
     */
    protected abstract void OnFinished(eResult result, String msg);
}
