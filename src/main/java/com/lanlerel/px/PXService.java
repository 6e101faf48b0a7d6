/*
 * Services follow the same shape as PXInterface: getServiceName is the name they are found by, and
 * every lifecycle and activity-result hook does nothing unless a subclass overrides it.
 */
package com.lanlerel.px;

import android.content.Intent;
import android.os.Bundle;

/**
 * A part of the game that PXActivity starts and hands the activity's lifecycle to. Found by
 * PXActivity.getService through getServiceName.
 */
public abstract class PXService
{
	public PXActivity m_Activity;

	public abstract String getServiceName();

	public void onCreate(Bundle savedInstanceState) {}
	public void onResume() {}
	public void onPause() {}
	public void onDestroy() {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
