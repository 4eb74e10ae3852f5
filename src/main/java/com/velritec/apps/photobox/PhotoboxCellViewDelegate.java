/*
 * Callbacks a cell uses to request a new image and to read its cached bitmap.
 */
package com.velritec.apps.photobox;

import android.graphics.Bitmap;

public interface PhotoboxCellViewDelegate {
	public void loadImageForCellView(PhotoboxCellView cellView);
	public Bitmap getCachedImage(int index);
}
