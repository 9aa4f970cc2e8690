/*
 * Sends JSON requests to the backend at origin() + "/api" for paths that pass an allow-list, and
 * runs them on worker pools. get and post pick a pool by path and hand a task and callback to
 * submit, which wraps them in a TaskRunnable unless close has set shutdown. request checks the
 * allow-list, opens a connection through openConnection3 carrying the CookieManager cookies,
 * writes an optional JSON body, and turns the reply into a JSONObject or an HttpStatusException
 * through parseResponse. After five listed auth POSTs it copies the reply's Set-Cookie headers
 * back into the CookieManager.
 */
package app.chat;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import app.media.Releasable;
import app.media.TaskRunnable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Client for the allow-listed API endpoints. */
public final class ApiClient implements java.lang.AutoCloseable {
    public static String origin() {
        // The backend's origin: system property qingchat.origin, read at each call.
        return System.getProperty("qingchat.origin", "https://app.example");
    }

    /**
     * Connect and read limits in milliseconds for every connection from openConnection3; request
     * raises the read limit to 30 s for transcription paths.
     */
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * 32 << 20 = 33,554,432 bytes (32 MiB), the most parseResponse reads from one response body.
     */
    private static final int MAX_RESPONSE_BYTES = 32 << 20;
    /**
     * chatPool takes conversation message posts, generalPool takes /chat/me and contact-profile
     * GETs, and contactPool takes every other get and post; close shuts all seven executors down.
     */
    public final ExecutorService chatPool = Executors.newFixedThreadPool(2);
    public final ExecutorService generalPool = Executors.newFixedThreadPool(2);
    public final ExecutorService contactPool = Executors.newFixedThreadPool(3);
    public final ThreadPoolExecutor loadQueue =
            (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
    public final ExecutorService uploadQueue = Executors.newSingleThreadExecutor();
    public final ExecutorService authQueue = Executors.newSingleThreadExecutor();
    public final ExecutorService transcribeQueue = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so a close on one thread stops submit on another; it is set before the pools are
     * shut down.
     */
    public volatile boolean shutdown;
    public long cachedAt;
    public String cachedMeKey;
    public JSONObject cachedMe;
    public JSONObject pendingMe;
    public long lastRequestAt;
    public String lastPath;

    /**
     * Builds an object from alternating key/value arguments, e.g. jsonOf("items", array) gives
     * {"items": array}. An odd argument count or a non-String key fails inside the loop and is
     * rethrown as IllegalArgumentException.
     */
    public static JSONObject jsonOf(Object... values) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                json.put((String) values[i], values[i + 1]);
            }
            return json;
        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /** A fresh random id for one request. */
    public static String newRequestId() {
        return java.util.UUID.randomUUID().toString();
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so either case yields
     * "".
     */
    public static String optStringOrEmpty(String name, JSONObject json) {
        return json.isNull(name) ? "" : json.optString(name, "");
    }

    /**
     * The cookie held when the call is made is captured here and handed to the response handler
     * along with the path.
     */
    public final void get(String path, JsonCallback callback) {
        String requestKey = currentCookie();
        // Whole-string matching: "/chat/contacts/abc/profile" goes to generalPool, while
        // "/chat/contacts/abc/profile/x" or "/chat/people?q=x" goes to contactPool.
        ExecutorService executor =
                path.equals("/chat/me") || path.matches("/chat/contacts/[^/]+/profile")
                        ? generalPool
                        : contactPool;
        submit(executor, new JsonFetchTask(path), new JsonResponseHandler(this, path, requestKey, callback, 1));
    }


    public final void post(String method, String path, JSONObject body, JsonCallback callback) {
        // A post to /chat/me drops the cached profile and its key before the request runs.
        if (path.equals("/chat/me")) {
            cachedMe = null;
            cachedMeKey = null;
        }
        // "/chat/conversations/c1/messages" and "/chat/conversations/c1/messages/m9/action" go to
        // chatPool; any other path, such as "/chat/people/phone", goes to contactPool.
        ExecutorService executor =
                path.matches("/chat/conversations/[^/]+/messages(?:/[^/]+/action)?")
                        ? chatPool
                        : contactPool;
        submit(executor, new Releasable(method, path, body, 3), callback);
    }

    public final void submit(ExecutorService executor, JsonTask task, JsonCallback callback) {
        // After close, tasks are dropped silently and the callback is never run.
        if (shutdown) return;
        executor.execute(new TaskRunnable(this, task, callback, 5));
    }

    /**
     * Path checks use equals or whole-string matches. Any method may reach a path starting with
     * "/chat/"; other paths need GET or POST and an exact entry. For example,
     * "/market/candles?symbol=oil&interval=1h" passes, but
     * "/market/trade-candles?symbol=oil&interval=1h" fails because the trade set has no oil.
     */
    public static JSONObject request(String method, String path, JSONObject body)
            throws IOException, URISyntaxException {
        // Only chat paths and the listed endpoints may be called.
        boolean allowed = path.startsWith("/chat/") || (method.equals("GET")
                ? path.equals("/chat-access/config")
                        || path.equals("/chat-access/identities")
                        || path.equals("/market/quotes")
                        || path.equals("/market/quotes?display=app")
                        || path.matches("/market/trade-tickers(?:\\?symbol=(btc|gold|hsi|nq))?")
                        || path.matches(
                                "/market/trade-candles\\?symbol=(btc|gold|hsi|nq)&interval=(1m|5m|15m|30m|1h|4h|1d|1w)")
                        || path.matches(
                                "/market/candles\\?symbol=(btc|gold|oil|hsi|nq|dax|dow|sp500|nikkei|a50)&interval=(1m|5m|15m|30m|1h|4h|1d|1w)")
                        || path.equals("/public-live/preview")
                        || path.matches("/public-live/[a-fA-F0-9-]{36}")
                        || path.equals("/auth/list-sessions")
                        || path.equals("/auth/get-session")
                        || path.equals("/terminal-config/app")
                : method.equals("POST")
                        && (path.equals("/auth/desktop-qr/approve")
                                || path.equals("/auth/change-password")
                                || path.equals("/auth/sign-in/email")
                                || path.equals("/auth/sign-up/email")
                                || path.equals("/chat-access/recover")
                                || path.equals("/chat-access/register/sms/send")
                                || path.equals("/chat-access/register/sms")
                                || path.equals("/chat-access/recover/sms/send")
                                || path.equals("/chat-access/recover/sms")
                                || path.equals("/auth/phone-number/send-otp")
                                || path.equals("/auth/phone-number/verify")
                                || path.equals("/auth/sign-out")
                                || path.equals("/auth/revoke-session")
                                || path.equals("/auth/revoke-other-sessions")));
        // A rejected path throws before any connection is opened.
        if (!allowed) {
            throw new IOException("无效接口");
        }
        HttpURLConnection connection =
                openConnection3(origin() + "/api" + path);
        if (path.endsWith("/transcription")) {
            connection.setReadTimeout(30_000);
        }
        // Records the cookie actually sent, so storeCookies can tell whether the CookieManager
        // changed while this request was in flight.
        String requestCookie = connection.getRequestProperty("Cookie");
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                // The body is sent with its exact UTF-8 byte length in fixed-length streaming
                // mode, so the Content-Length matches the bytes written.
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            JSONObject json = parseResponse(connection);
            // Cookies are stored only for these five POSTs, and only after parseResponse returned,
            // so a failed reply stores none.
            if (method.equals("POST")
                    && (path.equals("/auth/desktop-qr/approve")
                            || path.equals("/auth/change-password")
                            || path.equals("/auth/phone-number/verify")
                            || path.equals("/auth/sign-in/email")
                            || path.equals("/auth/sign-up/email"))) {
                storeCookies(requestCookie, connection.getHeaderFields());
            }
            return json;
        } finally {
            // Runs on success and on every exception, including the allow-list-passing paths whose
            // parse fails.
            connection.disconnect();
        }
    }

    /**
     * Redirects are not followed, so a 3xx reply is parsed like any other body and, not being 2xx,
     * ends as an HttpStatusException.
     */
    public static HttpURLConnection openConnection3(String url)
            throws IOException, URISyntaxException {
        // Any URL for which ChatUtils.isTrustedUrl returns false is refused before a connection
        // object exists.
        if (!ChatUtils.isTrustedUrl(url)) {
            throw new IOException("不受信任的地址");
        }
        HttpURLConnection connection = (HttpURLConnection) new URI(url).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Origin", origin());
        connection.setRequestProperty("Accept", "application/json");
        String cookie = CookieManager.getInstance().getCookie(url);
        // No Cookie header is set when the CookieManager holds none for this URL.
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    public static JSONObject parseResponse(HttpURLConnection connection) {
        try {
            int status = connection.getResponseCode();
            JSONObject data;
            // Status 400 and above reads the error stream; any other status reads the normal input
            // stream.
            try (InputStream failure = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                String raw = new String(readLimited(failure, MAX_RESPONSE_BYTES), StandardCharsets.UTF_8);
                Object parsed = new JSONTokener(raw).nextValue();
                // A top-level array is wrapped as {"items": [...]}; a bare string or number counts
                // as malformed.
                if (parsed instanceof JSONObject object) data = object;
                else if (parsed instanceof JSONArray array) data = jsonOf("items", array);
                else throw new IOException("无效响应");
            } catch (Exception e) {
                // Unreadable or malformed bodies are reported as a temporary service failure.
                throw new HttpStatusException(status, "服务暂时不可用，请稍后重试");
            }
            // When the body parsed, its error.message or top-level message becomes the
            // HttpStatusException text.
            if (status < 200 || status >= 300) {
                // With no error object, the top-level message is used, and a fixed text when
                // neither exists.
                JSONObject error = data.optJSONObject("error");
                throw new HttpStatusException(status, error == null ? data.optString("message", "请求失败")
                        : error.optString("message", "请求失败"));
            }
            return data;
        } catch (Exception e) {
            // Checked exceptions propagate without being declared. An HttpStatusException thrown above
            // passes through unchanged.
            throw rethrow(e);
        }
    }

    /**
     * Reads in 16 KiB chunks and fails as soon as the total would pass max. A body of exactly max
     * bytes is accepted, while one more byte throws.
     */
    public static byte[] readLimited(InputStream input, int max) throws IOException {
        if (input == null) throw new IOException("空响应");
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[16_384];
        int count;
        // The check runs before each write, so the buffer never holds more than max bytes.
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > max) throw new IOException("文件过大");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    public static String currentCookie() {
        // Looks up the cookies the CookieManager would send to the /api/chat/me URL.
        return CookieManager.getInstance().getCookie(origin() + "/api/chat/me");
    }

    public static void storeCookies(String requestCookie, Map<String, List<String>> headers) {
        CookieManager manager = CookieManager.getInstance();
        // When the cookies now held for an /api URL differ from those the request sent, this
        // reply's cookies are not stored.
        if (!Objects.equals(requestCookie, manager.getCookie(origin() + "/api/auth/change-password"))) return;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // HttpURLConnection lists the status line under a null key, and equalsIgnoreCase(null)
            // is false, so that entry is skipped too.
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String value : header.getValue()) {
                // Each Set-Cookie value is stored against the origin, then flush writes the jar to
                // storage.
                manager.setCookie(origin(), value);
            }
        }
        manager.flush();
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked exception can be thrown
     * without a throws clause. The return type only lets callers write "throw rethrow(e)"; the
     * method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    @Override
    public final void close() {
        // Set first so that submit refuses new work while the pools are being shut down.
        shutdown = true;
        // shutdownNow interrupts running tasks and discards queued ones.
        contactPool.shutdownNow();
        generalPool.shutdownNow();
        cachedMe = null;
        cachedMeKey = null;
        chatPool.shutdownNow();
        loadQueue.shutdownNow();
        pendingMe = null;
        lastPath = null;
        authQueue.shutdownNow();
        uploadQueue.shutdownNow();
        transcribeQueue.shutdownNow();
        // A null token removes every pending callback and message on the main-thread handler.
        mainHandler.removeCallbacksAndMessages(null);
    }
}
