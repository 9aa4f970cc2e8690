/*
 * Keeps one account's boolean settings as two JSON maps of {value, revision} entries: favorites
 * holds the known entries and pending holds local edits. getBooleanValue reads pending before
 * favorites. updateValue queues an edit, saves both maps through saveState, runs onUpdate and then
 * calls refreshAccountState to request /chat/account-state through pageBridge. Edits are accepted
 * only while accountId is set and the current cookie for ApiClient.origin() equals cookieSnapshot.
 * buildSyncEntries turns values from the market_favorites and per-account calendar preference
 * files into revision-0 entries.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.Collections;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 期聊 帐号同步状态 AccountSyncState */
public final class AccountSyncState implements AutoCloseable {
    public final Context context;
    public final Runnable onUpdate;
    public final ApiClient pageBridge = new ApiClient();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While empty, updateValue refuses edits and requests the account state instead.
     */
    public String accountId = "";
    /**
     * Compared with the live cookie on each edit; any difference makes updateValue refuse the
     * edit.
     */
    public String cookieSnapshot = "";
    public SharedPreferences prefs;
    public JSONObject favorites = new JSONObject(), pending = new JSONObject();
    /**
     * closed is set only by close and makes refreshAccountState return at once; fetching blocks a
     * second request while one is outstanding.
     */
    public boolean fetching, open, closed;
    public final Runnable timeoutTask = new PeriodicUiTask(0, this);
    public AccountSyncState(Activity activity, Runnable onUpdate) { context = activity; this.onUpdate = onUpdate; }
    public boolean getBooleanValue(String key) {
        JSONObject queued = pending.optJSONObject(key);
        JSONObject saved = favorites.optJSONObject(key);
        // A pending entry wins even when its value is false; a key found in neither map reads as
        // false.
        return queued != null ? queued.optBoolean("value") : saved != null && saved.optBoolean("value");
    }

    /** 未在拉取且未关闭时请求账号状态。 */
    public void refreshAccountState() {
        // fetching is set before the request, so repeated calls while a request is outstanding do
        // nothing.
        if (fetching || closed) return;
        fetching = true;
        // The cookie is captured at request time and handed to the callback together with this
        // object.
        String requestCookieSnapshot = CookieManager.getInstance().getCookie(ApiClient.origin());
        ResultDispatcher callback = new ResultDispatcher(this, requestCookieSnapshot, 2);
        pageBridge.get("/chat/account-state", callback);
    }

    public void saveState() {
        // Without prefs, nothing is persisted and the in-memory maps are the only copy.
        if (prefs == null) return;
        prefs.edit()
                .putString("entries", favorites.toString())
                .putString("pending", pending.toString()).apply();
    }

    @Override
    public void close() {
        // Setting closed first stops any later refreshAccountState from starting a request.
        closed = true;
        open = false;
        handler.removeCallbacks(timeoutTask);
        pageBridge.close();
    }

    public JSONArray buildSyncEntries(String ownerKey, String openedAccountId) throws JSONException {
        JSONArray values = new JSONArray();
        SavedAccountStore accounts = new SavedAccountStore(context);
        JSONArray accountList = accounts.getAccountsJson();
        // Market favorites are copied only when exactly one saved account exists and its id equals
        // ownerKey.
        if (accountList.length() == 1 && ownerKey.equals(accountList.getJSONObject(0).optString("id"))) {
            SharedPreferences migrationSource = context.getSharedPreferences("market_favorites", Context.MODE_PRIVATE);
            RoomInfo[] marketSnapshot = QuoteUtils.markets;
            // Expects QuoteUtils.markets to hold at least 10 entries, and only rooms with a
            // stored flag are added.
            for (int i = 0; i < 10; i++) {
                String roomId = marketSnapshot[i].roomId;
                if (migrationSource.contains(roomId)) {
                    values.put(new JSONObject().put("key", "market.favorite." + roomId)
                            .put("value", migrationSource.getBoolean(roomId, false)).put("revision", 0));
                }
            }
        }
        // Objects.hashCode gives 0 for a null id, so a null id reads the file ending in "-0".
        String dateKey = Integer.toHexString(Objects.hashCode(openedAccountId));
        SharedPreferences reminders = context.getSharedPreferences("native-calendar-official-" + dateKey, Context.MODE_PRIVATE);
        for (String reminder : reminders.getStringSet("reminders", Collections.emptySet())) {
            // Drops a leading four-two-two digit prefix and its colon; strings without that prefix
            // pass through unchanged.
            String legacyEventKey = reminder.replaceFirst("^\\d{4}-\\d{2}-\\d{2}:", "");
            // Only keys of 1 to 160 letters, digits, underscores, colons, dots or hyphens are
            // kept; others are skipped.
            if (!legacyEventKey.matches("[A-Za-z0-9_:.-]{1,160}")) continue;
            values.put(new JSONObject().put("key", "calendar.saved." + legacyEventKey).put("value", true).put("revision", 0));
        }
        // The reminder flag is emitted only when it was actually stored, not with a default.
        if (reminders.contains("importantReminder")) {
            values.put(new JSONObject().put("key", "calendar.remind")
                    .put("value", reminders.getBoolean("importantReminder", false)).put("revision", 0));
        }
        return values;
    }

    public void updateValue(String key, boolean requestedValue) {
        if (accountId.isEmpty()
                || !java.util.Objects.equals(cookieSnapshot,
                        CookieManager.getInstance().getCookie(ApiClient.origin()))) {
            ChatUtils.showToast(context, "正在确认账号，请稍后再试");
            refreshAccountState();
            return;
        }
        // Any exception inside this block is caught and dropped, so no save or callback follows
        // it.
        try {
            JSONObject serverValue = favorites.optJSONObject(key);
            // The revision comes from the favorites entry, or 0 when there is none: favorites
            // {"value":false,"revision":7} plus a request for true gives pending
            // {"value":true,"revision":7}.
            pending.put(key, new JSONObject()
                    .put("value", requestedValue)
                    .put("revision", serverValue == null ? 0L : serverValue.optLong("revision")));
            saveState();
            onUpdate.run();
            refreshAccountState();
        } catch (Exception ignored) {}
    }
}
