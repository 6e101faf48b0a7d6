/*
 * Declares the downloads native code can start, which differ in where the body goes: a file given
 * by path and handle, memory (with string or byte post data), a stream of chunks, or a picture.
 */
package com.lanlerel.Interfaces;

import com.lanlerel.px.PXInterface;

/**
 * Downloads that native code starts; each answers through JniLib.onRequestCompleted with the
 * callback id.
 */
public abstract class FileDownloaderInterface extends PXInterface
{
	public abstract void downloadToFile(String url, String path, String headers, int fileHandle, int callbackId);
	public abstract void downloadToMemory(String url, String postData, int callbackId);
	public abstract void downloadToMemoryByteArray(String url, byte[] postData, int callbackId);
	public abstract void downloadToStream(String url, String headers, String postData, int callbackId);
	public abstract void downloadPicture(String url, int callbackId);
}
