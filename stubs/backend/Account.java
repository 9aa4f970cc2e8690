// Stand-in for the app's backend server: the account part (profile edits, identities, password
// change, phone privacy, sessions and devices, feedback, the app notice, account-scoped
// preferences) and the update host (release manifest and APK download, outside /api).
package backend;

import backend.Backend.ApiError;
import backend.Backend.Req;
import backend.Backend.Session;
import backend.Backend.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Account {
    private static final String UPDATE_DIR = "/desktop/windows/android/direct/";

    record Release(long versionCode, String version, String notes, byte[] apk, String sha256) {}

    private final Backend b;
    /** Users who turned off "允许通过手机号找到我" / who turned on "向好友展示手机号". */
    final Set<String> noPhoneSearch = new HashSet<>(), sharePhone = new HashSet<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    /** User id to key to {value, revision}. */
    private final Map<String, Map<String, Map<String, Object>>> state = new HashMap<>();
    private String notice = "";
    private Release release;
    /** Manifest fields a test has replaced, and how often the manifest was fetched. */
    private final Map<String, Object> releaseFields = new HashMap<>();
    private int releaseChecks;

    Account(Backend b) {
        this.b = b;
        b.route("PATCH", "/chat/me", this::patchMe);
        b.route("GET", "/chat-access/identities", r -> {
            User me = r.me();
            List<String> providers = new ArrayList<>();
            if (!me.phone.isEmpty()) providers.add("phone");
            if (me.password != null) providers.add("credential");
            return Json.obj("phone", me.phone, "email", me.email, "providers", providers);
        });
        b.route("POST", "/auth/change-password", this::changePassword);
        b.route("GET", "/chat/phone-discovery", r -> Json.obj("allowPhoneSearch", !noPhoneSearch.contains(r.me().id)));
        b.route("PUT", "/chat/phone-discovery", r -> {
            toggle(noPhoneSearch, r.me().id, !flag(r, "allowPhoneSearch"));
            return Json.obj("allowPhoneSearch", !noPhoneSearch.contains(r.me().id));
        });
        b.route("GET", "/chat/phone-privacy", r -> Json.obj("sharePhoneWithFriends", sharePhone.contains(r.me().id)));
        b.route("PUT", "/chat/phone-privacy", r -> {
            toggle(sharePhone, r.me().id, flag(r, "sharePhoneWithFriends"));
            return Json.obj("sharePhoneWithFriends", sharePhone.contains(r.me().id));
        });
        b.route("GET", "/auth/get-session", r -> Json.obj("user", r.me().json(), "session", json(r.session, false)));
        b.route("GET", "/auth/list-sessions", r -> b.sessionsOf(r.me().id).stream().map(s -> json(s, true)).toList());
        b.route("POST", "/auth/revoke-session", r -> {
            Session s = b.sessions.get(r.str("token"));
            if (s == null || !s.userId().equals(r.me().id)) throw new ApiError(404, "登录设备不存在或已退出");
            b.sessions.remove(s.token());
            return Json.obj("status", true);
        });
        b.route("POST", "/auth/revoke-other-sessions", r -> {
            r.me();
            b.endSessions(r.user.id, r.session);
            return Json.obj("status", true);
        });
        b.route("POST", "/chat/feedback", this::sendFeedback);
        b.route("GET", "/chat/feedback", r -> {
            List<Map<String, Object>> mine = new ArrayList<>(feedback.stream().filter(f -> f.get("userId").equals(r.me().id)).toList());
            java.util.Collections.reverse(mine);
            return Json.obj("items", mine);
        });
        b.route("GET", "/terminal-config/app", r -> Json.obj("noticeEnabled", !notice.isEmpty(), "notice", notice));
        b.route("GET", "/chat/account-state", r -> Json.obj("owner", r.me().id, "entries", entries(r.me().id)));
        b.route("PUT", "/chat/account-state", this::putState);
        b.site("GET", UPDATE_DIR + "release.json", r -> {
            releaseChecks++;
            if (release == null) throw new ApiError(404, "暂无可用更新");
            Release v = release;
            Map<String, Object> manifest = Json.obj("version", v.version(), "versionCode", v.versionCode(), "bytes", v.apk().length,
                    "sha256", v.sha256(), "notes", v.notes(), "url", b.url() + apkPath(v), "packageName", "cn.cyvenor.qingchat",
                    "platform", "android-direct", "minSdk", 26, "expiresAt", System.currentTimeMillis() + 7 * 86_400_000L);
            manifest.putAll(releaseFields);
            return manifest;
        });
        b.site("GET", UPDATE_DIR + "ChatApp-[^/]+\\.apk", r -> {
            if (release == null || !r.path.equals(apkPath(release))) throw new ApiError(404, "安装包不存在");
            return Chat.bytes("application/vnd.android.package-archive", release.apk(), null);
        });
    }

    // ---- for tests ----

    /** Serves this APK as the current release on the update host. */
    public void publishRelease(long versionCode, String version, String notes, byte[] apk) {
        synchronized (b) {
            try {
                String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
                release = new Release(versionCode, version, notes, apk.clone(), sha);
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Serves this value for a field of the release manifest from now on (e.g. a wrong packageName). */
    public void releaseField(String name, Object value) {
        synchronized (b) {
            releaseFields.put(name, value);
        }
    }

    /** How many times the app has fetched release.json. */
    public int releaseChecks() {
        synchronized (b) {
            return releaseChecks;
        }
    }

    /** Sets the notice shown in the app's "关于" dialog; "" turns it off. */
    public void notice(String text) {
        synchronized (b) {
            notice = text;
        }
    }

    /** Ends every session of the user, as a password reset elsewhere does. */
    public void signOutEverywhere(String userId) {
        synchronized (b) {
            b.endSessions(userId, null);
        }
    }

    /** The user's two phone privacy settings: {allowPhoneSearch, sharePhoneWithFriends}. */
    public boolean[] phonePrivacy(String userId) {
        synchronized (b) {
            return new boolean[] {!noPhoneSearch.contains(userId), sharePhone.contains(userId)};
        }
    }

    /** The user's synced value for this key (null when unset). */
    public Object state(String userId, String key) {
        synchronized (b) {
            Map<String, Object> entry = entries(userId).get(key);
            return entry == null ? null : entry.get("value");
        }
    }

    /** Sets a synced value as another of the user's devices would, moving its revision on. */
    public void setState(String userId, String key, Object value) {
        synchronized (b) {
            Map<String, Object> old = entries(userId).get(key);
            entries(userId).put(key, Json.obj("value", value, "revision", (old == null ? 0 : (long) old.get("revision")) + 1));
        }
    }

    /** Every feedback entry sent so far, oldest first. */
    public List<Map<String, Object>> feedback() {
        synchronized (b) {
            return new ArrayList<>(feedback);
        }
    }

    // ---- handlers ----

    private static String apkPath(Release v) {
        return UPDATE_DIR + "ChatApp-" + v.versionCode() + "-" + v.sha256().substring(0, 12) + ".apk";
    }

    private static boolean flag(Req r, String name) {
        if (!(r.body.get(name) instanceof Boolean value)) throw new ApiError(400, "缺少 " + name);
        return value;
    }

    private static void toggle(Set<String> set, String id, boolean on) {
        if (on) set.add(id);
        else set.remove(id);
    }

    /** Only the fields present change; each is checked as the app checks it. */
    private Object patchMe(Req r) {
        User me = r.me();
        Map<String, Object> body = r.body;
        String name = r.str("name").trim(), handle = r.str("handle").trim(), gender = r.str("gender"), image = r.str("image");
        if (body.containsKey("name") && (name.isEmpty() || name.length() > 40)) throw new ApiError(400, name.isEmpty() ? "请输入昵称" : "昵称最多 40 个字");
        if (body.containsKey("bio") && r.str("bio").length() > 200) throw new ApiError(400, "个人简介最多 200 个字");
        if (body.containsKey("region") && r.str("region").trim().length() > 80) throw new ApiError(400, "地区最多 80 个字");
        if (body.containsKey("gender") && !Set.of("", "male", "female").contains(gender)) throw new ApiError(400, "性别无效");
        if (body.containsKey("image") && !image.isEmpty() && !image.startsWith("/api/") && !image.matches("https?://\\S+")) throw new ApiError(400, "头像地址无效");
        if (body.containsKey("handle")) {
            if (!handle.matches("[a-zA-Z][a-zA-Z0-9_]{5,19}")) throw new ApiError(400, "期聊号需为 6–20 位，以字母开头，支持字母、数字和下划线");
            User other = b.findUser(handle);
            if (other != null && other != me) throw new ApiError(409, "该期聊号已被使用");
            me.handle = handle;
        }
        if (body.containsKey("name")) me.name = name;
        if (body.containsKey("bio")) me.bio = r.str("bio");
        if (body.containsKey("region")) me.region = r.str("region").trim();
        if (body.containsKey("gender")) me.gender = gender;
        if (body.containsKey("image")) me.image = image;
        return Json.obj("user", me.json(), "bio", me.bio);
    }

    private Object changePassword(Req r) {
        User me = r.me();
        String next = r.str("newPassword");
        if (me.password == null || !me.password.equals(r.str("currentPassword"))) throw new ApiError(400, "当前密码不正确");
        if (next.length() < 10 || next.length() > 128) throw new ApiError(400, "新密码需为 10–128 位");
        if (next.equals(me.password)) throw new ApiError(400, "新密码不能与当前密码相同");
        me.password = next;
        if (r.bool("revokeOtherSessions")) b.endSessions(me.id, r.session);
        return Json.obj("token", r.session.token(), "user", me.json());
    }

    /** A session as the devices page reads it; the id is derived from the token. */
    private static Map<String, Object> json(Session s, boolean withToken) {
        String at = Instant.ofEpochMilli(s.createdAt()).toString();
        Map<String, Object> j = Json.obj("id", UUID.nameUUIDFromBytes(s.token().getBytes(StandardCharsets.UTF_8)).toString(),
                "userId", s.userId(), "userAgent", s.userAgent(), "createdAt", at, "updatedAt", at, "ipAddress", "127.0.0.1");
        if (withToken) j.put("token", s.token());
        return j;
    }

    private Object sendFeedback(Req r) {
        String body = r.str("body").trim(), category = r.str("category");
        if (!Set.of("suggestion", "report", "account", "bug").contains(category)) throw new ApiError(400, "反馈类型无效");
        if (body.length() < 5) throw new ApiError(400, "请至少填写 5 个字");
        if (body.length() > 2000) throw new ApiError(400, "反馈内容最多 2000 字");
        Map<String, Object> f = Json.obj("id", "fb_" + Backend.random("0123456789abcdef", 12), "userId", r.me().id,
                "category", category, "body", body, "device", r.str("device"), "status", "reviewing", "reply", "",
                "created_at", System.currentTimeMillis());
        feedback.add(f);
        return Json.obj("success", true, "id", f.get("id"));
    }

    private Map<String, Map<String, Object>> entries(String userId) {
        return state.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    /** mode "edit": a change based on an older revision than the server's is refused with 409. */
    private Object putState(Req r) {
        User me = r.me();
        if (!r.str("owner").equals(me.id)) throw new ApiError(403, "账号已切换，请刷新后重试");
        boolean migrate = r.str("mode").equals("migrate");
        if (!migrate && !r.str("mode").equals("edit")) throw new ApiError(400, "不支持的同步方式");
        Map<String, Map<String, Object>> entries = entries(me.id);
        List<?> changes = r.body.get("changes") instanceof List<?> list ? list : List.of();
        if (changes.isEmpty() || changes.size() > 100) throw new ApiError(400, "没有可同步的修改");
        for (Object item : changes) {
            if (!(item instanceof Map<?, ?> change) || !String.valueOf(change.get("key")).matches("[A-Za-z0-9_:.-]{1,200}")
                    || !change.containsKey("value")) throw new ApiError(400, "同步内容无效");
            Map<String, Object> old = entries.get((String) change.get("key"));
            long have = old == null ? 0 : (long) old.get("revision");
            long base = change.get("revision") instanceof Number n ? n.longValue() : 0;
            if (!migrate && have != base) {
                r.status = 409;
                return Json.obj("error", Json.obj("message", "其他设备已修改此项"), "owner", me.id, "entries", entries);
            }
        }
        for (Object item : changes) {
            Map<?, ?> change = (Map<?, ?>) item;
            Map<String, Object> old = entries.get((String) change.get("key"));
            if (migrate && old != null) continue;
            long have = old == null ? 0 : (long) old.get("revision");
            entries.put((String) change.get("key"), Json.obj("value", change.get("value"), "revision", have + 1));
        }
        return Json.obj("owner", me.id, "entries", entries);
    }
}
