// Stand-in for the Cast companion library's NoConnectionException: only what this app catches or declares.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends java.io.IOException {

    public NoConnectionException() {
    }

    public NoConnectionException(String message) {
        super(message);
    }
}
