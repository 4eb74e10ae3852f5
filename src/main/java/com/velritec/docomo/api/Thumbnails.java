/*
 * Requests thumbnails for a list of content GUIDs and decodes each returned base64 image into a
 * Bitmap. perform posts the GUIDs as a content_info_list array, and on success the constructor
 * walks the response array under the same key, building one Thumbnail per entry. Each Thumbnail
 * feeds its base64 text through StringByteInputStream and Base64InputStream into BitmapFactory.
 */
package com.velritec.docomo.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Base64InputStream;

import com.velritec.docomo.OAuth;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Thumbnails extends DocomoResponse {
	
	public static final OAuth.Method METHOD = OAuth.Method.thumbnails;

	private static final String CONTENT_INFO_LIST = "content_info_list";
    /**
     * Filled once by the constructor in response order; the getter returns this same list, so
     * callers share it.
     */
    private final List<Thumbnail> thumbnails = new ArrayList<Thumbnail>();

	public List<Thumbnail> getThumbnails(){
		return thumbnails;
	}
	
	public static void perform(Context context, String uri, String oauthHeader, List<String> guids, Response<Thumbnails> callback){
		JSONStringer jsonStringer = getRequestBody(guids);
		Request.performPost(context, uri, oauthHeader, jsonStringer, new DocomoResponseHandler(callback, new DocomoResponseHandler.IDocomoResponse() {
			
			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				try {
					callback.success(new Thumbnails(response));
				} catch (UnsupportedEncodingException e) {
					callback.failure(e, response.toString());
				}
			}
			
			@Override
			public void onFailure(Throwable e, String rawJSON) {
				callback.failure(e, rawJSON);
			}
			
			@Override
			public void needsToken() {
				callback.needsToken();
			}

            @Override
            public void needsRetry() {
                callback.failure(new DocomoException(), "<needs retry>");
            }
			
			@Override
			public void onFinish(boolean cancelled) {
				callback.finish(cancelled);
			}
		}));
	}
	
	private static JSONStringer getRequestBody(List<String> guids){
		try {
			return new JSONStringer()
					.object()
					.key(CONTENT_INFO_LIST).value(new JSONArray(guids))
					.endObject();
		} catch (JSONException e) {
			throw new IllegalArgumentException("Should not happen:", e);
		}
	}


	protected Thumbnails(JSONObject json) throws JSONException, UnsupportedEncodingException {
		super(json);
		JSONArray ary = json.getJSONArray(CONTENT_INFO_LIST);
		int l = ary.length();
		// An entry that fails to parse throws out of this loop, so the whole response fails rather
		// than yielding a partial list.
		for(int i=0; i < l; i++){
			this.thumbnails.add(new Thumbnail(ary.getJSONObject(i)));
		}
	}
	
	public class Thumbnail {
		
		private static final String MIME_TYPE = "mime_type";
		private static final String CONTENT_GUID = "content_guid";
		private static final String THUMBNAIL = "thumbnail";
		
		private final String content_guid;
		private final String mime_type;
		private final Bitmap thumbnail;
		
		public String getMimeType(){
			return mime_type;
		}
		
		public String getGuid(){
			return content_guid;
		}
		
		public Bitmap getBitmap(){
			return thumbnail;
		}

		protected Thumbnail(JSONObject json) throws JSONException, UnsupportedEncodingException {
			this.content_guid = json.getString(CONTENT_GUID);
			this.mime_type = json.getString(MIME_TYPE);
			String rawThumbnail = json.getString(THUMBNAIL);
            InputStream inputStream = new StringByteInputStream(rawThumbnail);
            Base64InputStream base64InputStream = new Base64InputStream(inputStream, Base64.DEFAULT);
            // decodeStream returns null when the bytes are not a decodable image, so getBitmap may
            // return null.
            thumbnail = BitmapFactory.decodeStream(base64InputStream);
		}
		
	}

    /** Streams the characters of a string as single bytes; fails on characters above 255. */
    private class StringByteInputStream extends InputStream {

        private final String source;
        private int offset = 0;
        private final int maxOffset;

        /**
         * maxOffset is the last valid index; for an empty string it is -1, so the first read
         * already reports end of stream.
         */
        public StringByteInputStream(String source) {
            this.source = source;
            this.maxOffset = source.length() - 1;
        }

        @Override
        public int read() throws IOException {
            if (offset > maxOffset) {
                return -1;
            }

            // Each char becomes one byte, so base64 text, being ASCII, passes through unchanged;
            // for "QQ==" the reads return 81, 81, 61, 61 and then -1.
            final int result = source.charAt(offset);
            if(result < 0 || result > 255) {
                throw new IOException("Unexpected character at offset "+offset+" : "+result);
            }
            offset++;

            return result;
        }
    }

}
