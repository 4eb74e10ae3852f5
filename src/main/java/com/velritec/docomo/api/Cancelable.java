/*
 * Cancel flag that response handlers poll before delivering results.
 */
package com.velritec.docomo.api;

public interface Cancelable {
    boolean isCanceled();
    void cancel();
}
