package com.qianseit.westore.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView amount = new TextView(activity);
        amount.setId(android.R.id.message);
        amount.setTextSize(20);
        amount.setText(String.format("￥%.2f", cb.getAmount()));
        root.addView(amount);
        if (cb.getHint() != null) {
            TextView hint = new TextView(activity);
            hint.setText(cb.getHint());
            root.addView(hint);
        }
        final EditText password = new EditText(activity);
        password.setId(android.R.id.edit);
        password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        root.addView(password);
        LinearLayout buttons = new LinearLayout(activity);
        Button cancel = new Button(activity);
        cancel.setId(android.R.id.button2);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button ok = new Button(activity);
        ok.setId(android.R.id.button1);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = password.getText().toString();
                if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(activity, "请输入支付密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                cb.onPasswordEntered(pwd);
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        dialog.setContentView(root);
        dialog.show();
        return dialog;
    }
}
