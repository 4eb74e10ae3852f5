/*
 * Lets the user type a short text, show it on a ThoughtsCanvas in chosen text and background
 * colors, and post the result as an image. A fresh start picks a random mid-tone background and
 * white text, then opens the text editor dialog. A recreated activity instead restores the text,
 * colors, posting Uri and any unsaved editor text from the Bundle. The color buttons launch
 * ColorPickerActivity, and onActivityResult applies the returned color through setters that keep
 * the field, the canvas and the button swatch in step. The post menu item renders the canvas to a
 * bitmap, stores it to a Uri and starts PostingActivity, and a successful post finishes this
 * activity with RESULT_OK.
 */
package com.velritec.apps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.velritec.ColorPickerActivity;
import com.velritec.PostingActivity;
import com.velritec.R;
import com.velritec.Utils;
import com.velritec.apps.thoughts.ThoughtsCanvas;
import com.velritec.flurry.FlurryUtil;

import java.util.Random;

public class ThoughtsAppActivity extends AppActivity {
	/**
	 * Request code for PostingActivity; it differs from the color picker codes 10 and 11, so the
	 * switch in onActivityResult can tell the results apart.
	 */
	private final static int ACTION_REQUEST_POST = 100;
	/**
	 * These two values double as request codes and as the argument of openColorPickerFor.
	 */
	private final static int ACTION_COLOR_PICKER_FG = 10;
	private final static int ACTION_COLOR_PICKER_BG = 11;

	/**
	 * Dialog id for the managed editor dialog: onCreateDialog builds it once, and onPrepareDialog
	 * refills it before each show.
	 */
	private final static int TEXT_EDITOR_DIALOG = 200;
	
	private ThoughtsCanvas canvas;
	/**
	 * The current colors live here because the canvas and buttons are only written to; these
	 * values are what gets saved and handed to the picker.
	 */
	private int thoughtsForegroundColor, thoughtsBackgroundColor;
	private Button foregroundColorButton, backgroundColorButton;
	private EditText textEditor;
	/**
	 * Uri of the last stored bitmap; it is passed back into storeBitmapToUri on the next post and
	 * saved across recreation.
	 */
	private Uri postingUri;
	/**
	 * Editor text waiting to be restored after recreation; onPrepareDialog uses it once and then
	 * clears it.
	 */
	private String savedTextEditorText;
	
	@SuppressLint("RtlHardcoded") @TargetApi(14) public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thoughts_app);
		
		canvas = (ThoughtsCanvas)findViewById(R.id.canvas);
		// In landscape the canvas is moved to the trailing edge of its FrameLayout.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)canvas.getLayoutParams();	
			int gravity;
			// Gravity.END is available from API 14; older versions fall back to Gravity.RIGHT.
			if(Build.VERSION.SDK_INT >= 14) {
				gravity = Gravity.END;
			} else {
				gravity = Gravity.RIGHT;
			}
			lp.gravity = gravity;
			canvas.setLayoutParams(lp);
		}
		foregroundColorButton = (Button)findViewById(R.id.foregroundColorButton);
		backgroundColorButton = (Button)findViewById(R.id.backgroundColorButton);

		if(savedInstanceState == null) {
			Random random = new Random();
			// Each channel is 76 plus 0 to 99, so 76 to 175; for example draws of 0, 50 and 99
			// give rgb(76, 126, 175), which keeps the background away from both black and white.
			setBackgroundColor(Color.rgb(76+random.nextInt(100), 76+random.nextInt(100), 76+random.nextInt(100)));
			setForegroundColor(Color.WHITE);
			showDialog(TEXT_EDITOR_DIALOG);
		} else {
			// Colors go through the setters so the canvas and both button swatches match; the
			// buttons must already be looked up above.
			setForegroundColor(savedInstanceState.getInt("foregroundColor"));
			setBackgroundColor(savedInstanceState.getInt("backgroundColor"));
			canvas.setText(savedInstanceState.getString("text"));
			
			postingUri = savedInstanceState.getParcelable("postingUri");
			// Null when no editor text was saved, in which case onPrepareDialog loads the canvas
			// text instead.
			savedTextEditorText = savedInstanceState.getString("textEditorText");
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("text", canvas.getText());
		outState.putInt("foregroundColor", thoughtsForegroundColor);
		outState.putInt("backgroundColor", thoughtsBackgroundColor);
		outState.putParcelable("postingUri", postingUri);
		// textEditor only exists once the dialog has been created, so unsaved editor text is
		// stored only in that case.
		if(textEditor != null) {
			outState.putString("textEditorText", textEditor.getText().toString());
		}
	}
	
	public void showTextEditor(View view) {
		showDialog(TEXT_EDITOR_DIALOG);
	}

	private void openColorPickerFor(int whichColorPicker) {
		// Any value other than the foreground code selects the background color.
		int color = (whichColorPicker == ACTION_COLOR_PICKER_FG) ? thoughtsForegroundColor : thoughtsBackgroundColor;
		Intent colorPickerIntent = new Intent(this, ColorPickerActivity.class);
		colorPickerIntent.putExtra(ColorPickerActivity.SELECTED_COLOR, color);
		// The request code is the FG or BG constant itself, which is how onActivityResult knows
		// which color came back.
		startActivityForResult(colorPickerIntent, whichColorPicker);
	}
	
	public void changeForegroundColor(View view) {
		FlurryUtil.sendEventWithParams("Thoughts:PickColor", "Button", "Foreground");
		openColorPickerFor(ACTION_COLOR_PICKER_FG);
	}
	
	public void changeBackgroundColor(View view) {
		FlurryUtil.sendEventWithParams("Thoughts:PickColor", "Button", "Background");
		openColorPickerFor(ACTION_COLOR_PICKER_BG);
	}

	private void setForegroundColor(int color) {
		thoughtsForegroundColor = color;
		canvas.setTextColor(color);
		setButtonColor(foregroundColorButton, color);
	}
	
	private void setBackgroundColor(int color) {
		thoughtsBackgroundColor = color;
		canvas.setBackgroundColor(color);
		setButtonColor(backgroundColorButton, color);
	}
	
	private void setButtonColor(Button button, int color) {
		// mutate() gives this button its own drawable state, so recoloring does not spread to
		// other users of the same background; the cast requires the background to be a
		// GradientDrawable.
		GradientDrawable roundShape = (GradientDrawable)button.getBackground().mutate();
        roundShape.setColor(color);
        roundShape.invalidateSelf();
	}
	
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)
			    getSystemService(Context.INPUT_METHOD_SERVICE);
		// Called from both dialog buttons, because the dialog window forces the keyboard visible
		// while it is shown.
		inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);		
	}
	
    @Override protected Dialog onCreateDialog(int id) {
    	// Any id other than TEXT_EDITOR_DIALOG returns null.
    	AlertDialog dialog = null;
    	switch(id) {
    	case TEXT_EDITOR_DIALOG:
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		// Kept in a field so the button listeners, onPrepareDialog and onSaveInstanceState can
    		// all reach the same EditText.
    		textEditor = new EditText(this);
    		textEditor.setLines(4);
    		textEditor.setGravity(Gravity.TOP);
    		textEditor.setHint(R.string.app_thoughts_hows_your_day);
    		alert.setView(textEditor);
    		alert.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				FlurryUtil.sendEvent("Thoughts:DoneEditting");
    				// Only OK copies the edited text to the canvas; Cancel leaves the canvas as it
    				// was.
    				canvas.setText(textEditor.getText().toString());
    				hideKeyboard();
    			}
    		});
    		alert.setNegativeButton(R.string.confirm_cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				FlurryUtil.sendEvent("Thoughts:EdittingCancelled");
    				hideKeyboard();
    			}
    		});
    		
    		dialog = alert.create();
    		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    		break;
    	}
    	return dialog;
	}

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case TEXT_EDITOR_DIALOG:
        	// This is used to restore state in orientation change
        	if(savedTextEditorText != null) {
        		textEditor.setText(savedTextEditorText);
        		savedTextEditorText = null;
        	} else {
        		FlurryUtil.sendEvent("Thoughts:Edit");
        		textEditor.setText(canvas.getText());
        	}
        	// Places the cursor after the last character.
        	textEditor.setSelection(textEditor.length());
        	break;
        }
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.thoughts_app, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The post item is matched by its title text; every other item goes to the superclass.
		if(item.getTitle().equals(getString(R.string.app_menu_do_post))) {
			Intent postIntent = new Intent(this, PostingActivity.class);
			// The posted image is always 500 by 500, regardless of screen size.
			Bitmap bitmap = canvas.getBitmapOfSize(500, 500);
			try {
				postingUri = Utils.storeBitmapToUri(getApplicationContext(), bitmap, postingUri);
			} catch(Exception e) {
				// If storing fails, a toast is shown and the item still counts as handled, but no
				// post is started.
				Toast.makeText(getApplicationContext(), R.string.app_sorry_posting_failed, Toast.LENGTH_LONG).show();
				return handled;
			}
			FlurryUtil.sendEventWithParams("RootView:Post", "Type", "Thoughts");
			postIntent.putExtra("appName", "Thoughts");
			postIntent.putExtra("body", canvas.getText());
			postIntent.setData(postingUri);
			startActivityForResult(postIntent, ACTION_REQUEST_POST);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case ACTION_COLOR_PICKER_FG:
			if(resultCode == RESULT_OK) {
				int color = data.getIntExtra(ColorPickerActivity.SELECTED_COLOR, thoughtsForegroundColor);
				FlurryUtil.sendEventWithParams("Thoughts:TextColorChosen", "Color",
						Utils.convertColorToHex(color));
				setForegroundColor(color);
			} else {
				FlurryUtil.sendEventWithParams("Thoughts:ColorPickerCancelled", "Button", "Foreground");
			}
			break;
		case ACTION_COLOR_PICKER_BG:
			if(resultCode == RESULT_OK) {
				int color = data.getIntExtra(ColorPickerActivity.SELECTED_COLOR, thoughtsBackgroundColor);
				FlurryUtil.sendEventWithParams("Thoughts:BackgroundColorChosen", "Color",
						Utils.convertColorToHex(color));
				setBackgroundColor(color);
			} else {
				FlurryUtil.sendEventWithParams("Thoughts:ColorPickerCancelled", "Button", "Background");
			}
			break;
		// Only a successful post finishes this activity; a cancelled post returns the user to
		// editing.
		case ACTION_REQUEST_POST:
			if(resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * True only for non-empty canvas text; null and "" both count as no changes.
	 */
	protected boolean hasChanges() {
		String text = canvas.getText();
		return text != null && text.length() > 0;
	}
}
