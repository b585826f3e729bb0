package com.qianseit.westore.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A message with cancel (android.R.id.button2) and ok (android.R.id.button1) buttons. */
public class ConfirmDialog {

    /** Cancel dismisses, then calls its listener if any; ok calls its listener, which dismisses. */
    public static Dialog show(Activity activity, String message, String cancelText, String okText,
                              final View.OnClickListener cancelListener, View.OnClickListener okListener,
                              boolean cancelable, DialogInterface.OnDismissListener dismissListener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(activity);
        text.setId(android.R.id.message);
        text.setText(message);
        text.setPadding(0, 0, 0, pad);
        root.addView(text);
        LinearLayout buttons = new LinearLayout(activity);
        Button cancel = new Button(activity);
        cancel.setId(android.R.id.button2);
        cancel.setText(cancelText);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelListener != null) cancelListener.onClick(v);
            }
        });
        Button ok = new Button(activity);
        ok.setId(android.R.id.button1);
        ok.setText(okText);
        ok.setOnClickListener(okListener);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        dialog.setContentView(root);
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
        return dialog;
    }
}
