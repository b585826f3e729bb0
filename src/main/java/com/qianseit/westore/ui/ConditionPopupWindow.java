/*
 * Builds a scrollable filter panel from the screen data. Each group gets a heading, and its values
 * become choice cells three to a row; within a group, a click selects a cell alone or clears it.
 * 重置 clears every group, and 确定 hands the listener one key and value per group, then dismisses the
 * popup.
 */
package com.qianseit.westore.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The filter groups of getPurchaseScreen's data ({"screen":[{"key","name","values":[{"value","name"}]}]}),
 * at most one value chosen a group, the match count, 重置 and 确定.
 */
public class ConditionPopupWindow extends PopupWindow {

	public interface ConditionSelectListener {
		void onConditionSelected(List<JSONObject> result, int viewId);
	}

	/**
	 * Returned with the result, so one listener can tell which trigger view opened the popup.
	 */
	private final int viewId;
	private final ConditionSelectListener listener;
	/**
	 * keys and choices run in parallel: index g holds a group's key and its cells, in data order.
	 */
	private final List<String> keys = new ArrayList<String>();
	private final List<List<TextView>> choices = new ArrayList<List<TextView>>();
	private final TextView totalView;

	public ConditionPopupWindow(Activity activity, int viewId, ConditionSelectListener listener,
			JSONObject screenData, View parent, int total) {
		// Focusable, so the popup takes key and touch input while it is open.
		super(new ScrollView(activity), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		this.viewId = viewId;
		this.listener = listener;
		int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(pad, pad, pad, pad);
		((ScrollView) getContentView()).addView(root);

		// Without data or a screen array, no groups are built; the count and the buttons still
		// appear.
		JSONArray groups = screenData == null ? null : screenData.optJSONArray("screen");
		for (int g = 0; groups != null && g < groups.length(); g++) {
			JSONObject group = groups.optJSONObject(g);
			keys.add(group.optString("key"));
			TextView name = new TextView(activity);
			name.setText(group.optString("name"));
			name.setPadding(0, pad, 0, pad);
			root.addView(name);
			final List<TextView> row = new ArrayList<TextView>();
			choices.add(row);
			JSONArray values = group.optJSONArray("values");
			LinearLayout line = null;
			for (int v = 0; values != null && v < values.length(); v++) {
				// A new row starts every three values, so 7 values give rows of 3, 3 and 1.
				if (v % 3 == 0) {
					line = new LinearLayout(activity);
					root.addView(line);
				}
				final TextView choice = new TextView(activity);
				choice.setText(values.optJSONObject(v).optString("name"));
				// The tag keeps the value sent on confirm, while the text shows the name.
				choice.setTag(values.optJSONObject(v).optString("value"));
				choice.setGravity(Gravity.CENTER);
				choice.setPadding(pad, pad, pad, pad);
				choice.setOnClickListener(view -> {
					// Read before the group is cleared, so a second click on a chosen cell
					// unselects it and a click on another cell moves the choice there.
					boolean chosen = !choice.isSelected();
					for (TextView other : row) {
						mark(other, false);
					}
					mark(choice, chosen);
				});
				mark(choice, false);
				// Zero width with weight 1 shares a row evenly, so three cells take a third each
				// and a lone last cell spans the whole row.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
				params.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
				line.addView(choice, params);
				row.add(choice);
			}
		}

		totalView = new TextView(activity);
		totalView.setPadding(0, pad, 0, pad);
		root.addView(totalView);
		setTotalResults(total);

		LinearLayout buttons = new LinearLayout(activity);
		Button reset = new Button(activity);
		reset.setText("重置");
		// Only clears the marks; the listener is not called and the popup stays open.
		reset.setOnClickListener(view -> {
			for (List<TextView> row : choices) {
				for (TextView choice : row) {
					mark(choice, false);
				}
			}
		});
		Button confirm = new Button(activity);
		confirm.setText("确定");
		confirm.setOnClickListener(view -> confirm());
		buttons.addView(reset, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(confirm, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);

		// A background is set along with outside touch, so taps outside the popup dismiss it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
	}

	private static void mark(TextView choice, boolean chosen) {
		choice.setSelected(chosen);
		// The selected state drives confirm; the colors only show it.
		choice.setTextColor(chosen ? Color.WHITE : 0xff333333);
		choice.setBackgroundColor(chosen ? 0xfff62221 : 0xfff2f2f2);
	}

	public void setTotalResults(int total) {
		// For example, 12 gives "共12件商品".
		totalView.setText("共" + total + "件商品");
	}

	private void confirm() {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int g = 0; g < keys.size(); g++) {
			String value = "";
			// A group with no chosen cell sends an empty value.
			for (TextView choice : choices.get(g)) {
				if (choice.isSelected()) {
					value = (String) choice.getTag();
				}
			}
			try {
				// For example, a color group with nothing chosen and a size group with "L" chosen
				// give [{"key":"color","value":""},{"key":"size","value":"L"}].
				result.add(new JSONObject().put("key", keys.get(g)).put("value", value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The listener runs before the popup is dismissed.
		listener.onConditionSelected(result, viewId);
		dismiss();
	}
}
