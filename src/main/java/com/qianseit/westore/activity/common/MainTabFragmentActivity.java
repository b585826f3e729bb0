package com.qianseit.westore.activity.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gzerp.R;
import com.qianseit.westore.activity.AgentActivity;

/**
 * The home and launcher: the goods list of all categories.
 */
public class MainTabFragmentActivity extends AgentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, MainTabFragmentActivity.class);
    }

    @Override
    protected int getScreenId() {
        return SCREEN_GOODS_LIST;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The goods list reads its categories and title from the intent: the home has no parent
        // category, so no sub-categories.
        if (!getIntent().hasExtra("com.qianseit.westore.EXTRA_VALUE")) {
            getIntent().putExtra("com.qianseit.westore.EXTRA_VALUE", "[]")
                    .putExtra("com.qianseit.westore.EXTRA_TITLE", getString(R.string.app_name));
        }
        super.onCreate(savedInstanceState);
    }
}
