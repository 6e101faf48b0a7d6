/*
 * Passes the engine's permission request to the activity, using the callback id as the request
 * code, and folds the activity's result into a single status.
 */
package com.lanlerel.Interfaces;

import com.lanlerel.px.JniLib;
import com.lanlerel.px.PXInterface;

/**
 * Asks the player for runtime permissions. The callback id is the request code, and the engine
 * gets 0 where every permission was granted, else -1, with the grant results.
 */
public class RuntimePermissionInterface extends PXInterface
{
	public void requestPermissions(String[] permissions, int callbackId)
	{
		m_Activity.requestPermissions(permissions, callbackId);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty result counts as failure. For example, results [granted, denied] give -1,
		// [granted] gives 0, and [] gives -1.
		int status = grantResults.length > 0 ? 0 : -1;
		for (int result : grantResults)
		{
			if (result != android.content.pm.PackageManager.PERMISSION_GRANTED)
				status = -1;
		}
		JniLib.onRequestCompleted(requestCode, status, grantResults);
	}

	@Override
	public String getTypeName() { return "RuntimePermissionInterface"; }
}
