// Stand-in for the game's native engine (libjnilib, C++), which is not part of this project.
// A Robolectric shadow of JniLib's native methods: it prints each call with its arguments and
// keeps it for tests to read.
package engine;

import com.lanlerel.Interfaces.OnlineInterface;
import com.lanlerel.px.JniLib;
import com.lanlerel.px.Job;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each shadowed native method hands its name and arguments to record, which prints the call and
 * appends it under a lock to one static list; calls() returns a copy of that list and reset()
 * empties it. User data is kept only as its string ID. getLeaderboardStringIDByID answers only ids
 * 0 and 1 from a fixed map, and null for any other id.
 */
@Implements(JniLib.class)
public class ShadowJniLib
{
	/** One call into the engine: the method's name and its arguments. */
	public static class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			return name + Arrays.deepToString(args);
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();
	private static final Map<Integer, String> leaderboards = new HashMap<Integer, String>();
	static
	{
		leaderboards.put(0, "leaderboard_high_score");
		leaderboards.put(1, "leaderboard_weekly");
	}

	private static void record(String name, Object... args)
	{
		Call call = new Call(name, args);
		System.out.println("engine: " + call);
		synchronized (calls)
		{
			calls.add(call);
		}
	}

	/** Every call so far, oldest first. */
	public static List<Call> calls()
	{
		synchronized (calls)
		{
			return new ArrayList<Call>(calls);
		}
	}

	/** The calls of one method, oldest first. */
	public static List<Call> calls(String name)
	{
		List<Call> named = new ArrayList<Call>();
		for (Call call : calls())
		{
			if (call.name.equals(name))
				named.add(call);
		}
		return named;
	}

	public static void reset()
	{
		synchronized (calls)
		{
			calls.clear();
		}
	}

	@Implementation
	protected static void onRequestCompleted(int callbackId, int status, Object data) { record("onRequestCompleted", callbackId, status, data); }

	@Implementation
	protected static void onJobTick(int callbackId, Job job) { record("onJobTick", callbackId, job); }

	@Implementation
	protected static void ProcessPushNotification(String notification) { record("ProcessPushNotification", notification); }

	@Implementation
	protected static void onOnlineStateChanged(boolean online) { record("onOnlineStateChanged", online); }

	@Implementation
	protected static void onUserLoggedIn(OnlineInterface.UserData userData) { record("onUserLoggedIn", userData == null ? null : userData.GetUserStringID()); }

	@Implementation
	protected static void onUserLoggedOut(OnlineInterface.UserData userData) { record("onUserLoggedOut", userData == null ? null : userData.GetUserStringID()); }

	@Implementation
	protected static void onSwarmOnlineStateChangedForGGSMigration(boolean online) { record("onSwarmOnlineStateChangedForGGSMigration", online); }

	@Implementation
	protected static void onSwarmUserLoginStateChangedForGGSMigration(boolean loggedIn, String userId) { record("onSwarmUserLoginStateChangedForGGSMigration", loggedIn, userId); }

	@Implementation
	protected static String getLeaderboardStringIDByID(int id)
	{
		String leaderboard = leaderboards.get(id);
		record("getLeaderboardStringIDByID", id);
		return leaderboard;
	}
}
