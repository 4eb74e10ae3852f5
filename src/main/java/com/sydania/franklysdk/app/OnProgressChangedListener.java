/*
 * Lets a host activity hear when message loading starts and stops.
 */
package com.sydania.franklysdk.app;

public interface OnProgressChangedListener {
	void onProgressStart(Object object);
	void onProgressStop(Object object);
}
