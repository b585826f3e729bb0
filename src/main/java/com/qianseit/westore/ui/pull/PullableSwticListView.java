package com.qianseit.westore.ui.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list inside a PullToRefreshLayout: tells whether it sits at its top or at its end. */
public class PullableSwticListView extends ListView {

	public PullableSwticListView(Context context) {
		super(context);
	}

	public PullableSwticListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableSwticListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** True when the list is empty or its first item is fully visible. */
	public boolean canPullDown() {
		return getCount() == 0 || getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	/** True when the last item is fully visible. */
	public boolean canPullUp() {
		return getCount() > 0 && getChildCount() > 0 && getLastVisiblePosition() == getCount() - 1
				&& getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom();
	}
}
