// Stand-in for Play Games' LeaderboardScore (play-services-games, not served here): one player's
// best score on a leaderboard and its rank.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore
{
	private final Player m_ScoreHolder;
	private final long m_RawScore;
	private final long m_Rank;

	public LeaderboardScore(Player scoreHolder, long rawScore, long rank)
	{
		m_ScoreHolder = scoreHolder;
		m_RawScore = rawScore;
		m_Rank = rank;
	}

	public long getRawScore() { return m_RawScore; }
	public long getRank() { return m_Rank; }
	/** The player's account name. */
	public String getScoreHolderDisplayName() { return m_ScoreHolder.getPlayerId(); }
	public Player getScoreHolder() { return m_ScoreHolder; }
}
