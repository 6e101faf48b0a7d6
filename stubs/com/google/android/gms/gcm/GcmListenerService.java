// Stands in for what the Google Play services app does on a device: it starts the app's listener
// service with a GCM message, whose extras hold the sender under "from" and the message data.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service
{
	/** Called for each message: from is the sender id, data the message's key/value pairs. */
	public void onMessageReceived(String from, Bundle data) {}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Bundle data = new Bundle(intent.getExtras());
		String from = data.getString("from");
		data.remove("from");
		// Called on the main thread here; GcmListenerService runs it on a background thread.
		onMessageReceived(from, data);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }
}
