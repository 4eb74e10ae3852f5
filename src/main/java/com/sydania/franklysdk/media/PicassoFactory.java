/*
 * Lazily builds one process-wide Picasso with a FranklyImageDownloader; it is synchronized so
 * concurrent first calls share one instance, and contexts passed to later calls are ignored.
 */
package com.sydania.franklysdk.media;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class PicassoFactory {

	private static Picasso picasso;
	
	public static synchronized Picasso get(Context context) {
		if (picasso == null) {
			picasso = new Picasso.Builder(context).downloader(new FranklyImageDownloader(context)).build();
		}
		return picasso;
	}
	
}
