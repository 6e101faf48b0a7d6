/*
 * Each job owns one worker thread made in its constructor and a Handler on the main looper. Start
 * begins the ticker and the thread, and Cancel sets a flag and interrupts the thread. Run calls
 * the hooks in order, then posts a final main-thread step that stops the ticker, ticks once, and
 * reports m_ID with m_ErrorCode and GetResult.
 */
package com.lanlerel.px;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs OnStart, OnRun and OnFinished on its own thread. While it runs, Tick is called on the main
 * thread every TICK_INTERVAL_MS and once more at its end; then the engine gets the result. A
 * cancelled job ends with OnCanceled instead of OnFinished and error -2.
 */
public abstract class Job
{
	public static class JobRunResult
	{
		public int m_JobID;
		public int m_ErrorCode;
	}

	private static final int TICK_INTERVAL_MS = 100;

	protected int m_ID;
	protected int m_ErrorCode = 0;
	protected Thread m_Thread;
	/**
	 * Volatile so the worker thread sees a cancel made on another thread.
	 */
	private volatile boolean m_Canceled = false;
	private final Handler m_Handler = new Handler(Looper.getMainLooper());

	private final Runnable m_Ticker = new Runnable()
	{
		public void run()
		{
			Tick();
			// Reposts itself, so ticks go on until the final step removes it.
			m_Handler.postDelayed(this, TICK_INTERVAL_MS);
		}
	};

	public Job(int p_ID)
	{
		m_ID = p_ID;
		m_Thread = new Thread(new Runnable()
		{
			public void run()
			{
				Run();
			}
		});
	}

	public void Start()
	{
		m_Handler.postDelayed(m_Ticker, TICK_INTERVAL_MS);
		// A Thread can be started only once, so Start may be called only once per job.
		m_Thread.start();
	}

	public void Cancel()
	{
		m_Canceled = true;
		m_Thread.interrupt();
	}

	private void Run()
	{
		OnStart();
		if (!m_Canceled)
		{
			OnRun();
		}
		// Checked again after OnRun, so a cancel during OnRun also ends with OnCanceled and -2.
		if (m_Canceled)
		{
			m_ErrorCode = -2;
			OnCanceled();
		}
		else
		{
			OnFinished();
		}
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				m_Handler.removeCallbacks(m_Ticker);
				Tick();
				JniLib.onRequestCompleted(m_ID, m_ErrorCode, GetResult());
			}
		});
	}

	public JobRunResult GetResult()
	{
		JobRunResult result = new JobRunResult();
		result.m_JobID = m_ID;
		result.m_ErrorCode = m_ErrorCode;
		return result;
	}

	protected void OnStart() {}
	protected abstract void OnRun();
	protected void OnFinished() {}
	protected void OnCanceled() {}
	public void Tick() {}
}
