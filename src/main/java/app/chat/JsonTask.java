package app.chat;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers must handle all three checked exceptions.
 */
public interface JsonTask {

    /**
     * Produces a JSON result or throws.
     */
    JSONObject run() throws IOException, URISyntaxException, JSONException;
}
