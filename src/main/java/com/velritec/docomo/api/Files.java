/*
 * Lists the user's files one page at a time. perform posts a JSON query with a sort order and an
 * optional start offset to a presigned uri, and the reply is parsed into a Files page whose items
 * are Content records. The shorter perform overloads fill in offset 0 and ShotDesc. Parsing runs
 * through DocomoPagedResponse, which calls initContentList and buildContent while the Files
 * constructor is still running.
 */
package com.velritec.docomo.api;

import android.content.Context;

import com.velritec.docomo.OAuth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Files extends DocomoPagedResponse<Files.Content> {
    public static final OAuth.Method METHOD = OAuth.Method.files;

    protected Files(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Called from the superclass constructor, so it must build a new list rather than return a
     * field, which would not be set yet.
     */
    @Override
    public List<Content> initContentList() {
        return new ArrayList<Content>();
    }

    @Override
    public Content buildContent(JSONObject json) throws JSONException {
        return new Content(json);
    }

    public static void perform(Context context, String url, String header, final Response<Files> cb) {
        perform(context, url, header, 0, cb);
    }

    public static void perform(Context context, String url, String header, int offset, final Response<Files> cb) {
        perform(context, url, header, offset, SortOrder.ShotDesc, cb);
    }

    public static void perform(Context context, String url, String header, int offset, SortOrder sort, final Response<Files> cb) {
        JSONStringer body = getRequestBody(offset, sort);
        Request.performPost(context, url, header, body, new DocomoResponseHandler(cb, new DocomoResponseHandler.IDocomoResponse() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                cb.success(new Files(response));
            }

            @Override
            public void onFailure(Throwable error, String content) {
                cb.failure(error, content);
            }

            @Override
            public void needsToken() {
                cb.needsToken();
            }

            @Override
            public void needsRetry() {
                // The request was signed by the caller, so this call cannot re-sign it and reports
                // the retry signal as a failure.
                cb.failure(new DocomoException(), "<needs retry>");
            }

            @Override
            public void onFinish(boolean canceled) {
                cb.finish(canceled);
            }
        }));
    }

    private static JSONStringer getRequestBody(int offset, SortOrder sort) {
        try {
            // projection and file_type_cd are fixed at 3 and 1 for every page; only sort_type and
            // start vary.
            JSONStringer body = new JSONStringer().object()
                    .key("projection")
                    .value(3L)
                    .key("file_type_cd")
                    .value(1L)
                    .key("sort_type")
                    .value(sort.getApiValue());
            // An offset of 0 or below omits start; for example, offset 40 with UploadDesc gives
            // {"projection":3,"file_type_cd":1,"sort_type":6,"start":40}.
            if (offset > 0) {
                body.key("start").value(offset);
            }
            body.endObject();
            return body;
        } catch (JSONException e) {
            // JSONStringer errors are rethrown unchecked, so perform need not declare
            // JSONException.
            throw new IllegalArgumentException("Should not happen:", e);
        }
    }

    /**
     * Each constant maps to the integer sent as sort_type; the default used by the shorter perform
     * overloads is ShotDesc, which sends 1.
     */
    public enum SortOrder {
        ShotDesc(1),
        ShotAsc(2),
        UpdateDesc(3),
        UpdateAsc(4),
        UploadAsc(5),
        UploadDesc(6);
        private int apiValue;

        private SortOrder(int apiValue) {
            this.apiValue = apiValue;
        }

        public int getApiValue() {
            return apiValue;
        }
    }

    /**
     * One entry of content_list. Every key is required, so a missing one throws JSONException and
     * fails the whole page. Dates are kept as the server's strings, unparsed.
     */
    public static class Content {
        private static final String UPLOAD_DATETIME = "upload_datetime";
        private static final String FILE_TYPE_CD = "file_type_cd";
        private static final String CONTENT_NAME = "content_name";
        private static final String MDATE = "mdate";
        private static final String EXIF_CAMERA_DAY = "exif_camera_day";
        private static final String CONTENT_GUID = "content_guid";
        private static final String RESIZE_NG_FLG = "resize_ng_flg";
        private static final String FILE_DATA_SIZE = "file_data_size";

        private final String upload_datetime;
        private final int file_type_cd;
        private final String content_name;
        private final String mdate;
        private final String exif_camera_day;
        private final String content_guid;
        private final boolean resize_ng_flg;
        private final long file_data_size;

        protected Content(JSONObject json) throws JSONException {
            upload_datetime = json.getString(UPLOAD_DATETIME);
            file_type_cd = json.getInt(FILE_TYPE_CD);
            content_name = json.getString(CONTENT_NAME);
            mdate = json.getString(MDATE);
            exif_camera_day = json.getString(EXIF_CAMERA_DAY);
            content_guid = json.getString(CONTENT_GUID);
            // Only the exact string "1" sets the flag; any other value, such as "0", leaves it
            // false.
            resize_ng_flg = json.getString(RESIZE_NG_FLG).equals("1");
            file_data_size = json.getLong(FILE_DATA_SIZE);
        }

        public String getUploadedDatetime() {
            return upload_datetime;
        }

        public int getFileTypeCd() {
            return file_type_cd;
        }

        public String getContentName() {
            return content_name;
        }

        public String getMdate() {
            return mdate;
        }

        public String getExifCameraDay() {
            return exif_camera_day;
        }

        public String getGuid() {
            return content_guid;
        }

        /**
         * Inverts the flag: "1" in resize_ng_flg gives false here, and any other value gives true.
         */
        public boolean isResizable() {
            return !resize_ng_flg;
        }

        public long getFileDataSize() {
            return file_data_size;
        }
    }
}
