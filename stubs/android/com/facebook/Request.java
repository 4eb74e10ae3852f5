package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.Request): one graph request, sent to
 * https://graph.facebook.com/<path> with the parameters and the session's access_token. The
 * callback runs on the main thread.
 */
public class Request {
    private static final String GRAPH_URL = "https://graph.facebook.com/";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /**
     * Returns nothing, while the SDK's executeAsync returns the RequestAsyncTask it starts. Here
     * the work runs on one shared cached thread pool.
     */
    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Response response = execute();
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompleted(response);
                        }
                    });
                }
            }
        });
    }

    private Response execute() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError(-1, "Session is not open"));
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        Uri.Builder uri = Uri.parse(GRAPH_URL + path).buildUpon();
        // Every parameter goes into the query string, for POST and DELETE too, whereas the SDK
        // sends POST parameters in the request body.
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value != null) {
                uri.appendQueryParameter(key, value.toString());
            }
        }
        uri.appendQueryParameter("access_token", session.getAccessToken());

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setRequestMethod(httpMethod.name());
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in != null ? read(in) : "";
            if (status >= 400) {
                String message = body;
                try {
                    message = new JSONObject(body).getJSONObject("error").getString("message");
                } catch (JSONException e) {
                    // The body itself is the message.
                }
                return new Response(null, new FacebookRequestError(status, message));
            }
            return new Response(new GraphObject(new JSONObject(body)), null);
        } catch (IOException e) {
            return new Response(null, new FacebookRequestError(-1, e.toString()));
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(-1, "Unreadable answer: " + e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
