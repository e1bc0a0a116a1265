// Stand-in for the Cast companion library's CastException: only what this app catches or declares.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {

    public CastException() {
    }

    public CastException(String message) {
        super(message);
    }
}
