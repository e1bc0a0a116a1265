// Stand-in for the Cast companion library's TransientNetworkDisconnectionException: only what this app catches or declares.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends java.io.IOException {

    public TransientNetworkDisconnectionException() {
    }

    public TransientNetworkDisconnectionException(String message) {
        super(message);
    }
}
