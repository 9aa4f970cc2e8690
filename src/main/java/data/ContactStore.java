package data;

import app.chat.UiTask;
import app.chat.WebRtcCallSession;
import app.media.TaskRunnable;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Two roles of a call, chosen by kind. 9 is the call's ICE candidate store: the local candidates
 * not yet acknowledged by the server, the keys of the local ones queued, and the keys of the
 * remote ones already handed to the session. 10 is an SDP observer for one step of the session:
 * results are posted to the session's main handler and run only while the session is open.
 */
public final class ContactStore implements SdpObserver {
    public final int kind;
    public final LinkedHashMap<String, JSONObject> candidates = new LinkedHashMap<>();
    public final HashSet<String> knownKeys = new HashSet<>();
    public final HashSet<String> sentKeys = new HashSet<>();
    public final WebRtcCallSession session;
    public final Consumer onCreate;
    public final Runnable onSet;

    public ContactStore(int kind) {
        this.kind = kind;
        this.session = null;
        this.onCreate = null;
        this.onSet = null;
    }

    public ContactStore(WebRtcCallSession session, Consumer onCreate, Runnable onSet, boolean unused, int kind) {
        this.kind = kind;
        this.session = session;
        this.onCreate = onCreate;
        this.onSet = onSet;
    }

    /** The same candidate always gives the same key, whichever side it came from. */
    public static String keyOf(JSONObject candidate) {
        return candidate.optString("candidate") + "|" + candidate.optString("sdpMid") + "|" + candidate.optInt("sdpMLineIndex");
    }

    /**
     * Returns the remote candidates not handed on before. A null or empty array gives an empty one.
     */
    public JSONArray parseCandidates(JSONArray remote) {
        final JSONArray fresh = new JSONArray();
        if (remote == null) return fresh;
        for (int i = 0; i < remote.length(); i++) {
            final JSONObject candidate = remote.optJSONObject(i);
            if (candidate != null && sentKeys.add(keyOf(candidate))) fresh.put(candidate);
        }
        return fresh;
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
        session.mainHandler.post(new TaskRunnable(this, onCreate, description, 13));
    }

    @Override
    public void onSetSuccess() {
        session.mainHandler.post(new UiTask(this, onSet, 17));
    }

    @Override
    public void onCreateFailure(String error) {
        session.reportError("连接信息生成失败");
    }

    @Override
    public void onSetFailure(String error) {
        session.reportError("连接信息设置失败");
    }
}
