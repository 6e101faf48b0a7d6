// Stand-in for Play Games' PlayersClient (play-services-games, not served here): the signed-in
// player, from the device's Google account.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient
{
	private final Context m_Context;

	PlayersClient(Context context) { m_Context = context; }

	/** Fails with SIGN_IN_REQUIRED when no player is signed in. */
	public Task<Player> getCurrentPlayer()
	{
		Player player = PlayGames.currentPlayer(m_Context);
		if (player == null)
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
		return Tasks.forResult(player);
	}
}
