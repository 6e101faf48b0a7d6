// Stands in for what the Google Play services app answers on a device: whether it is installed
// (the package com.google.android.gms), and the dialog that tells the user it is missing.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil
{
	private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	/** SUCCESS where the Google Play services app is installed, SERVICE_MISSING where it is not. */
	public static int isGooglePlayServicesAvailable(Context context)
	{
		try
		{
			// Only presence is checked here; Google Play services also answers
			// SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED for an old or disabled app.
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/** A missing app is the one error the user can mend: by installing it. */
	public static boolean isUserRecoverableError(int errorCode)
	{
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/** A plain dialog that says Google Play services is missing; requestCode is not used. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("This app needs Google Play services, which is not installed on this device.")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
