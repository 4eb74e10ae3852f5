/*
 * Square container that shows the cells of one photobox layout. Each constructor parses every
 * layout element from a raw XML resource into an ordered id list and an id-to-element map.
 * loadLayout replaces all children with one PhotoboxCellView per cell element, using the cell's
 * position as its index. onMeasure makes the view square at its smaller side, and layoutCells
 * scales each cell's canonical rect to that size. setCellViewDelegate must be called before
 * loadLayout, because each cell stores the delegate when setCell runs.
 */
package com.velritec.apps.photobox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.velritec.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoboxLayout extends RelativeLayout {
	/**
	 * Side length of the coordinate space in which cell x, y, w and h are given.
	 */
	public final static int CANONICAL_SIZE = 600;
	
	private PhotoboxCellViewDelegate cellViewDelegate;
	/**
	 * Ids in document order; the first one is the default layout.
	 */
	private ArrayList<String> layoutIds;
	private HashMap<String, Element> layouts;
	private int measuredSize;
	
	public PhotoboxLayout(Context context) {
		super(context);
		loadLayouts();
	}

	public PhotoboxLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadLayouts();
	}

	public PhotoboxLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadLayouts();
	}

	private void loadLayouts() {
		layoutIds = new ArrayList<String>();
		layouts = new HashMap<String, Element>();
		
		InputStream is = getResources().openRawResource(R.raw.photobox_layouts);
		try {
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			NodeList layoutsList = dom.getDocumentElement().getElementsByTagName("layout");
			
			for(int i = 0; i < layoutsList.getLength(); i++) {
				Element layout = (Element)layoutsList.item(i);
				String id = layout.getAttribute("id");
				layoutIds.add(id);
				layouts.put(id, layout);
			}
		} catch(Exception e) {
			
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(IOException e) {
					
				}
			}
		}
	}
	
	public String getDefaultLayoutId() {
		// Throws if no layouts were loaded.
		return layoutIds.get(0);
	}
	
	public void loadLayout(String id) {
		removeAllViews();
		
		// The id must be one read from the resource; otherwise layouts.get returns null and this
		// line throws.
		NodeList cellsList = layouts.get(id).getElementsByTagName("cell");
		for(int i = 0; i < cellsList.getLength(); i++) {
			PhotoboxCellView cellView = new PhotoboxCellView(getContext());
			cellView.setCell(cellViewDelegate, i, (Element)cellsList.item(i));
			addView(cellView);
		}
		
		layoutCells();
	}
	
	public void refreshCell(int index) {
		// Child order equals cell index, because loadLayout adds cells in order with nothing in
		// between.
		PhotoboxCellView child = (PhotoboxCellView)getChildAt(index);
		child.getImageFromCache();
	}
	
	@Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Example: measured as 720 by 1000, the view becomes 720 by 720.
		measuredSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
		setMeasuredDimension(measuredSize, measuredSize);
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children are placed by layoutCells from their own rects, not by RelativeLayout rules.
		layoutCells();
	}
	
	private void layoutCells() {
		// Example: measuredSize 300 gives scale 0.5, so a cell rect (100, 0, 400, 300) is laid out
		// at (50, 0, 200, 150); before any measure the size is 0 and every cell collapses to zero
		// size.
		float scale = (float)measuredSize/(float)CANONICAL_SIZE;
		for(int i = 0; i < getChildCount(); i++) {
			PhotoboxCellView child = (PhotoboxCellView)getChildAt(i);
			child.layout(Math.round(child.getRect().left*scale), Math.round(child.getRect().top*scale), Math.round(child.getRect().right*scale), 
					Math.round(child.getRect().bottom*scale));
		}
	}
	
	public void setCellViewDelegate(PhotoboxCellViewDelegate cellViewDelegate) {
		this.cellViewDelegate = cellViewDelegate;
	}	
}
