package com.lanlerel.notification;

import java.util.ArrayList;

// Interface for working with notifications generally.
// This interface simply defines what functions are available, each notification
// specific class needs to provide the implementation
public interface NotificationInterface {
	
	// Set the callbacks used for notification purposes.
	void setCallbacks(int iTokenCallbackId, int iNotificationCallbackId);
	
	// Create a new local notification
	void create(int iId, String iTitle, String iMessage, int iDelayInSeconds);
	
	// Cancel an existing local notification
	void cancel(int iId);
	
	// Cancel all local notifications
	void cancelAll();
	
	// Set the badge number on the icon
	void setBadgeNumber(int iValue);
	
	// Get the id of the notification used to start the app.
	String getStartedFromId();
	
	// Load the current cache of notifications delivered to us
	ArrayList<CacheEntry> loadCache();
	
	/// Save the cache of notifications delievered to us.
	void saveCache(ArrayList<CacheEntry> iEntries);
}
