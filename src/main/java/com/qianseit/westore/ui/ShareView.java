/*
 * Stacks a half-transparent full-size backdrop and a bottom panel of three buttons, all routed to
 * one click handler. The link button sends the DataSource's title, text and URL to the system
 * chooser as plain text. The code button starts the intent given to setTwoCodeIntent. Every click,
 * including the backdrop and the third button, hides the view afterwards; show and dismiss only
 * change visibility.
 */
package com.qianseit.westore.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** Bottom sheet over a dimmed backdrop: share the link through Android's chooser, or open the QR-code screen. */
public class ShareView extends FrameLayout implements View.OnClickListener {
    private DataSource dataSource;
    private Intent twoCodeIntent;
    private final View backdrop, linkButton, codeButton;

    public interface DataSource {
        String getShareImagePath();

        String getShareText();

        String getShareImageUrl();

        String getShareTitle();

        String getShareUrl();
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backdrop = new View(context);
        // Black at half opacity in ARGB.
        backdrop.setBackgroundColor(0x80000000);
        backdrop.setOnClickListener(this);
        addView(backdrop, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFFFFFFFF);
        // A clickable panel consumes taps on its own empty area, so they do not reach the backdrop
        // below and close the view.
        panel.setClickable(true);
        linkButton = addButton(panel, "分享链接");
        codeButton = addButton(panel, "二维码");
        addButton(panel, "取消");
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private View addButton(LinearLayout panel, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(this);
        panel.addView(button, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setTwoCodeIntent(Intent intent) {
        twoCodeIntent = intent;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == linkButton) {
            // The DataSource must be set before the link button is tapped; the text and URL are
            // joined by one space.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, dataSource.getShareTitle())
                    .putExtra(Intent.EXTRA_TEXT, dataSource.getShareText() + " " + dataSource.getShareUrl());
            getContext().startActivity(Intent.createChooser(send, null));
        } else if (v == codeButton && twoCodeIntent != null) {
            getContext().startActivity(twoCodeIntent);
        }
        // Runs for every source, so the third button and the backdrop need no branch of their own.
        dismiss();
    }
}
