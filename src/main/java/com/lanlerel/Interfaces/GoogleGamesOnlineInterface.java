/*
 * Turns Play Games sign-in changes into callbacks. onResume asks for the current player
 * asynchronously, and the completion compares the answer with m_PlayerID, the last player
 * reported, so an unchanged player reports nothing. Both callbacks are called without a null
 * check, so they must be set before the first resume.
 */
package com.lanlerel.Interfaces;

import com.google.android.gms.games.PlayGames;

/**
 * The Play Games player's sign-in state. Each time the activity resumes (also when it starts) it
 * asks Play Games for the signed-in player and reports a change: a player signed in gives
 * onUserLoggedIn with the player's id and online true; no player after one gives onUserLoggedOut
 * and online false.
 */
public class GoogleGamesOnlineInterface extends OnlineInterface
{
	private String m_PlayerID;

	@Override
	public void onResume()
	{
		PlayGames.getPlayersClient(m_Activity).getCurrentPlayer().addOnCompleteListener((task)->{
			// A failed task counts the same as no player, so a failure after a sign-in is reported
			// as a logout.
			String playerID = task.isSuccessful() ? task.getResult().getPlayerId() : null;
			if (playerID != null && !playerID.equals(m_PlayerID))
			{
				m_PlayerID = playerID;
				m_LoginStateCallback.onUserLoggedIn(new UserData(playerID));
				m_OnlineStateCallback.onOnlineStatechanged(true);
			}
			else if (playerID == null && m_PlayerID != null)
			{
				// The id is kept for the logout report before the field is cleared.
				UserData userData = new UserData(m_PlayerID);
				m_PlayerID = null;
				m_LoginStateCallback.onUserLoggedOut(userData);
				m_OnlineStateCallback.onOnlineStatechanged(false);
			}
		});
	}
}
