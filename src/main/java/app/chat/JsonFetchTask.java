/*
 * Performs a GET of the stored URL through ApiClient.request with no body and returns its
 * JSONObject; IOException and URISyntaxException propagate to the caller.
 */
package app.chat;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONObject;

public final class JsonFetchTask implements JsonTask {
    public final String url;

    public JsonFetchTask(String url) {
        this.url = url;
    }

    @Override
    public JSONObject run() throws IOException, URISyntaxException {
        return ApiClient.request("GET", url, null);
    }
}
