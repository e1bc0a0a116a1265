package com.vallenex.android.throwables;

/**
 * Thrown when a method is called on a thread it must not run on.
 */
public class CalledFromWrongThreadException extends Exception {

    public CalledFromWrongThreadException(String message) {
        super(message);
    }
}
