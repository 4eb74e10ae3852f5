/*
 * A search list row that shows the fixed footer layout and binds no data to it.
 */
package com.velritec.search;

import android.content.Context;

import com.velritec.R;

public class SearchListEntryFooter extends SearchListEntry {

    public SearchListEntryFooter(Context c) {
        super(c);
        layoutResourceId = R.layout.search_footer;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE_FOOTER;
    }
}
