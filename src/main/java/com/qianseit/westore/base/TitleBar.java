/*
 * Wraps a bar view and looks its title and right button up by id inside it; callers set the text
 * and the button through it.
 */
package com.qianseit.westore.base;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gzerp.R;

/**
 * The host's title bar: a title and an optional image button on the right.
 */
public class TitleBar {

    private final View bar;
    private final TextView title;
    private final ImageButton rightButton;

    public TitleBar(View bar) {
        this.bar = bar;
        title = (TextView) bar.findViewById(R.id.action_bar_titlebar_title);
        rightButton = (ImageButton) bar.findViewById(R.id.action_bar_titlebar_right_ib);
    }

    public void setShowTitleBar(boolean show) {
        // Uses GONE rather than INVISIBLE, so a hidden bar frees its space.
        bar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setRightImageButton(int drawableId, View.OnClickListener listener) {
        rightButton.setImageResource(drawableId);
        rightButton.setOnClickListener(listener);
        // Nothing here hides the button again; getRightImageButton gives callers the access for
        // that.
        rightButton.setVisibility(View.VISIBLE);
    }

    public ImageButton getRightImageButton() {
        return rightButton;
    }
}
