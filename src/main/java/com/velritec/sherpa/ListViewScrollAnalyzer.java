package com.velritec.sherpa;

import android.widget.AbsListView;

/**
 * Calls onScrollToEnd when the last visible item comes within OFFSET rows of the list end while
 * the first visible index is increasing. It fires on every such scroll event, so implementations
 * must tolerate repeated calls.
 */
abstract public class ListViewScrollAnalyzer implements AbsListView.OnScrollListener
{
	private static final int SCROLLING_DOWN = 20;
	private static final int SCROLLING_UP = 10;
	private static final int SCROLLING_UNKNOWN = 30;
	
	private static final int OFFSET = 3;
	
	private int mLastFirstVisibleItem = 0;
	
	abstract public void onScrollToEnd();


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount)
	{
		// Example: first visible 10, 7 visible, 20 in total gives 17 ≥ 20 - 3, which triggers a
		// call if the first index grew.
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		int triggerLoadMoreIndex = totalItemCount - OFFSET;
		int scrollDirection;
		
		// Get the scroll direction
		if (firstVisibleItem > mLastFirstVisibleItem)
		{
			scrollDirection = SCROLLING_UP;
		}
		else if (firstVisibleItem < mLastFirstVisibleItem)
		{
			scrollDirection = SCROLLING_DOWN;
		}
		else
		{
			scrollDirection = SCROLLING_UNKNOWN;
		}
		
		// Update last first visible item.
		mLastFirstVisibleItem = firstVisibleItem;

		// If the last item is within the offset.
		if (lastVisibleItem >= triggerLoadMoreIndex)
		{
			// If there are items and we're scrolling up.
			if (totalItemCount > 0 && scrollDirection == SCROLLING_UP)
			{
				onScrollToEnd();
			}
		}
	}
}
