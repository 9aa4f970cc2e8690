/*
 * Immutable record built from one JSON object. Each of its five string fields is read with
 * optString, so a missing key gives an empty string instead of an exception.
 */
package app.chat;

import org.json.JSONObject;

public final class AssetItem {
    public final String category;
    public final String label;
    public final String keywords;

    public AssetItem(JSONObject jSONObject) {
        this.value = jSONObject.optString("value");
        this.keywords = jSONObject.optString("keywords");
        this.label = jSONObject.optString("label");
        this.category = jSONObject.optString("category");
        this.asset = jSONObject.optString("asset");
    }

    public final String asset;
    public final String value;
}
