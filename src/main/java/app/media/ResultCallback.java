/*
 * Receives failures as a Throwable through onError and results as an Object through onSuccess.
 */
package app.media;

public interface ResultCallback {
    void onError(Throwable th);

    void onSuccess(Object obj);
}
