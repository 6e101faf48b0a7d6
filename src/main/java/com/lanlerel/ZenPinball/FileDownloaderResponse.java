/*
 * A mutable holder whose three fields are set one by one, as FileDownloaderToStreamJob does for
 * each chunk.
 */
package com.lanlerel.ZenPinball;

/**
 * What a download hands to native code: a FileDownloaderJobBase.RESULT_ code, its number (sizes,
 * or the file handle) and its bytes.
 */
public class FileDownloaderResponse
{
	public int m_Response;
	public long m_MetaData;
	public byte[] m_Data;
}
