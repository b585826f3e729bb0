/*
 * Builds and shows a dialog with the CustomDialog helpers: the amount, an optional hint, a numeric
 * masked password field and cancel and ok buttons. Ok checks that something was typed, closes the
 * dialog and then hands the text to the callback; cancel only closes. The shown Dialog is returned
 * so callers can dismiss it.
 */
package com.qianseit.westore.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Asks the pay password for an amount (ids: android.R.id.message amount, edit, button1 ok, button2 cancel). */
public class PayPasswordDialog {

    public interface Callback {
        void onPasswordEntered(String payPassword);

        double getAmount();

        String getHint();
    }

    public static Dialog show(final Activity activity, final Callback cb) {
        final Dialog dialog = CustomDialog.newDialog(activity);
        LinearLayout root = CustomDialog.contentLayout(activity);
        TextView amount = new TextView(activity);
        amount.setId(android.R.id.message);
        amount.setTextSize(20);
        // Two decimals: an amount of 12.5 shows as ￥12.50.
        amount.setText(String.format("￥%.2f", cb.getAmount()));
        root.addView(amount);
        // getHint is called again below for the text, so it should give the same value on both
        // calls.
        if (cb.getHint() != null) {
            TextView hint = new TextView(activity);
            hint.setText(cb.getHint());
            root.addView(hint);
        }
        final EditText password = new EditText(activity);
        password.setId(android.R.id.edit);
        // Digits only, shown masked.
        password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        root.addView(password);
        CustomDialog.addButtons(root, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = password.getText().toString();
                // An empty entry shows a toast and leaves the dialog open.
                if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(activity, "请输入支付密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is closed before the callback runs.
                dialog.dismiss();
                cb.onPasswordEntered(pwd);
            }
        });
        dialog.setContentView(root);
        dialog.show();
        return dialog;
    }
}
