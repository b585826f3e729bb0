/*
 * Creates one child view per adapter item, lays the children side by side, each as wide as the
 * pager, and shows a page by setting the scroll x to page times width. Every touch goes through
 * track, which serves both interception and handling. A mostly horizontal move past the touch slop
 * starts a drag that scrolls with the finger. On release, a page is picked from the fling velocity
 * or from the nearest page, and the Scroller animates there while computeScroll applies its steps
 * frame by frame. The current page index is shared by selection, snapping, resizing and the
 * indicator refresh.
 */
package com.qianseit.westore.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/** Pager showing one adapter view a page; a horizontal swipe snaps to the next or previous page. */
public class FlowView extends AdapterView<Adapter> {
    private Adapter adapter;
    /**
     * Index of the shown page, clamped to 0 through getCount() - 1 wherever it is set, and 0 when
     * there are no items.
     */
    private int current;
    private CircleFlowIndicator indicator;
    private ViewGroup parentScrollView;
    private boolean maskParent;
    private final Scroller scroller;
    /**
     * touchSlop is the distance a finger must move before a drag starts; minFling is the speed in
     * pixels per second a release must pass to turn the page in its direction.
     */
    private final int touchSlop, minFling;
    private VelocityTracker tracker;
    /**
     * downX and downY hold the touch start for the slop test; lastX is the previous x used for
     * scrolling by increments.
     */
    private float downX, downY, lastX;
    private boolean dragging;

    public FlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        removeAllViewsInLayout();
        // All pages are created at once, with no view recycling; getCount() is 0 for a null
        // adapter, so the loop is then skipped.
        for (int i = 0; i < getCount(); i++) {
            View child = adapter.getView(i, null, this);
            LayoutParams lp = child.getLayoutParams();
            addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
        }
        current = 0;
        scrollTo(0, 0);
        requestLayout();
        updateIndicator();
    }

    @Override
    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public View getSelectedView() {
        return getChildAt(current);
    }

    @Override
    public int getSelectedItemPosition() {
        return current;
    }

    @Override
    public void setSelection(int position) {
        scroller.forceFinished(true);
        // Clamps the position: with no items getCount() - 1 is -1, so the result is 0, and
        // position 7 with 5 items gives 4. The jump is immediate, after any running animation is
        // stopped.
        current = Math.max(0, Math.min(position, getCount() - 1));
        scrollTo(current * getWidth(), 0);
        updateIndicator();
    }

    public void setFlowIndicator(CircleFlowIndicator indicator) {
        this.indicator = indicator;
        updateIndicator();
    }

    public void setParentScrollView(ViewGroup parentScrollView) {
        this.parentScrollView = parentScrollView;
    }

    /** true: the parent never takes a touch begun here; false: only while swiping horizontally. */
    public void setMaskParentOntouch(boolean mask) {
        maskParent = mask;
    }

    private void updateIndicator() {
        if (indicator != null) {
            indicator.requestLayout();
            indicator.invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = 0;
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each page is forced to the pager's exact width, while its height follows its own
            // layout params within the parent's height spec.
            child.measure(childWidth, getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
            height = Math.max(height, child.getMeasuredHeight());
        }
        // The pager is as tall as its tallest page, resolved against the parent's constraint.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Page i spans x from i * width to (i + 1) * width, which is why a scroll x of i *
            // width shows page i.
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        scroller.forceFinished(true);
        // Keeps the current page aligned after a width change: page 2 at a new width of 720
        // scrolls to 1440.
        scrollTo(current * w, 0);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            // Asks for another frame while the Scroller still runs, so the snap animation keeps
            // advancing.
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag has begun this returns true, taking the rest of the gesture from the
        // children.
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        // Always consumes the event so the pager keeps getting the gesture even when no child took
        // the down event.
        return true;
    }

    private void keepParent() {
        ViewParent parent = parentScrollView != null ? parentScrollView : getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
    }

    private boolean track(MotionEvent ev) {
        // One VelocityTracker per gesture: obtained lazily here and recycled on up or cancel.
        if (tracker == null) tracker = VelocityTracker.obtain();
        tracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any snap animation where it is, so the finger picks up the
                // pages at their current offset.
                scroller.forceFinished(true);
                downX = lastX = x;
                downY = ev.getY();
                dragging = false;
                if (maskParent) keepParent();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - downX);
                // A drag starts only once the horizontal distance passes the slop and exceeds the
                // vertical distance, so mostly vertical moves are not taken as page drags.
                if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    // Resetting lastX here keeps the slop distance from being applied as a sudden
                    // jump.
                    lastX = x;
                    keepParent();
                }
                if (dragging) {
                    int max = Math.max(0, (getCount() - 1) * getWidth());
                    // Moves by the finger's change since the last event, clamped between the first
                    // page and the last page's offset of (count - 1) * width.
                    scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - x))), 0);
                    lastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && getWidth() > 0) {
                    tracker.computeCurrentVelocity(1000);
                    float v = tracker.getXVelocity();
                    // v is positive when the finger moves right, which goes to the previous page;
                    // below the fling speed the nearest page wins: width 1080 and scroll x 1700
                    // give (1700 + 540) / 1080 = 2.
                    int page = v > minFling ? current - 1 : v < -minFling ? current + 1
                            : (getScrollX() + getWidth() / 2) / getWidth();
                    snapTo(page);
                }
                dragging = false;
                tracker.recycle();
                tracker = null;
                break;
        }
        return dragging;
    }

    private void snapTo(int page) {
        current = Math.max(0, Math.min(page, getCount() - 1));
        int dx = current * getWidth() - getScrollX();
        // The animation takes 2 ms per pixel, capped at 400 ms: 150 px take 300 ms, 600 px take
        // 400 ms.
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(400, Math.abs(dx) * 2));
        invalidate();
        updateIndicator();
    }
}
