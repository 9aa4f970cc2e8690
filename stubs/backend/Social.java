// Stand-in for the app's backend server: the social part (contacts, friend requests, people
// search, profile cards with remarks and labels, block and chat-only lists, groups and invites,
// moments with likes, comments and reminders). The daily check-in and membership are Game's.
package backend;

import backend.Backend.ApiError;
import backend.Backend.Req;
import backend.Backend.User;
import backend.Chat.Conv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Social {
    static final class Contact {
        final long addedAt = System.currentTimeMillis();
        String remark = "", source = "";
        boolean chatOnly;
    }

    static final class Request {
        final String id = "fr_" + Backend.random("0123456789abcdef", 12), from, to;
        String status = "pending";
        long updatedAt = System.currentTimeMillis();

        Request(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    static final class Post {
        final String id = "p_" + Backend.random("0123456789abcdef", 12), owner, key, body, location, visibility;
        final List<String> images;
        final long createdAt = System.currentTimeMillis(), seq;
        final Set<String> likes = new LinkedHashSet<>();
        final List<Map<String, Object>> comments = new ArrayList<>();

        Post(long seq, String owner, String key, String body, String location, String visibility, List<String> images) {
            this.seq = seq;
            this.owner = owner;
            this.key = key;
            this.body = body;
            this.location = location;
            this.visibility = visibility;
            this.images = images;
        }
    }

    private final Backend b;
    /** "owner>peer" to the owner's contact entry; friendship is kept on both sides. */
    private final Map<String, Contact> contacts = new LinkedHashMap<>();
    /** "owner>peer": owner blocked peer. */
    private final Set<String> blocks = new LinkedHashSet<>();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, LinkedHashMap<String, LinkedHashSet<String>>> labels = new HashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Set<String> momentImages = new HashSet<>();
    private final List<Map<String, Object>> reminders = new ArrayList<>();
    private long postSeq;

    Social(Backend b) {
        this.b = b;
        b.route("GET", "/chat/contacts", r -> Json.obj("users", friendsOf(r.me().id).stream().map(id -> card(r.me().id, id)).toList()));
        b.route("POST", "/chat/contacts", this::addFriend);
        b.route("GET", "/chat/contacts/([^/]+)/profile", r -> profile(r.me().id, user(r.param(0)).id));
        b.route("PATCH", "/chat/contacts/([^/]+)/profile", this::editProfile);
        b.route("GET", "/chat/relationships/([^/]+)", r -> profile(r.me().id, user(r.param(0)).id));
        b.route("POST", "/chat/relationships/([^/]+)", this::relationship);
        b.route("GET", "/chat/blocks", r -> Json.obj("users", blocks.stream().filter(k -> k.startsWith(r.me().id + ">"))
                .map(k -> card(r.me().id, k.substring(k.indexOf('>') + 1))).toList()));
        b.route("GET", "/chat/chat-only", r -> Json.obj("users", friendsOf(r.me().id).stream()
                .filter(id -> contacts.get(r.user.id + ">" + id).chatOnly).map(id -> card(r.user.id, id)).toList()));
        b.route("PUT", "/chat/chat-only/([^/]+)", r -> {
            Contact c = contacts.get(r.me().id + ">" + user(r.param(0)).id);
            if (c == null) throw new ApiError(403, "只能为好友设置朋友权限");
            c.chatOnly = r.bool("enabled");
            return Json.obj("success", true, "enabled", c.chatOnly);
        });
        b.route("GET", "/chat/friend-requests", this::requests);
        b.route("POST", "/chat/friend-requests/([^/]+)", this::answer);
        b.route("POST", "/chat/people/phone", r -> {
            String phone = Auth.phone(r);
            User u = b.findUser(phone);
            boolean found = u != null && u != r.me() && !b.account.noPhoneSearch.contains(u.id);
            return Json.obj("users", found ? List.of(card(r.user.id, u.id)) : List.of());
        });
        b.route("GET", "/chat/people", this::people);
        b.route("GET", "/chat/contact-labels", r -> labels(r.me().id));
        b.route("POST", "/chat/contact-labels", this::label);
        b.route("PUT", "/chat/contact-labels", this::label);
        b.route("DELETE", "/chat/contact-labels", this::label);
        String g = "/chat/groups/([^/]+)";
        b.route("GET", g, r -> groupJson(group(r), r.me().id));
        b.route("PATCH", g, this::editGroup);
        b.route("POST", g + "/members", this::addMembers);
        b.route("DELETE", g + "/members/([^/]+)", this::removeMember);
        b.route("POST", g + "/invite", r -> {
            Conv c = owned(r);
            c.invite = Backend.random("0123456789abcdef", 64);
            c.inviteUntil = System.currentTimeMillis() + 7 * 86_400_000L;
            return Json.obj("token", c.invite, "expiresAt", c.inviteUntil);
        });
        b.route("POST", g + "/owner", r -> {
            Conv c = owned(r);
            String to = r.str("userId");
            if (to.equals(c.owner) || !c.members.contains(to)) throw new ApiError(400, "新群主必须是其他群成员");
            c.owner = to;
            return changed(c);
        });
        b.route("POST", g + "/dissolve", r -> {
            Conv c = owned(r);
            if (!r.str("title").equals(c.title)) throw new ApiError(400, "群名不匹配");
            c.dissolved = true;
            c.invite = "";
            return changed(c);
        });
        b.route("PATCH", g + "/preferences", r -> {
            Conv c = group(r);
            Chat.Seat s = c.seat(r.user.id);
            if (r.str("nickname").trim().length() > 30) throw new ApiError(400, "群昵称最多 30 个字");
            if (r.body.containsKey("nickname")) s.nickname = r.str("nickname").trim();
            if (r.body.containsKey("showNames")) s.showNames = r.bool("showNames");
            return groupJson(c, r.user.id);
        });
        b.route("GET", "/chat/group-invites/([^/]+)", r -> {
            Conv c = invited(r);
            return Json.obj("id", c.id, "title", c.title, "memberCount", c.members.size());
        });
        b.route("POST", "/chat/group-invites/([^/]+)/join", r -> {
            Conv c = invited(r);
            join(c, List.of(r.me().id));
            return Json.obj("id", c.id, "title", c.title, "kind", "group", "member_count", c.members.size());
        });
        b.route("GET", "/chat/moments-config", r -> Json.obj("imagesMax", 9, "textMax", 2000, "publish", r.me() != null, "imageMB", 10));
        b.route("POST", "/chat/moment-images", r -> {
            Chat.FileRec f = b.chat.upload(r, r.me().id, 10L << 20);
            if (!f.mime().startsWith("image/")) {
                b.chat.files.remove(f.id());
                throw new ApiError(400, "请选择照片");
            }
            momentImages.add(f.id());
            return Json.obj("files", List.of(Json.obj("id", f.id(), "name", f.name())));
        });
        b.route("GET", "/chat/moment-images/([^/]+)", r -> {
            Chat.FileRec f = b.chat.files.get(r.param(0));
            boolean ok = f != null && momentImages.contains(f.id()) && (f.owner().equals(r.me().id) || b.users.get(f.owner()).image.endsWith("/" + f.id())
                    || posts.values().stream().anyMatch(p -> p.images.contains(f.id()) && canSee(r.user.id, p)));
            if (!ok) throw new ApiError(404, "图片不存在或无权访问");
            return Chat.bytes(f.mime(), f.data(), f.name());
        });
        b.route("GET", "/chat/moments", this::feed);
        b.route("POST", "/chat/moments", this::publish);
        b.route("GET", "/chat/moments/([^/]+)", r -> Json.obj("post", json(post(r), r.user.id)));
        b.route("DELETE", "/chat/moments/([^/]+)", r -> {
            Post p = post(r);
            if (!p.owner.equals(r.user.id)) throw new ApiError(403, "只能删除自己的动态");
            posts.remove(p.id);
            reminders.removeIf(x -> x.get("id").equals(p.id));
            return Json.obj("success", true);
        });
        b.route("PUT", "/chat/moments/([^/]+)/like", r -> {
            Post p = post(r);
            if (r.bool("liked") && p.likes.add(r.user.id)) remind(p, r.user, "赞了你的动态");
            if (!r.bool("liked")) p.likes.remove(r.user.id);
            return Json.obj("post", json(p, r.user.id));
        });
        b.route("GET", "/chat/moments/([^/]+)/comments", r -> {
            long after = Chat.num(r.query.get("after"), 0);
            List<Map<String, Object>> rest = post(r).comments.stream().filter(c -> (long) c.get("seq") > after).toList();
            return Json.obj("items", rest.stream().limit(50).toList(), "hasMore", rest.size() > 50);
        });
        b.route("POST", "/chat/moments/([^/]+)/comments", this::comment);
        b.route("GET", "/chat/moment-reminders", r -> Json.obj("items", reversed(reminders.stream().filter(x -> x.get("owner").equals(r.me().id) && !(boolean) x.get("read")).toList())));
        b.route("POST", "/chat/moment-reminders/([^/]+)/read", r -> {
            reminders.stream().filter(x -> x.get("owner").equals(r.me().id) && x.get("id").equals(r.param(0))).forEach(x -> x.put("read", true));
            return Json.obj("success", true);
        });
    }

    // ---- for tests ----

    /** Makes a group of the owner with a live invite, as its info page's invite QR does, and returns the invite. */
    public String groupInvite(String owner, String title) {
        synchronized (b) {
            Conv c = b.chat.add("group", owner, List.of(owner));
            c.title = title;
            c.invite = Backend.random("0123456789abcdef", 64);
            c.inviteUntil = System.currentTimeMillis() + 86_400_000L;
            return c.invite;
        }
    }

    /** Makes two users friends, as an accepted friend request does. */
    public void befriend(String a, String c) {
        synchronized (b) {
            contacts.putIfAbsent(a + ">" + c, new Contact());
            contacts.putIfAbsent(c + ">" + a, new Contact());
            for (Request q : requests) {
                if (q.status.equals("pending") && Set.of(q.from, q.to).equals(Set.of(a, c))) q.status = "accepted";
            }
        }
    }

    /** Sends a friend request from one user to another, as POST /chat/contacts does. */
    public void request(String from, String to) {
        synchronized (b) {
            requests.add(new Request(from, to));
        }
    }

    /** Publishes a text moment for friends as the user, as the app does; returns its id. */
    public String moment(String owner, String body) {
        synchronized (b) {
            Post p = new Post(++postSeq, owner, "", body, "", "friends", List.of());
            posts.put(p.id, p);
            return p.id;
        }
    }

    /** How the viewer stands to the user: friend, outgoing, incoming, blocked or none. */
    public String relation(String viewer, String id) {
        synchronized (b) {
            return state(viewer, id);
        }
    }

    /** The user's friends' ids, in the order they were added. */
    List<String> friendsOf(String userId) {
        return contacts.keySet().stream().filter(k -> k.startsWith(userId + ">")).map(k -> k.substring(k.indexOf('>') + 1)).toList();
    }

    boolean isFriend(String a, String c) {
        return contacts.containsKey(a + ">" + c);
    }

    private static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        java.util.Collections.reverse(copy);
        return copy;
    }

    // ---- relationships ----

    /** Refuses a direct message from one user to another unless they are friends (or in a visitor case) and not blocked. */
    void checkChat(String me, String peer, boolean visitorCase) {
        if (blocks.contains(me + ">" + peer)) throw new ApiError(403, "你已将对方加入黑名单");
        if (blocks.contains(peer + ">" + me)) throw new ApiError(403, "对方已拒收你的消息");
        if (!visitorCase && !isFriend(me, peer)) throw new ApiError(403, "对方还不是你的好友，请先添加好友");
    }

    /** The viewer's remark for the user, else the user's name. */
    String displayName(String viewer, String id) {
        Contact c = contacts.get(viewer + ">" + id);
        return c != null && !c.remark.isEmpty() ? c.remark : b.users.get(id).name;
    }

    private User user(String id) {
        User u = b.users.get(id);
        if (u == null) throw new ApiError(404, "用户不存在");
        return u;
    }

    private Map<String, Object> card(String viewer, String id) {
        User u = b.users.get(id);
        Contact c = contacts.get(viewer + ">" + id);
        return Json.obj("id", u.id, "name", u.name, "remark", c == null ? "" : c.remark, "handle", u.handle, "image", u.image);
    }

    private String state(String viewer, String id) {
        if (blocks.contains(viewer + ">" + id)) return "blocked";
        if (isFriend(viewer, id)) return "friend";
        for (Request q : requests) {
            if (q.status.equals("pending") && q.from.equals(viewer) && q.to.equals(id)) return "outgoing";
            if (q.status.equals("pending") && q.from.equals(id) && q.to.equals(viewer)) return "incoming";
        }
        return "none";
    }

    private Map<String, Object> profile(String viewer, String id) {
        User u = b.users.get(id);
        Contact c = contacts.get(viewer + ">" + id);
        Map<String, Object> phone = u.phone.isEmpty() ? Json.obj("state", "unbound")
                : c != null && b.account.sharePhone.contains(id) || viewer.equals(id) ? Json.obj("state", "visible", "value", u.phone)
                : Json.obj("state", "hidden");
        List<Object> photos = new ArrayList<>();
        for (Post p : posts.values()) if (p.owner.equals(id) && canSee(viewer, p)) for (String img : p.images) photos.add(0, Json.obj("id", img));
        Map<String, Object> j = card(viewer, id);
        j.putAll(Json.obj("public_id", u.id, "bio", u.bio, "gender", u.gender, "region", u.region, "state", state(viewer, id),
                "boundPhone", phone, "tags", tagsOf(viewer, id), "photos", photos.subList(0, Math.min(3, photos.size())),
                "source", c == null ? "" : c.source, "addedAt", c == null ? 0 : c.addedAt));
        return j;
    }

    private Object addFriend(Req r) {
        String me = r.me().id, id = user(r.str("id")).id;
        if (id.equals(me)) throw new ApiError(400, "不能添加自己为好友");
        if (blocks.contains(me + ">" + id)) throw new ApiError(403, "请先将对方移出黑名单");
        if (blocks.contains(id + ">" + me)) throw new ApiError(403, "暂时无法添加对方为好友");
        String state = state(me, id);
        if (state.equals("friend")) throw new ApiError(409, "你们已经是好友");
        if (state.equals("incoming")) {
            befriend(me, id);
        } else if (state.equals("none")) {
            requests.add(new Request(me, id));
        }
        b.chat.notify(List.of(me, id), Json.obj("type", "friend_request", "from", me));
        return Json.obj("success", true, "state", state(me, id));
    }

    private Object requests(Req r) {
        String me = r.me().id;
        List<Object> in = new ArrayList<>(), out = new ArrayList<>();
        for (Request q : reversed(requests)) {
            if (!q.to.equals(me) && !q.from.equals(me)) continue;
            Map<String, Object> j = card(me, q.to.equals(me) ? q.from : q.to);
            j.putAll(Json.obj("id", q.id, "message", "", "status", q.status, "sender_id", q.from, "recipient_id", q.to, "updated_at", q.updatedAt));
            (q.to.equals(me) ? in : out).add(j);
        }
        long count = requests.stream().filter(q -> q.to.equals(me) && q.status.equals("pending")).count();
        return Json.obj("incoming", in, "outgoing", out, "count", count);
    }

    private Object answer(Req r) {
        String me = r.me().id, action = r.str("action");
        Request q = requests.stream().filter(x -> x.id.equals(r.param(0)) && (x.to.equals(me) || x.from.equals(me))).findFirst()
                .orElseThrow(() -> new ApiError(404, "好友申请不存在"));
        if (!action.matches("accept|reject|cancel")) throw new ApiError(400, "不支持的操作");
        if (!(action.equals("cancel") ? q.from : q.to).equals(me)) throw new ApiError(403, "无权处理该申请");
        if (!q.status.equals("pending")) throw new ApiError(409, "该申请已处理");
        if (action.equals("accept")) befriend(q.from, q.to);
        q.status = action.equals("accept") ? "accepted" : action.equals("reject") ? "rejected" : "cancelled";
        q.updatedAt = System.currentTimeMillis();
        b.chat.notify(List.of(q.from, q.to), Json.obj("type", "friend_request", "id", q.id, "status", q.status));
        return Json.obj("success", true, "status", q.status);
    }

    private Object relationship(Req r) {
        String me = r.me().id, id = user(r.param(0)).id, action = r.str("action");
        if (id.equals(me)) throw new ApiError(400, "不能对自己操作");
        switch (action) {
            // Blocking also ends the friendship; unblocking does not bring it back.
            case "block" -> {
                blocks.add(me + ">" + id);
                unfriend(me, id);
            }
            case "unblock" -> blocks.remove(me + ">" + id);
            case "delete" -> {
                if (!unfriend(me, id)) throw new ApiError(404, "对方不是你的好友");
            }
            default -> throw new ApiError(400, "不支持的操作");
        }
        b.chat.notify(List.of(me), Json.obj("type", "relationship", "id", id));
        return Json.obj("success", true, "state", state(me, id));
    }

    /** Ends a friendship on both sides and drops each from the other's labels; false if there was none. */
    private boolean unfriend(String me, String id) {
        boolean was = contacts.remove(me + ">" + id) != null;
        contacts.remove(id + ">" + me);
        labels.getOrDefault(me, new LinkedHashMap<>()).values().forEach(ids -> ids.remove(id));
        labels.getOrDefault(id, new LinkedHashMap<>()).values().forEach(ids -> ids.remove(me));
        return was;
    }

    private Object editProfile(Req r) {
        String me = r.me().id, id = user(r.param(0)).id;
        Contact c = contacts.get(me + ">" + id);
        if (c == null) throw new ApiError(403, "成为好友后可以设置私人备注和标签。");
        String remark = r.str("remark").trim();
        Set<String> tags = new LinkedHashSet<>();
        for (String t : Chat.list(r.body.get("tags"))) if (!t.isBlank()) tags.add(t.trim());
        if (remark.length() > 40) throw new ApiError(400, "备注最多 40 个字");
        if (tags.stream().anyMatch(t -> t.length() > 20)) throw new ApiError(400, "单个标签不能超过 20 字");
        if (tags.size() > 5) throw new ApiError(400, "最多添加 5 个标签");
        c.remark = remark;
        LinkedHashMap<String, LinkedHashSet<String>> mine = labels.computeIfAbsent(me, k -> new LinkedHashMap<>());
        for (String t : tags) mine.computeIfAbsent(t, k -> new LinkedHashSet<>());
        mine.forEach((name, ids) -> {
            if (tags.contains(name)) ids.add(id);
            else ids.remove(id);
        });
        return profile(me, id);
    }

    private List<String> tagsOf(String viewer, String id) {
        return labels.getOrDefault(viewer, new LinkedHashMap<>()).entrySet().stream().filter(e -> e.getValue().contains(id)).map(Map.Entry::getKey).toList();
    }

    private Object people(Req r) {
        String me = r.me().id, q = r.query.getOrDefault("q", "").trim().toLowerCase();
        if (q.length() < 2) throw new ApiError(400, "请输入至少两个字符");
        return Json.obj("users", b.users.values().stream().filter(u -> !u.id.equals(me) && !blocks.contains(u.id + ">" + me)
                && (u.id.equals(q) || u.handle.equalsIgnoreCase(q) || u.name.toLowerCase().contains(q))).limit(20).map(u -> card(me, u.id)).toList());
    }

    // ---- labels ----

    private Map<String, Object> labels(String me) {
        List<Object> list = new ArrayList<>();
        labels.getOrDefault(me, new LinkedHashMap<>()).forEach((name, ids) -> list.add(Json.obj("name", name, "users", ids.stream().map(id -> card(me, id)).toList())));
        return Json.obj("labels", list, "users", friendsOf(me).stream().map(id -> card(me, id)).toList());
    }

    /** POST {name} makes a label, PUT {from, name[, userIds]} renames it or sets its members, DELETE {name} removes it. */
    private Object label(Req r) {
        String me = r.me().id, name = r.str("name").trim(), from = r.str("from").trim();
        LinkedHashMap<String, LinkedHashSet<String>> mine = labels.computeIfAbsent(me, k -> new LinkedHashMap<>());
        if (name.isEmpty()) throw new ApiError(400, "请输入标签名称");
        if (name.length() > 20) throw new ApiError(400, "标签名称最多 20 个字");
        if (r.method.equals("POST")) {
            if (mine.containsKey(name)) throw new ApiError(409, "标签已存在");
            mine.put(name, new LinkedHashSet<>());
        } else if (r.method.equals("DELETE")) {
            if (mine.remove(name) == null) throw new ApiError(404, "标签不存在");
        } else {
            LinkedHashSet<String> ids = mine.get(from);
            if (ids == null) throw new ApiError(404, "标签不存在");
            if (!name.equals(from) && mine.containsKey(name)) throw new ApiError(409, "标签已存在");
            if (r.body.containsKey("userIds")) {
                List<String> next = Chat.list(r.body.get("userIds"));
                if (!next.stream().allMatch(id -> isFriend(me, id))) throw new ApiError(400, "标签只能包含好友");
                ids = new LinkedHashSet<>(next);
            }
            LinkedHashMap<String, LinkedHashSet<String>> renamed = new LinkedHashMap<>();
            for (Map.Entry<String, LinkedHashSet<String>> e : mine.entrySet()) renamed.put(e.getKey().equals(from) ? name : e.getKey(), e.getKey().equals(from) ? ids : e.getValue());
            labels.put(me, renamed);
        }
        return labels(me);
    }

    // ---- groups ----

    private Conv group(Req r) {
        Conv c = b.chat.convs.get(r.param(0));
        if (c == null || !c.kind.equals("group")) throw new ApiError(404, "群聊不存在");
        return b.chat.member(r, c.id);
    }

    private Conv owned(Req r) {
        Conv c = group(r);
        if (c.dissolved) throw new ApiError(403, "该群已解散");
        if (!c.owner.equals(r.user.id)) throw new ApiError(403, "只有群主可以进行此操作");
        return c;
    }

    private Map<String, Object> groupJson(Conv c, String me) {
        List<Object> members = c.members.stream().map(id -> (Object) Json.obj("id", id, "name", displayName(me, id),
                "nickname", c.seat(id).nickname, "image", b.users.get(id).image)).toList();
        Chat.Seat s = c.seat(me);
        return Json.obj("group", Json.obj("id", c.id, "title", c.title, "owner", c.owner, "members", members, "announcement", c.announcement,
                "announcementPinned", c.announcementPinned, "restricted", c.dissolved, "dissolved", c.dissolved, "version", c.version),
                "preferences", Json.obj("nickname", s.nickname, "showNames", s.showNames));
    }

    private Object changed(Conv c) {
        c.version++;
        b.chat.notify(c.members, Json.obj("type", "group", "conversation", c.id));
        return Json.obj("success", true, "version", c.version);
    }

    private Object editGroup(Req r) {
        Conv c = owned(r);
        String title = r.str("title").trim(), text = r.str("announcement");
        if (!(r.body.get("version") instanceof Number v) || v.longValue() != c.version) throw new ApiError(409, "群资料已被修改，请刷新后重试");
        if (title.isEmpty() || title.length() > 60) throw new ApiError(400, title.isEmpty() ? "请输入群名称" : "群名称最多 60 个字");
        if (text.length() > 2000) throw new ApiError(400, "群公告最多 2000 字");
        c.title = title;
        c.announcement = text;
        c.announcementPinned = r.bool("announcementPinned");
        return changed(c);
    }

    private void join(Conv c, List<String> ids) {
        if (c.dissolved) throw new ApiError(403, "该群已解散");
        List<String> added = ids.stream().filter(id -> !c.members.contains(id)).distinct().toList();
        if (c.members.size() + added.size() > 50) throw new ApiError(400, "群成员不能超过50人");
        for (String id : added) {
            c.members.add(id);
            c.seat(id).cleared = c.seq;
        }
        changed(c);
    }

    private Object addMembers(Req r) {
        Conv c = group(r);
        List<String> ids = Chat.list(r.body.get("ids"));
        if (ids.isEmpty()) throw new ApiError(400, "请选择好友");
        for (String id : ids) if (!isFriend(r.user.id, user(id).id)) throw new ApiError(403, "只能邀请好友入群");
        join(c, ids);
        return groupJson(c, r.user.id);
    }

    private Object removeMember(Req r) {
        Conv c = group(r);
        String me = r.user.id, id = r.param(1);
        if (!c.members.contains(id)) throw new ApiError(404, "该用户不在群中");
        if (id.equals(me) && c.owner.equals(me) && c.members.size() > 1 && !c.dissolved) throw new ApiError(400, "请先转让群主");
        if (!id.equals(me) && (!c.owner.equals(me) || c.dissolved)) throw new ApiError(403, "只有群主可以移除成员");
        changed(c);
        c.members.remove(id);
        if (c.members.isEmpty()) c.dissolved = true;
        return Json.obj("success", true);
    }

    private Conv invited(Req r) {
        r.me();
        for (Conv c : b.chat.convs.values()) {
            if (c.kind.equals("group") && !c.dissolved && c.invite.equals(r.param(0)) && c.inviteUntil > System.currentTimeMillis()) return c;
        }
        throw new ApiError(404, "邀请已失效，请联系群主重新生成");
    }

    // ---- moments ----

    private boolean canSee(String viewer, Post p) {
        Contact mine = contacts.get(viewer + ">" + p.owner), theirs = contacts.get(p.owner + ">" + viewer);
        return p.owner.equals(viewer) || p.visibility.equals("friends") && mine != null && theirs != null && !mine.chatOnly && !theirs.chatOnly
                && !blocks.contains(viewer + ">" + p.owner) && !blocks.contains(p.owner + ">" + viewer);
    }

    private Post post(Req r) {
        Post p = posts.get(r.param(0));
        if (p == null || !canSee(r.me().id, p)) throw new ApiError(404, "动态不存在或已删除");
        return p;
    }

    private Map<String, Object> json(Post p, String viewer) {
        User u = b.users.get(p.owner);
        List<Map<String, Object>> comments = p.comments;
        return Json.obj("id", p.id, "owner_id", p.owner, "name", displayName(viewer, p.owner), "image", u.image, "created_at", p.createdAt,
                "body", p.body, "images", p.images.stream().map(id -> Json.obj("id", id)).toList(), "location", p.location,
                "visibility", p.visibility, "liked", p.likes.contains(viewer), "likeCount", p.likes.size(), "commentCount", comments.size(),
                "likes", p.likes.stream().map(id -> Json.obj("id", id, "name", displayName(viewer, id))).toList(),
                "comments", comments.subList(Math.max(0, comments.size() - 5), comments.size()), "commentsMore", comments.size() > 5, "seq", p.seq);
    }

    private Object feed(Req r) {
        String me = r.me().id, author = r.query.getOrDefault("author", "");
        boolean mine = "1".equals(r.query.get("mine"));
        long before = Chat.num(r.query.get("before"), Long.MAX_VALUE);
        List<Post> hits = reversed(posts.values().stream().filter(p -> p.seq < before && canSee(me, p)
                && (!mine || p.owner.equals(me)) && (author.isEmpty() || p.owner.equals(author))).toList());
        return Json.obj("items", hits.stream().limit(20).map(p -> json(p, me)).toList(), "hasMore", hits.size() > 20);
    }

    private Object publish(Req r) {
        String me = r.me().id, body = r.str("body").trim(), key = r.str("id"), visibility = r.str("visibility").isEmpty() ? "friends" : r.str("visibility");
        for (Post p : posts.values()) if (!key.isEmpty() && p.owner.equals(me) && p.key.equals(key)) return Json.obj("post", json(p, me));
        List<String> images = Chat.list(r.body.get("images"));
        if (body.isEmpty() && images.isEmpty()) throw new ApiError(400, "写点什么或添加照片");
        if (body.length() > 2000) throw new ApiError(400, "动态最多 2000 字");
        if (images.size() > 9) throw new ApiError(400, "每条动态最多 9 张照片");
        if (r.str("location").length() > 80) throw new ApiError(400, "位置最多 80 个字");
        if (!visibility.matches("friends|private")) throw new ApiError(400, "可见范围无效");
        for (String id : images) {
            Chat.FileRec f = b.chat.files.get(id);
            if (f == null || !momentImages.contains(id) || !f.owner().equals(me)) throw new ApiError(400, "照片不存在，请重新上传");
        }
        Post p = new Post(++postSeq, me, key, body, r.str("location").trim(), visibility, images);
        posts.put(p.id, p);
        return Json.obj("post", json(p, me));
    }

    private Object comment(Req r) {
        Post p = post(r);
        String body = r.str("body").trim(), id = r.str("id");
        if (body.isEmpty()) throw new ApiError(400, "请输入评论");
        if (body.length() > 500) throw new ApiError(400, "评论最多 500 字");
        for (Map<String, Object> c : p.comments) if (!id.isEmpty() && c.get("id").equals(id)) return Json.obj("comment", c);
        Map<String, Object> c = Json.obj("id", id.isEmpty() ? "cm_" + Backend.random("0123456789abcdef", 12) : id, "user_id", r.user.id,
                "name", r.user.name, "body", body, "seq", (long) p.comments.size() + 1, "created_at", System.currentTimeMillis());
        p.comments.add(c);
        remind(p, r.user, "评论：" + body);
        return Json.obj("comment", c);
    }

    private void remind(Post p, User actor, String text) {
        if (p.owner.equals(actor.id)) return;
        reminders.add(Json.obj("id", p.id, "owner", p.owner, "user_id", actor.id, "name", actor.name, "image", actor.image,
                "body", text, "created_at", System.currentTimeMillis(), "read", false));
        b.chat.notify(List.of(p.owner), Json.obj("type", "moment", "id", p.id));
    }
}
