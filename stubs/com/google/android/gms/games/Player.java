// Stand-in for Play Games' Player (play-services-games, not served here): a player, named by the
// device's Google account.
package com.google.android.gms.games;

public class Player
{
	private final String m_PlayerId;

	public Player(String playerId) { m_PlayerId = playerId; }

	public String getPlayerId() { return m_PlayerId; }
}
