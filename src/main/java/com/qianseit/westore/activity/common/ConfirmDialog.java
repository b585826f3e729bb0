/*
 * Builds a CustomDialog holding the message and a two-button row, applies the cancelable and
 * dismiss settings, and shows it. The dialog is returned so the caller can dismiss it from the ok
 * listener.
 */
package com.qianseit.westore.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qianseit.westore.ui.CustomDialog;

/** A message with cancel (android.R.id.button2) and ok (android.R.id.button1) buttons. */
public class ConfirmDialog {

    /** Cancel dismisses, then calls its listener if any; ok calls its listener, which dismisses. */
    public static Dialog show(Activity activity, String message, String cancelText, String okText,
                              final View.OnClickListener cancelListener, View.OnClickListener okListener,
                              boolean cancelable, DialogInterface.OnDismissListener dismissListener) {
        final Dialog dialog = CustomDialog.newDialog(activity);
        LinearLayout root = CustomDialog.contentLayout(activity);
        TextView text = new TextView(activity);
        text.setId(android.R.id.message);
        text.setText(message);
        // A bottom padding equal to the layout's top padding spaces the message from the buttons.
        text.setPadding(0, 0, 0, root.getPaddingTop());
        root.addView(text);
        CustomDialog.addButtons(root, cancelText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the cancel listener runs.
                dialog.dismiss();
                if (cancelListener != null) cancelListener.onClick(v);
            }
        }, okText, okListener);
        dialog.setContentView(root);
        // When this is false, the back key does not close the dialog.
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
        return dialog;
    }
}
