/*
 * Shows one photo cell of a photobox layout on a light gray background. setCell reads the cell's
 * x, y, w and h attributes into a Rect in canonical layout units and shows the delegate's cached
 * bitmap for its index. A TouchImageView fills the cell, and tapping it asks the delegate to load
 * an image for this cell. setCell must run before any tap, because the click listener uses the
 * delegate it stores.
 */
package com.velritec.apps.photobox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.w3c.dom.Element;

public class PhotoboxCellView extends FrameLayout {
	private PhotoboxCellViewDelegate cellViewDelegate;
	private int index;
	private Rect rect;
	private TouchImageView imageView;
	private FrameLayout.LayoutParams layoutParams;
	
	public PhotoboxCellView(Context context) {
		super(context);
		setup(context);
	}

	public PhotoboxCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public PhotoboxCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public void setCell(PhotoboxCellViewDelegate cellViewDelegate, int index, Element cell) {
		this.cellViewDelegate = cellViewDelegate;
		this.index = index;
		// Each attribute must be an integer string, or parseInt throws NumberFormatException.
		int x = Integer.parseInt(cell.getAttribute("x")), y = Integer.parseInt(cell.getAttribute("y")), w = Integer.parseInt(cell.getAttribute("w")), 
			h = Integer.parseInt(cell.getAttribute("h"));
		// The width and height become right and bottom edges; for example x=100, w=200 gives left
		// 100 and right 300.
		this.rect = new Rect(x, y, x+w, y+h);
		getImageFromCache();		
	}
	
	public void getImageFromCache() {
		imageView.setImageBitmap(cellViewDelegate.getCachedImage(index));
	}
	
	public int getIndex() {
		return index;
	}
	
	public Rect getRect() {
		return rect;
	}
	
	private void setup(Context context) {
		setBackgroundColor(Color.LTGRAY);
		// One params object is reused, and onLayout sets its width and height.
		layoutParams = new FrameLayout.LayoutParams(0, 0);
		
		imageView = new TouchImageView(context);
		imageView.setClickable(true);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				cellViewDelegate.loadImageForCellView(PhotoboxCellView.this);
			}
		});
		addView(imageView);
	}
	
	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// When the cell's bounds change, the image view is resized to match; a cell laid out from
		// 0 to 150 across gets a 150-wide image.
		if(changed) {
			layoutParams.width = right - left;
			layoutParams.height = bottom - top;
			imageView.setLayoutParams(layoutParams);		
		}
	}
}
