// Stand-in for Play Games' LeaderboardScoreBuffer (play-services-games, not served here): loaded
// scores, best first.
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardScoreBuffer
{
	private final List<LeaderboardScore> m_Scores;

	public LeaderboardScoreBuffer(List<LeaderboardScore> scores) { m_Scores = scores; }

	public int getCount() { return m_Scores.size(); }
	public LeaderboardScore get(int index) { return m_Scores.get(index); }
	/** Nothing to free: the scores are plain objects. */
	public void release() {}
}
