/*
 * Measures and draws one dot per page of the attached FlowView, centered in its width; with no
 * FlowView the count is 0 and nothing is drawn.
 */
package com.qianseit.westore.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A dot a page of its FlowView; the current page's dot is filled. */
public class CircleFlowIndicator extends View {
    private FlowView flow;
    /**
     * Dot radius of 3 dp and space between dots of 6 dp, both fixed at construction.
     */
    private final float radius, gap;
    private final Paint active = new Paint(Paint.ANTI_ALIAS_FLAG), inactive = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        gap = 6 * density;
        active.setColor(0xFFFFFFFF);
        // Inactive dots are white at about half alpha.
        inactive.setColor(0x80FFFFFF);
    }

    public void setViewFlow(FlowView flow) {
        this.flow = flow;
        // The page count changes the measured width, so layout is redone as well as drawing.
        requestLayout();
        invalidate();
    }

    private int count() {
        return flow == null ? 0 : flow.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int n = count();
        // Dots plus the gaps between them, e.g. 3 pages at density 1 need 3*6 + 2*6 = 30 px, plus
        // padding.
        int w = (int) Math.ceil(n * 2 * radius + Math.max(0, n - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        // Centers the row: a width of 100 with 30 px of dots puts the first center at 35 + 3 = 38,
        // then 50 and 62.
        float start = (getWidth() - (n * 2 * radius + Math.max(0, n - 1) * gap)) / 2 + radius;
        float cy = getHeight() / 2f;
        for (int i = 0; i < n; i++) {
            // The dot at the FlowView's selected position uses the filled paint.
            canvas.drawCircle(start + i * (2 * radius + gap), cy, radius,
                    i == flow.getSelectedItemPosition() ? active : inactive);
        }
    }
}
