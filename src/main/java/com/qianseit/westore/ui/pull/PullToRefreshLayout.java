/*
 * Lays the content out shifted by offset, with the head bar just above it and the foot bar just
 * below, both outside the view at offset 0. dispatchTouchEvent turns vertical moves into offset
 * changes when the list child allows pulling, and cancels the list's own gesture once pulling
 * starts. On release it either enters REFRESHING or LOADING, holding a bar in view and calling the
 * listener, or springs back. refreshFinish or loadMoreFinish ends the busy state and resets offset
 * and texts.
 */
package com.qianseit.westore.ui.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Holds a PullableSwticListView with a header and a footer text above and below it. A downward drag
 * at the list's top past the header height refreshes; an upward drag at its end past the footer height
 * loads more. The drag moves the content by half the finger's distance.
 */
public class PullToRefreshLayout extends ViewGroup {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	/**
	 * While not IDLE, moves are not turned into pulls.
	 */
	private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;

	private OnRefreshListener listener;
	private final TextView head, foot;
	private final int barHeight;
	private int state = IDLE;
	/**
	 * offset is the content's top in pixels: positive while pulled down, negative while pulled up.
	 * lastY is the previous touch y.
	 */
	private float offset, lastY;
	/**
	 * True once this layout has taken the current gesture from the list.
	 */
	private boolean pulling;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 50 dp in pixels; at density 2 this is 100 px, the pull needed to trigger a refresh or
		// load.
		barHeight = (int) (50 * getResources().getDisplayMetrics().density);
		head = bar();
		foot = bar();
		reset();
	}

	private TextView bar() {
		TextView bar = new TextView(getContext());
		bar.setGravity(Gravity.CENTER);
		addView(bar);
		return bar;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void refreshFinish(int result) {
		// Ignored unless a refresh is running, so this call cannot end a load.
		if (state == REFRESHING) {
			reset();
		}
	}

	public void loadMoreFinish(int result) {
		if (state == LOADING) {
			reset();
		}
	}

	private void reset() {
		state = IDLE;
		offset = 0;
		head.setText("下拉刷新");
		foot.setText("上拉加载更多");
		requestLayout();
	}

	/**
	 * Returns the first child of that type, or null, in which case no pull starts.
	 */
	private PullableSwticListView pullable() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof PullableSwticListView) {
				return (PullableSwticListView) getChildAt(i);
			}
		}
		return null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Half the finger's move since the last event: 60 px of finger motion shifts the
			// content 30 px.
			float dy = (ev.getY() - lastY) / 2;
			lastY = ev.getY();
			PullableSwticListView list = pullable();
			if (state != IDLE || list == null) {
				break;
			}
			// Once offset is positive the pull-down branch keeps it, clamped at 0, so one move
			// cannot swing from a pull down into a pull up; a new pull from 0 needs canPullDown or
			// canPullUp from the list.
			if (offset > 0 || offset == 0 && dy > 0 && list.canPullDown()) {
				offset = Math.max(0, offset + dy);
			} else if (offset < 0 || offset == 0 && dy < 0 && list.canPullUp()) {
				offset = Math.min(0, offset + dy);
			}
			// No pull yet: the move goes to the list as normal.
			if (offset == 0 && !pulling) {
				break;
			}
			if (!pulling) {
				// The list gave up this gesture: it must not scroll or click.
				pulling = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				// Sent through super so the list receives the cancel directly.
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			head.setText(offset >= barHeight ? "释放立即刷新" : "下拉刷新");
			foot.setText(-offset >= barHeight ? "释放立即加载" : "上拉加载更多");
			requestLayout();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!pulling) {
				break;
			}
			pulling = false;
			// With barHeight 100, a release at offset 120 starts a refresh and settles at 100,
			// keeping the head bar in view until refreshFinish.
			if (offset >= barHeight) {
				state = REFRESHING;
				offset = barHeight;
				head.setText("正在刷新...");
				requestLayout();
				if (listener != null) {
					listener.onRefresh(this);
				}
			} else if (offset <= -barHeight) {
				state = LOADING;
				offset = -barHeight;
				foot.setText("正在加载...");
				requestLayout();
				if (listener != null) {
					listener.onLoadMore(this);
				}
			} else {
				// A pull shorter than barHeight springs back to 0.
				reset();
			}
			return true;
		}
		// Down events and moves that are not pulls reach the children unchanged.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Bars are barHeight tall; every other child fills the whole layout.
			int h = child == head || child == foot ? barHeight : height;
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int top = (int) offset, width = r - l, height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == head) {
				// The head's bottom edge is the content's top and the foot starts at the content's
				// bottom, so both slide into view as offset changes.
				child.layout(0, top - barHeight, width, top);
			} else if (child == foot) {
				child.layout(0, top + height, width, top + height + barHeight);
			} else {
				child.layout(0, top, width, top + height);
			}
		}
	}
}
