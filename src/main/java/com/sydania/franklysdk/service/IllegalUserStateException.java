/*
 * Unchecked exception for operations that the current user's state does not allow; it adds the
 * four standard constructors and nothing more.
 */
package com.sydania.franklysdk.service;

public class IllegalUserStateException extends IllegalStateException {

    public IllegalUserStateException() {
        super();
    }

    public IllegalUserStateException(final String detailMessage) {
        super(detailMessage);
    }

    public IllegalUserStateException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public IllegalUserStateException(final Throwable cause) {
        super(cause);
    }

}
