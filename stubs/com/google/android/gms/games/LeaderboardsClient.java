// Stand-in for Play Games (not served here): PLACEHOLDER, to be filled.
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

public interface LeaderboardsClient
{
	interface LeaderboardScores
	{
		LeaderboardScoreBuffer getScores();
		void release();
	}

	Task<Void> submitScoreImmediate(String leaderboardId, long score);
	Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload);
	Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection);
}
