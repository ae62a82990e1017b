/*
 * Checked exception whose message is the text shown to the user.
 */
package com.brabedor.droid.net;

/** A failed API or video request, with a message fit to show. */
public final class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
