/*
 * Thumbnail that draws each cell of a layout element as a light gray rectangle on white, scaled
 * from the 600-unit canonical space to the view's size. The size comes from the width in the
 * LayoutParams, so nothing is drawn until setLayoutParams supplies a positive width and setLayout
 * supplies an element.
 */
package com.velritec.apps.photobox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoboxLayoutPreview extends View {
	private int size;
	private Paint paint;
	private Element layout;
	
	public PhotoboxLayoutPreview(Context context) {
		super(context);
		setup();
	}

	public PhotoboxLayoutPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public PhotoboxLayoutPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		setBackgroundColor(Color.WHITE);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.LTGRAY);
	}
	
	public void setLayout(Element layout) {
		this.layout = layout;
		// Requests a redraw so a recycled view shows the new layout.
		invalidate();
	}

    @Override public void setLayoutParams(ViewGroup.LayoutParams params) {
    	super.setLayoutParams(params);
    	// Only an explicit pixel width gives a size; MATCH_PARENT and WRAP_CONTENT are negative,
    	// so onDraw then draws nothing.
    	size = params.width;
    }	
        
	@Override protected void onDraw(Canvas canvas) {
		if(layout != null && size > 0) {
			// Example: size 150 gives scale 0.25, so a cell with x=300 and w=300 is drawn from 75
			// to 150.
			float scale = (float)size/(float)PhotoboxLayout.CANONICAL_SIZE;
			NodeList cellsList = layout.getElementsByTagName("cell");
			for(int i = 0; i < cellsList.getLength(); i++) {
				Element cell = (Element)cellsList.item(i);
				
				float x = Integer.parseInt(cell.getAttribute("x"))*scale, y = Integer.parseInt(cell.getAttribute("y"))*scale, 
					w = Integer.parseInt(cell.getAttribute("w"))*scale, h = Integer.parseInt(cell.getAttribute("h"))*scale;
				canvas.drawRect(x, y, x+w, y+h, paint);
			}
		}
	}
}
