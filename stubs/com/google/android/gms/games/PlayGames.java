// Stand-in for Play Games' PlayGames entry point (play-services-games, not served here). It works
// from the device: the signed-in player is the device's Google account in AccountManager (none
// means not signed in), and friends-list consent is kept in the app's preferences.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class PlayGames
{
	/** The consent screen of the Play Games app; its answer is grantFriendsListConsent. */
	public static final String ACTION_FRIENDS_LIST_CONSENT = "com.google.android.gms.games.FRIENDS_LIST_CONSENT";

	private static final String CONSENT_PREFERENCES = "play_games_friends_consent";

	public static LeaderboardsClient getLeaderboardsClient(Activity activity) { return new LeaderboardsClient(activity); }

	public static PlayersClient getPlayersClient(Activity activity) { return new PlayersClient(activity); }

	/** What the consent screen does when the signed-in player lets the game see the friends list. */
	public static void grantFriendsListConsent(Context context)
	{
		Player player = currentPlayer(context);
		if (player != null)
			context.getSharedPreferences(CONSENT_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(player.getPlayerId(), true).apply();
	}

	static boolean hasFriendsListConsent(Context context, Player player)
	{
		return context.getSharedPreferences(CONSENT_PREFERENCES, Context.MODE_PRIVATE).getBoolean(player.getPlayerId(), false);
	}

	static PendingIntent friendsListConsentIntent(Context context)
	{
		Intent intent = new Intent(ACTION_FRIENDS_LIST_CONSENT).setPackage("com.google.android.gms");
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/** The device's (first) Google account as a player, or null when there is none. */
	static Player currentPlayer(Context context)
	{
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		// The player id is the account name here; Play Games gives each player an id of its own.
		return accounts.length == 0 ? null : new Player(accounts[0].name);
	}
}
