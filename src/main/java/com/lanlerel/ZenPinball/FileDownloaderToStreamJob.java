package com.lanlerel.ZenPinball;

public class FileDownloaderToStreamJob extends FileDownloaderJobBase
{
    public FileDownloaderToStreamJob(FileDownloaderService service, String url, String[] headers, byte[] postData, int callbackId)
    {
        super(service, url, headers, postData, callbackId);
    }
    protected void OnStart() throws Exception {}
    protected void OnChunkReceived(byte data[], int count) throws Exception {}
    protected void OnFinished(eResult result, String msg) {}
}
