/*
 * Performs an HTTP download on a job thread and streams the body to subclasses through
 * OnDataReceived, keeping byte counters that a progress callback can read through Tick. In plain
 * mode it resumes with a Range header and takes the total from Content-Length. In header mode the
 * body starts with an 8-byte prefix holding a magic value and a header length, then a text header
 * whose "size = " line gives the total, then the data. A non-empty post string turns the request
 * into a POST. Failures set m_ErrorCode: -1 for I/O, -2 for interruption, -3 for a short or
 * missing header.
 */
package com.lanlerel.ZenPinball;

import com.lanlerel.px.JniLib;
import com.lanlerel.px.Job;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DownloadJob extends Job
{
	private static final boolean m_DEBUG = false;
	/**
	 * Atomic counters let the getters read progress while OnRun updates them; m_FileByteNum is the
	 * expected total, 0 when unknown.
	 */
	protected AtomicInteger m_ReadedByteNum = new AtomicInteger(0);
	protected AtomicInteger m_FileByteNum = new AtomicInteger(0);
	protected ByteArrayOutputStream m_Header = null;
	/**
	 * Length of the text header read from the prefix; the 8 prefix bytes are not counted.
	 */
	protected int m_HeaderSize = 0; // without Header Size
	protected boolean m_WithHeader = false;
	protected String m_URL;
	protected String m_PostData;
	protected int m_ProgressCallbackID;
	
	public DownloadJob(int p_ID, int p_JobProgressCallbackID, String p_URL, String p_PostData, boolean p_WithHeader)
	{
		super(p_ID);
		
		m_URL = p_URL;
		// URLs containing this host string are switched from http to https.
		if (m_URL.contains("lanlerel.com"))
		{			
			m_URL = m_URL.replace("http://", "https://");
		}
		m_WithHeader = p_WithHeader;
		
		if (m_WithHeader)
		{
			m_Header = new ByteArrayOutputStream(1024);
		}
		m_PostData = p_PostData;
		m_ProgressCallbackID = p_JobProgressCallbackID;
	}

    public int GetReadedByteNum()
    {
    	return m_ReadedByteNum.get();
    }

    public int GetFileByteNum()
    {
    	return m_FileByteNum.get();
    }    
    
	@Override
	public void OnRun()
	{
		InputStream inputstream = null;
        BufferedInputStream bufferedinputstream = null;
        HttpURLConnection httpurlconnection = null;      
		try
		{
			URL url = new URL(m_URL);
	        
			httpurlconnection = (HttpURLConnection)url.openConnection();
			
			// Header mode resumes through the post body instead, so Range is sent only in plain
			// mode.
			if (!m_WithHeader && m_ReadedByteNum.get()>0)
			{
				httpurlconnection.setRequestProperty("Range", "bytes=" + m_ReadedByteNum.get() + "-");
			}
						
			// Two minutes to connect, 100 seconds of silence allowed between reads.
			httpurlconnection.setConnectTimeout(120000);
			httpurlconnection.setReadTimeout(100000);
	        
			// An empty post string leaves a GET; otherwise writeBytes sends the string keeping
			// only the low byte of each char.
			if (m_PostData.length() > 0)
			{
				httpurlconnection.setDoInput(true);
				httpurlconnection.setDoOutput(true);
				httpurlconnection.setRequestMethod("POST");
				httpurlconnection.setRequestProperty("Content-Type", "application/octet-stream");  
				DataOutputStream wr = new DataOutputStream(httpurlconnection.getOutputStream());

				wr.writeBytes(m_PostData);
				wr.flush();
				wr.close();
			}

			inputstream = httpurlconnection.getInputStream();
			
			bufferedinputstream = new BufferedInputStream(inputstream);
			
			byte[] buffer = new byte[1024];
			
			int getsize = 0;
			if (m_WithHeader)
			{
				int readedByteNum = 0;
				long header = 0;
				// Reads until the prefix and header are complete and data follows, then breaks to
				// the shared data loop; end of stream leaves getsize at -1 so that loop is
				// skipped.
				while (!m_Thread.isInterrupted())
				{
					getsize = bufferedinputstream.read(buffer, 0, 1024);
					if (getsize == -1)
					{
						// -3 when the stream ended before the full header arrived or no header
						// length was seen.
						if (m_Header.size() < m_HeaderSize || m_Header.size() == 0 || m_HeaderSize == 0)
						{
							m_ErrorCode = -3;
						}
						break;
					}

					// first 8 bytes: magic (low 32 bits) and header size (high 32 bits), little endian
					int bufferIdx = 0;
					// The prefix is assembled little-endian one byte at a time, so it may span
					// reads; bytes 90 39 17 AF then 20 00 00 00 pass the magic check and give a
					// header size of 32.
					while (bufferIdx < getsize && readedByteNum < 8)
					{
						long b = buffer[bufferIdx];
						// Java bytes are signed, so adding 256 restores 0 to 255 before the shift.
						if (b < 0)
						{
							b += 256;
						}
						
						header = header | (b << (readedByteNum * 8));
						readedByteNum += 1;
						bufferIdx++;
						if (readedByteNum == 8)
						{
							long header_fourCC = 0xFFFFFFFFL & header;
							if ((int)header_fourCC != 0xAF173990)
							{
								throw new IOException("Invalid stream: " + header_fourCC);
							}
							m_HeaderSize = (int)(header >> 32);
							break;
						}
					}

					// Copies header bytes until m_HeaderSize are held; anything left in the buffer
					// is body data.
					while (bufferIdx < getsize && (m_Header.size() < m_HeaderSize))
					{
						m_Header.write(buffer, bufferIdx, 1);
						bufferIdx++;
					}
					
					if (m_Header.size() == m_HeaderSize)
					{
						OnHeaderReceived();
					}

					// Bytes after the header are the first data, handed on before moving to the
					// main loop.
					if (bufferIdx < getsize)
					{
						m_ReadedByteNum.addAndGet(getsize - bufferIdx);
						OnDataReceived(buffer, bufferIdx, getsize - bufferIdx);
						break;
					}
				}
			}
			else
			{
				// A server that ignores the Range request answers 200 with the whole file, so the
				// bytes already held are dropped and the file starts over.
				if (m_ReadedByteNum.get() > 0 && httpurlconnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					m_ReadedByteNum.set(0);
					OnDataDropped();
				}

				// getContentLength counts only the remaining bytes, so add what is already on
				// disk. For example, 4096 held plus 10000 remaining gives 14096. Non-positive
				// totals and an unknown length (-1) are stored as 0.
				int contentLength = httpurlconnection.getContentLength();
				int fileByteNum = contentLength < 0 ? 0 : contentLength + m_ReadedByteNum.get();
				
				if (fileByteNum > 0)
				{
					m_FileByteNum.set(fileByteNum);
				}
				else
				{
					m_FileByteNum.set(0);
				}
			}

			if (getsize != -1)
			{
				// Reads until end of stream, an error or interruption; a read returning 0 waits 10
				// ms and tries again.
				while (m_ErrorCode == 0 && !m_Thread.isInterrupted())
				{
					int readed = 0;
					do
					{
						readed = bufferedinputstream.read(buffer, 0, 1024);
						if (readed > 0)
						{
							OnDataReceived(buffer, 0, readed);
							m_ReadedByteNum.addAndGet(readed);
						}
					} while (readed > 0 && !m_Thread.isInterrupted());

					if (readed != -1)
					{
						Thread.sleep(10);
					}
					else
					{
						break;
					}
				}
			}

			httpurlconnection.disconnect();
		}
		catch (IOException e)
		{
			m_ErrorCode = -1;
		}
		catch (InterruptedException e)
		{
			// Only Thread.sleep in the read loop throws this.
			m_ErrorCode = -2;
		}
		finally
		{
			try
			{
				if (bufferedinputstream != null)
				{
					bufferedinputstream.close();
				}
				
				if (inputstream != null)
				{
					inputstream.close();
				}
				
				if (httpurlconnection != null)
				{
					httpurlconnection.disconnect();
				}
			}
			catch (IOException e)
			{
			}
		}
		
	}

	protected abstract void OnDataReceived(byte[] p_Buffer, int p_Offset, int p_Len) throws IOException;

	/** The data already handed on is void: the body starts again from its first byte. */
	protected void OnDataDropped() throws IOException
	{
	}

	/**
	 * Looks for a "size = N" line ending in a newline and stores N as the total, so "size = 2048"
	 * gives 2048.
	 */
	protected void OnHeaderReceived()
	{
		try
		{
			String header = new String(m_Header.toByteArray(), "UTF-8");

			int idx = header.indexOf("size = ");
			if (idx != -1)
			{
				idx += 7;
				int idx2 = header.indexOf("\n", idx);
				if (idx2 != -1)
				{				
					int size = Integer.parseInt(header.substring(idx, idx2));
					m_FileByteNum.set(size);
				}
			}
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
	}
	
	@Override
	public void Tick()
	{
		// -1 means no progress callback; otherwise JniLib.onJobTick gets the callback id and this
		// job.
		if (m_ProgressCallbackID != -1)
		{
			JniLib.onJobTick(m_ProgressCallbackID, this);
		}
	}
	
	/**
	 * Left empty; DownloadFileToFileJob calls it before its own rename.
	 */
	@Override
	protected void OnFinished()
	{
	}
}
