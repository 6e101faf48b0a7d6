// Stand-in for Play Games' LeaderboardsClient (play-services-games, not served here). Scores are
// kept on the device, in preferences per leaderboard id: each player's best one. The friends
// collection needs the player's friends-list consent; the device holds no friends list, so with
// consent it holds the player alone.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient
{
	public static class LeaderboardScores
	{
		private final LeaderboardScoreBuffer m_Scores;

		LeaderboardScores(LeaderboardScoreBuffer scores) { m_Scores = scores; }

		public LeaderboardScoreBuffer getScores() { return m_Scores; }
		public void release() {}
	}

	private final Context m_Context;

	LeaderboardsClient(Context context) { m_Context = context; }

	/** Keeps the score if it is the signed-in player's best on the leaderboard. */
	public Task<Void> submitScoreImmediate(String leaderboardId, long score)
	{
		Player player = PlayGames.currentPlayer(m_Context);
		if (player == null || leaderboardId == null)
			return Tasks.forException(failure(player));
		SharedPreferences scores = scores(leaderboardId);
		if (!scores.contains(player.getPlayerId()) || scores.getLong(player.getPlayerId(), 0) < score)
			scores.edit().putLong(player.getPlayerId(), score).apply();
		return Tasks.forResult(null);
	}

	/** The best scores first, ranked from 1, at most maxResults of them. Every span is all-time here. */
	public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload)
	{
		Player player = PlayGames.currentPlayer(m_Context);
		if (player == null || leaderboardId == null)
			return Tasks.forException(failure(player));
		String onlyPlayerId = null;
		if (leaderboardCollection == LeaderboardVariant.COLLECTION_FRIENDS)
		{
			if (!PlayGames.hasFriendsListConsent(m_Context, player))
				return Tasks.forException(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Friends list consent required", PlayGames.friendsListConsentIntent(m_Context))));
			onlyPlayerId = player.getPlayerId();
		}
		// forceReload is ignored: every call reads the preferences afresh.
		List<LeaderboardScore> ranked = ranked(leaderboardId, onlyPlayerId);
		// maxResults is used as given, without the 1 to 25 range that Play Games requires.
		List<LeaderboardScore> top = new ArrayList<LeaderboardScore>(ranked.subList(0, Math.min(maxResults, ranked.size())));
		return Tasks.forResult(new AnnotatedData<LeaderboardScores>(new LeaderboardScores(new LeaderboardScoreBuffer(top))));
	}

	/** The signed-in player's public entry, or no data when the player has no score there. */
	public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection)
	{
		Player player = PlayGames.currentPlayer(m_Context);
		if (player == null || leaderboardId == null)
			return Tasks.forException(failure(player));
		LeaderboardScore own = null;
		// leaderboardCollection is ignored here: the entry comes from every player's score, while
		// Play Games ranks it within the collection asked for.
		for (LeaderboardScore score : ranked(leaderboardId, null))
		{
			if (score.getScoreHolder().getPlayerId().equals(player.getPlayerId()))
				own = score;
		}
		return Tasks.forResult(new AnnotatedData<LeaderboardScore>(own));
	}

	private SharedPreferences scores(String leaderboardId)
	{
		return m_Context.getSharedPreferences("play_games_leaderboard_" + leaderboardId, Context.MODE_PRIVATE);
	}

	/** The scores of one player, or of all when onlyPlayerId is null, best first with ranks from 1. */
	private List<LeaderboardScore> ranked(String leaderboardId, String onlyPlayerId)
	{
		final Map<String, ?> all = scores(leaderboardId).getAll();
		List<String> playerIds = new ArrayList<String>(all.keySet());
		if (onlyPlayerId != null)
			playerIds.retainAll(Collections.singleton(onlyPlayerId));
		Collections.sort(playerIds, (a, b) -> Long.compare((Long) all.get(b), (Long) all.get(a)));
		List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
		for (String playerId : playerIds)
			ranked.add(new LeaderboardScore(new Player(playerId), (Long) all.get(playerId), ranked.size() + 1));
		return ranked;
	}

	/** No signed-in player, or no leaderboard id. */
	private static ApiException failure(Player player)
	{
		if (player == null)
			return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
		return new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "No leaderboard id"));
	}
}
