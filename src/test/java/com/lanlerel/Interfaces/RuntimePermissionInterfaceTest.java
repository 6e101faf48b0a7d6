/*
 * Checks that the runtime permission interface of a ZPMainActivity passes its request code and
 * permissions to the activity, and that each onRequestPermissionsResult reaches the engine as
 * onRequestCompleted with the grant codes. Status is 0 only when every permission is granted; any
 * denial, or an empty result array, gives -1.
 */
package com.lanlerel.Interfaces;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.lanlerel.ZenPinball.ZPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

import engine.ShadowJniLib;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionInterfaceTest
{
	@Test
	public void requestReachesTheActivityAndAnswersReachTheEngine()
	{
		ShadowJniLib.reset();
		ZPMainActivity activity = Robolectric.buildActivity(ZPMainActivity.class).setup().get();
		String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
		((RuntimePermissionInterface) activity.getInterface("RuntimePermissionInterface")).requestPermissions(permissions, 7);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(7, request.requestCode);
		assertEquals(Arrays.asList(permissions), Arrays.asList(request.requestedPermissions));

		// The grant codes reach the engine unchanged, e.g. granted then denied gives [0, -1].
		int g = PackageManager.PERMISSION_GRANTED, d = PackageManager.PERMISSION_DENIED;
		activity.onRequestPermissionsResult(7, permissions, new int[] { g, g });
		// Codes 8 and 9 were never requested through the interface, yet their results still reach
		// the engine.
		activity.onRequestPermissionsResult(8, permissions, new int[] { g, d });
		activity.onRequestPermissionsResult(9, permissions, new int[0]);
		assertEquals("[onRequestCompleted[7, 0, [0, 0]], onRequestCompleted[8, -1, [0, -1]], onRequestCompleted[9, -1, []]]",
				ShadowJniLib.calls("onRequestCompleted").toString());
	}
}
