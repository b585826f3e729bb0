package com.qianseit.westore.ui;

import android.content.Context;
import android.util.AttributeSet;

/** GridView showing all its rows inside a scroll view. */
public class MyGridView extends MsherdGridView {

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
