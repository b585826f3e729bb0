/*
 * The constructor moves the target into a new FrameLayout at the target's old index, with its old
 * layout params, and adds the badge after the target so the badge draws on top. The badge stays
 * hidden until setNewsCount gets a positive count or show is called.
 */
package com.qianseit.westore.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A count shown over a target view: the target is wrapped in a FrameLayout with this badge on top. */
public class BadgeView extends TextView {

	private final GradientDrawable background = new GradientDrawable();

	public BadgeView(Context context, View target) {
		super(context);
		// The target must already sit in a ViewGroup; otherwise this throws.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout frame = new FrameLayout(context);
		parent.addView(frame, index, params);
		frame.addView(target);
		frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		// Four dp of side padding, e.g. 8 px at density 2.
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		setPadding(pad, 0, pad, 0);
		setGravity(Gravity.CENTER);
		// A radius far larger than the badge rounds both ends into a pill or a circle.
		background.setCornerRadius(100 * pad);
		setBackground(background);
		setVisibility(View.GONE);
	}

	/** 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right, 5 center. */
	public void setBadgePosition(int position) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		int[] gravities = { Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
				Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER };
		// Positions 1 to 5 map to the array in order; any other value throws
		// ArrayIndexOutOfBoundsException.
		params.gravity = gravities[position - 1];
		setLayoutParams(params);
	}

	public void setBadgeBackgroundColor(int color) {
		background.setColor(color);
		invalidate();
	}

	/** Shows the count, or hides the badge at 0. */
	public void setNewsCount(int count) {
		setText(String.valueOf(count));
		// A zero or negative count hides the badge, though the text is still set.
		setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
