package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public interface LeaderboardScore
{
	long getRawScore();
	long getRank();
	String getScoreHolderDisplayName();
	Player getScoreHolder();
}
