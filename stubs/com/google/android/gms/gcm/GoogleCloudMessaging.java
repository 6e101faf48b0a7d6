// Stands in for what the Google Play services app answers on a device: the GCM registration token
// of this app for a sender id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class GoogleCloudMessaging
{
	private final Context m_Context;

	private GoogleCloudMessaging(Context context)
	{
		m_Context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	/** The token is made from the sender ids and the app's package, so it is the same on every call. */
	public String register(String... senderIds) throws IOException
	{
		// No network round trip here; GCM's register blocks and must run off the main thread.
		String senders = TextUtils.join(",", senderIds);
		if (senders.isEmpty())
			throw new IOException("INVALID_SENDER");
		String token = senders + ":" + m_Context.getPackageName();
		return Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
