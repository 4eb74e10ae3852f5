/*
 * Row view for one App. It inflates apps_list_entry into itself, and setApp fills the label and
 * icon. setApp also stores the App as the tag of the first inflated child, so code holding that
 * view can recover it.
 */
package com.velritec.apps_list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritec.R;

public class AppsListEntry extends RelativeLayout {

    public AppsListEntry(Context context) {
        super(context);
        this.setup(context);
    }

    public AppsListEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setup(context);
    }

    public AppsListEntry(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setup(context);
    }

    private void setup(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.apps_list_entry, this);
    }

    public void setApp(AppsList.App app) {
        this.getChildAt(0).setTag(app);
        TextView label = (TextView) this.findViewById(R.id.text);
        ImageButton icon = (ImageButton) this.findViewById(R.id.image);
        label.setText(app.getDisplayName());
        if (app.hasLongName()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) label.getLayoutParams();
            // Converts 15 dp to pixels: at density 2 the shift is 30 px, so the label's top margin
            // drops by 15 px.
            int shift = (int) (15 * this.getResources().getDisplayMetrics().density);
            params.topMargin = params.topMargin - (shift / 2);
            label.setLayoutParams(params);
        }
        // setApp only ever hides this marker and shifts the margin. It never undoes either change,
        // so each entry is meant to receive one app.
        if (app.isInternal()) {
            this.findViewById(R.id.external).setVisibility(View.GONE);
        }
        icon.setBackgroundResource(app.getBackground());
    }
}
