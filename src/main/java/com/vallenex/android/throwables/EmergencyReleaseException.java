/*
 * Checked exception with the usual choices of no detail, a detail message, or a wrapped cause.
 */
package com.vallenex.android.throwables;

public class EmergencyReleaseException extends Exception {
	public EmergencyReleaseException() {
        super();
    }

    public EmergencyReleaseException(String detailMessage) {
        super(detailMessage);
    }

    public EmergencyReleaseException(Exception e) {
        super(e);
    }
}
