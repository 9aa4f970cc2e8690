// Stand-in for the app's backend server: the sign-in part (login config, SMS codes that are made
// and kept but never sent, password login, registration, recovery, sessions by cookie, /chat/me)
// and the push device registration; a desktop login by QR is approved from the app.
package backend;

import backend.Backend.ApiError;
import backend.Backend.PushDevice;
import backend.Backend.Req;
import backend.Backend.Session;
import backend.Backend.User;

import java.util.HashMap;
import java.util.Map;

final class Auth {
    private static final long CODE_TTL_MS = 5 * 60_000;
    private static final int CODE_TRIES = 5;

    private record Code(String code, long expiresAt, int fails) {}

    private final Backend b;
    /** "purpose:+86…" to the live code; purposes are login (also phone binding), register, recover. */
    private final Map<String, Code> codes = new HashMap<>();
    /** Phone to the last code made for it, for tests. */
    final Map<String, String> lastCodes = new HashMap<>();
    /** Desktop QR logins: the token the desktop shows to the user who approved it ("" while pending). */
    final Map<String, String> desktopLogins = new HashMap<>();

    Auth(Backend b) {
        this.b = b;
        b.route("GET", "/chat-access/config", r -> Json.obj(
                "providers", Json.obj("phone", true, "credential", true, "email", false),
                "phoneLoginOnly", true, "smsRegistration", true, "smsRecovery", true));
        b.route("POST", "/auth/phone-number/send-otp", r -> sendCode(r, "login"));
        b.route("POST", "/chat-access/register/sms/send", r -> sendCode(r, "register"));
        b.route("POST", "/chat-access/recover/sms/send", r -> sendCode(r, "recover"));
        b.route("POST", "/auth/phone-number/verify", this::verifyPhone);
        b.route("POST", "/auth/sign-in/email", this::signIn);
        b.route("POST", "/chat-access/register/sms", this::register);
        b.route("POST", "/chat-access/recover/sms", this::recoverBySms);
        b.route("POST", "/chat-access/recover", this::recoverByCode);
        b.route("POST", "/auth/sign-out", this::signOut);
        b.route("POST", "/auth/desktop-qr/approve", r -> {
            User me = r.me();
            if (!"".equals(desktopLogins.get(r.str("id")))) throw new ApiError(400, "二维码已失效，请在电脑上刷新");
            desktopLogins.put(r.str("id"), me.id);
            return ok();
        });
        b.route("GET", "/chat/me", r -> {
            Map<String, Object> user = r.me().json();
            user.put("service_agent", b.chat.agents.contains(r.me().id));
            return Json.obj("user", user, "bio", r.me().bio);
        });
        b.route("PUT", "/chat/push/device", this::putDevice);
        b.route("DELETE", "/chat/push/device", r -> {
            r.me();
            b.pushDevices.remove(r.str("registrationId"));
            return ok();
        });
    }

    private static Map<String, Object> ok() {
        return Json.obj("success", true);
    }

    static String phone(Req r) {
        String phone = Backend.normalizePhone(r.str("phoneNumber"));
        if (phone == null) throw new ApiError(400, "请输入正确的中国大陆手机号");
        return phone;
    }

    private static String password(Req r) {
        String password = r.str("password");
        if (password.length() < 6 || password.length() > 18) throw new ApiError(400, "密码需为 6–18 位");
        return password;
    }

    /** Makes a code for a login (any number), a new number (register) or a known one (recover). */
    private Object sendCode(Req r, String purpose) {
        String phone = phone(r);
        boolean known = b.findUser(phone) != null;
        if (purpose.equals("register") && known) throw new ApiError(409, "该手机号已注册，请直接登录");
        // Recovery answers the same either way, so it does not tell which numbers are registered.
        if (!purpose.equals("recover") || known) {
            String code = Backend.random("0123456789", 6);
            codes.put(purpose + ":" + phone, new Code(code, System.currentTimeMillis() + CODE_TTL_MS, 0));
            lastCodes.put(phone, code);
        }
        return ok();
    }

    /** Uses up the code; a wrong, expired or too often missed code is a 400 error. */
    private void takeCode(String purpose, String phone, String given) {
        String key = purpose + ":" + phone;
        Code code = codes.get(key);
        if (code == null || code.expiresAt() < System.currentTimeMillis()) {
            codes.remove(key);
            throw new ApiError(400, "验证码错误或已过期");
        }
        if (!code.code().equals(given)) {
            if (code.fails() + 1 >= CODE_TRIES) codes.remove(key);
            else codes.put(key, new Code(code.code(), code.expiresAt(), code.fails() + 1));
            throw new ApiError(400, "验证码错误或已过期");
        }
        codes.remove(key);
    }

    private Map<String, Object> signedIn(Req r, User u) {
        Session s = b.startSession(r, u);
        return Json.obj("token", s.token(), "user", u.json());
    }

    /** SMS login, or with updatePhoneNumber:true binding the number to the signed-in user. */
    private Object verifyPhone(Req r) {
        String phone = phone(r);
        if (r.bool("updatePhoneNumber")) {
            User me = r.me();
            takeCode("login", phone, r.str("code"));
            User other = b.findUser(phone);
            if (other != null && other != me) throw new ApiError(409, "该手机号已绑定其他账号");
            me.phone = phone;
            return Json.obj("status", true, "user", me.json());
        }
        takeCode("login", phone, r.str("code"));
        User u = b.findUser(phone);
        if (u == null) throw new ApiError(400, "该手机号尚未注册，请先注册");
        return signedIn(r, u);
    }

    /** Password login; "email" holds the account as typed: e-mail, phone or handle. */
    private Object signIn(Req r) {
        User u = b.findUser(r.str("email"));
        // 400, not 401: a 401 to a POST with a streamed body leaves its message unreadable on the
        // desktop JDK that runs the app under Robolectric.
        if (u == null || !u.password.equals(r.str("password"))) throw new ApiError(400, "账号或密码错误");
        return signedIn(r, u);
    }

    private Object register(Req r) {
        String phone = phone(r), password = password(r);
        if (b.findUser(phone) != null) throw new ApiError(409, "该手机号已注册，请直接登录");
        takeCode("register", phone, r.str("code"));
        return Json.obj("success", true, "user", b.addUser(phone, null, password, null).json());
    }

    private Object recoverBySms(Req r) {
        String phone = phone(r), password = password(r);
        takeCode("recover", phone, r.str("code"));
        User u = b.findUser(phone);
        if (u == null) throw new ApiError(400, "验证码错误或已过期");
        resetPassword(u, password);
        return ok();
    }

    private Object recoverByCode(Req r) {
        String password = password(r), email = r.str("email").trim();
        User u = email.contains("@") ? b.findUser(email) : null;
        if (u == null || !plain(u.recoveryCode).equals(plain(r.str("code")))) throw new ApiError(400, "邮箱或恢复码不正确");
        resetPassword(u, password);
        u.recoveryCode = Backend.newRecoveryCode();
        return ok();
    }

    private static String plain(String code) {
        return code.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    private void resetPassword(User u, String password) {
        u.password = password;
        b.endSessions(u.id, null);
    }

    private Object signOut(Req r) {
        if (r.session != null) b.sessions.remove(r.session.token());
        r.setCookie(Backend.COOKIE + "=; Path=/; HttpOnly; Max-Age=0");
        return ok();
    }

    private Object putDevice(Req r) {
        User me = r.me();
        String id = r.str("registrationId"), owner = r.str("ownerId");
        if (id.isEmpty()) throw new ApiError(400, "缺少 registrationId");
        if (!owner.isEmpty() && !owner.equals(me.id)) throw new ApiError(403, "推送绑定的账号与当前登录不一致");
        String platform = r.str("platform").isEmpty() ? "android" : r.str("platform");
        b.pushDevices.put(id, new PushDevice(id, me.id, platform, !Boolean.FALSE.equals(r.body.get("sound")), System.currentTimeMillis()));
        return ok();
    }
}
