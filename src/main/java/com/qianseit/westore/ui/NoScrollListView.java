package com.qianseit.westore.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** ListView showing all its rows inside a scroll view. */
public class NoScrollListView extends ListView {

    public NoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** defStyleRes: a style resource (e.g. R.style.listview). */
    public NoScrollListView(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, 0, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
