/*
 * Lets the user pick a photobox layout from a grid of previews. onCreate parses the same raw XML
 * resource into a list of layout elements and sizes the columns so that four fit across the screen
 * with padding. The adapter returns one PhotoboxLayoutPreview per layout. Tapping a preview
 * returns that layout's id as the "layoutId" extra with RESULT_OK and finishes the activity.
 */
package com.velritec.apps.photobox;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.velritec.DeprecatedManager;
import com.velritec.MuzyActivity;
import com.velritec.R;
import com.velritec.flurry.FlurryUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoboxLayoutsActivity extends MuzyActivity {
	private final static int NUM_COLUMNS = 4;
	private final static int PADDING = 10;
	
	private NodeList layouts;
	private int viewSize;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photobox_layouts);

		FlurryUtil.sendEvent("Photobox:Layout");
		InputStream is = getResources().openRawResource(R.raw.photobox_layouts);
		try {
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			layouts = dom.getDocumentElement().getElementsByTagName("layout");
		} catch(Exception e) {
			finish();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(IOException e) {
					
				}
			}
		}

		int displayWidth = DeprecatedManager.getDisplayWidth(this);
		// Five padding gaps, one on each side of the four columns, are taken from the width before
		// dividing; for example 1080 gives (1080 - 50) / 4 = 257 with integer division.
		viewSize = (displayWidth-(NUM_COLUMNS+1)*PADDING)/NUM_COLUMNS;
		final GridView gridview = (GridView)findViewById(R.id.GridView);
		gridview.setColumnWidth(viewSize);
		// The grid padding is set only on API 14 and later.
		if(Build.VERSION.SDK_INT >= 14) {	
			gridview.setPadding(PADDING, PADDING, PADDING, PADDING);
		}
		gridview.setAdapter(new PhotoboxLayoutAdapter(this, layouts, viewSize));
		
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item is the layout element returned by the adapter's getItem for that
                // position.
                Element layout = (Element)gridview.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.putExtra("layoutId", layout.getAttribute("id"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
	}
	
	/**
	 * Adapts the parsed layout list for the grid, and passes each preview its square size.
	 */
	private class PhotoboxLayoutAdapter extends BaseAdapter {
	    private Context context;
	    private NodeList layouts;
	    private int viewSize;

	    public PhotoboxLayoutAdapter(Context context, NodeList layouts, int viewSize) {
	        this.context = context;
	        this.layouts = layouts;
	        this.viewSize = viewSize;
	    }

	    public int getCount() {
	        return layouts.getLength();
	    }

	    public Object getItem(int position) {
	        return layouts.item(position);
	    }

	    public long getItemId(int position) {
	        return -1;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// A recycled preview already has its size, so only a newly created one gets
	    	// LayoutParams, and therefore its size.
	    	PhotoboxLayoutPreview view = (PhotoboxLayoutPreview)convertView;
	        if(view == null) {
	            view = new PhotoboxLayoutPreview(context);
	            // Goes through the preview's setLayoutParams override, which records viewSize as
	            // the drawing size.
	            view.setLayoutParams(new AbsListView.LayoutParams(viewSize, viewSize));
	        }
	        view.setLayout((Element)getItem(position));
	        return view;
	    }
	}
}
