/*
 * Serves three unrelated roles, chosen by constructor and held in host. The Context constructor
 * backs a saved-account list stored in an EncryptedFileCache under the no-backup directory. The
 * Activity constructor enables the view and dialog helpers. The no-argument constructor holds an
 * in-memory map of hidden messages. Each method casts host to the type it needs, so calling a
 * method meant for another role throws ClassCastException. Account updates read the whole JSON
 * array, rebuild it and write it back while holding both the instance monitor and the static
 * ACCOUNTS_LOCK.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SavedAccountStore {
    private static final String ACCOUNTS_FILE = "accounts";
    /**
     * The limit includes the account being saved, so at most four older entries survive a save.
     */
    private static final int MAX_ACCOUNTS = 5;
    /**
     * Static so that separate instances, each synchronized only on itself, still serialize the
     * read-modify-write of the shared file.
     */
    public static final Object ACCOUNTS_LOCK = new Object();
    // An Activity for the view helpers, a map of hidden messages, or the saved-account file cache,
    // depending on the constructor used.
    public final Object host;

    public SavedAccountStore(Context context) {
        // Passes 1,048,576 and 604,800,000, which is seven days in milliseconds, along with a
        // saved-accounts file under the no-backup directory.
        this.host = new EncryptedFileCache(
            1024L * 1024L,
            7L * 24L * 60L * 60L * 1000L,
            new File(context.getNoBackupFilesDir(), "saved-accounts"));
    }

    public SavedAccountStore(Activity activity) {
        this.host = activity;
    }

    /**
     * Copies only id, name, handle and image, so the stored cookie never leaves this method.
     */
    public synchronized JSONArray getAccountsJson() {
        synchronized (ACCOUNTS_LOCK) {
            JSONArray output = new JSONArray();
            for (JSONObject account : toObjectList(loadAccounts())) {
                output.put(ApiClient.jsonOf(
                        "id", account.optString("id"),
                        "name", account.optString("name"),
                        "handle", account.optString("handle"),
                        "image", account.optString("image")
                ));
            }
            return output;
        }
    }

    /**
     * Returns only the session-token pair from the stored cookie. It returns "" when no account
     * matches or the stored cookie holds no acceptable token.
     */
    public synchronized String getCookieForAccount(String accountId) {
        synchronized (ACCOUNTS_LOCK) {
            for (JSONObject account : toObjectList(loadAccounts())) {
                if (accountId.equals(account.optString("id"))) {
                    return extractSessionCookie(account.optString("cookie"));
                }
            }
            return "";
        }
    }

    /**
     * The new account goes first, followed by older accounts with a different id, in their stored
     * order, until five are held. Re-saving an existing id moves it to the front. With five stored
     * and a new id, the last stored entry is dropped. Nothing is written if the cookie lacks a
     * session token or the user has no id.
     */
    public synchronized void saveAccount(String cookie, JSONObject user) {
        synchronized (ACCOUNTS_LOCK) {
            String sessionCookie = extractSessionCookie(cookie);
            String id = user.optString("id");
            if (sessionCookie.isEmpty() || id.isEmpty()) {
                return;
            }
            JSONArray accounts = new JSONArray();
            accounts.put(ApiClient.jsonOf(
                    "id", id,
                    "name", user.optString("name"),
                    "handle", user.optString("handle"),
                    "image", ApiClient.optStringOrEmpty("image", user),
                    "cookie", sessionCookie));
            for (JSONObject old : toObjectList(loadAccounts())) {
                if (!id.equals(old.optString("id")) && accounts.length() < MAX_ACCOUNTS) {
                    accounts.put(old);
                }
            }
            ((EncryptedFileCache) host).putString("device", ACCOUNTS_FILE, accounts.toString());
        }
    }

    /**
     * The file is rewritten even when no entry matches.
     */
    public synchronized void removeAccount(String accountId) {
        synchronized (ACCOUNTS_LOCK) {
            JSONArray remaining = new JSONArray();
            for (JSONObject account : toObjectList(loadAccounts())) {
                if (!accountId.equals(account.optString("id"))) {
                    remaining.put(account);
                }
            }
            ((EncryptedFileCache) host).putString("device", ACCOUNTS_FILE, remaining.toString());
        }
    }

    /**
     * Any read or parse failure yields an empty array. The method takes no lock itself, and the
     * callers in this class hold both locks.
     */
    public JSONArray loadAccounts() {
        try {
            return new JSONArray(((EncryptedFileCache) host).getString("device", ACCOUNTS_FILE));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    /**
     * Entries that are not JSON objects are skipped, so the result can be shorter than the array.
     */
    public static ArrayList<JSONObject> toObjectList(JSONArray values) {
        ArrayList<JSONObject> accounts = new ArrayList<>();
        for (int index = 0; index < values.length(); ++index) {
            JSONObject value = values.optJSONObject(index);
            if (value != null) accounts.add(value);
        }
        return accounts;
    }

    /**
     * Throws 401 before any network call when the cookie has no session token. Otherwise it sends
     * the cookie unchanged to /api/chat/me and requires the returned user id to match, and it
     * disconnects even when parsing throws.
     */
    public static void verifySession(String accountId, String cookie) throws IOException, URISyntaxException {
        if (extractSessionCookie(cookie).isEmpty()) {
            throw new HttpStatusException(401, "该账号登录已过期，请重新登录");
        }
        HttpURLConnection connection = ApiClient.openConnection3(ApiClient.origin() + "/api/chat/me");
        connection.setRequestProperty("Cookie", cookie);
        try {
            JSONObject user = ApiClient.parseResponse(connection).optJSONObject("user");
            if (user == null || !accountId.equals(user.optString("id"))) {
                throw new HttpStatusException(401, "账号登录已失效，请重新登录");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Only the two session-token names are accepted, and the whole "name=value" pair is returned.
     * The first pair that is under 4096 characters and free of CR and LF wins. For example, "a=1;
     * qingliao.session_token=xyz" gives "qingliao.session_token=xyz". A part with no key before
     * '=' is skipped.
     */
    public static String extractSessionCookie(String cookieHeader) {
        if (cookieHeader == null) return "";
        for (String part : cookieHeader.split(";")) {
            String item = part.trim();
            int separator = item.indexOf('=');
            if (separator < 1) continue;
            String key = item.substring(0, separator);
            if (!key.equals("__Secure-qingliao.session_token") && !key.equals("qingliao.session_token")) {
                continue;
            }
            if (item.length() < 4096 && !item.contains("\r") && !item.contains("\n")) {
                return item;
            }
        }
        return "";
    }

    public SavedAccountStore() {
        // Starts empty, and entries are keyed as conversationId:messageId.
        this.host = new LinkedHashMap<String, JSONObject>();
    }

    /**
     * A message whose entry has action "hide" is dropped. A message with any other entry is
     * copied, given recalled_at, and stripped of its body, attachment, reply and local-status
     * fields. A message whose reply target alone has an entry, whatever that entry's action, gets
     * a placeholder reply_body. Copies are made through toString, so the source objects stay
     * unchanged, and a JSONException silently drops the message.
     */
    public synchronized ArrayList<JSONObject> filterHiddenMessages(String conversationId, List<JSONObject> source) {
            ArrayList<JSONObject> output = new ArrayList<>();
            for (JSONObject message : source) {
                JSONObject hidden = ((LinkedHashMap<String, JSONObject>) this.host).get(conversationId + ":" + message.optString("id"));
                if (hidden != null && hidden.optString("action").equals("hide")) {
                    continue;
                }
                JSONObject replyHidden = ((LinkedHashMap<String, JSONObject>) this.host).get(conversationId + ":" + message.optString("reply_to"));
                if (hidden == null && replyHidden == null) {
                    output.add(message);
                    continue;
                }
                try {
                    JSONObject changed = new JSONObject(message.toString());
                    if (hidden != null) {
                        changed.put("recalled_at", hidden.optLong("recalledAt"));
                        changed.put("body", "");
                        changed.remove("attachment_id");
                        changed.remove("file_mime");
                        changed.remove("file_name");
                        changed.remove("file_size");
                        changed.remove("reply_to");
                        changed.remove("reply_name");
                        changed.remove("reply_body");
                        changed.remove("local_status");
                    } else {
                        changed.put("reply_body", "原消息已撤回或删除");
                    }
                    output.add(changed);
                } catch (JSONException ignore) {
                }
            }
            return output;
    }

    public LinearLayout createColumn() {
        // Like every view helper below, this needs the Activity constructor because host is cast
        // to Context.
        LinearLayout column = new LinearLayout((Context) this.host);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    public LinearLayout createRow() {
        LinearLayout row = new LinearLayout((Context) this.host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    public TextView createTextView(String text, int sp, int color, boolean bold) {
        TextView v = new TextView((Context) this.host);
        v.setText(text);
        v.setTextSize((float) sp);
        v.setTextColor(color);
        if (bold) v.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        return v;
    }

    public int dp(int value) {
        return ChatUtils.dpToPx((Context) this.host, value);
    }

    public void setPaddingDp(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    public void applyCardBackground(View view, boolean selected) {
        // Picks the green or the pale gradient with a 28 dp radius, and raises elevation only when
        // the view is selected.
        view.setBackground(roundedBackground(selected ? 0xFF17815C : 0xFFE6F1E8, selected ? 0xFF034830 : 0xFFDCECE0, 28));
        if (selected) view.setElevation(dp(2));
    }

    public GradientDrawable roundedBackground(int topLeftColor, int bottomRightColor, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{topLeftColor, bottomRightColor});
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    public ImageView createIcon(int drawableResId) {
        ImageView icon = new ImageView((Context) this.host);
        icon.setImageResource(drawableResId);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Icons are excluded from accessibility, so screen readers skip them.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    public void addAvatar(LinearLayout title, String avatarName, int textSize, int size, int right) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(size), dp(size));
        params.rightMargin = dp(right);
        // Adds a square avatar of size dp with a right margin of right dp.
        title.addView(new IconView2((Context) this.host, avatarName, textSize), params);
    }

    public void addSpacer(LinearLayout parent, int height) {
        // A 1 px wide view that adds only vertical space.
        parent.addView(new View((Context) this.host), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /** A 1 dp wide upright line between the items of a row. */
    public void addDivider(LinearLayout parent, int height) {
        View divider = new View((Context) this.host);
        divider.setBackgroundColor(0xFFDCE7E0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(1), dp(height));
        parent.addView(divider, params);
    }

    public TextView createCloseButton(Runnable onClick) {
        TextView close = createTextView("×", 25, 0xFF07583F, false);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭");
        close.setFocusable(true);
        close.setBackground(roundedBackground(0xFFE4F1EA, 0xFFDCECE4, 30));
        close.setOnClickListener(new ActionClickListener7(1, onClick));
        return close;
    }

    public void styleDialog(AlertDialog dialog, int maxWidthDp) {
        // Does nothing without a window. The width is the screen width minus 28 dp, capped at
        // maxWidthDp. For example, a 1080 px screen at density 3 with a 360 dp cap gives min(996,
        // 1080) = 996 px.
        if (dialog.getWindow() == null) return;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.58f);
        int screenWidth = ((Context) this.host).getResources().getDisplayMetrics().widthPixels - dp(28);
        dialog.getWindow().setLayout(Math.min(screenWidth, dp(maxWidthDp)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
