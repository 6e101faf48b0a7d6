package com.google.android.gms.games.leaderboard;

public interface LeaderboardScoreBuffer
{
	int getCount();
	LeaderboardScore get(int index);
	void release();
}
