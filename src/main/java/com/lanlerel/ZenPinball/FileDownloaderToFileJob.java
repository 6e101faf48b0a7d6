package com.lanlerel.ZenPinball;

public class FileDownloaderToFileJob extends FileDownloaderJobBase
{
    public FileDownloaderToFileJob(FileDownloaderService service, String url, String path, byte[] postData, int fileHandle, int callbackId)
    {
        super(service, url, null, postData, callbackId);
    }
    protected void OnStart() throws Exception {}
    protected void OnChunkReceived(byte data[], int count) throws Exception {}
    protected void OnFinished(eResult result, String msg) {}
}
