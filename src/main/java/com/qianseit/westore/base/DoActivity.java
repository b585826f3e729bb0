/*
 * Screens call showLoading and hideLoading through BaseActivity; the titleBar field is left for
 * subclasses such as AgentActivity to set.
 */
package com.qianseit.westore.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

/**
 * A host activity with one loading dialog and the title bar its screens share.
 */
public class DoActivity extends FragmentActivity {

    private ProgressDialog loadingDialog;
    protected TitleBar titleBar;

    public void showLoading() {
        // Created on first use and reused afterwards.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("加载中...");
            loadingDialog.setCancelable(false);
        }
        // Not shown again while it is already showing, nor once the activity is finishing.
        if (!loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        // Also guards the case where showLoading was never called and no dialog exists yet.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public Dialog getLoadingDialog() {
        return loadingDialog;
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }
}
