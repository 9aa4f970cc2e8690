// Stand-in for the app's backend server: signalling for 1:1 voice and video calls. A call rings,
// is answered or declined, and ends; the SDP offer and answer travel inside the call object and
// ICE candidates are relayed between the two parties through it. Each change is pushed to both
// users' server-sent event streams (/api/chat/calls/events) as an "event: change", which makes
// the app poll GET /chat/calls. Unanswered calls time out; an answered call whose owning session
// stops sending heartbeats ends.
package backend;

import backend.Backend.ApiError;
import backend.Backend.Req;

import backend.Backend.User;



import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;



public final class Calls {
    static final long RING_MS = 60_000, HEARTBEAT_MS = 90_000, KEEP_ENDED_MS = 120_000;

    /** One call; public for tests to read. State is ringing, active or ended. */
    public static final class Call {
        public final String id = "call_" + Backend.random("0123456789abcdef", 16), caller, callee, conversation, kind, offer;
        public final long createdAt = System.currentTimeMillis();
        public String state = "ringing", answer = "", reason = "", endedBy = "", callerSession, calleeSession;
        public long answeredAt, connectedAt, endedAt;
        /** Candidates each side sent, relayed to the other side. */
        public final List<Object> callerIce = new ArrayList<>(), calleeIce = new ArrayList<>();
        final Set<String> iceKeys = new HashSet<>();
        final Map<String, Long> beats = new HashMap<>();

        Call(String caller, String callee, String conversation, String kind, String offer) {
            this.caller = caller;
            this.callee = callee;
            this.conversation = conversation;
            this.kind = kind;
            this.offer = offer;
        }
    }

    private final Backend b;
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<String, List<BlockingQueue<String>>> streams = new HashMap<>();
    private final Map<String, Integer> opened = new HashMap<>();

    Calls(Backend b) {
        this.b = b;
        b.route("GET", "/chat/calls/config", r -> {
            r.me();
            return Json.obj("enabled", true, "relay", false, "iceServers", List.of(Json.obj("urls", List.of("stun:127.0.0.1:3478"))));
        });
        b.route("GET", "/chat/calls", r -> {
            User me = r.me();
            expire();
            List<Object> out = new ArrayList<>();
            for (Call c : calls.values()) if (c.caller.equals(me.id) || c.callee.equals(me.id)) out.add(json(c, r));
            return Json.obj("calls", out);
        });
        b.route("GET", "/chat/calls/events", this::events);
        b.route("POST", "/chat/calls", this::start);
        b.route("POST", "/chat/calls/([^/]+)/answer", this::answer);
        b.route("POST", "/chat/calls/([^/]+)/ice", this::ice);
        b.route("POST", "/chat/calls/([^/]+)/heartbeat", this::heartbeat);
        b.route("POST", "/chat/calls/([^/]+)/end", this::end);
    }

    // ---- for tests ----

    /** Every call still kept (ended ones stay two minutes), oldest first. */
    public List<Call> calls() {
        synchronized (b) {
            expire();
            return List.copyOf(calls.values());
        }
    }

    /** How many call event streams the user has opened so far. */
    public int streamsOpened(String userId) {
        synchronized (b) {
            return opened.getOrDefault(userId, 0);
        }
    }

    // ---- calls ----

    private static boolean live(Call c) {
        return !c.state.equals("ended");
    }

    /** Times out unanswered calls, ends answered ones without heartbeats, forgets old ended ones. */
    private void expire() {
        long now = System.currentTimeMillis();
        for (Call c : List.copyOf(calls.values())) {
            if (c.state.equals("ringing") && now - c.createdAt > RING_MS) finish(c, "timeout", "");
            else if (c.state.equals("active") && c.beats.values().stream().anyMatch(t -> now - t > HEARTBEAT_MS)) finish(c, "lost", "");
            else if (!live(c) && now - c.endedAt > KEEP_ENDED_MS) calls.remove(c.id);
        }
    }

    private void finish(Call c, String reason, String by) {
        c.state = "ended";
        c.reason = reason;
        c.endedBy = by;
        c.endedAt = System.currentTimeMillis();
        changed(c);
    }

    /** The call as the signed-in user sees it: their peer, whether this session owns their side. */
    private Map<String, Object> json(Call c, Req r) {
        boolean caller = c.caller.equals(r.user.id);
        User peer = b.users.get(caller ? c.callee : c.caller);
        String reason = !live(c) ? c.endedBy.equals(r.user.id) ? "通话已结束" : switch (c.reason) {
            case "reject" -> caller ? "对方已拒绝" : "已拒绝";
            case "timeout" -> caller ? "对方无应答" : "未接听";
            case "failed" -> "对方网络异常，通话已结束";
            case "lost" -> "通话连接中断";
            default -> "对方已挂断";
        } : "";
        return Json.obj("id", c.id, "caller", c.caller, "callee", c.callee, "kind", c.kind, "conversation", c.conversation,
                "state", c.state, "owned", r.session.token().equals(caller ? c.callerSession : c.calleeSession),
                "peerName", peer == null ? "" : peer.name, "peerImage", peer == null ? "" : peer.image, "offer", c.offer,
                "answer", c.answer, "iceCandidates", caller ? c.calleeIce : c.callerIce, "createdAt", c.createdAt,
                "answeredAt", c.answeredAt, "connectedAt", c.connectedAt, "endedAt", c.endedAt, "reason", reason);
    }

    private boolean busy(String userId) {
        return calls.values().stream().anyMatch(c -> live(c) && (c.caller.equals(userId) || c.callee.equals(userId)));
    }

    private Object start(Req r) {
        User me = r.me();
        String kind = r.str("kind"), offer = r.str("offer"), conversation = r.str("conversation");
        if (!kind.equals("audio") && !kind.equals("video")) throw new ApiError(400, "通话类型须为 audio 或 video");
        if (offer.isBlank()) throw new ApiError(400, "缺少通话邀请");
        Chat.Conv conv = b.chat.convs.get(conversation);
        String peer = conv == null || !conv.kind.equals("direct") || !conv.members.contains(me.id) ? null
                : conv.members.stream().filter(id -> !id.equals(me.id)).findFirst().orElse(null);
        if (peer == null || b.users.get(peer) == null) throw new ApiError(404, "会话不存在或不是单聊");
        expire();
        if (busy(me.id)) throw new ApiError(409, "当前已有通话");
        if (busy(peer)) throw new ApiError(409, "对方正在通话中，请稍后再拨");
        Call c = new Call(me.id, peer, conversation, kind, offer);
        c.callerSession = r.session.token();
        calls.put(c.id, c);
        changed(c);
        return Json.obj("call", json(c, r));
    }

    /** The call by path id, if the user is one of its two parties. */
    private Call call(Req r) {
        User me = r.me();
        expire();
        Call c = calls.get(r.param(0));
        if (c == null) throw new ApiError(404, "通话不存在或已结束");
        if (!c.caller.equals(me.id) && !c.callee.equals(me.id)) throw new ApiError(403, "无权访问此通话");
        return c;
    }

    /** The call, if it is still going and this session owns the user's side of it. */
    private Call owned(Req r) {
        Call c = call(r);
        if (!live(c)) throw new ApiError(409, "通话已结束");
        if (!r.session.token().equals(c.caller.equals(r.user.id) ? c.callerSession : c.calleeSession))
            throw new ApiError(403, "通话已在其他设备处理");
        return c;
    }

    private Object answer(Req r) {
        Call c = call(r);
        if (!c.callee.equals(r.user.id)) throw new ApiError(403, "只有被叫方可以接听");
        if (!c.state.equals("ringing")) throw new ApiError(409, live(c) ? "通话已在其他设备接听" : "通话已结束");
        if (r.str("answer").isBlank()) throw new ApiError(400, "缺少应答 answer");
        c.answer = r.str("answer");
        c.state = "active";
        c.answeredAt = System.currentTimeMillis();
        c.calleeSession = r.session.token();
        c.beats.put(c.caller, c.answeredAt);
        c.beats.put(c.callee, c.answeredAt);
        changed(c);
        return Json.obj("call", json(c, r));
    }

    private Object ice(Req r) {
        Call c = owned(r);
        if (!(r.body.get("candidates") instanceof List<?> list) || list.isEmpty() || list.size() > 32)
            throw new ApiError(400, "候选地址须为 1–32 个");
        boolean caller = c.caller.equals(r.user.id);
        List<Object> mine = caller ? c.callerIce : c.calleeIce;
        int added = 0;
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> m) || !(m.get("candidate") instanceof String s) || s.isBlank())
                throw new ApiError(400, "候选地址格式错误");
            String key = caller + "|" + s + "|" + m.get("sdpMid") + "|" + m.get("sdpMLineIndex");
            if (mine.size() < 128 && c.iceKeys.add(key)) {
                mine.add(Json.obj("candidate", s, "sdpMid", m.get("sdpMid"), "sdpMLineIndex", m.get("sdpMLineIndex")));
                added++;
            }
        }
        if (added > 0) changed(c);
        return Json.obj("accepted", added, "call", json(c, r));
    }

    private Object heartbeat(Req r) {
        Call c = owned(r);
        long now = System.currentTimeMillis();
        c.beats.put(r.user.id, now);
        if (r.bool("connected") && c.state.equals("active") && c.connectedAt == 0) {
            c.connectedAt = now;
            changed(c);
        }
        return Json.obj("call", json(c, r));
    }

    /** Hang up, decline ("reject") or give up ("failed"); ending an ended call changes nothing. */
    private Object end(Req r) {
        Call c = call(r);
        if (live(c)) {
            String side = c.caller.equals(r.user.id) ? c.callerSession : c.calleeSession;
            if (side != null && !side.equals(r.session.token())) throw new ApiError(403, "通话已在其他设备处理");
            String reason = r.str("reason");
            finish(c, List.of("hangup", "reject", "failed").contains(reason) ? reason : "hangup", r.user.id);
        }
        return Json.obj("call", json(c, r));
    }

    // ---- event stream ----

    /** Keeps the reply open as text/event-stream: "ready" at once, then "change" events, a ping every Backend.PING_MS. */
    private Object events(Req r) {
        String me = r.me().id;
        opened.merge(me, 1, Integer::sum);
        return b.eventStream(streams, me);
    }

    private void changed(Call c) {
        b.sendChange(streams, List.of(c.caller, c.callee), Json.obj("type", "call", "id", c.id, "state", c.state));
    }
}
