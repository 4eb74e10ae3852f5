/*
 * A LinearLayout that inflates the shared set of auth buttons into itself. When the application
 * enables Docomo, it also reveals the Docomo login button with its formatted label. All three
 * constructors pass into the same init, so the layout behaves the same from code or from XML.
 */
package com.velritec.auth;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velritec.MuzyApplication;
import com.velritec.R;

public class AuthButtonsLayout extends LinearLayout {
  public AuthButtonsLayout(Context context) {
    super(context);
    init(context);
  }
  public AuthButtonsLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }
  @TargetApi(11)
  public AuthButtonsLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating with this as the root attaches the buttons directly to this layout.
    inflater.inflate(R.layout.auth_buttons, this);

    // show docomo button when enabled
    if(MuzyApplication.showDocomo()) {
      Button btn = (Button) findViewById(R.id.docomo_login);
      // In the layout editor preview, tags are removed with a non-greedy regex, so "<b>x</b>"
      // becomes "x". At runtime, Html.fromHtml renders the tags as styling instead.
      if (this.isInEditMode()) {
        btn.setText(context.getString(R.string.auth_log_in_docomo).replaceAll("<.*?>", ""));
      } else {
        btn.setText(Html.fromHtml(context.getString(R.string.auth_log_in_docomo)));
      }
      btn.setVisibility(VISIBLE);
    }
  }
}
