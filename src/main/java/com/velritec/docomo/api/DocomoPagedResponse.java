/*
 * Base class for list responses that arrive in pages. It reads next_page, content_cnt and start,
 * then fills a list from content_list, using a container and a per-item parser that the subclass
 * supplies.
 */
package com.velritec.docomo.api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DocomoPagedResponse<ContentType> extends DocomoResponse {
    private static final String NEXT_PAGE = "next_page";
    private static final String CONTENT_CNT = "content_cnt";
    private static final String START = "start";
    private static final String CONTENT_LIST = "content_list";

    private final int next_page;
    private final int content_cnt;
    private final int start;
    private final List<ContentType> content_list;

    public int getNextPage() {
        return next_page;
    }

    public int getContentCnt() {
        return content_cnt;
    }

    public int getStart() {
        return start;
    }

    public List<ContentType> getContentList() {
        return content_list;
    }

    protected DocomoPagedResponse(JSONObject json) throws JSONException {
        super(json);
        // Any missing paging key or malformed item throws JSONException, and no object is built.
        next_page = json.getInt(NEXT_PAGE);
        content_cnt = json.getInt(CONTENT_CNT);
        start = json.getInt(START);
        // Both abstract methods run inside this constructor, before any subclass field is
        // initialized, so implementations must not rely on their own instance state.
        content_list = initContentList();
        JSONArray ary = json.getJSONArray(CONTENT_LIST);
        int l = ary.length();
        for (int i = 0; i < l; i++) {
            content_list.add(buildContent(ary.getJSONObject(i)));
        }
    }

    public abstract List<ContentType> initContentList();

    public abstract ContentType buildContent(JSONObject json) throws JSONException;
}
