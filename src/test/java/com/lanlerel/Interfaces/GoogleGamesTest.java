/*
 * Drives the leaderboard interface of a ZPMainActivity under Robolectric and checks what reaches
 * the engine through ShadowJniLib. Sign-in is set by the Google accounts on the shadow
 * AccountManager, and idle() runs queued main-looper tasks before any result is read. Each
 * callback is flattened to one string, so a single assertEquals covers status, scores, ranks and
 * ids together. The tests cover sign-in reporting across resumes, submitting and loading scores,
 * friends-list consent and the failure statuses.
 */
package com.lanlerel.Interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.PlayGames;
import com.lanlerel.ZenPinball.ZPMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import engine.ShadowJniLib;

/**
 * Play Games as ZPMainActivity starts it: the sign-in state that reaches the engine and the
 * leaderboard calls the engine makes, on the Play Games stand-in (the device's Google account).
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleGamesTest
{
    /**
     * The account most tests sign in with; it also appears as the entry id in loaded scores.
     */
    private static final String PLAYER = "player@example.com";

    @Before
    public void setUp()
    {
        // Clears the recorded engine calls so each test's assertions see only the calls it caused.
        ShadowJniLib.reset();
    }

    private static void signIn(String name)
    {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Removing every account first means a second call replaces the signed-in player instead
        // of adding another, and passing null leaves the device signed out.
        shadowOf(accounts).removeAllAccounts();
        if (name != null)
            shadowOf(accounts).addAccount(new Account(name, "com.google"));
    }

    private static void idle()
    {
        // Runs everything queued on the main looper, so callbacks posted there have run before the
        // answer string is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LeaderboardInterface board(Activity activity)
    {
        // The activity finds interfaces by the name they report; the cast assumes "Leaderboard" is
        // a LeaderboardInterface.
        return (LeaderboardInterface) ((ZPMainActivity) activity).getInterface("Leaderboard");
    }

    /** The status and, if any, the message of a submitted score. */
    private static String submit(LeaderboardInterface board, int id, long score)
    {
        StringBuilder answer = new StringBuilder();
        // Status 0 with an empty message gives "0 ", and status -1 with "No leaderboard:5" gives
        // "-1 No leaderboard:5".
        board.submitScore(id, score, (status, message) -> answer.append(status).append(' ').append(message));
        idle();
        return answer.toString();
    }

    /** The status and each entry as score#rank id. */
    private static String load(Consumer<LeaderboardInterface.GetScoreCallback> call)
    {
        StringBuilder answer = new StringBuilder();
        call.accept((scores, status, message) -> {
            answer.append(status);
            for (GoogleLeaderboardScoreEntry entry : scores == null ? new ArrayList<GoogleLeaderboardScoreEntry>() : scores)
                answer.append(' ').append(entry.m_Score).append('#').append(entry.m_Rank).append(' ').append(entry.m_ID);
        });
        idle();
        return answer.toString();
    }

    private static String engine(String... names)
    {
        List<String> calls = new ArrayList<>();
        for (ShadowJniLib.Call call : ShadowJniLib.calls())
        {
            // Keeps only the listed call names, in the order the engine received them, each
            // formatted by Call.toString.
            if (Arrays.asList(names).contains(call.name))
                calls.add(call.toString());
        }
        return calls.toString();
    }

    @Test
    public void signInStateReachesEngine()
    {
        signIn(PLAYER);
        // setup() takes the activity through create, start and resume, where the first sign-in
        // state is reported.
        ActivityController<ZPMainActivity> controller = Robolectric.buildActivity(ZPMainActivity.class).setup();
        idle();
        assertEquals("[onUserLoggedIn[" + PLAYER + "], onOnlineStateChanged[true]]", engine("onUserLoggedIn", "onUserLoggedOut", "onOnlineStateChanged"));

        // Signed out while away: reported once, on the next resume only.
        ShadowJniLib.reset();
        signIn(null);
        controller.pause().resume();
        idle();
        controller.pause().resume();
        idle();
        // The logout carries a null argument and is paired with the online state turning false;
        // the second pause and resume added nothing.
        assertEquals("[onUserLoggedOut[null], onOnlineStateChanged[false]]", engine("onUserLoggedIn", "onUserLoggedOut", "onOnlineStateChanged"));
    }

    @Test
    public void scoresReachTheEngine()
    {
        // Submitting under two accounts, switching the device account in between, gives the board
        // two distinct entries.
        signIn("first@example.com");
        ZPMainActivity activity = Robolectric.buildActivity(ZPMainActivity.class).setup().get();
        LeaderboardInterface board = board(activity);
        assertEquals("0 ", submit(board, 0, 500));
        signIn(PLAYER);
        assertEquals("0 ", submit(board, 0, 700));

        // Entries come highest score first: 700 is rank 1 for the player and 500 rank 2 for the
        // first account.
        String top = "0 700#1 " + PLAYER + " 500#2 first@example.com";
        assertEquals(top, load(cb -> board.getScoreByRange(0, 0, 10, cb)));
        // A lookup by the player's UserData answers the same whole list as getScoreByRange, not
        // just the player's entry.
        assertEquals(top, load(cb -> board.getScoreByOnlineID(0, new OnlineInterface.UserData(PLAYER), cb)));
        // A null UserData and the String overload both answer -2 with no entries.
        assertEquals("-2", load(cb -> board.getScoreByOnlineID(0, (OnlineInterface.UserData) null, cb)));
        assertEquals("-2", load(cb -> board.getScoreByOnlineID(0, PLAYER, cb)));
        // getUserScore answers only the signed-in player's entry.
        assertEquals("0 700#1 " + PLAYER, load(cb -> board.getUserScore(0, cb)));

        ((GoogleGamesLeaderboardInterface) board).getFriends(7);
        // getFriends answers the engine directly, for request 7, with status -1 and null data.
        assertEquals("[onRequestCompleted[7, -1, null]]", engine("onRequestCompleted"));
    }

    @Test
    public void friendsScoresNeedConsent()
    {
        signIn(PLAYER);
        ZPMainActivity activity = Robolectric.buildActivity(ZPMainActivity.class).setup().get();
        LeaderboardInterface board = board(activity);
        // The player's own score is submitted so the friends' list has an entry to return after
        // consent.
        submit(board, 0, 500);

        // Cancelled consent answers -2; the resolution is not started a second time.
        StringBuilder cancelled = new StringBuilder();
        board.getFriendsScore(0, (scores, status, message) -> cancelled.append(status));
        idle();
        // The consent screen is started through an IntentSender; its request code is needed to
        // send a result back.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(PlayGames.ACTION_FRIENDS_LIST_CONSENT, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Nothing is answered yet: the callback waits for the activity result of the consent
        // screen.
        assertEquals("", cancelled.toString());
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("-2", cancelled.toString());
        // A later request on the same activity answers -2 at once, with no activity result needed.
        assertEquals("-2", load(cb -> board.getFriendsScore(0, cb)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Consent given on the screen: RESULT_OK loads the friends' scores again.
        ZPMainActivity second = Robolectric.buildActivity(ZPMainActivity.class).setup().get();
        // A new activity is used, and its request opens the consent screen again, as
        // getLastIntentSenderRequest on it shows.
        StringBuilder given = new StringBuilder();
        // This callback reads scores.get(0), so the reload after consent must deliver at least the
        // player's entry.
        board(second).getFriendsScore(0, (scores, status, message) -> given.append(status).append(' ').append(scores.get(0).m_ID));
        idle();
        // Consent is granted before RESULT_OK is delivered, so the reload that follows can read
        // the friends' list.
        PlayGames.grantFriendsListConsent(second);
        shadowOf(second).callOnActivityResult(shadowOf(second).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        idle();
        assertEquals("0 " + PLAYER, given.toString());
    }

    @Test
    public void failuresAnswerAsReported()
    {
        signIn(PLAYER);
        ZPMainActivity activity = Robolectric.buildActivity(ZPMainActivity.class).setup().get();
        LeaderboardInterface board = board(activity);
        // A leaderboard id the engine does not know.
        assertEquals("-1 No leaderboard:5", submit(board, 5, 100));
        assertEquals("-2", load(cb -> board.getScoreByRange(5, 0, 10, cb)));
        assertEquals("-2", load(cb -> board.getScoreByOnlineID(5, new OnlineInterface.UserData(PLAYER), cb)));
        assertEquals("-2", load(cb -> board.getFriendsScore(5, cb)));
        assertEquals("-2", load(cb -> board.getUserScore(5, cb)));
        // No score of the player yet.
        assertEquals("-2", load(cb -> board.getUserScore(1, cb)));
        // Signed out.
        signIn(null);
        // Once signed out, even leaderboard 0 fails with the same message as an unknown id.
        assertEquals("-1 No leaderboard:0", submit(board, 0, 100));
        assertEquals("-2", load(cb -> board.getScoreByRange(0, 0, 10, cb)));
        // No client: GoogleGamesService was never looked up.
        LeaderboardInterface bare = new GoogleGamesLeaderboardInterface();
        // An interface built directly, never given a client, fails exactly like a signed-out one.
        assertEquals("-1 No leaderboard:0", submit(bare, 0, 100));
        assertEquals("-2", load(cb -> bare.getUserScore(0, cb)));
    }
}
