/*
 * Single-method callback that receives a string update together with a JsonCallback to answer
 * with.
 */
package app.chat;

public interface Callback {
    void onUpdate(String str, JsonCallback jsonCallback);
}
