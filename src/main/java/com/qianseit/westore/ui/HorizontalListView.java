/*
 * Creates one child per adapter item whenever measuring finds no children, places the children
 * edge to edge from x = 0, and scrolls the whole row through its own scroll x, limited to the
 * content width beyond the view's width. A data-set observer clears the children so the next
 * measure builds them again. A GestureDetector watches every touch, scrolling on drags and turning
 * a tap into an item click.
 */
package com.qianseit.westore.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/** An AdapterView laying all of its adapter's items out left to right, scrolled by a horizontal drag. */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Total width of all children, set in onLayout and used to clamp scrolling.
	 */
	private int contentWidth;
	private final GestureDetector gesture;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector report the scroll and tap events that
				// follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				int max = Math.max(0, contentWidth - getWidth());
				// dx is the finger's distance since the last scroll event, positive when it moves
				// left, so the content follows the finger; scroll x stays between 0 and
				// contentWidth minus the view width.
				scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) dx)), 0);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Adds scroll x to move the tap into content coordinates: a tap at 50 with scroll
				// x 300 tests 350 against each child's bounds. The child index is the adapter
				// position because children are added in adapter order.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						return performItemClick(child, i, adapter.getItemId(i));
					}
				}
				return false;
			}
		});
	}

	private void reset() {
		// Dropping all children makes the next onMeasure recreate them from the adapter.
		removeAllViewsInLayout();
		requestLayout();
		invalidate();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter starts scrolled to its left edge.
		scrollTo(0, 0);
		reset();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Children are only built when none exist, so data changes reach the view through reset,
		// not here.
		if (adapter != null && getChildCount() == 0) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				addViewInLayout(child, -1, params == null ? generateDefaultLayoutParams() : params, true);
			}
		}
		int mode = MeasureSpec.getMode(heightSpec), height = MeasureSpec.getSize(heightSpec);
		int childWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// Children get unlimited width; their height is the parent's exact height when that is
		// fixed, otherwise unlimited.
		int childHeight = mode == MeasureSpec.EXACTLY ? heightSpec : childWidth;
		int max = 0;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
			max = Math.max(max, getChildAt(i).getMeasuredHeight());
		}
		if (mode != MeasureSpec.EXACTLY) {
			// With AT_MOST the height is the tallest child capped by the limit; with UNSPECIFIED
			// it is the tallest child.
			height = mode == MeasureSpec.AT_MOST ? Math.min(max, height) : max;
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		contentWidth = x;
		int max = Math.max(0, contentWidth - (right - left));
		// Pulls the scroll back when the content has shrunk, so no empty space stays in view.
		if (getScrollX() > max) {
			scrollTo(max, 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first; the detector then sees every event, even ones a child
		// handled, so drags that start on a child still scroll the row.
		boolean handled = super.dispatchTouchEvent(ev);
		return gesture.onTouchEvent(ev) || handled;
	}
}
