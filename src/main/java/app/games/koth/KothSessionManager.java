/*
 * Keeps the single connection state of the live session. Connect, poll, requests and disconnect
 * all go out through post, and every reply comes back through onReply. onReply updates loggedIn,
 * connecting and reconnecting, drops events already seen by id, and routes each event through
 * dispatch to the one listener. Polls and reconnects are Runnables on a main-looper Handler: after
 * any reply while logged in exactly one poll is pending, and a reconnect is pending only after a
 * lost connection with auto-connect on. sendEvent and polling send nothing until connect has
 * succeeded, while sendRequest posts regardless.
 */
package app.games.koth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.core.prefs.PrefsHelper;
import app.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The King of the Hill live-session client, one per process, shared by the lobby and the board.
 * Transport: each message is a JSON POST (`json=` parameter, ApiClient) with an "action" to the KOTH
 * engine. A reply with "check":"Success" carries the session events, either as "events":[{...}]
 * or as one object with an "event" name; each is handed to the listener on the UI thread. While
 * connected the client asks the server for pushed events ("poll") every POLL_INTERVAL ms, and a
 * poll that fails counts as a lost connection (onDisconnected, then a reconnect when auto-connect
 * is on, reported by onReconnected). The KOTH user (token, email, name) is kept in the preferences.
 */
public class KothSessionManager {
    private static final String ENGINE_URL = "https://puzzlegame.example/engine/koth/index.php";
    private static final long POLL_INTERVAL = 3000;
    private static final long RECONNECT_DELAY = 5000;
    private static KothSessionManager instance = null;

    // Set while the player has asked to participate; a game start is only handed on then.
    public boolean waitingForGame = false;
    // Set once the player's board is finished.
    public boolean finished = false;

    private Context context;
    private KothSessionListener listener = null;
    /**
     * Runs the poll and reconnect tasks on the main thread. Removing the same Runnable objects
     * before reposting is what keeps at most one of each pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loggedIn = false;
    /**
     * connecting blocks a second connect while one reply is awaited. reconnecting marks a connect
     * started by reconnectTask, so that its success is reported as onReconnected.
     */
    private boolean connecting = false;
    private boolean autoConnect = true;
    private boolean reconnecting = false;
    // Pushed events carry an increasing "id"; one already handed on is not handed on again.
    private long lastEventId = 0;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Sends the highest id handed on so far. A poll that fires after the connection was
            // lost or closed sends nothing.
            if (loggedIn) post("poll", "since", "" + lastEventId);
        }
    };

    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // Skipped when auto-connect was turned off or a connection was made in the meantime.
            if (autoConnect && !loggedIn) {
                reconnecting = true;
                connect();
            }
        }
    };

    private KothSessionManager(Context context) {
        // Only the application context is kept, so the process-wide instance holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized KothSessionManager getInstance(Context context) {
        // The first caller's context is the one kept; later contexts are ignored.
        if (instance == null)
            instance = new KothSessionManager(context);
        return instance;
    }

    public void setListener(KothSessionListener listener) {
        this.listener = listener;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        // Turning it off also cancels a reconnect already scheduled. Turning it on schedules
        // nothing until the next lost connection.
        if (!autoConnect) handler.removeCallbacks(reconnectTask);
    }

    /**
     * True while the server has accepted this user's connection.
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Keeps the signed-in user as the KOTH user.
     */
    public void saveUser(String token, String email, String name) {
        PrefsHelper.putString(context, "koth_token", token);
        PrefsHelper.putString(context, "koth_email", email);
        PrefsHelper.putString(context, "koth_name", name);
    }

    public void login(String token, String email, String name) {
        // The user is saved before connecting because connect and post read the name, token and
        // email back from the preferences.
        saveUser(token, email, name);
        connect();
    }

    /**
     * The saved KOTH user's token; null when nobody is signed in.
     */
    public String getLoginToken() {
        String token = PrefsHelper.getString(context, "koth_token", null);
        // An empty saved token counts the same as no user.
        return token == null || token.length() == 0 ? null : token;
    }

    public String getEmail() {
        return PrefsHelper.getString(context, "koth_email", "");
    }

    public String getUserName() {
        return PrefsHelper.getString(context, "koth_name", "");
    }

    public void connect() {
        // A connect while already connected, or while a connect reply is still awaited, is
        // ignored.
        if (loggedIn || connecting) return;
        connecting = true;
        post("connect", "name", getUserName());
    }

    public void disconnect() {
        handler.removeCallbacks(pollTask);
        handler.removeCallbacks(reconnectTask);
        // The disconnect message goes out only when logged in, and its reply is ignored. The flags
        // are cleared at once, without waiting for that reply.
        if (loggedIn) post("disconnect", null, null);
        loggedIn = false;
        connecting = false;
    }

    /**
     * Leaves the session and drops the listener.
     */
    public void release() {
        disconnect();
        // With no listener, dispatch discards any event that still arrives.
        listener = null;
    }

    /**
     * Asks the server for something ("participate", "getCurrentSession"); the answer comes back
     * as events.
     */
    public void sendRequest(String action, String key, String value) {
        // The flag is set before the post, even when not logged in, so the gameStart that answers
        // participate is not dropped.
        if ("participate".equals(action)) waitingForGame = true;
        post(action, key, value);
    }

    /**
     * Tells the server of a game event ("wordCompleted" with the word, "getMaxWordOfSession").
     */
    public void sendEvent(String name, String key, String value) {
        // Game events are dropped, not queued, while disconnected.
        if (loggedIn) post(name, key, value);
    }

    private void post(final String action, String key, String value) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", action);
            json.put("token", getLoginToken());
            json.put("email", getEmail());
            // A message carries at most one extra field; with no key, only action, token and email
            // go out.
            if (key != null) json.put(key, value);
            ApiClient client = ApiClient.getInstance();
            client.setCallback(new ApiClient.ApiCallback() {
                @Override
                public void onCompleted(boolean success, JSONObject reply) {
                    // A failed request reaches onReply as a null reply, the same as an unreachable
                    // server.
                    onReply(action, success ? reply : null);
                }
            });
            client.send(ENGINE_URL, json, context);
        } catch (Exception e) {
            // A JSON or send error is treated like a failed reply, so a connect still clears
            // connecting and reports onError.
            onReply(action, null);
        }
    }

    private void onReply(String action, JSONObject reply) {
        // Nothing follows a disconnect reply, because the state was already reset when it was
        // sent.
        if (action.equals("disconnect")) return;
        // Success means the check field equals Success, ignoring case. A missing field reads as an
        // empty string and counts as failure.
        boolean ok = reply != null && reply.optString("check").equalsIgnoreCase("Success");
        if (action.equals("connect")) {
            connecting = false;
            // A refused or failed connect reports onError with the reply's code and message, or
            // with nulls when there was no reply, and schedules no retry.
            if (!ok) {
                reconnecting = false;
                if (listener != null)
                    listener.onError(reply == null ? null : reply.optString("code", null), reply == null ? null : reply.optString("message", null));
                return;
            }
            loggedIn = true;
            if (reconnecting && listener != null) listener.onReconnected();
            reconnecting = false;
        } else if (reply == null && loggedIn) {
            // The server is out of reach: the connection is lost.
            loggedIn = false;
            // The pending poll is cancelled so the loss is reported once. A single reconnect is
            // then scheduled RECONNECT_DELAY ms later; if that connect fails, it only reports
            // onError.
            handler.removeCallbacks(pollTask);
            if (listener != null) listener.onDisconnected();
            if (autoConnect) handler.postDelayed(reconnectTask, RECONNECT_DELAY);
            return;
        }
        // A failed reply while not logged in reaches this point with nothing to hand on and, since
        // loggedIn is false, schedules no poll.
        if (reply != null) {
            // A connect reply without events is itself the "connected" event.
            JSONArray events = reply.optJSONArray("events");
            // A single object with an event name is wrapped the same way, so both reply shapes go
            // through one loop. A reply with neither form yields no events.
            if (events == null && (reply.has("event") || action.equals("connect"))) events = new JSONArray().put(reply);
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if (event == null) continue;
                long id = event.optLong("id", 0);
                // Events without a positive id are always handed on. Example: with lastEventId 7,
                // ids 6, 8 and 0 give 6 skipped, 8 handed on with lastEventId becoming 8, and 0
                // handed on.
                if (id > 0) {
                    if (id <= lastEventId) continue;
                    lastEventId = id;
                }
                // A nameless event is named connected only inside a connect reply. Otherwise its
                // empty name matches no case and the event is dropped.
                dispatch(event.optString("event", action.equals("connect") ? "connected" : ""), event);
            }
        }
        if (loggedIn) {
            // Any earlier pending poll is replaced, so replies that arrive close together still
            // leave a single poll POLL_INTERVAL ms ahead.
            handler.removeCallbacks(pollTask);
            handler.postDelayed(pollTask, POLL_INTERVAL);
        }
    }

    private void dispatch(String name, JSONObject e) {
        // The listener is read once, so a release during dispatch does not switch listeners in the
        // middle of an event.
        KothSessionListener l = listener;
        if (l == null) return;
        // These six fields come through as null when absent, while the optString calls below
        // without a fallback give empty strings.
        String status = e.optString("status", null), gc = e.optString("gc", null), pt = e.optString("pt", null),
                k = e.optString("k", null), t = e.optString("t", null), r = e.optString("r", null);
        switch (name) {
            case "connected":
                l.onConnected();
                // Both overloads are called, so a listener may implement either one.
                l.onConnected(status, gc, pt, k, t, r);
                break;
            case "sessionStatus":
                l.onSessionStatus(status, gc, pt, k, t, r);
                break;
            case "sessionUpdate":
                l.onSessionUpdate(t, r);
                break;
            case "gameStart":
                // A gameStart with no participate request pending is dropped. The one handed on
                // clears waitingForGame and resets finished for the new board.
                if (waitingForGame) {
                    waitingForGame = false;
                    finished = false;
                    l.onGameStart(e.optString("board"), e.optString("valWord"), e.optString("themeName"));
                }
                break;
            case "waiting":
                l.onWaiting();
                break;
            case "idle":
                l.onIdle();
                break;
            case "topScore":
                l.onTopScore(e.optString("value"));
                break;
            case "result":
                l.onResult(e.optString("message"), e.optString("status"));
                break;
            case "sessionOver":
                l.onSessionOver(e.optString("words"), e.optString("message"));
                break;
            case "sessionClosed":
                l.onSessionClosed();
                break;
            case "sessionInfo":
                l.onSessionInfo(status, e.optString("important"), e.optString("sessionKey"), e.optString("language"), e.optString("name"), e.optString("word"));
                break;
            case "sessionJoined":
                l.onSessionJoined(e.optString("important"), e.optString("score"), e.optString("rank"), e.optString("note"), e.optString("verified"), e.optString("request"));
                break;
            case "info":
                l.onInfo(e.optString("message"));
                break;
            case "notification":
                l.onNotification(e.optString("message"));
                break;
            case "notice":
                l.onNotice(e.optString("message"), e.optString("key"), e.optString("language"));
                break;
            case "message":
                l.onMessage(e.optString("message"));
                l.onMessage(e.optString("type"), e.optString("message"));
                break;
            case "error":
                l.onError(e.optString("code", null), e.optString("message", null));
                break;
        }
    }

    /**
     * The session events; a screen overrides the ones it handles.
     */
    public interface KothSessionListener {
        /**
         * Every method has an empty default, so an event a screen does not override is silently
         * consumed.
         */
        default void onConnected() {}
        default void onConnected(String status, String gc, String pt, String k, String t, String r) {}
        default void onReconnected() {}
        default void onDisconnected() {}
        default void onError(String code, String message) {}
        default void onSessionStatus(String status, String gc, String pt, String k, String t, String r) {}
        default void onSessionUpdate(String t, String r) {}
        default void onSessionInfo(String status, String important, String sessionKey, String language, String name, String word) {}
        default void onSessionJoined(String important, String scoreKey, String rankKey, String noteKey, String verifiedKey, String request) {}
        default void onGameStart(String board, String valWord, String themeName) {}
        default void onWaiting() {}
        default void onIdle() {}
        default void onTopScore(String value) {}
        default void onResult(String message, String status) {}
        default void onSessionOver(String words, String message) {}
        default void onSessionClosed() {}
        default void onInfo(String message) {}
        default void onNotification(String message) {}
        default void onNotice(String message, String key, String language) {}
        default void onMessage(String message) {}
        default void onMessage(String type, String message) {}
    }
}
