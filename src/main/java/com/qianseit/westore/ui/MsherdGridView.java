/*
 * Measures the grid with an AT_MOST height large enough for every row, leaving the scrolling to an
 * outer scroll view.
 */
package com.qianseit.westore.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** GridView showing all its rows inside a scroll view. */
public class MsherdGridView extends GridView {

    public MsherdGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting by 2 keeps the size inside the bits a MeasureSpec has for size, since its top
        // two bits hold the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
