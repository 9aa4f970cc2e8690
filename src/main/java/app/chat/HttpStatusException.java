/*
 * An IOException that keeps the HTTP status code, so callers can branch on it, as the order
 * preview does for 404.
 */
package app.chat;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int code, String message) {
        super(message);
        statusCode = code;
    }
}
