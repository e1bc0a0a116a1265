package com.vallenex.android.throwables;

import java.net.URI;

/**
 * Failure of a call to the back-office (edge) server: an HTTP status, a server error, or the
 * I/O or parsing failure that caused it.
 */
public class EdgeCommException extends Exception {

    private final EdgeCommError error;

    /**
     * For an unexpected HTTP status; the error carries the code and an empty message.
     */
    public EdgeCommException(int httpCode) {
        this(new EdgeCommError(httpCode, ""));
    }

    public EdgeCommException(EdgeCommError error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public EdgeCommException(Throwable cause) {
        super(cause);
        this.error = null;
    }

    public EdgeCommException(String message) {
        super(message);
        this.error = null;
    }

    /**
     * The server's error, or null when the failure was not reported by the server.
     */
    public EdgeCommError getError() {
        return error;
    }

    /**
     * The request URI is not recorded by any constructor, so this is always null.
     */
    public URI getUri() {
        return null;
    }
}
