/*
 * Builds JSON POST bodies for listing content metadata and for counting content, sends them
 * through Request.performPost, and turns the responses into Metadata pages or a CountContent. Each
 * request wraps the caller's Response in a DocomoResponseHandler whose IDocomoResponse adapter
 * forwards success, failure, token and finish events, and builds result objects only on success.
 * Paging and sort choices flow from the perform overloads into getRequestBody. The count path
 * fixes the Count projection and maps a ZeroResults error to a zero count.
 */
package com.velritec.docomo.api;

import android.content.Context;
import android.text.format.Time;

import com.velritec.docomo.OAuth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Paged response whose items are Metadata.Content; the two overrides below supply the item factory
 * and the empty list the superclass fills.
 */
public class Metadata extends DocomoPagedResponse<Metadata.Content> {
	
	public static final OAuth.Method METHOD = OAuth.Method.metadata;
	
	protected Metadata(JSONObject json) throws JSONException {
		super(json);
	}

	@Override
	public Content buildContent(JSONObject content) throws JSONException {
		return new Content(content);
	}
	
	@Override
	public List<Content> initContentList(){
		return new ArrayList<Metadata.Content>();
	}
	
	public static void perform(Context context, String uri, String oauthHeader, Response<Metadata> callback){
		// Defaults to start 0 and maxItems 1, so the body carries no start key and max_results 1,
		// asking for a single item in ShotDesc order.
		perform(context, uri, oauthHeader, 0, 1, callback);
	}
	
	public static void perform(Context context, String uri, String oauthHeader, int start, int maxItems, Response<Metadata> callback){
		perform(context, uri, oauthHeader, start, maxItems, SortOrder.ShotDesc, callback);
	}
	
	public static void perform(Context context, String uri, String oauthHeader, int start, int maxItems, SortOrder sortOrder, Response<Metadata> callback) {
		JSONStringer jsonStringer = getRequestBody(start, maxItems, sortOrder);
		Request.performPost(context, uri, oauthHeader, jsonStringer, new DocomoResponseHandler(callback, new DocomoResponseHandler.IDocomoResponse() {
			
			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				callback.success(new Metadata(response));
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
                // A retry request is not re-sent here; it reaches the caller as a failure with a
                // new DocomoException and the marker text in place of raw JSON.
                callback.failure(new DocomoException(), "<needs retry>");
            }
			
			@Override
			public void onFinish(boolean cancelled) {
				callback.finish(cancelled);
			}
		}));
	}
	
	private static JSONStringer getRequestBody(int start, int maxItems, SortOrder sortOrder){
		try {
			JSONStringer jsonStringer = new JSONStringer()
					.object()
					.key("projection").value(Projection.NoTags.getApiValue())
					.key("file_type_cd").value(1)
					.key("sort_type").value(sortOrder.getApiValue())
					.key("dustbox_condition").value(1);
			// Zero or negative values leave the key out entirely; for example start 0 and maxItems
			// 20 add only max_results 20.
			if (start > 0) {
				jsonStringer.key("start").value(start);
			}
			if (maxItems > 0) {
				jsonStringer.key("max_results").value(maxItems);
			}
			jsonStringer.endObject();
			return jsonStringer;
		} catch (JSONException e) {
			// All keys are fixed literals and all values are ints, so a JSONException here would
			// mean misuse of the builder; it is rethrown unchecked.
			throw new IllegalArgumentException("Should not happen:", e);
		}
	}
	
	public static void performCount(Context context, String uri, String oauthHeader, Response<CountContent> callback){
		JSONStringer jsonStringer = getCountRequestBody();
		Request.performPost(context, uri, oauthHeader, jsonStringer, new DocomoResponseHandler(callback, new DocomoResponseHandler.IDocomoResponse() {
			
			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				callback.success(new CountContent(response));
			}
			
			@Override
			public void onFailure(Throwable e, String rawJSON) {
				if(e instanceof DocomoException){
					DocomoException de= (DocomoException)e;
					// A ZeroResults error code means there is nothing to count, so the caller gets
					// a success with count 0 rather than a failure.
					if(de.getError() != null && de.getError().getErrCd() == DocomoError.ErrorCode.ZeroResults){
						callback.success(CountContent.makeZeroCount());
						return;
					}
				}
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

	private static JSONStringer getCountRequestBody(){
		try {
			return new JSONStringer()
					.object()
					.key("projection").value(Projection.Count.getApiValue())
					.key("file_type_cd").value(1)
					.key("dustbox_condition").value(1)
					.endObject();
		} catch (JSONException e) {
			throw new IllegalArgumentException("Should not happen:", e);
		}
	}
	
	/**
	 * Codes sent in the projection field; list requests use NoTags and count requests use Count,
	 * while All is not used in this file.
	 */
	public static enum Projection {
		Count(1), All(2), NoTags(3);
		private int apiValue;
        private Projection(int apiValue){
        	this.apiValue = apiValue;
        }
        public int getApiValue(){
        	return apiValue;
        }
	}
	
	public static enum SortOrder {
		ShotDesc(1), ShotAsc(2), UpdateDesc(3), UpdateAsc(4), UploadAsc(5), UploadDesc(6), ScoreDesc(7);
		private int apiValue;
		
		private SortOrder(int apiValue){
			this.apiValue = apiValue;
		}
		
		public int getApiValue(){
			return this.apiValue;
		}
	}
	
	public static class Content extends Files.Content {

		private static final String PRF5SCORE = "prf5score";
		private static final String ORIENTATION = "orientation";
		private final int prf5score;
		private final int orientation;
		private final long modified;

		protected Content(JSONObject json) throws JSONException {
			super(json);
			// getInt throws JSONException when prf5score or orientation is missing or not a
			// number, so such an item cannot be built.
			prf5score = json.getInt(PRF5SCORE);
			orientation = json.getInt(ORIENTATION);
			Time time = new Time();
			// The getMdate text is parsed as RFC 3339 and converted once to epoch milliseconds, so
			// getModified needs no parsing; a malformed date makes parse3339 throw.
			time.parse3339(this.getMdate());
			modified = time.toMillis(true);
		}
		
		public int getPrf5score(){
			return prf5score;
		}
		
		public int getOrientation(){
			return orientation;
		}
		
		public long getModified() {
		    return modified;
		}
		
	}
	
	public static class CountContent extends DocomoResponse {
		
		private static final String COUNT = "content_cnt";
		private final int count;
		
		protected static CountContent makeZeroCount(){
			try {
				// Synthetic response shaped like a real one, with result "0" and content_cnt 0, so
				// it passes through the same constructor as server data.
				JSONObject json = new JSONObject("{result:\"0\",content_cnt:0}");
				return new CountContent(json);
			} catch (JSONException e) {
				throw new IllegalArgumentException("Should not happen:", e);
			}
		}
		
		protected CountContent(JSONObject json) throws JSONException {
			super(json);
			this.count = json.getInt(COUNT);
		}
		
		public int getCount(){
			return count;
		}
		
	}

}
