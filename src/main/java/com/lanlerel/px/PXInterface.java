/*
 * Subclasses name themselves through getTypeName and override only the lifecycle and
 * activity-result hooks they need; each default here does nothing, so any callback a subclass does
 * not handle is ignored.
 */
package com.lanlerel.px;

import android.content.Intent;
import android.os.Bundle;

/**
 * An interface that native code calls through JNI. PXActivity starts it after the services and
 * finds it by getTypeName.
 */
public abstract class PXInterface
{
	public PXActivity m_Activity;

	public abstract String getTypeName();

	public void onCreate(Bundle savedInstanceState) {}
	public void onResume() {}
	public void onPause() {}
	public void onDestroy() {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
