/*
 * Builds image URLs that carry a view's display size as query parameters so the image server can
 * be asked for a fitting image. The View overloads measure the view with getSize, which falls back
 * to layout params and then to a parent view for any zero dimension. They pass the result to the
 * Integer overload, which appends display_width and display_height only for positive values and
 * logs the final URL.
 */
package com.sydania.franklysdk.network;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.sydania.franklysdk.util.LogUtils;

public class DownloadUtils {

	private static final String QUERY_KEY_DISPLAY_WIDTH = "display_width";
	private static final String QUERY_KEY_DISPLAY_HEIGHT = "display_height";

	/**
	 * Shared result for a null view, so both dimensions read as unknown.
	 */
	private static final Size ZERO_SIZE = new Size(0, 0);

	private DownloadUtils() {

		// do nothing.
	}

	public static String reviseImageUrl(View view, String imageUrl) {

		return reviseImageUrl(view, null, imageUrl);
	}

	public static String reviseImageUrl(View view, View parentView, String imageUrl) {

		String revisedImageUrl = null;
		// A null URL skips measuring and logging and is returned as null.
		if (imageUrl != null) {
			Size size = getSize(view, parentView);
			revisedImageUrl = reviseImageUrl(size.width, size.height, imageUrl);
		}

		return revisedImageUrl;
	}

	public static Size getSize(View view, View parentView) {

		Size size = getSize(view);
		// Only dimensions still zero are taken from the parent; e.g. a view giving 0x150 inside a
		// 480x800 parent yields 480x150.
		if ((size.width == 0 || size.height == 0) && parentView != null) {
			Size parentSize = getSize(parentView);
			size = new Size(size.width == 0 ? parentSize.width : size.width, size.height == 0 ? parentSize.height
					: size.height);
		}

		return size;
	}

	public static Size getSize(View view) {

		Size size;
		if (view == null) {
			size = ZERO_SIZE;
		} else {
			int width = view.getWidth();
			int height = view.getHeight();
			// Before layout, getWidth and getHeight return 0, so declared sizes are tried;
			// Math.max keeps 0 for MATCH_PARENT (-1) and WRAP_CONTENT (-2), and an already
			// measured width of 300 with params 200 stays 300.
			if (width == 0 || height == 0) {
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				if (layoutParams != null) {
					width = Math.max(width, layoutParams.width);
					height = Math.max(height, layoutParams.height);
				}
			}
			size = new Size(width, height);
		}

		return size;
	}

	public static String reviseImageUrl(Size size, String imageUrl) {

		return reviseImageUrl(size.width, size.height, imageUrl);
	}

	public static String reviseImageUrl(Integer width, Integer height, String imageUrl) {

		String revisedImageUrl;
		// Only both-null returns the URL untouched; a Size never gets here as null, so a 0x0 size
		// still parses and rebuilds the URL but adds no parameters.
		if (width == null && height == null) {
			revisedImageUrl = imageUrl;
		} else {
			Uri uri = Uri.parse(imageUrl);
			Uri.Builder uriBuilder = uri.buildUpon();
			// For example, 320x0 appends only display_width=320.
			if (width != null && width > 0) {
				uriBuilder.appendQueryParameter(QUERY_KEY_DISPLAY_WIDTH, String.valueOf(width));
			}
			if (height != null && height > 0) {
				uriBuilder.appendQueryParameter(QUERY_KEY_DISPLAY_HEIGHT, String.valueOf(height));
			}
			revisedImageUrl = uriBuilder.toString();
		}
		LogUtils.d(DownloadUtils.class, "revisedImageUrl = " + revisedImageUrl);

		return revisedImageUrl;
	}

	public static class Size {

		public final int width;
		public final int height;

		Size(int width, int height) {

			this.width = width;
			this.height = height;
		}
	}
}
