/*
 * Connects the game's numeric leaderboard ids to Google Play Games leaderboards. Each request
 * turns the integer id into a string id through JniLib, then calls the LeaderboardsClient that
 * onCreate fetched from the GoogleGamesService. Results go back through the caller's callback: 0
 * means success, -1 is a failed submit and -2 is a failed load. Loaded scores pass through
 * buildScoreList, which copies them and releases the buffers. A friends load may need a resolution
 * screen, so that request is parked in fields until onActivityResult replays or cancels it.
 */
package com.lanlerel.Interfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.lanlerel.Services.GoogleGamesService;
import com.lanlerel.px.JniLib;
import com.lanlerel.px.PXService;

import java.util.ArrayList;

public class GoogleGamesLeaderboardInterface extends LeaderboardInterface {
    // Request code used when resolving friends-list access for the friends leaderboard
    private static final int REQ_RESOLVE_FRIENDS_LEADERBOARD = 1981;

    /**
     * Stays null until onCreate finds the service. Every request checks it and reports failure
     * through its callback instead of throwing.
     */
    private LeaderboardsClient mClient;
    /**
     * It is static, so the value set by the most recently constructed instance is the one every
     * instance sees.
     */
    public static boolean mSingleLeaderboard = false;

    /**
     * Set when the first resolution starts and never cleared here. So the friends resolution
     * screen is offered at most once per instance, and later resolvable failures go straight to
     * the failure callback.
     */
    private boolean mFriendsResolutionAttempted;
    /**
     * True while a resolution activity is outstanding. It blocks a second resolution and makes
     * onActivityResult ignore results that carry the same request code but that this object did
     * not start.
     */
    private boolean mPendingFriendsResolution;
    /**
     * This field and the callback below hold the request that triggered resolution until
     * onActivityResult takes them. An Integer is used so that null can mean nothing is saved.
     */
    private Integer mPendingFriendsLeaderboardId;
    private GetScoreCallback mPendingFriendsCallback;

    public GoogleGamesLeaderboardInterface(){
        super();
        mSingleLeaderboard = false;
    }

    public GoogleGamesLeaderboardInterface(boolean singleLeaderboard){
        super();
        mSingleLeaderboard = singleLeaderboard;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // If the service is missing, mClient stays null and each later request fails early with
        // its error code.
        PXService svc = m_Activity.getService("GoogleGamesService");
        if(svc!=null)
            mClient = ((GoogleGamesService)svc).getLeaderboardsClient();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode != REQ_RESOLVE_FRIENDS_LEADERBOARD){
            return;
        }

        if (!mPendingFriendsResolution){
            return;
        }

        // The pending state is cleared before any retry. A replayed request that fails again
        // cannot resolve a second time, because mFriendsResolutionAttempted is already true.
        mPendingFriendsResolution = false;
        Integer leaderboardId = mPendingFriendsLeaderboardId;
        GetScoreCallback callback = mPendingFriendsCallback;

        mPendingFriendsLeaderboardId = null;
        mPendingFriendsCallback = null;


        if (leaderboardId == null || callback == null){
            return;
        }

        // RESULT_OK replays the same request through getFriendsScore. Any other result code, such
        // as the player backing out, completes the original callback with -2.
        if (resultCode == Activity.RESULT_OK){
            getFriendsScore(leaderboardId, callback);
        } else {
            callback.onFinished(null, -2, "Resolution canceled");
        }

    }

    @Override
    public void submitScore(int leaderboardId, long score, SubmitScoreCallback callback) {
        if (m_DEBUG)
        {
            Log.i(m_TAG,"SubmitScore("+score+" to:"+leaderboardId+")");
        }
        try {
            if(mClient==null) {
                logLeaderboardFailure("submitScore", leaderboardId, null);
                callback.onFinished(-1, "No leaderboard:" + leaderboardId);
                return;
            }
            // The listeners run when the returned Task completes, so this path answers
            // asynchronously while the null-client branch above answers synchronously. Success
            // maps to 0 with an empty message, and failure maps to -1.
            mClient.submitScoreImmediate(JniLib.getLeaderboardStringIDByID(leaderboardId),score).addOnSuccessListener((result)->{
                callback.onFinished(0,"");

            }).addOnFailureListener((e)->{
                logLeaderboardFailure("submitScore", leaderboardId, e);
                callback.onFinished(-1, "No leaderboard:" + leaderboardId);
            });
        }
        catch (Exception e)
        {
            logLeaderboardFailure("submitScore", leaderboardId, e);
            callback.onFinished(-1, "Error:: " );
        }
    }

    @Override
    public void getScoreByRange(int id, int start, int amount, GetScoreCallback callback) {
        if (m_DEBUG)
        {
            Log.i(m_TAG,"getScoreByRange("+id+")");
        }
        String leaderboardId = JniLib.getLeaderboardStringIDByID(id);
        if (leaderboardId== null) {
            logLeaderboardFailure("getScoreByRange", id, null);
            callback.onFinished(null, -2, "scores is NULL");
            return;
        }
        if(mClient==null) {
            logLeaderboardFailure("getScoreByRange", id, null);
            callback.onFinished(null, -2, "scores is NULL");
            return;
        }
        // Loads the top 25 all-time public scores. The final true asks the client to reload rather
        // than serve cached data.
        mClient.loadTopScores(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 25, true).addOnSuccessListener((data)->{
            // The Task yields an AnnotatedData wrapper and get() unwraps the scores. A null at
            // either level is reported as -2, the same as a failure.
            LeaderboardsClient.LeaderboardScores scores = data != null ? data.get() : null;
            if (scores == null) {
                callback.onFinished(null, -2, "scores is NULL");
                return;
            }
            callback.onFinished(buildScoreList(scores), 0, "");
        }).addOnFailureListener((e)->{
            logLeaderboardFailure("getScoreByRange", id, e);
            callback.onFinished(null, -2, "scores is NULL");
        });
    }

    /**
     * Completes the native request at once with status -1 and no payload.
     */
    public void getFriends(int requestId){
        JniLib.onRequestCompleted(requestId, -1, null);
    }

    @Override
    public void getScoreByOnlineID(int id, OnlineInterface.UserData userid, GetScoreCallback callback){
        if (userid == null){
            callback.onFinished(null, -2, "UserID==NULL");
            return;
        }

        if(mClient==null) {
            logLeaderboardFailure("getScoreByOnlineID", id, null);
            callback.onFinished(null, -2, "scores is NULL");
            return;
        }
        String leaderboardId = JniLib.getLeaderboardStringIDByID(id);
        if (leaderboardId == null) {
            logLeaderboardFailure("getScoreByOnlineID", id, null);
            callback.onFinished(null, -2, "scores is NULL");
            return;
        }
        // Runs the same top-25 public query as getScoreByRange. userid is used only in the null
        // check above.
        mClient.loadTopScores(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 25, true)
        .addOnSuccessListener((data)->{
            LeaderboardsClient.LeaderboardScores scores = data != null ? data.get() : null;
            if (scores == null) {
                callback.onFinished(null, -2, "scores is NULL");
                return;
            }
            callback.onFinished(buildScoreList(scores), 0, "");
        }).addOnFailureListener((e)->{
            logLeaderboardFailure("getScoreByOnlineID", id, e);
            callback.onFinished(null, -2, "scores is NULL");
        });
    }

    @Override
    public void getScoreByOnlineID(int id, String userId, GetScoreCallback callback) {
        // This String overload reports -2 with "UserID==NULL" whatever arguments it receives.
        callback.onFinished(null, -2, "UserID==NULL");
    }

    @Override
    public void getFriendsScore(int leaderboardId, GetScoreCallback callback){
        if (m_DEBUG)
        {
            Log.i(m_TAG,"getFriendsScore("+leaderboardId+")");
        }

        String nativeId = JniLib.getLeaderboardStringIDByID(leaderboardId);
        if (nativeId == null) {
            logLeaderboardFailure("getFriendsScore", leaderboardId, null);
            callback.onFinished(null, -2, "scores is NULL");
            return;
        }

        if (mClient == null) {
            logLeaderboardFailure("getFriendsScore", leaderboardId, null);
            callback.onFinished(null, -2, "scores is NULL");
            return;
        }

        // Same query shape as the public loads, but COLLECTION_FRIENDS limits the list to the
        // player's friends.
        mClient.loadTopScores(nativeId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_FRIENDS, 25, true)
        .addOnSuccessListener((data)->{
            LeaderboardsClient.LeaderboardScores scores = data != null ? data.get() : null;
            if (scores == null) {
                callback.onFinished(null, -2, "scores is NULL");
                return;
            }
            callback.onFinished(buildScoreList(scores), 0, "");
        }).addOnFailureListener((e)->{
            // Resolution starts only when all three hold: the failure is resolvable, none is
            // pending and none has been tried before. The request is saved so onActivityResult can
            // replay it. The early return stops this callback from also receiving a failure now.
            if (e instanceof ResolvableApiException && !mPendingFriendsResolution && !mFriendsResolutionAttempted){
                try {
                    mFriendsResolutionAttempted = true;
                    mPendingFriendsResolution = true;
                    mPendingFriendsLeaderboardId = leaderboardId;
                    mPendingFriendsCallback = callback;
                    ((ResolvableApiException)e).startResolutionForResult(m_Activity, REQ_RESOLVE_FRIENDS_LEADERBOARD);
                    return;
                } catch (Exception ex){
                    mPendingFriendsResolution = false;
                    mPendingFriendsLeaderboardId = null;
                    mPendingFriendsCallback = null;
                    logLeaderboardFailure("getFriendsScore", leaderboardId, ex);
                }
            }
            logLeaderboardFailure("getFriendsScore", leaderboardId, e);
            callback.onFinished(null, -2, "scores is NULL");
        });
    }

    @Override
    public void getUserScore(int leaderboardId, GetScoreCallback callback){
        if (m_DEBUG) {
            Log.i(m_TAG, "getUserScore(" + leaderboardId + ")");
        }

        String nativeId = JniLib.getLeaderboardStringIDByID(leaderboardId);
        if (nativeId == null) {
            logLeaderboardFailure("getUserScore", leaderboardId, null);
            callback.onFinished(null, -2, "scores is NULL");
            return;
        }

        if (mClient == null) {
            logLeaderboardFailure("getUserScore", leaderboardId, null);
            callback.onFinished(null, -2, "scores is NULL");
            return;
        }

        // Fetches only the signed-in player's all-time public entry.
        mClient.loadCurrentPlayerLeaderboardScore(nativeId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
        .addOnSuccessListener((result)->{
            // A null wrapper or entry is reported as -2, the same as a failure. Otherwise the one
            // entry becomes a single-element list built with the same four fields as
            // buildScoreList.
            LeaderboardScore entry = result != null ? result.get() : null;
            if (entry == null) {
                callback.onFinished(null, -2, "scores is NULL");
                return;
            }
            ArrayList<GoogleLeaderboardScoreEntry> scores = new ArrayList<>();
            long score = entry.getRawScore();
            long rank = entry.getRank();
            String displayName = entry.getScoreHolderDisplayName();
            String id = entry.getScoreHolder().getPlayerId();
            scores.add(new GoogleLeaderboardScoreEntry(score, rank, displayName, id));
            callback.onFinished(scores, 0, "");
        }).addOnFailureListener((e)->{
            logLeaderboardFailure("getUserScore", leaderboardId, e);
            callback.onFinished(null, -2, "scores is NULL");
        });
    }


    /**
     * Copies each buffer entry into a GoogleLeaderboardScoreEntry of raw score, rank, display name
     * and player id, in buffer order. A null buffer gives an empty list, which the callers still
     * report with code 0.
     */
    private ArrayList<GoogleLeaderboardScoreEntry> buildScoreList(LeaderboardsClient.LeaderboardScores scores){
        ArrayList<GoogleLeaderboardScoreEntry> result = new ArrayList<>();
        LeaderboardScoreBuffer buffer = scores.getScores();
        if (buffer == null) {
            scores.release();
            return result;
        }
        try {
            for (int i = 0; i < buffer.getCount(); i++) {
                LeaderboardScore entry = buffer.get(i);
                long score = entry.getRawScore();
                long rank = entry.getRank();
                String displayName = entry.getScoreHolderDisplayName();
                String id = entry.getScoreHolder().getPlayerId();
                result.add(new GoogleLeaderboardScoreEntry(score, rank, displayName, id));
            }
        } finally {
            buffer.release();
            scores.release();
        }
        return result;
    }

    /**
     * Logs only while m_DEBUG is set. An ApiException is logged with its numeric status and the
     * name CommonStatusCodes gives it, and any other exception with its class and message. A null
     * exception marks an early-return failure such as a missing client or unknown id.
     */
    private void logLeaderboardFailure(String method, int leaderboardId, Exception ex){
        if (!m_DEBUG){
            return;
        }
        if (ex instanceof ApiException) {
            ApiException apiError = (ApiException) ex;
            int statusCode = apiError.getStatusCode();
            String statusString = CommonStatusCodes.getStatusCodeString(statusCode);
            Log.e(m_TAG, method + " failed for leaderboard " + leaderboardId + " status=" + statusCode + " (" + statusString + ")", apiError);
        }
        else if (ex != null) {
            Log.e(m_TAG, method + " failed for leaderboard " + leaderboardId + " error=" + ex.getClass().getName() + " msg=" + ex.getMessage(), ex);
        }
        else {
            Log.e(m_TAG, method + " failed for leaderboard " + leaderboardId + " error=null");
        }
    }

    /**
     * Static and set to true, so the debug trace in each request and all failure logging are on
     * for every instance.
     */
    private static boolean m_DEBUG =true;
    private static String m_TAG = GoogleGamesLeaderboardInterface.class.getSimpleName();
}
