/*
 * Owns an ApiClient and closes it when the holder is closed.
 */
package app.chat;

public final class ResourceHolder implements AutoCloseable {
    public final ApiClient resource = new ApiClient();

    @Override
    public final void close() {
        resource.close();
    }
}
