/*
 * Holds one person parsed from a JSON object and binds it to the person row layout, with an avatar
 * loaded over the network. The adapter filters on the public username and fullname fields. The
 * avatar size is computed per entry in the constructor.
 */
package com.velritec.search;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.velritec.R;

import org.json.JSONObject;

public class SearchListEntryPerson extends SearchListEntry {

    public String username = "";
    public String fullname = "";
    public String avatar_url = "";
    public String id = "";

    /**
     * Built in the constructor. It gives each bound avatar view a square size.
     */
    public ViewGroup.LayoutParams avatarLayoutParams;

    public SearchListEntryPerson(Context c, JSONObject person) {
        super(c);
        // Fields are read in order. A missing one skips those after it, which then stay empty. A
        // null "fb_name" gives an empty full name, and a person without a photo no avatar.
        try {
            username = person.getString("username");
            fullname = person.isNull("fb_name") ? "" : person.getString("fb_name");
            avatar_url = person.isNull("photo") ? "" : person.getJSONObject("photo").getString("thumb");
            id = person.getString("id");
        } catch (Exception e) {
        }
        layoutResourceId = R.layout.search_person;

        DisplayMetrics outMetrics = new DisplayMetrics();
        ((WindowManager)c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);
        // Converts 40 density-independent pixels to pixels. For example, a density of 1.5 gives 60
        // px.
        int avatarSize = (int) (40 * outMetrics.density);

        avatarLayoutParams = new ViewGroup.LayoutParams(avatarSize, avatarSize);
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE_PERSON;
    }

    @Override
    public View getView(View view) {
        view = super.getView(view);

        // The avatar view is replaced on every bind, so a recycled row never keeps the previous
        // person's image. The cast requires the row layout's root to be a RelativeLayout.
        SmartImageView imageView = (SmartImageView)view.findViewWithTag("smartImageView");
        if(imageView != null) {
            ((RelativeLayout) view).removeView(imageView);
        }
        imageView = new SmartImageView(context);
        imageView.setImageResource(R.drawable.no_image_placeholder);
        imageView.setTag("smartImageView");
        imageView.setLayoutParams(avatarLayoutParams);
        ((RelativeLayout) view).addView(imageView);
        // With an empty avatar_url the row shows the placeholder image set above.
        imageView.setImageUrl(avatar_url);

        TextView usernameView = (TextView)view.findViewById(R.id.username);
        TextView fullnameView = (TextView)view.findViewById(R.id.fullname);

        usernameView.setText(username);

        // When there is no full name its view is hidden rather than left blank, so only the
        // username shows.
        if(fullname.length() > 0) {
            fullnameView.setText(fullname);
            fullnameView.setVisibility(View.VISIBLE);
        } else {
            fullnameView.setVisibility(View.GONE);
        }

        return view;
    }
}
