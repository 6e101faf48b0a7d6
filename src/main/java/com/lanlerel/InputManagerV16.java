/*
 * Answers to the type name InputManager, the key PXActivity.getInterface matches, and keeps the
 * activity it is constructed with in m_HostActivity.
 */
package com.lanlerel;

import android.app.Activity;

import com.lanlerel.px.PXInterface;

/**
 * The input manager of Android 4.1 (API 16) and later, for native code.
 */
public class InputManagerV16 extends PXInterface
{
	private Activity m_HostActivity;

	public InputManagerV16(Activity activity)
	{
		m_HostActivity = activity;
	}

	@Override
	public String getTypeName() { return "InputManager"; }
}
