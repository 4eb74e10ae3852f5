/*
 * Downloads the bytes of one content item by guid: it posts a JSON body to a uri and header the
 * caller has already signed and hands the raw bytes to a Response. It does not go through
 * DocomoResponseHandler, so OAuth problem bodies get no token or retry handling and arrive as
 * plain failures.
 */
package com.velritec.docomo.api;

import android.content.Context;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.velritec.docomo.OAuth;

import org.json.JSONException;
import org.json.JSONStringer;

public class Download {
    public static final OAuth.Method METHOD = OAuth.Method.download;

    public static void perform(Context context, String uri, String header, String guid, final Response<byte[]> cb) {
        JSONStringer body = getRequestBody(guid);
        Request.performPost(context, uri, header, body, new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(byte[] binaryData) {
                cb.success(binaryData);
            }

            @Override
            public void onFailure(Throwable error, byte[] content) {
                if (!cb.isCanceled()) {
                    // The error body is decoded with the platform default charset; a null body
                    // stays null.
                    cb.failure(error, content == null ? null : new String(content));
                }
            }

            @Override
            public void onFinish() {
                cb.finish(cb.isCanceled());
            }
        });
    }

    private static JSONStringer getRequestBody(String guid) {
        try {
            // With the enum codes filled in, the body is
            // {"file_type_cd":1,"resize_type_cd":2,"content_guid":guid}.
            return new JSONStringer().object()
                    .key("file_type_cd")
                    .value(FileType.image.getApiValue())
                    .key("resize_type_cd")
                    .value(Resize.image.getApiValue())
                    .key("content_guid")
                    .value(guid)
                    .endObject();
        } catch (JSONException e) {
            // Only fixed keys and plain values are written here; if JSONStringer still fails, the
            // error surfaces unchecked, so perform need not declare JSONException.
            throw new IllegalArgumentException("Should not happen:", e);
        }
    }

    public enum FileType {
        image(1),
        video(2),
        album(3);
        private int apiValue;

        private FileType(int apiValue) {
            this.apiValue = apiValue;
        }

        public int getApiValue() {
            return apiValue;
        }
    }

    public enum Resize {
        original(1),
        image(2),
        video(3);
        private int apiValue;

        private Resize(int apiValue) {
            this.apiValue = apiValue;
        }

        public int getApiValue() {
            return apiValue;
        }
    }
}
