// Stand-in for the app's backend server: conversations (direct, group, the file assistant), messages
// with seq and client ids, read state, recall/hide, forwarding, uploads and files, favorites and
// the history search, presence, typing state, the /api/chat/events stream (server-sent events) and
// the AI assistant's web page (/home/ai/index.html, a placeholder page).
package backend;

import backend.Backend.ApiError;
import backend.Backend.Raw;
import backend.Backend.Req;
import backend.Backend.User;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;


import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Chat {
    static final long RECALL_MS = 120_000;
    /** The upload limit of every kind of file, in MB; tests may lower it. */
    public volatile int uploadLimitMB = 100;

    /** One user's side of a conversation. */
    static final class Seat {
        long read, cleared;
        boolean manual, pinned, muted, hidden, removed, showNames = true;
        String nickname = "";
    }

    static final class Conv {
        final String id, kind;
        final List<String> members = new ArrayList<>();
        final List<Msg> msgs = new ArrayList<>();
        final Map<String, Seat> seats = new HashMap<>();
        String title = "", owner = "", announcement = "", invite = "", caseId = "";
        boolean announcementPinned, dissolved;
        long seq, version = 1, inviteUntil, updatedAt = System.currentTimeMillis();

        Conv(String id, String kind) {
            this.id = id;
            this.kind = kind;
        }

        Seat seat(String userId) {
            return seats.computeIfAbsent(userId, k -> new Seat());
        }
    }

    static final class Msg {
        final Conv conv;
        final String id = "m_" + Backend.random("0123456789abcdef", 16), sender, clientId;
        final long seq;
        long createdAt = System.currentTimeMillis();
        final Set<String> hiddenFor = new HashSet<>();
        String body, attachment = "", replyTo = "";
        List<String> mentions = List.of();
        long recalledAt;

        Msg(Conv conv, String sender, String clientId, String body) {
            this.conv = conv;
            this.sender = sender;
            this.clientId = clientId;
            this.body = body;
            this.seq = ++conv.seq;
        }
    }

    record FileRec(String id, String owner, String name, String mime, byte[] data) {}

    private final Backend b;
    final Map<String, Conv> convs = new LinkedHashMap<>();
    final Map<String, Msg> msgIndex = new HashMap<>();
    final Map<String, FileRec> files = new HashMap<>();
    /** File id to the words a voice clip holds: the stand-in's speech recognition reads them here. */
    private final Map<String, String> heard = new HashMap<>();
    /** User id to message id to the time it was saved. */
    private final Map<String, LinkedHashMap<String, Long>> favorites = new HashMap<>();
    private final Map<String, List<BlockingQueue<String>>> streams = new HashMap<>();
    /** User id to {last seen, online 1/0}; "conversation|user" to {kind, at}. */
    private final Map<String, long[]> presence = new HashMap<>();
    private final Map<String, Object[]> composing = new HashMap<>();
    /** Users who are service agents. */
    final Set<String> agents = new HashSet<>();

    Chat(Backend b) {
        this.b = b;
        String c = "/chat/conversations/([^/]+)", m = c + "/messages/([^/]+)";
        b.route("GET", "/chat/conversations", r -> Json.obj("user_id", r.me().id, "service_agent", agents.contains(r.me().id),
                "conversations", conversationsOf(r.me().id)));
        b.route("POST", "/chat/conversations", this::create);
        b.route("DELETE", c, r -> seat(r, s -> s.removed = true));
        b.route("DELETE", c + "/history", r -> seat(r, s -> s.removed = false));
        b.route("PATCH", c + "/preferences", r -> seat(r, s -> {
            if (r.body.containsKey("pinned")) s.pinned = r.bool("pinned");
            if (r.body.containsKey("muted")) s.muted = r.bool("muted");
        }));
        b.route("PATCH", c + "/visibility", r -> seat(r, s -> s.hidden = r.bool("hidden")));
        b.route("POST", c + "/unread", r -> seat(r, s -> s.manual = true));
        b.route("POST", c + "/read", this::read);
        b.route("GET", c + "/messages", this::messages);
        b.route("POST", c + "/messages", this::send);
        b.route("POST", m + "/action", this::action);
        b.route("POST", m + "/transcription", this::transcribe);
        b.route("GET", m + "/transcription", this::transcribe);
        b.route("GET", c + "/context/([^/]+)", this::context);
        b.route("POST", c + "/snapshots", r -> {
            Set<String> ids = new HashSet<>(list(r.body.get("ids")));
            return page(r, member(r, r.param(0)), x -> ids.contains(x.id), 1000);
        });
        b.route("GET", c + "/shared-files", r -> page(r, member(r, r.param(0)), x -> !x.attachment.isEmpty(), 50));
        b.route("POST", c + "/forward", this::forward);
        b.route("POST", c + "/files", r -> {
            checkSend(member(r, r.param(0)), r.me().id);
            FileRec f = upload(r, r.me().id, (long) uploadLimitMB << 20);
            if (f.mime().matches("(image|audio)/.*") && f.data().length > (long) Math.min(20, uploadLimitMB) << 20) {
                files.remove(f.id());
                throw new ApiError(400, "文件大小须在 1 字节到 " + Math.min(20, uploadLimitMB) + " MB 之间");
            }
            return Json.obj("id", f.id(), "name", f.name(), "size", f.data().length, "mime", f.mime());
        });
        b.route("GET", "/chat/upload-limits", r -> Json.obj("imageMB", Math.min(20, uploadLimitMB), "videoMB", uploadLimitMB,
                "audioMB", Math.min(20, uploadLimitMB), "fileMB", uploadLimitMB));
        b.route("GET", "/chat/files/([^/]+)", this::file);
        b.route("GET", "/chat/files/([^/]+)/video-preview", this::videoPreview);
        b.route("POST", c + "/composing", r -> {
            member(r, r.param(0));
            composing.put(r.param(0) + "|" + r.me().id, new Object[] {r.str("kind"), System.currentTimeMillis()});
            return Json.obj("success", true);
        });
        b.route("GET", c + "/composing", this::composingOf);
        b.route("POST", "/chat/presence", r -> {
            presence.put(r.me().id, new long[] {System.currentTimeMillis(), Boolean.FALSE.equals(r.body.get("active")) ? 0 : 1});
            return Json.obj("success", true);
        });
        b.route("GET", "/chat/presence", this::presenceOf);
        b.route("GET", "/chat/events", this::events);
        b.route("PUT", "/chat/favorites/([^/]+)", this::favorite);
        b.route("GET", "/chat/favorites", r -> search(r, true));
        b.route("GET", "/chat/archive", r -> search(r, false));
        b.site("GET", "/home/ai/index.html", r -> bytes("text/html; charset=utf-8", ("<!doctype html><meta charset=utf-8><title>AI助手</title>"
                + "<body><h1>AI助手</h1><p>行情解读 · 问答</p></body>").getBytes(StandardCharsets.UTF_8), null));
    }

    // ---- for tests ----

    /** The conversation list as this user's app receives it. */
    public List<Map<String, Object>> conversationsOf(String userId) {
        synchronized (b) {
            if (convs.values().stream().noneMatch(c -> c.kind.equals("assistant") && c.members.contains(userId))) {
                Conv a = add("assistant", userId, List.of(userId));
                a.title = "文件助手";
            }
            return convs.values().stream().filter(c -> c.members.contains(userId) && !c.seat(userId).removed)
                    .sorted(Comparator.comparingLong((Conv c) -> -c.updatedAt)).map(c -> json(c, userId)).toList();
        }
    }

    /** Every message of a conversation (hidden or recalled ones too), oldest first, as its members see them. */
    public List<Map<String, Object>> messagesOf(String conversationId) {
        synchronized (b) {
            Conv c = convs.get(conversationId);
            return c == null ? List.of() : c.msgs.stream().map(m -> json(m, "")).toList();
        }
    }

    /** The ids of the messages the user saved, newest first. */
    public List<String> favoritesOf(String userId) {
        synchronized (b) {
            List<String> ids = new ArrayList<>(favorites.getOrDefault(userId, new LinkedHashMap<>()).keySet());
            java.util.Collections.reverse(ids);
            return ids;
        }
    }

    /** Makes the user a service agent, or takes the role away. */
    public void serviceAgent(String userId, boolean agent) {
        synchronized (b) {
            if (agent) agents.add(userId);
            else agents.remove(userId);
        }
    }

    /** Makes the conversation a visitor case with this case id. */
    public void visitorCase(String conversationId, String caseId) {
        synchronized (b) {
            convs.get(conversationId).caseId = caseId;
        }
    }

    /** Makes the message as old as if it had been sent ms ago. */
    public void backdate(String messageId, long ms) {
        synchronized (b) {
            msgIndex.get(messageId).createdAt = System.currentTimeMillis() - ms;
        }
    }

    /** Whether the user deleted (hid) the message from their own history. */
    public boolean hiddenFor(String messageId, String userId) {
        synchronized (b) {
            return msgIndex.get(messageId).hiddenFor.contains(userId);
        }
    }

    /** The direct conversation of two users, made if needed. */
    public String direct(String a, String b2) {
        synchronized (b) {
            return directOf(a, b2).id;
        }
    }

    /** Sends a text message as the user, as the app does, and returns its id. */
    public String send(String conversationId, String userId, String body) {
        return send(conversationId, userId, body, "");
    }

    /** The same, quoting the message replyTo ("" for none). */
    public String send(String conversationId, String userId, String body, String replyTo) {
        synchronized (b) {
            return post(convs.get(conversationId), userId, body, "", "", replyTo).id;
        }
    }

    /** Sends a file (a voice clip with the words it holds, a photo, ...) as the user and returns the message id. */
    public String sendFile(String conversationId, String userId, String name, String mime, byte[] data, String words) {
        synchronized (b) {
            FileRec f = new FileRec("f_" + Backend.random("0123456789abcdef", 16), userId, name, mime, data);
            files.put(f.id(), f);
            heard.put(f.id(), words);
            return post(convs.get(conversationId), userId, "", "", f.id(), "").id;
        }
    }

    // ---- conversations ----

    Conv add(String kind, String owner, List<String> members) {
        Conv c = new Conv("c_" + Backend.random("0123456789abcdef", 16), kind);
        c.owner = owner;
        c.members.addAll(members);
        convs.put(c.id, c);
        return c;
    }

    Conv directOf(String a, String peer) {
        for (Conv c : convs.values()) {
            if (c.kind.equals("direct") && c.members.contains(a) && c.members.contains(peer)) return c;
        }
        return add("direct", "", List.of(a, peer));
    }

    /** The conversation, if the signed-in user is in it: else 404 or 403. */
    Conv member(Req r, String id) {
        Conv c = convs.get(id);
        if (c == null) throw new ApiError(404, "会话不存在");
        if (!c.members.contains(r.me().id)) throw new ApiError(403, "你不在该会话中");
        return c;
    }

    private Object seat(Req r, java.util.function.Consumer<Seat> change) {
        Conv c = member(r, r.param(0));
        Seat s = c.seat(r.me().id);
        if (r.method.equals("DELETE")) s.cleared = c.seq;
        change.accept(s);
        notify(List.of(r.me().id), Json.obj("type", "conversation", "conversation", c.id));
        return Json.obj("success", true);
    }

    private Object create(Req r) {
        User me = r.me();
        List<String> ids = list(r.body.get("members"));
        for (String id : ids) if (b.users.get(id) == null) throw new ApiError(404, "用户不存在");
        if (r.str("kind").equals("direct")) {
            if (ids.size() != 1 || ids.get(0).equals(me.id)) throw new ApiError(400, "请选择一位好友");
            b.social.checkChat(me.id, ids.get(0), false);
            Conv c = directOf(me.id, ids.get(0));
            c.seat(me.id).removed = false;
            return json(c, me.id);
        }
        if (!r.str("kind").equals("group")) throw new ApiError(400, "不支持的会话类型");
        Set<String> picked = new java.util.LinkedHashSet<>(ids);
        picked.remove(me.id);
        if (picked.isEmpty()) throw new ApiError(400, "请选择好友");
        if (picked.size() > 49) throw new ApiError(400, "群成员不能超过50人");
        for (String id : picked) if (!b.social.isFriend(me.id, id)) throw new ApiError(403, "只能邀请好友入群");
        List<String> members = new ArrayList<>(List.of(me.id));
        members.addAll(picked);
        Conv c = add("group", me.id, members);
        c.title = r.str("title").isBlank() ? "新群聊" : r.str("title").trim();
        notify(c.members, Json.obj("type", "conversation", "conversation", c.id));
        return json(c, me.id);
    }

    List<Msg> visible(Conv c, String userId) {
        Seat s = c.seat(userId);
        return c.msgs.stream().filter(m -> m.seq > s.cleared && !m.hiddenFor.contains(userId)).toList();
    }

    Map<String, Object> json(Conv c, String u) {
        Seat s = c.seat(u);
        List<Msg> vis = visible(c, u);
        Msg last = vis.isEmpty() ? null : vis.get(vis.size() - 1);
        long unread = vis.stream().filter(m -> m.seq > s.read && !m.sender.equals(u) && m.recalledAt == 0).count();
        long mentions = vis.stream().filter(m -> m.seq > s.read && m.mentions.contains(u) && m.recalledAt == 0).count();
        Map<String, Object> j = Json.obj("id", c.id, "kind", c.kind, "title", c.title, "image", "",
                "member_count", c.members.size(), "unread", Math.max(unread, s.manual ? 1 : 0), "mentions", mentions,
                "manual_unread", s.manual ? 1 : 0, "pinned", s.pinned ? 1 : 0, "muted", s.muted ? 1 : 0,
                "hidden", s.hidden ? 1 : 0, "preview", last == null ? "" : preview(last, u),
                "service_case_id", c.caseId, "visitor_case", c.caseId.isEmpty() ? 0 : 1,
                "updated_at", last == null ? c.updatedAt : last.createdAt);
        if (c.kind.equals("direct")) {
            User peer = b.users.get(c.members.get(c.members.get(0).equals(u) ? 1 : 0));
            j.putAll(Json.obj("title", b.social.displayName(u, peer.id), "peer_id", peer.id, "peer_name", peer.name, "peer_image", peer.image));
        } else if (c.kind.equals("group")) {
            j.put("owner", c.owner);
            j.put("group_members", c.members.stream().limit(9).map(id -> Json.obj("id", id, "image", b.users.get(id).image)).toList());
        }
        return j;
    }

    private String preview(Msg m, String u) {
        if (m.recalledAt > 0) return (m.sender.equals(u) ? "你" : b.users.get(m.sender).name) + "撤回了一条消息";
        FileRec f = files.get(m.attachment);
        if (!m.body.isEmpty() || f == null) return m.body;
        String mime = f.mime();
        return mime.startsWith("image/") ? "[图片]" : mime.startsWith("video/") ? "[视频]" : mime.startsWith("audio/") ? "[语音]" : "[文件] " + f.name();
    }

    // ---- messages ----

    Map<String, Object> json(Msg m, String u) {
        User sender = b.users.get(m.sender);
        String nick = m.conv.kind.equals("group") ? m.conv.seat(m.sender).nickname : "";
        Map<String, Object> j = Json.obj("id", m.id, "client_id", m.clientId, "conversation_id", m.conv.id, "sender_id", m.sender,
                "sender_name", nick.isEmpty() ? sender.name : nick, "sender_image", sender.image,
                "body", m.recalledAt > 0 ? "" : m.body, "created_at", m.createdAt, "seq", m.seq, "mention_ids", m.mentions);
        if (m.recalledAt > 0) j.put("recalled_at", m.recalledAt);
        Msg reply = msgIndex.get(m.replyTo);
        if (reply != null) {
            j.putAll(Json.obj("reply_to", reply.id, "reply_name", b.users.get(reply.sender).name,
                    "reply_body", reply.recalledAt > 0 ? "" : preview(reply, u)));
        }
        FileRec f = files.get(m.attachment);
        if (f != null && m.recalledAt == 0) {
            j.putAll(Json.obj("attachment_id", f.id(), "file_name", f.name(), "file_size", f.data().length, "file_mime", f.mime()));
        }
        return j;
    }

    /** Adds a message (once per sender and client id) and tells the members' event streams. */
    Msg post(Conv c, String sender, String body, String clientId, String attachment, String replyTo) {
        for (Msg old : c.msgs) if (!clientId.isEmpty() && old.sender.equals(sender) && old.clientId.equals(clientId)) return old;
        Msg m = new Msg(c, sender, clientId, body);
        m.attachment = attachment;
        m.replyTo = replyTo;
        if (c.kind.equals("group")) {
            m.mentions = c.members.stream().filter(id -> !id.equals(sender) && (body.contains("@" + b.users.get(id).name)
                    || !c.seat(id).nickname.isEmpty() && body.contains("@" + c.seat(id).nickname))).toList();
        }
        c.msgs.add(m);
        msgIndex.put(m.id, m);
        c.updatedAt = m.createdAt;
        for (String id : c.members) {
            c.seat(id).hidden = false;
            c.seat(id).removed = false;
        }
        c.seat(sender).read = m.seq;
        notify(c.members, Json.obj("type", "message", "conversation", c.id, "id", m.id, "seq", m.seq));
        return m;
    }

    private void checkSend(Conv c, String me) {
        if (c.dissolved) throw new ApiError(403, "该群已解散");
        if (c.kind.equals("direct")) b.social.checkChat(me, c.members.get(c.members.get(0).equals(me) ? 1 : 0), !c.caseId.isEmpty());
        if (c.kind.equals("system")) throw new ApiError(403, "该会话不能发送消息");
    }

    private Object send(Req r) {
        Conv c = member(r, r.param(0));
        String me = r.me().id, body = r.str("body"), attachment = r.str("attachmentId"), replyTo = r.str("replyTo");
        checkSend(c, me);
        if (body.isBlank() && attachment.isEmpty()) throw new ApiError(400, "消息不能为空");
        if (body.length() > 4000) throw new ApiError(400, "消息最多4000字");
        if (!attachment.isEmpty() && !canRead(me, files.get(attachment))) throw new ApiError(400, "附件不存在或无权使用");
        Msg reply = msgIndex.get(replyTo);
        if (!replyTo.isEmpty() && (reply == null || reply.conv != c)) throw new ApiError(400, "引用的消息不存在");
        return Json.obj("message", json(post(c, me, body, r.str("clientId"), attachment, replyTo), me));
    }

    private Object read(Req r) {
        Conv c = member(r, r.param(0));
        Seat s = c.seat(r.me().id);
        Object seq = r.body.get("seq");
        if (!(seq instanceof Number n)) throw new ApiError(400, "缺少 seq");
        s.read = Math.max(s.read, Math.min(n.longValue(), c.seq));
        s.manual = false;
        notify(List.of(r.me().id), Json.obj("type", "read", "conversation", c.id, "seq", s.read));
        return Json.obj("success", true, "seq", s.read);
    }

    /** A page of the user's visible messages matching the test, oldest first, newest `size` kept. */
    private Object page(Req r, Conv c, Predicate<Msg> test, int size) {
        long before = num(r.query.get("before"), Long.MAX_VALUE);
        List<Msg> hits = visible(c, r.me().id).stream().filter(m -> m.seq < before && test.test(m)).toList();
        return Json.obj("messages", hits.subList(Math.max(0, hits.size() - size), hits.size()).stream().map(m -> json(m, r.me().id)).toList());
    }

    private Object messages(Req r) {
        Conv c = member(r, r.param(0));
        String q = r.query.getOrDefault("q", "").toLowerCase(), me = r.me().id;
        boolean mentions = "1".equals(r.query.get("mentions"));
        return page(r, c, m -> (!mentions || m.mentions.contains(me) && m.recalledAt == 0)
                && (q.isEmpty() || m.recalledAt == 0 && text(m).contains(q)), 100);
    }

    private String text(Msg m) {
        FileRec f = files.get(m.attachment);
        return (m.body + " " + (f == null ? "" : f.name())).toLowerCase();
    }

    private Object context(Req r) {
        List<Msg> vis = visible(member(r, r.param(0)), r.me().id);
        Msg m = msgIndex.get(r.param(1));
        int at = vis.indexOf(m);
        if (at < 0) throw new ApiError(404, "消息不存在或已删除");
        return Json.obj("messages", vis.subList(Math.max(0, at - 50), Math.min(vis.size(), at + 51)).stream().map(x -> json(x, r.me().id)).toList());
    }

    /** The message, if the user can see it in the conversation named by the path. */
    private Msg visibleMsg(Req r) {
        Conv c = member(r, r.param(0));
        Msg m = msgIndex.get(r.param(1));
        if (m == null || m.conv != c || !visible(c, r.me().id).contains(m)) throw new ApiError(404, "消息不存在或已删除");
        return m;
    }

    private Object action(Req r) {
        Msg m = visibleMsg(r);
        String me = r.me().id, action = r.str("action");
        Map<String, Object> mutation = Json.obj("type", "message-action", "conversation", m.conv.id, "id", m.id, "action", action,
                "user_id", me, "service_agent", agents.contains(me));
        if (action.equals("hide")) {
            m.hiddenFor.add(me);
            notify(List.of(me), mutation);
        } else if (action.equals("recall")) {
            if (!m.sender.equals(me)) throw new ApiError(403, "只能撤回自己发送的消息");
            if (m.recalledAt > 0) throw new ApiError(400, "消息已撤回");
            if (System.currentTimeMillis() - m.createdAt > RECALL_MS) throw new ApiError(403, "超过2分钟的消息不能撤回");
            m.recalledAt = System.currentTimeMillis();
            mutation.put("recalledAt", m.recalledAt);
            notify(m.conv.members, mutation);
        } else {
            throw new ApiError(400, "不支持的操作");
        }
        return Json.obj("success", true, "mutation", mutation);
    }

    private Object transcribe(Req r) {
        Msg m = visibleMsg(r);
        FileRec f = files.get(m.attachment);
        if (f == null || !f.mime().startsWith("audio/") || m.recalledAt > 0) throw new ApiError(400, "只有语音消息可以转文字");
        return Json.obj("text", heard.getOrDefault(f.id(), ""));
    }

    private Object forward(Req r) {
        Conv target = member(r, r.param(0));
        String me = r.me().id;
        Msg src = msgIndex.get(r.str("messageId"));
        boolean seen = src != null && (src.conv.members.contains(me) && visible(src.conv, me).contains(src)
                || favorites.getOrDefault(me, new LinkedHashMap<>()).containsKey(src.id));
        if (!seen) throw new ApiError(404, "消息不存在或已删除");
        if (src.recalledAt > 0) throw new ApiError(400, "撤回的消息不能转发");
        checkSend(target, me);
        return Json.obj("message", json(post(target, me, src.body, r.str("clientId"), src.attachment, ""), me));
    }

    // ---- files ----

    /** Reads the multipart part "file" of the request and keeps it; maxBytes bounds its size. */
    FileRec upload(Req r, String owner, long maxBytes) {
        String type = String.valueOf(r.exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        String all = new String(r.raw, StandardCharsets.ISO_8859_1);
        int start = all.indexOf("\r\n\r\n"), end = bm.find() ? all.indexOf("\r\n--" + bm.group(1), start) : -1;
        if (start < 0 || end < 0) throw new ApiError(400, "上传格式错误");
        String head = new String(r.raw, 0, start, StandardCharsets.UTF_8);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head), mime = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(head);
        if (!head.contains("name=\"file\"") || !name.find()) throw new ApiError(400, "缺少文件");
        byte[] data = Arrays.copyOfRange(r.raw, start + 4, end);
        if (data.length == 0 || data.length > maxBytes) throw new ApiError(400, "文件大小须在 1 字节到 " + (maxBytes >> 20) + " MB 之间");
        FileRec f = new FileRec("f_" + Backend.random("0123456789abcdef", 16), owner, name.group(1),
                mime.find() ? mime.group(1) : "application/octet-stream", data);
        files.put(f.id(), f);
        return f;
    }

    /** The uploader, and members of a conversation holding a message with the file, may read it. */
    private boolean canRead(String userId, FileRec f) {
        if (f == null) return false;
        if (f.owner().equals(userId)) return true;
        for (Msg m : msgIndex.values()) if (m.attachment.equals(f.id()) && m.conv.members.contains(userId)) return true;
        return false;
    }

    private Object file(Req r) {
        FileRec f = files.get(r.param(0));
        if (!canRead(r.me().id, f)) throw new ApiError(404, "文件不存在或无权访问");
        return bytes(f.mime(), f.data(), f.name());
    }

    /** A file reply with its type; a "Range: bytes=N-" or "bytes=N-M" request gets 206 and that part. */
    static Raw bytes(String mime, byte[] data, String name) {
        return ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
            boolean partial = m.matches();
            int from = partial ? Integer.parseInt(m.group(1)) : 0;
            int to = partial && !m.group(2).isEmpty() ? (int) Math.min(Long.parseLong(m.group(2)), data.length - 1) : data.length - 1;
            ex.getResponseHeaders().set("Content-Type", mime);
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (name != null) ex.getResponseHeaders().set("Content-Disposition", "inline; filename*=UTF-8''" + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
            if (partial && (from >= data.length || to < from)) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            if (partial) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            ex.sendResponseHeaders(partial ? 206 : 200, to + 1 - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data, from, to + 1 - from);
            }
        };
    }

    /** A video's length in seconds from its MP4 movie header (mvhd), or null; no frame is decoded for a poster. */
    private Object videoPreview(Req r) {
        FileRec f = files.get(r.param(0));
        if (!canRead(r.me().id, f) || !f.mime().startsWith("video/")) throw new ApiError(404, "文件不存在或无权访问");
        int at = new String(f.data(), StandardCharsets.ISO_8859_1).indexOf("mvhd");
        if (at < 0 || at + 24 > f.data().length) return Json.obj("duration", null, "image", "");
        java.nio.ByteBuffer box = java.nio.ByteBuffer.wrap(f.data(), at + 16, 8);
        int scale = box.getInt();
        return Json.obj("duration", scale > 0 ? (double) (box.getInt() & 0xffffffffL) / scale : null, "image", "");
    }

    // ---- presence, typing, events ----

    private Object presenceOf(Req r) {
        long now = System.currentTimeMillis();
        List<Object> users = new ArrayList<>();
        for (String id : b.social.friendsOf(r.me().id)) {
            long[] p = presence.get(id);
            boolean online = p != null && p[1] == 1 && now - p[0] < 45_000;
            users.add(Json.obj("id", id, "online", online, "lastSeen", p == null ? null : p[0]));
        }
        return Json.obj("serverTime", now, "users", users);
    }

    private Object composingOf(Req r) {
        Conv c = member(r, r.param(0));
        for (String id : c.members) {
            Object[] k = composing.get(c.id + "|" + id);
            if (!id.equals(r.me().id) && k != null && System.currentTimeMillis() - (long) k[1] < 6000) return Json.obj("kind", k[0], "userId", id);
        }
        return Json.obj("kind", "idle");
    }

    /** Sends a "change" event with this mutation to every open stream of these users. */
    void notify(Collection<String> userIds, Map<String, Object> mutation) {
        b.sendChange(streams, userIds, mutation);
    }

    private Object events(Req r) {
        String me = r.me().id;
        return b.eventStream(streams, me);
    }

    // ---- favorites and history search ----

    private Object favorite(Req r) {
        String me = r.me().id;
        Msg m = msgIndex.get(r.param(0));
        LinkedHashMap<String, Long> saved = favorites.computeIfAbsent(me, k -> new LinkedHashMap<>());
        if (!r.bool("saved")) {
            if (saved.remove(r.param(0)) == null) throw new ApiError(404, "收藏不存在");
            return Json.obj("success", true, "saved", false);
        }
        if (m == null || !m.conv.members.contains(me) || !visible(m.conv, me).contains(m)) throw new ApiError(404, "消息不存在或已删除");
        if (m.recalledAt > 0) throw new ApiError(400, "撤回的消息不能收藏");
        saved.remove(m.id);
        saved.put(m.id, System.currentTimeMillis());
        return Json.obj("success", true, "saved", true);
    }

    private static String type(Msg m, FileRec f) {
        if (f != null) return f.mime().startsWith("image/") ? "image" : f.mime().startsWith("audio/") ? "voice" : "file";
        return m.body.matches("(?s).*https?://.*") ? "link" : "text";
    }

    /** GET /chat/favorites or /chat/archive: q, type, conversation, from, to, before, snapshot. */
    private Object search(Req r, boolean fav) {
        String me = r.me().id, q = r.query.getOrDefault("q", "").trim().toLowerCase(), type = r.query.getOrDefault("type", "all");
        String conv = r.query.getOrDefault("conversation", "");
        if (q.length() > 200) throw new ApiError(400, "搜索内容过长");
        long from = num(r.query.get("from"), 0), to = num(r.query.get("to"), Long.MAX_VALUE), before = num(r.query.get("before"), Long.MAX_VALUE);
        long now = System.currentTimeMillis(), snapshot = num(r.query.get("snapshot"), now);
        Map<String, Long> saved = favorites.getOrDefault(me, new LinkedHashMap<>());
        List<Msg> pool = fav ? saved.keySet().stream().map(msgIndex::get).toList()
                : convs.values().stream().filter(c -> c.members.contains(me)).flatMap(c -> visible(c, me).stream()).toList();
        List<Map<String, Object>> hits = new ArrayList<>();
        // A conversation's part of a hit is made once per search, however many hits it has.
        Map<String, Map<String, Object>> convParts = new HashMap<>();
        for (Msg m : pool) {
            FileRec f = files.get(m.attachment);
            long key = fav ? saved.get(m.id) : m.createdAt;
            if (m.recalledAt > 0 || key > snapshot || !conv.isEmpty() && !m.conv.id.equals(conv) || m.createdAt < from || m.createdAt > to
                    || !type.equals("all") && !type.equals(type(m, f)) || !q.isEmpty() && !text(m).contains(q)) continue;
            Map<String, Object> item = new LinkedHashMap<>(convParts.computeIfAbsent(m.conv.id, id -> {
                Map<String, Object> part = json(m.conv, me);
                part.keySet().retainAll(Set.of("kind", "title", "peer_image", "peer_id", "group_members", "member_count"));
                return part;
            }));
            item.putAll(json(m, me));
            item.putAll(Json.obj("type", type(m, f), "conversation_id", m.conv.id, "saved_at", fav ? key : null, "key", key));
            hits.add(item);
        }
        hits.sort(Comparator.comparingLong((Map<String, Object> i) -> -(long) i.get("key")));
        List<Map<String, Object>> page = hits.stream().filter(i -> (long) i.get("key") < before).limit(30).toList();
        long next = page.size() == 30 && hits.indexOf(page.get(29)) < hits.size() - 1 ? (long) page.get(29).get("key") : 0;
        page.forEach(i -> i.remove("key"));
        return Json.obj("items", page, "total", hits.size(), "snapshot", snapshot, "nextBefore", next);
    }

    // ---- helpers ----

    static long num(String text, long fallback) {
        try {
            return text == null || text.isEmpty() ? fallback : Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "参数格式错误");
        }
    }

    static List<String> list(Object value) {
        if (!(value instanceof List<?> items)) return List.of();
        return items.stream().map(String::valueOf).toList();
    }
}
