/*
 * Forwards each scroll change of this ScrollView to one optional listener after the base class has
 * handled it.
 */
package com.qianseit.westore.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** ScrollView telling its listener of every scroll change. */
public class NotifyChangedScrollView extends ScrollView {
    private OnScrollChangedListener listener;

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public NotifyChangedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Passes the new and old horizontal and vertical scroll offsets unchanged.
        if (listener != null) listener.onScrollChanged(l, t, oldl, oldt);
    }
}
