/*
 * Fills the popup's vertical layout with one text row per option and marks the selected rows
 * through refresh. A tap makes that option the only selected one, reports it and closes. Each
 * close of a showing window also reports the option left selected, so a tap fires onSortSelected
 * and then onSortDismissed.
 */
package com.qianseit.westore.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/** A drop-down list of sort options; a tap selects one, reports it and closes. */
public class SortPopupWindow extends PopupWindow {

	public static class SortOption {
		public String order, orderType, title;
		public boolean selected;

		public SortOption(String order, String title, boolean selected) {
			// Without an orderType the option stores an empty one.
			this(order, "", title, selected);
		}

		public SortOption(String order, String orderType, String title, boolean selected) {
			this.order = order;
			this.orderType = orderType;
			this.title = title;
			this.selected = selected;
		}
	}

	public interface SortSelectListener {
		void onSortSelected(SortOption option, int viewId);

		void onSortDismissed(SortOption option, int viewId);
	}

	private final int viewId;
	private final SortSelectListener listener;
	private final List<SortOption> options;
	private final LinearLayout list;

	public SortPopupWindow(Activity activity, int viewId, SortSelectListener listener, List<SortOption> options) {
		// The last argument makes the popup focusable.
		super(new LinearLayout(activity), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		this.viewId = viewId;
		this.listener = listener;
		this.options = options;
		// The content view is the LinearLayout passed to super, so rows are added straight into
		// it.
		list = (LinearLayout) getContentView();
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		for (final SortOption option : options) {
			TextView item = new TextView(activity);
			item.setText(option.title);
			item.setTextSize(14);
			item.setPadding(pad, pad, pad, pad);
			item.setOnClickListener(v -> select(option));
			list.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		refresh();
	}

	private void select(SortOption option) {
		for (SortOption o : options) {
			// Single choice: every other option is cleared.
			o.selected = o == option;
		}
		refresh();
		listener.onSortSelected(option, viewId);
		dismiss();
	}

	/** Marks the selected option: red text and selected state. */
	public void refresh() {
		for (int i = 0; i < options.size(); i++) {
			// Row i is matched to option i, so the list must keep the size and order it had when
			// the rows were built.
			TextView item = (TextView) list.getChildAt(i);
			item.setSelected(options.get(i).selected);
			item.setTextColor(options.get(i).selected ? 0xfff62221 : 0xff333333);
		}
	}

	@Override
	public void dismiss() {
		// isShowing is read before super.dismiss changes it, so calling dismiss on a closed popup
		// reports nothing.
		boolean showing = isShowing();
		super.dismiss();
		if (showing) {
			SortOption selected = null;
			for (SortOption o : options) {
				if (o.selected) {
					// If several options are selected the last one is reported; null if none is.
					selected = o;
				}
			}
			listener.onSortDismissed(selected, viewId);
		}
	}
}
