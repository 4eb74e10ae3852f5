/*
 * Unchecked exception carrying an optional DocomoError; getError returns null when it was built
 * without one, including when the error body could not be parsed.
 */
package com.velritec.docomo.api;

public class DocomoException extends RuntimeException {
    private static final long serialVersionUID = -8691420379469594389L;

    private final DocomoError error;

    public DocomoException() {
        error = null;
    }

    public DocomoException(DocomoError error) {
        this.error = error;
    }

    public DocomoError getError() {
        return error;
    }
}
