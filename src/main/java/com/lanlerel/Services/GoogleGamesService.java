/*
 * Creates the Play Games leaderboards client once in onCreate and hands it out under
 * GoogleGamesService. getLeaderboardsClient returns null before onCreate, so users must be created
 * after services, which is the order PXActivity follows.
 */
package com.lanlerel.Services;

import android.os.Bundle;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.lanlerel.px.PXService;

/**
 * Play Games for the interfaces: the leaderboards client, made for the activity when it is created.
 */
public class GoogleGamesService extends PXService
{
	private LeaderboardsClient m_LeaderboardsClient;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		m_LeaderboardsClient = PlayGames.getLeaderboardsClient(m_Activity);
	}

	public LeaderboardsClient getLeaderboardsClient() { return m_LeaderboardsClient; }

	@Override
	public String getServiceName() { return "GoogleGamesService"; }
}
