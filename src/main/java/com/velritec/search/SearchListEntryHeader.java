/*
 * A search list row that shows the header layout with a section title.
 */
package com.velritec.search;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velritec.R;

public class SearchListEntryHeader extends SearchListEntry {

    private String title;

    public SearchListEntryHeader(Context c, String title) {
        super(c);
        layoutResourceId = R.layout.search_header;
        this.title = title;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE_HEADER;
    }

    @Override
    public View getView(View view) {
        // The title is set on every bind, because a recycled view may still hold another header's
        // title.
        view = super.getView(view);

        TextView tv = (TextView)view.findViewById(R.id.title);
        tv.setText(title);

        return view;
    }
}
