/*
 * Downloads a URL body into a file in app storage, writing to a temporary work file and renaming
 * it only on success. OnStart picks the directory, using the external files dir when media is
 * mounted and internal storage otherwise, and derives the work file name that OnRun needs. OnRun
 * opens that file, appending when it already holds bytes so the download resumes, then runs the
 * base class network loop, which pushes each chunk through OnDataReceived. OnFinished moves the
 * work file to its final name when the error code is 0, and OnCanceled deletes it.
 */
package com.lanlerel.ZenPinball;

import android.content.Context;
import android.os.Environment;

import com.lanlerel.px.JniLib;
import com.lanlerel.px.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadFileToFileJob extends DownloadJob
{

	@Override
	protected void OnDataReceived(byte[] p_Buffer, int p_Offset, int p_Len) throws IOException
	{
		m_FOS.write(p_Buffer, p_Offset, p_Len);
	}

	@Override
	protected void OnDataDropped() throws IOException
	{
		// Called when the server ignores a resume request and resends the whole body; truncating
		// to 0 discards the partial file, and because the stream appends, later writes land at the
		// new end.
		m_FOS.getChannel().truncate(0);
	}
	
	private static final boolean m_DEBUG = true;
	private static final String m_TAG = "DownloadFileToFileJob";

	protected String m_FileName;	
	protected String m_Path;
	protected String m_WorkFileName;
	
	class Result extends JobRunResult
	{
		public byte[] m_Header;
		public int m_HeaderSize;
		public String m_FileName;
	}
	
	@Override
	public JobRunResult GetResult()
	{
		Result result = new Result();
		result.m_JobID = m_ID;
		result.m_ErrorCode = m_ErrorCode;
		// toByteArray copies the header, so the result does not share the job's buffer; with no
		// header the field is null.
		result.m_Header = (m_Header != null) ? m_Header.toByteArray() : null;
		result.m_HeaderSize = m_HeaderSize;
		result.m_FileName = m_FileName;
		return result;
	}
	
	public DownloadFileToFileJob(int p_ID, int p_ProgressCBIndex, String p_URL, String p_PostData, String p_FileName, boolean isVideo)
	{
		super(p_ID, p_ProgressCBIndex, p_URL, p_PostData, isVideo);
		m_FileName = p_FileName;
		if (m_DEBUG) Log.d(m_TAG, "new " + m_TAG + "( CallbackID=" + p_ID +
				" | ProgressCallbackID=" + p_ProgressCBIndex + 
				" | URL=" + p_URL + 
				" | PostData=" + p_PostData + 
				" | FileName" + p_FileName + 
				" | WithHeader=" + isVideo);
	}
    
	@Override
	public void OnStart()
	{
		String externalStorageState = Environment.getExternalStorageState();
		Context activity = JniLib.getActivity();
		
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
	    {
	    	try
	    	{
	    		m_Path = activity.getExternalFilesDir(null).getAbsolutePath() + "/";
	    	}
	    	catch (Exception exc)
	    	{
	    		m_Path = activity.getFilesDir().getAbsolutePath() + "/";
	    	}
	    }
	    else
	    {
	    	m_Path = activity.getFilesDir().getAbsolutePath() + "/";
	    }
		
	    // For a file name of a.bin the work file is the chosen path plus tmp_a.bin.tmp, and a
	    // leftover file of that name is what OnRun resumes from.
	    m_WorkFileName = m_Path + "tmp_" + m_FileName + ".tmp";
	    
		if (m_DEBUG) Log.d(m_TAG, "OnStart: "+ m_WorkFileName);
	}
    
	@Override
	public void OnFinished()
	{
		super.OnFinished();
		if (m_DEBUG) Log.d(m_TAG, "OnFinished: "+ m_ErrorCode);
		
		File workFile = new File(m_WorkFileName);
		if (workFile.exists())
		{
			if (m_DEBUG) Log.d(m_TAG, "  OnFinished: file exists");
			// Only a successful run renames; m_FileName then holds the full final path, which
			// GetResult reports.
			if (m_ErrorCode == 0)
			{				
				m_FileName = m_Path + m_FileName;
				workFile.renameTo(new File(m_FileName));
			}
		}
		else
		{
			// A run that reported success but left no work file is turned into failure code -3.
			if (m_ErrorCode == 0)
			{
				m_ErrorCode = -3;
			}
		}
	}
	
	@Override
	public void OnCanceled()
	{
		Log.i(m_TAG, "onCanceled");
		// Deleting the partial file keeps a later job with the same name from resuming it.
		File workFile = new File(m_WorkFileName);
		if (workFile.exists())
		{
			workFile.delete();
		}
	}
	
	@Override
	public void OnRun()
	{
        Log.i(m_TAG, "downloaded file name:" + m_FileName + " to: " + m_WorkFileName);
        
        File file = new File(m_WorkFileName);
		

		try
		{
			m_ReadedByteNum.set(0);
			if (file.exists() && file.isFile())
			{
				long fileLen = file.length();
				if (fileLen > 0)
				{
					// resume: patch the offset in the request to the already downloaded length
					if (m_WithHeader)
					{
						// In header mode the resume offset travels in the post body, not a Range
						// header: text from "offset up to the next newline is replaced by the
						// length on disk, so a line "offset": 0 with 5000 bytes held becomes
						// "offset": 5000.
						int idx = m_PostData.indexOf("\"offset");
						if (idx != -1)
						{
							int idx2 = m_PostData.indexOf("\n", idx);
							if (idx2 != -1)
							{
								m_PostData = m_PostData.substring(0, idx) + "\"offset\": " + fileLen + m_PostData.substring(idx2);
							}
						}
					}
					// Seeds the counter with the bytes on disk; in plain mode the base class sends
					// it as the Range start.
					m_ReadedByteNum.set((int)fileLen);
					m_FOS = new FileOutputStream(file, true);
				}
			}
			
			// Reached without a stream when the work file is missing, not a regular file, or
			// empty; false means the file is overwritten.
			if (m_FOS == null)
			{
				m_FOS = new FileOutputStream(file, false);
			}
			
        	super.OnRun();
		}
		catch (IOException e)
		{
			// -1 is the same I/O failure code the base class uses.
			m_ErrorCode = -1;
			Log.i(m_TAG, "Error: " + e);
		}
		finally
		{
			try
			{
				// Closing here flushes every byte to the work file before any later rename.
				if (m_FOS != null)
				{
					m_FOS.close();
				}
			}
			catch (IOException e){	}
		}
	}

	
	protected FileOutputStream m_FOS = null;
	
}
