// Stand-in for the app's backend server: live rooms in memory. The public preview names the room
// on air (else the next scheduled one); signed-in viewers read a room with its chat, post chat
// messages, follow the host and report how far they watched. Rooms are seeded with addRoom.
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
import java.util.UUID;

public final class Live {
    /** One room; public fields for tests to set up and read. State is live, scheduled or ended. */
    public static final class Room {
        public final String id = UUID.randomUUID().toString();
        public final long createdAt = System.currentTimeMillis();
        public String title, state, hostUserId, host = "期聊直播", announcement = "", description = "";
        public String playbackUrl = "", playbackProvider = "", cover = "", avatar = "", poster = "";
        public boolean chatEnabled = true, providerUnavailable;
        public final Set<String> followers = new HashSet<>(), muted = new HashSet<>();
        /** Chat messages, oldest first, as the app reads them. */
        public final List<Map<String, Object>> messages = new ArrayList<>();
        /** Viewer id to their last reported {positionMs, durationMs, updatedAt}. */
        public final Map<String, Map<String, Object>> watched = new HashMap<>();
        final Map<String, Map<String, Object>> byClientId = new HashMap<>();

        Room(String title, String state, String hostUserId) {
            this.title = title;
            this.state = state;
            this.hostUserId = hostUserId == null ? "" : hostUserId;
        }
    }

    private final Backend b;
    private final Map<String, Room> rooms = new LinkedHashMap<>();

    Live(Backend b) {
        this.b = b;
        b.route("GET", "/public-live/preview", r -> preview(onAir()));
        b.route("GET", "/public-live/([0-9a-fA-F-]{36})", r -> preview(room(r)));
        b.route("GET", "/chat/live/([^/]+)", this::detail);
        b.route("POST", "/chat/live/([^/]+)/messages", this::post);
        b.route("PUT", "/chat/live/([^/]+)/preference", this::preference);
        b.route("POST", "/chat/live/([^/]+)/watch", this::watch);
    }

    // ---- for tests ----

    /** Adds a room (state live, scheduled or ended; host may be null) and returns it. */
    public Room addRoom(String title, String state, String hostUserId) {
        synchronized (b) {
            if (!List.of("live", "scheduled", "ended").contains(state)) throw new IllegalArgumentException(state);
            Room room = new Room(title, state, hostUserId);
            User host = hostUserId == null ? null : b.users.get(hostUserId);
            if (host != null) {
                room.host = host.name;
                room.avatar = host.image;
            }
            rooms.put(room.id, room);
            return room;
        }
    }

    // ---- rooms ----

    private Room onAir() {
        for (String state : List.of("live", "scheduled"))
            for (Room room : rooms.values()) if (room.state.equals(state)) return room;
        return null;
    }

    private Room room(Req r) {
        Room room = rooms.get(r.param(0).toLowerCase());
        if (room == null) throw new ApiError(404, "直播间不存在");
        return room;
    }

    private String hostName(Room room) {
        User host = b.users.get(room.hostUserId);
        return host != null ? host.name : room.host;
    }

    /** The public page info: cover mode, poster, header, and the room's id and state (empty without a room). */
    private Object preview(Room room) {
        if (room == null) return Json.obj("id", "", "state", "", "coverMode", "room", "poster", "",
                "mobileHeader", Json.obj("name", "期聊直播", "subtitle", "期货研究", "chatLabel", "待开播", "avatar", ""), "live", null);
        return Json.obj("id", room.id, "state", room.state, "title", room.title, "coverMode", room.state.equals("ended") ? "ended" : "room",
                "poster", room.poster, "mobileHeader", Json.obj("name", hostName(room), "subtitle", room.title,
                        "chatLabel", room.state.equals("live") ? "互动中" : "待开播", "avatar", room.avatar),
                "live", Json.obj("id", room.id, "state", room.state, "title", room.title));
    }

    private Map<String, Object> roomJson(Room room) {
        return Json.obj("id", room.id, "title", room.title, "displayTitle", room.title, "state", room.state,
                "playbackUrl", room.playbackUrl, "url", room.playbackUrl, "playbackProvider", room.playbackProvider,
                "providerUnavailable", room.providerUnavailable, "chatEnabled", room.chatEnabled, "playbackType", "live", "demo", false,
                "hostUserId", room.hostUserId, "host", hostName(room), "announcement", room.announcement, "description", room.description,
                "scheduledPresenter", null, "presenterProfile", Json.obj("name", hostName(room), "role", "期货研究", "avatar", room.avatar),
                "cover", room.cover, "avatar", room.avatar, "followers", room.followers.size(), "viewers", room.watched.size(),
                "createdAt", room.createdAt);
    }

    private Object detail(Req r) {
        User me = r.me();
        Room room = room(r);
        List<Map<String, Object>> last = room.messages.subList(Math.max(0, room.messages.size() - 100), room.messages.size());
        return Json.obj("room", roomJson(room), "following", room.followers.contains(me.id), "muted", room.muted.contains(me.id),
                "messages", last);
    }

    /** A chat message (1–200 characters); a resent clientId returns the message already stored. */
    private Object post(Req r) {
        User me = r.me();
        Room room = room(r);
        String body = r.str("body").strip(), clientId = r.str("clientId");
        Map<String, Object> sent = room.byClientId.get(me.id + "|" + clientId);
        if (!clientId.isEmpty() && sent != null) return Json.obj("message", sent);
        if (body.isEmpty()) throw new ApiError(400, "消息不能为空");
        if (body.codePointCount(0, body.length()) > 200) throw new ApiError(400, "直播消息最多200字");
        if (!room.state.equals("live")) throw new ApiError(409, "直播未开始或已结束，暂不能发言");
        if (!room.chatEnabled) throw new ApiError(403, "直播间已关闭互动聊天");
        if (room.muted.contains(me.id)) throw new ApiError(403, "你已被禁言");
        Map<String, Object> m = Json.obj("id", "lm_" + Backend.random("0123456789abcdef", 12), "name", me.name, "body", body,
                "image", me.image, "owner_id", me.id, "created_at", System.currentTimeMillis(), "deleted", false);
        room.messages.add(m);
        if (!clientId.isEmpty()) room.byClientId.put(me.id + "|" + clientId, m);
        return Json.obj("message", m);
    }

    private Object preference(Req r) {
        User me = r.me();
        Room room = room(r);
        if (!r.str("kind").equals("follow")) throw new ApiError(400, "不支持的设置");
        if (!(r.body.get("enabled") instanceof Boolean enabled)) throw new ApiError(400, "缺少 enabled");
        if (room.hostUserId.isEmpty()) throw new ApiError(409, "讲师账号尚未关联");
        if (room.hostUserId.equals(me.id)) throw new ApiError(400, "不能关注自己");
        if (enabled) room.followers.add(me.id);
        else room.followers.remove(me.id);
        return Json.obj("kind", "follow", "enabled", enabled);
    }

    private Object watch(Req r) {
        User me = r.me();
        Room room = room(r);
        Double position = Trade.number(r, "positionMs", "观看进度无效"), duration = Trade.number(r, "durationMs", "观看进度无效");
        if (position == null || position < 0 || duration != null && duration < 0) throw new ApiError(400, "观看进度无效");
        room.watched.put(me.id, Json.obj("positionMs", position.longValue(), "durationMs", duration == null ? 0L : duration.longValue(),
                "updatedAt", System.currentTimeMillis()));
        return Json.obj("success", true);
    }
}
