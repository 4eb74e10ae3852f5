/*
 * Static helpers for the server-side steps of Docomo OAuth. Each posts to a backend endpoint
 * through MuzyAsyncHttpClient and reports through a callback interface. getRequestToken returns
 * the authorize URL, finishOAuth exchanges the verifier and identity for a result, and
 * getSignedRequests gets one signed URI and header pair for each requested storage method. Each
 * request ends in exactly one callback call, whether it succeeds, the reply is malformed or the
 * transport fails.
 */
package com.velritec.docomo;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velritec.MuzyAsyncHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth {
  public static interface AuthStartCallback {
    public void response(String authorizeUrl);
    public void error(Throwable e, String response);
  }

  public static interface SignedRequestsCallback {
    /**
     * An immutable pair of a signed request URI and the header value to send with it.
     */
    public static class UriAndHeader {
      private final String uri;
      private final String header;

      public UriAndHeader(String uri, String header) {
        this.uri = uri;
        this.header = header;
      }

      public String getUri() {
        return uri;
      }
      public String getHeader() {
        return header;
      }
    }

    /**
     * Receives one entry per requested method, in the same order as the methods.
     */
    public void gotSignedRequests(UriAndHeader[] signedRequests);
    /**
     * Receives the whole reply body when the server answers with success set to false.
     */
    public void error(JSONObject resultsBody);
    /**
     * Called on a transport failure or a reply that cannot be parsed.
     */
    public void failure(Throwable e, String response);
  }

  public static interface AuthCallback {
    /**
     * Receives the whole reply together with its "success" flag; the flag alone decides which
     * branch the caller takes.
     */
    public void response(JSONObject result, boolean success);
    public void error(Throwable e, String response);
  }

  private static final String getRequestTokenUrl = "https://service.example/docomo/request_token";
  public static void getRequestToken(Context context, final AuthStartCallback cb) {
    MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(context);
    client.post(getRequestTokenUrl, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(String content) {
        // result stays null after a parse error, which skips the second step, so cb.error is not
        // called twice.
        JSONObject result = null;
        try {
          result = new JSONObject(content);
        } catch (JSONException e) {
          e.printStackTrace();
          cb.error(e, content);
        }

        if (result != null) {
          try {
            String authorizeUrl = result.getString("authorize_url");
            cb.response(authorizeUrl);
          } catch (JSONException e) {
            e.printStackTrace();
            cb.error(e, content);
          }
        }
      }
      @Override
      public void onFailure(Throwable e, String content) {
        cb.error(e, content);
      }
    });
  }

  public static void finishOAuth(Context context, String url, String verifier, String identity, final AuthCallback cb) {
    RequestParams params = new RequestParams();
    params.put("verifier", verifier);
    params.put("identity", identity);

    MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(context);
    client.post(url, params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(String content) {
        try {
          JSONObject result = new JSONObject(content);
          // A missing or non-boolean "success" key also throws, and is handled as malformed.
          cb.response(result, result.getBoolean("success"));
        } catch (JSONException e) {
          // A malformed reply goes down the same path as a transport failure and ends in cb.error.
          onFailure(e, content);
        }
      }
      @Override
      public void onFailure(Throwable e, String content) {
        cb.error(e, content);
      }
    });
  }

  public static enum Method {
    /**
     * The lowercase constant names are sent as they stand, so {files, upload} is posted as
     * "files,upload".
     */
    capacity, files, tags, deletes, download, thumbnails, metadata, upload;
  }

  private static final String getRequestProxyUrl = "https://service.example/docomo/proxy";
  public static void getSignedRequests(Context context, final Method[] methods, final SignedRequestsCallback cb) {
    MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(context);
    RequestParams params = new RequestParams("methods", TextUtils.join(",", methods));
    client.post(getRequestProxyUrl, params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(String content) {
        try {
          JSONObject response = new JSONObject(content);
          if (response.getBoolean("success")) {
            JSONArray results = response.getJSONArray("results");
            // The array is sized by the request, not the reply. If the reply has fewer results
            // than methods, getJSONObject throws and the call ends in failure; extra results are
            // ignored.
            SignedRequestsCallback.UriAndHeader[] signedRequests = new SignedRequestsCallback.UriAndHeader[methods.length];
            for (int i = 0; i < methods.length; i++) {
              // results[i] is assumed to answer methods[i].
              JSONObject request = results.getJSONObject(i);
              signedRequests[i] = new SignedRequestsCallback.UriAndHeader(request.getString("uri"), request.getString("header"));
            }
            cb.gotSignedRequests(signedRequests);
          } else {
            cb.error(response);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          cb.failure(e, content);
        }
      }

      @Override
      public void onFailure(Throwable e, String content) {
        cb.failure(e, content);
      }
    });
  }
}
