/*
 * Holds the callbacks that subclasses call to report online and sign-in changes, and is found
 * under Online. Both callbacks start null, so they must be set before a subclass reports anything.
 */
package com.lanlerel.Interfaces;

import com.lanlerel.px.PXInterface;

/**
 * The player's online and sign-in state, reported through the callbacks that are set on it.
 */
public abstract class OnlineInterface extends PXInterface
{
	public interface OnlineStateCallback
	{
		void onOnlineStatechanged(boolean online);
	}

	public interface LoginStateCallback
	{
		void onUserLoggedIn(UserData userData);
		void onUserLoggedOut(UserData userData);
	}

	public static class UserData
	{
		/**
		 * The user's id string, fixed at construction because there is no setter.
		 */
		private String m_UserStringID;

		public UserData(String userStringID)
		{
			m_UserStringID = userStringID;
		}

		public String GetUserStringID() { return m_UserStringID; }
	}

	protected OnlineStateCallback m_OnlineStateCallback;
	protected LoginStateCallback m_LoginStateCallback;

	public void setOnlineStateCallback(OnlineStateCallback callback) { m_OnlineStateCallback = callback; }
	public void setLoginStateCallback(LoginStateCallback callback) { m_LoginStateCallback = callback; }

	@Override
	public String getTypeName() { return "Online"; }
}
