/*
 * Parses an update manifest from JSON and checks it; the object exists only if every check passes.
 * Required keys are read with get* methods, so a missing key throws JSONException. A malformed url
 * throws URISyntaxException. Any other rejected value throws IllegalArgumentException. The
 * highlights come either from an explicit array of exactly three entries or from up to three
 * sentences cut from the notes.
 */
package app.chat;

import android.os.Build;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateInfo {
    public final long byteSize;
    public final String sha256;
    public final String url;
    public final long versionCode;
    public final String versionName;

    public final String notes;
    /**
     * Read-only list. It has exactly three entries when explicit, and zero to three when derived
     * from the notes.
     */
    public final List highlights;

    /**
     * now must use the same unit as the manifest's expiresAt. currentSdk is the device API level
     * that minSdk may not exceed.
     */
    public UpdateInfo(JSONObject json, String expectedPackage, int currentSdk, long now) throws URISyntaxException, JSONException {
        versionName = json.getString("version");
        versionCode = json.getLong("versionCode");
        byteSize = json.getLong("bytes");
        sha256 = json.getString("sha256");
        notes = json.optString("notes");

        List parsed = new ArrayList();
        JSONArray array = json.optJSONArray("highlights");
        if (array != null) {
            // Each of the three entries must be 1 to 160 characters after trimming.
            if (array.length() != 3) {
                throw new IllegalArgumentException("更新摘要应为三条");
            }
            for (int i = 0; i < 3; i++) {
                String item = array.getString(i).trim();
                if (item.isEmpty() || item.length() > 160) {
                    throw new IllegalArgumentException("更新摘要无效");
                }
                parsed.add(item);
            }
        } else {
            // Without explicit highlights, take up to three sentences from the notes.
            for (String item : notes.split("[；;。\\n]")) {
                if (!item.trim().isEmpty() && parsed.size() < 3) {
                    parsed.add(item.trim());
                }
            }
        }
        highlights = Collections.unmodifiableList(parsed);
        url = json.getString("url");
        URI uri = new URI(url);

        // The largest int value, 2147483647, is the highest versionCode accepted.
        long maximumInstallVersion = Integer.MAX_VALUE;
        // The || chain short-circuits, and the sha256 format check comes before the url check, so
        // substring(0, 12) only runs on a 64-character hash. minSdk must lie between API 26 and
        // currentSdk. The url must match exactly, for example versionCode 42 with a hash starting
        // "0123456789ab" needs ".../ChatApp-42-0123456789ab.apk".
        boolean invalid = !expectedPackage.equals(json.getString("packageName"))
                || !"android-direct".equals(json.getString("platform"))
                || versionCode < 1 || versionCode > maximumInstallVersion
                || byteSize < 1 || !sha256.matches("[a-f0-9]{64}")
                || !versionName.matches("[0-9][A-Za-z0-9.+-]{0,79}")
                || notes.length() > 3000
                || json.getInt("minSdk") < Build.VERSION_CODES.O
                || json.getInt("minSdk") > currentSdk
                || json.getLong("expiresAt") <= now
                || !url.equals(ApiClient.origin() + "/desktop/windows/android/direct/ChatApp-"
                        + versionCode + "-" + sha256.substring(0, 12) + ".apk")
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null;
        // Every failed check gives the same message, so the caller cannot tell which field failed.
        if (invalid) {
            throw new IllegalArgumentException("更新信息无效或不适用于这台手机，请稍后重试");
        }
    }
}
