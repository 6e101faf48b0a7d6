/*
 * A plain holder of one leaderboard row's score, rank, display name and id, each set once by its
 * constructor.
 */
package com.lanlerel.Interfaces;

/**
 * One leaderboard row as native code reads it.
 */
public class GoogleLeaderboardScoreEntry
{
	public long m_Score;
	public long m_Rank;
	public String m_DisplayName;
	public String m_ID;

	public GoogleLeaderboardScoreEntry(long score, long rank, String displayName, String id)
	{
		m_Score = score;
		m_Rank = rank;
		m_DisplayName = displayName;
		m_ID = id;
	}
}
