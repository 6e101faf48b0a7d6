/*
 * Turns native download requests into FileDownloaderJobBase threads and schedules them. Up to
 * MAX_PARALLEL_DOWNLOADS jobs run at once and are tracked in jobs by callback id; further jobs
 * wait in waitingJobs until finishedDownload, which each job calls as its run ends, frees a slot
 * and starts one. Memory jobs send their body to native code through a FinishedCallback, while
 * picture jobs decode the body and send a packed RGBA pixel buffer instead. cancelDownload flags a
 * running job, or starts a waiting one flagged so that it ends through its own run. The scheduling
 * methods are synchronized on the service because jobs call back from their own threads.
 */
package com.lanlerel.ZenPinball;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import com.lanlerel.Interfaces.FileDownloaderInterface;
import com.lanlerel.px.JniLib;
import com.lanlerel.px.PXActivity;

import java.nio.ByteBuffer;

public class FileDownloaderService extends FileDownloaderInterface {
    private static final int MAX_PARALLEL_DOWNLOADS = 4;

    private static final String TAG = "FileDownloader";

    /**
     * Keyed by callback id; SparseArray.put replaces an entry with the same key, so a second job
     * with a reused id hides the first.
     */
    private SparseArray<FileDownloaderJobBase> jobs = new SparseArray<>();
    private SparseArray<FileDownloaderJobBase> waitingJobs = new SparseArray<>();

    public PXActivity GetActivity() {
        return m_Activity;
    }

    @Override
    public String getTypeName() {
        return "FileDownloaderInterface";
    }

    @Override
    public void downloadToFile(String url, String path, String headers, int fileHandle, int callbackId) {
        FileDownloaderJobBase job;
        // The header string is turned into bytes with the platform default charset before it
        // reaches the to-file job.
        job = new FileDownloaderToFileJob(this, url, path, headers.getBytes(), fileHandle, callbackId);
        handleDownload(job);
    }

    @Override
    public void downloadToMemory(String url, String postData, final int callbackId) {
        FileDownloaderJobBase job;
        // An empty postData gives a zero-length array, which the base class treats as no body, so
        // the request is a GET.
        job = new FileDownloaderToMemoryJob(this, url, postData.getBytes(), callbackId, new FileDownloaderToMemoryJob.FinishedCallback() {
            @Override
            public void OnFinished(byte[] buffer)
            {
                FileDownloaderResponse fileDownloaderResponse = new FileDownloaderResponse();
                fileDownloaderResponse.m_Response = FileDownloaderJobBase.RESULT_OK;
                fileDownloaderResponse.m_MetaData = 0;
                fileDownloaderResponse.m_Data = buffer;

                JniLib.onRequestCompleted(callbackId, FileDownloaderJobBase.RESULT_OK, fileDownloaderResponse);

            }
        });
        handleDownload(job);
    }

    @Override
    public void downloadToMemoryByteArray(String url, byte[] postData, final int callbackId) {
        FileDownloaderJobBase job;
        // Same as downloadToMemory but the body bytes are passed straight through; null or empty
        // means a GET.
        job = new FileDownloaderToMemoryJob(this, url, postData, callbackId, new FileDownloaderToMemoryJob.FinishedCallback() {
            @Override
            public void OnFinished(byte[] buffer)
            {
                FileDownloaderResponse fileDownloaderResponse = new FileDownloaderResponse();
                fileDownloaderResponse.m_Response = FileDownloaderJobBase.RESULT_OK;
                fileDownloaderResponse.m_MetaData = 0;
                fileDownloaderResponse.m_Data = buffer;

                JniLib.onRequestCompleted(callbackId, FileDownloaderJobBase.RESULT_OK, fileDownloaderResponse);

            }
        });
        handleDownload(job);
    }

    @Override
    public void downloadToStream(String url, String headers, String postData, int callbackId)
    {
        FileDownloaderJobBase job;

        Log.d(TAG, "downloadToStream: " + url);

        String[] headerArray = null;

        // multiple headers are separated by '|'
        if(headers.length() > 0)
        {
            if(headers.indexOf('|') != -1)
            {
                // '|' is escaped because split takes a regex, e.g. "A: 1|B: 2" gives {"A: 1", "B:
                // 2"}; an empty string leaves headerArray null and no headers are added.
                headerArray = headers.split("\\|");
            }
            else
            {
                headerArray = new String[1];
                headerArray[0] = headers;
            }
        }

        job = new FileDownloaderToStreamJob(this, url, headerArray, postData.getBytes(), callbackId);
        handleDownload(job);
    }

    @Override
    public void downloadPicture(String url, final int callbackId) {
        FileDownloaderJobBase job;
        // A null body means the picture is fetched with a GET.
        job = new FileDownloaderToMemoryJob(this, url, null, callbackId, new FileDownloaderToMemoryJob.FinishedCallback() {
            @Override
            public void OnFinished(byte[] buffer)
            {
                // decodeByteArray returns null when the bytes are not a decodable image, which is
                // handled just below.
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                if(bitmap == null)
                {
                    Log.d(TAG, "Image conversion failed, data length: " + buffer.length);

                    FileDownloaderResponse fileDownloaderResponse = new FileDownloaderResponse();
                    fileDownloaderResponse.m_Response = FileDownloaderJobBase.RESULT_ERROR;
                    fileDownloaderResponse.m_MetaData = 0;
                    fileDownloaderResponse.m_Data = null;

                    // The status argument here is -1, while m_Response holds RESULT_ERROR.
                    JniLib.onRequestCompleted(callbackId, -1, fileDownloaderResponse);
                    return;
                }

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Four bytes per pixel plus a 4-byte size header, e.g. 64x32 needs 8192 + 4 = 8196
                // bytes.
                int resolution = width * height * 4;

                // layout: width (short), height (short), then RGBA pixels
                ByteBuffer outputBuffer = ByteBuffer.allocateDirect(resolution + 4);

                outputBuffer.putShort((short) width);
                outputBuffer.putShort((short)height);

                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        int pixel = bitmap.getPixel(x, y);
                        int alpha = Color.alpha(pixel);
                        // Fully transparent pixels are sent with alpha 255, so they come out
                        // opaque.
                        alpha = alpha == 0 ? 255 : alpha;
                        // ByteBuffer is big-endian by default, so red 0x12, green 0x34, blue 0x56,
                        // alpha 0x78 becomes bytes 12 34 56 78.
                        outputBuffer.putInt((Color.red(pixel) << 24) + (Color.green(pixel) << 16) + (Color.blue(pixel) << 8) + alpha);
                    }
                }

                byte[] outputBytes = new byte[resolution + 4];

                // Rewinds to position 0 so the whole buffer, header included, is copied out; a
                // direct buffer has no backing array to hand over.
                outputBuffer.rewind();
                outputBuffer.get(outputBytes);

                FileDownloaderResponse fileDownloaderResponse = new FileDownloaderResponse();
                fileDownloaderResponse.m_Response = FileDownloaderJobBase.RESULT_OK;
                fileDownloaderResponse.m_MetaData = 0;
                fileDownloaderResponse.m_Data = outputBytes;

                JniLib.onRequestCompleted(callbackId, FileDownloaderJobBase.RESULT_OK, fileDownloaderResponse);
            }
        });
        handleDownload(job);
    }

    /**
     * A waiting job is started at once, outside the slot limit; its flag is checked only inside
     * the read loop, so it still connects and reports Cancelled only after its first chunk
     * arrives. Unknown ids are just logged.
     */
    synchronized public void cancelDownload(int callbackId)
    {
        FileDownloaderJobBase job;
        job = waitingJobs.get(callbackId);

        if(job != null)
        {
            waitingJobs.remove(callbackId);
            job.cancelJob();
            startDownloadJob(job);
        }
        else
        {
            job = jobs.get(callbackId);
            if(job != null)
            {
                job.cancelJob();
            }
            else
            {
                Log.d(TAG, "cancelDownload. Job: " + callbackId + " not found");
            }
        }
    }

    synchronized public void finishedDownload(FileDownloaderJobBase job)
    {
        jobs.remove(job.getJobId());

        // A cancelled waiting job runs outside the slots, so its end starts the next waiting job
        // only when a slot is free.
        if(waitingJobs.size() > 0 && jobs.size() < MAX_PARALLEL_DOWNLOADS)
        {
            // SparseArray keeps keys sorted, so the job started next is the waiting one with the
            // smallest callback id, not the oldest.
            FileDownloaderJobBase nextJob = waitingJobs.valueAt(0);
            waitingJobs.remove(nextJob.getJobId());
            startDownloadJob(nextJob);
        }
    }

    synchronized private void handleDownload(FileDownloaderJobBase job)
    {
        if(jobs.size() < MAX_PARALLEL_DOWNLOADS)
        {
            startDownloadJob(job);
        }
        else
        {
            waitingJobs.put(job.getJobId(), job);
        }
    }

    /**
     * Not synchronized itself but called only from synchronized methods; since the job's
     * finishedDownload needs the same lock, the put here finishes before the job can remove
     * itself.
     */
    private void startDownloadJob(FileDownloaderJobBase job)
    {
        job.start();
        jobs.put(job.getJobId(), job);
    }
}
