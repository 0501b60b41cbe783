// Stand-in for the app's Facebook wrapper (login, friends who play, stats, invite and share): there is no Facebook
// here, so nobody is logged in unless a test's own call to setUserForTest sets a user. Login and user-info calls
// report to the connect listener whether a user is logged in; the friend list and stats stay empty; invite and
// share have nowhere to go.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.board.FriendInfo;
import app.board.FriendStats;

public class FacebookHandler {
    public interface OnFacebookConnectListener {
        void onFacebookConnect(boolean result);
    }

    /** Receives the result of the (absent) Facebook login screen. */
    public static class CallbackManager {
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }

    private static FacebookHandler instance;
    private static String userId;
    private static String userName;

    private final Vector<FriendInfo> friendsPlaying = new Vector<>();
    private final Map<String, FriendStats> statsInfo = new HashMap<>();
    private final CallbackManager callbackManager = new CallbackManager();
    private OnFacebookConnectListener listener;
    private boolean showLoading;

    private FacebookHandler() {
    }

    /** Test hook: the logged-in Facebook user; a null id logs out. */
    public static synchronized void setUserForTest(String id, String name) {
        userId = id;
        userName = id == null ? null : name;
    }

    public static synchronized FacebookHandler getInstance(Context context) {
        if (instance == null) instance = new FacebookHandler();
        return instance;
    }

    public static synchronized String getFBUserId(Context context) {
        return userId;
    }

    public static synchronized boolean isValidFaceBookAccessToken(Context context) {
        return userId != null;
    }

    public synchronized String getFBUserName() {
        return userName;
    }

    public Vector<FriendInfo> getFBFriendList_Playing() {
        return friendsPlaying;
    }

    public Map<String, FriendStats> getStatsInfo() {
        return statsInfo;
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public void setOnConnectListener(OnFacebookConnectListener listener) {
        this.listener = listener;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public void doFacebookLogin(Activity activity) {
        notifyConnect();
    }

    public void fetchUserInformation(Activity activity) {
        notifyConnect();
    }

    public void fetchUserInformation_forShare(Activity activity) {
        notifyConnect();
    }

    public void invite_friends(Activity activity) {
    }

    public void doShareLinks(Activity activity) {
    }

    public void doLevelShare(Activity activity, int levelScore, int totalScore, String starLabel, int starCount,
                             String levelName, String levelType, int difficulty) {
    }

    private void notifyConnect() {
        if (listener != null) listener.onFacebookConnect(isValidFaceBookAccessToken(null));
    }
}
