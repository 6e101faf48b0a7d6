/*
 * The bridge between Java and the native engine. PXActivity.onCreate stores the activity before
 * loading the library, and the native methods are how the Java side reports results, job ticks,
 * push notifications and online state. onRequestCompleted is the single completion path used by
 * jobs, the store, downloads and permissions.
 */
package com.lanlerel.px;

import com.lanlerel.Interfaces.OnlineInterface;

/**
 * The native engine (libjnilib). The activity is plain Java; every other method is implemented in
 * the engine.
 */
public class JniLib
{
	private static PXActivity m_Activity;

	public static PXActivity getActivity() { return m_Activity; }
	static void setActivity(PXActivity activity) { m_Activity = activity; }

	public static native void onRequestCompleted(int callbackId, int status, Object data);
	public static native void onJobTick(int callbackId, Job job);
	public static native void ProcessPushNotification(String notification);
	public static native void onOnlineStateChanged(boolean online);
	public static native void onUserLoggedIn(OnlineInterface.UserData userData);
	public static native void onUserLoggedOut(OnlineInterface.UserData userData);
	public static native void onSwarmOnlineStateChangedForGGSMigration(boolean online);
	public static native void onSwarmUserLoginStateChangedForGGSMigration(boolean loggedIn, String userId);
	public static native String getLeaderboardStringIDByID(int id);
}
