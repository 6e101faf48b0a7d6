package com.lanlerel.Services;

import com.google.android.gms.games.LeaderboardsClient;
import com.lanlerel.px.PXService;

public class GoogleGamesService extends PXService
{
	private LeaderboardsClient m_LeaderboardsClient;

	public LeaderboardsClient getLeaderboardsClient() { return m_LeaderboardsClient; }

	@Override
	public String getServiceName() { return "GoogleGamesService"; }
}
