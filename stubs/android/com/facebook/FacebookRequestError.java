package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.FacebookRequestError): why a graph
 * request failed.
 */
public final class FacebookRequestError {
    /**
     * Only status and message; the SDK adds error code and type.
     */
    private final int requestStatusCode;
    private final String errorMessage;

    FacebookRequestError(int requestStatusCode, String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorMessage = errorMessage;
    }

    public int getRequestStatusCode() {
        return requestStatusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError{status " + requestStatusCode + ": " + errorMessage + "}";
    }
}
