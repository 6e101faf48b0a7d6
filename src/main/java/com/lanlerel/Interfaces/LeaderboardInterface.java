/*
 * Declares score submission and score queries for native code, found through getInterface under
 * Leaderboard. A submit reports a status and a message, and every query reports a list of
 * GoogleLeaderboardScoreEntry rows with a status and a message. Scores can be asked for by rank
 * range, for one user (given as UserData or as a plain id), for friends, or for the player.
 */
package com.lanlerel.Interfaces;

import com.lanlerel.px.PXInterface;

import java.util.ArrayList;

/**
 * Leaderboards that native code reads and writes; each call answers through its callback.
 */
public abstract class LeaderboardInterface extends PXInterface
{
	public interface SubmitScoreCallback
	{
		void onFinished(int status, String message);
	}

	public interface GetScoreCallback
	{
		void onFinished(ArrayList<GoogleLeaderboardScoreEntry> scores, int status, String message);
	}

	public abstract void submitScore(int leaderboardId, long score, SubmitScoreCallback callback);
	public abstract void getScoreByRange(int id, int start, int amount, GetScoreCallback callback);
	public abstract void getScoreByOnlineID(int id, OnlineInterface.UserData userid, GetScoreCallback callback);
	public abstract void getScoreByOnlineID(int id, String userId, GetScoreCallback callback);
	public abstract void getFriendsScore(int leaderboardId, GetScoreCallback callback);
	public abstract void getUserScore(int leaderboardId, GetScoreCallback callback);

	@Override
	public String getTypeName() { return "Leaderboard"; }
}
