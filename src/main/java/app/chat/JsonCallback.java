/*
 * A single-method callback that receives a JSON reply together with any error.
 */
package app.chat;

import org.json.JSONObject;

public interface JsonCallback { void onResult(JSONObject json, Exception error); }
