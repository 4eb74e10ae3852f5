package com.sydania.franklysdk.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okio.Okio;

/**
 * Uploads files to the application server in two steps: {@link #reserve} asks for a target URL
 * for a category and type, and {@link #upload} puts the bytes there. Once uploaded, the same URL
 * serves the file.
 */
public class UploadUtils {

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private UploadUtils() {
    }

    /**
     * POST /uploads?token=&category=&type= answers {"url": ...}. Any status but 200 or 201 throws
     * IOException.
     */
    public static String reserve(Context context, String category, String type, String token) throws IOException {
        HttpUrl url = HttpUrl.get(ServerGroup.getApplicationServer(context))
                .newBuilder()
                .encodedPath("/uploads")
                .addEncodedQueryParameter("token", token)
                .addQueryParameter("category", category)
                .addQueryParameter("type", type)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .post(RequestBody.create(MediaType.parse("application/json"), "{}"))
                .build();

        Response response = new OkHttpClient().newCall(request).execute();
        if (response.code() != HttpURLConnection.HTTP_OK && response.code() != HttpURLConnection.HTTP_CREATED) {
            throw new IOException("Failed to reserve an upload: " + response);
        }
        Reservation reservation = new Gson().fromJson(response.body().string(), Reservation.class);
        if (reservation == null || reservation.url == null) {
            throw new IOException("No upload url in the reply");
        }
        return reservation.url;
    }

    /**
     * PUTs all bytes of the stream to the reserved URL. The stream is not closed here.
     *
     * @return true when the server accepted the bytes
     */
    public static boolean upload(InputStream in, String uri, String token) throws IOException {
        HttpUrl target = HttpUrl.parse(uri);
        if (target == null) {
            throw new IOException("Bad upload url: " + uri);
        }
        HttpUrl url = target.newBuilder().addEncodedQueryParameter("token", token).build();
        byte[] bytes = Okio.buffer(Okio.source(in)).readByteArray();

        Request request = new Request.Builder()
                .url(url)
                .put(RequestBody.create(OCTET_STREAM, bytes))
                .build();

        Response response = new OkHttpClient().newCall(request).execute();
        response.body().close();
        return response.isSuccessful();
    }

    private static class Reservation {
        @SerializedName("url") String url;
    }
}
