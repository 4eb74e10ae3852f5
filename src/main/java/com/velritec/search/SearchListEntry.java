package com.velritec.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Base for one row of the search list. Subclasses set layoutResourceId in their constructor and
 * report one of the three view types. getView inflates that layout only when no recycled view is
 * passed, and otherwise returns the recycled view unchanged.
 */
public abstract class SearchListEntry {
    public static int VIEW_TYPE_HEADER = 0;
    public static int VIEW_TYPE_FOOTER = 1;
    public static int VIEW_TYPE_PERSON = 2;

    protected Context context;
    protected int layoutResourceId;

    abstract public int getViewType();

    protected SearchListEntry(Context c) {
        context = c;
    }
    public View getView(View view) {
        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutResourceId, null, false);
        }

        return view;
    }
}
