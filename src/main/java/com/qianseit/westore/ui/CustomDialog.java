package com.qianseit.westore.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A dialog with a title, a message and one button (ids android.R.id.title, message, button1). */
public class CustomDialog {
    private final Dialog dialog;
    private final TextView title, message;
    private final Button positive;

    public CustomDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        title = new TextView(context);
        title.setId(android.R.id.title);
        title.setTextSize(18);
        message = new TextView(context);
        message.setId(android.R.id.message);
        message.setPadding(0, pad, 0, pad);
        positive = new Button(context);
        positive.setId(android.R.id.button1);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(title);
        root.addView(message);
        root.addView(positive);
        dialog.setContentView(root);
    }

    public CustomDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    public CustomDialog setMessage(CharSequence text) {
        message.setText(text);
        return this;
    }

    /** The listener replaces the default dismiss. */
    public CustomDialog setPositiveButton(String text, View.OnClickListener listener) {
        positive.setText(text);
        positive.setOnClickListener(listener);
        return this;
    }

    public CustomDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public CustomDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
