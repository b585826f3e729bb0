/*
 * Builds a title-less Dialog whose content is a padded vertical layout holding a title, a message
 * and one button. Chainable setters change those views and the dialog's cancel behaviour. The
 * static newDialog, contentLayout and addButtons helpers hold the shared building steps, so other
 * dialogs can assemble their own content the same way. show and dismiss pass straight to the
 * wrapped Dialog.
 */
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
        dialog = newDialog(context);
        LinearLayout root = contentLayout(context);
        // Reuses the layout's padding as the message's vertical padding; at density 2 the 16 dp
        // padding is 32 px around the layout and 32 px above and below the message.
        int pad = root.getPaddingTop();
        title = new TextView(context);
        title.setId(android.R.id.title);
        title.setTextSize(18);
        message = new TextView(context);
        message.setId(android.R.id.message);
        message.setPadding(0, pad, 0, pad);
        positive = new Button(context);
        positive.setId(android.R.id.button1);
        // Until setPositiveButton replaces it, a tap on the button only closes the dialog.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The add order fixes the top-to-bottom order: title, then message, then button.
        root.addView(title);
        root.addView(message);
        root.addView(positive);
        dialog.setContentView(root);
    }

    /** A dialog without a title. */
    public static Dialog newDialog(Context context) {
        Dialog dialog = new Dialog(context);
        // The feature is requested before any content view is set, which Android requires for
        // requestWindowFeature.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /** A padded vertical layout for a dialog's content. */
    public static LinearLayout contentLayout(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels and truncates; at density 1.5 this gives 24 px on every side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        return root;
    }

    /** Cancel (android.R.id.button2) and ok (android.R.id.button1) side by side, added to root. */
    public static void addButtons(LinearLayout root, String cancelText, View.OnClickListener cancelListener,
                                  String okText, View.OnClickListener okListener) {
        LinearLayout buttons = new LinearLayout(root.getContext());
        // The three arrays are read by the same index, so index 0 builds the cancel button and
        // index 1 the ok button, and cancel sits on the left.
        int[] ids = {android.R.id.button2, android.R.id.button1};
        String[] texts = {cancelText, okText};
        View.OnClickListener[] listeners = {cancelListener, okListener};
        for (int i = 0; i < 2; i++) {
            Button button = new Button(root.getContext());
            button.setId(ids[i]);
            button.setText(texts[i]);
            button.setOnClickListener(listeners[i]);
            // Width 0 with weight 1 gives each button half of the row, whatever the length of its
            // text.
            buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons);
    }

    /**
     * Setters return this so calls can be chained before show.
     */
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
        // A listener passed here must call dismiss itself if the dialog should close on tap.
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
