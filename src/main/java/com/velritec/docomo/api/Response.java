package com.velritec.docomo.api;

/**
 * Callbacks of one cloud API call. success, failure or needsToken reports the outcome, then finish
 * runs once per HTTP attempt. A canceled response gets no outcome.
 */
public abstract class Response<T> implements Cancelable {
    private volatile boolean canceled = false;

    public abstract void success(T result);

    public abstract void failure(Throwable error, String content);

    /**
     * The access token is missing, expired or refused: the user has to authorize again.
     */
    public abstract void needsToken();

    public void finish(boolean canceled) {
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void cancel() {
        canceled = true;
    }
}
