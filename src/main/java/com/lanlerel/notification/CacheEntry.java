/*
 * Pairs a push message id with its payload string for the notification cache.
 */
package com.lanlerel.notification;

import java.io.Serializable;

public class CacheEntry implements Serializable {
	public CacheEntry(String iId, String iPayload) {
		m_Id = iId;
		m_Payload = iPayload;
	}
	
	/**
	 * Incoming messages whose id is already cached are dropped.
	 */
	public String m_Id;
	public String m_Payload;
}
