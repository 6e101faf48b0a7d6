package com.lanlerel.ZenPinball;

public class FileDownloaderToMemoryJob extends FileDownloaderJobBase
{
    public interface FinishedCallback
    {
        void OnFinished(byte[] buffer);
    }

    public FileDownloaderToMemoryJob(FileDownloaderService service, String url, byte[] postData, int callbackId, FinishedCallback callback)
    {
        super(service, url, null, postData, callbackId);
    }
    protected void OnStart() throws Exception {}
    protected void OnChunkReceived(byte data[], int count) throws Exception {}
    protected void OnFinished(eResult result, String msg) {}
}
