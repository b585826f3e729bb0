/*
 * Hosts one BaseActivity screen in agent_fragment_container. onCreate reads the screen id, builds
 * the matching fragment and adds it, and key presses go to that screen before the activity's own
 * handling. The title bar is created first, because each screen takes it from the host when
 * attached.
 */
package com.qianseit.westore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.gzerp.R;
import com.qianseit.westore.base.BaseActivity;
import com.qianseit.westore.base.DoActivity;
import com.qianseit.westore.base.TitleBar;

import app.goodslist.GoodsListFragment;
import app.order.ConfirmOrderFragment;
import app.order.GoodsDetailFragment;
import order.OrderDetailActivity;

/**
 * Shows the screen whose id the intent carries; an id with no screen here finishes at once.
 */
public class AgentActivity extends DoActivity {

    public static final String EXTRA_SCREEN = "com.qianseit.westore.EXTRA_SCREEN";

    /**
     * Screen ids carried under EXTRA_SCREEN; only these four map to a screen.
     */
    public static final int SCREEN_GOODS_DETAIL = 1542;
    public static final int SCREEN_GOODS_LIST = 1543;
    public static final int SCREEN_CONFIRM_ORDER = 1545;
    public static final int SCREEN_ORDER_DETAIL = 1546;

    private BaseActivity screen;

    public static Intent createIntent(Context context, int screenId) {
        return new Intent(context, AgentActivity.class).putExtra(EXTRA_SCREEN, screenId);
    }

    /**
     * Subclasses can override this to fix the screen; an intent without the extra gives 0, which
     * maps to no screen.
     */
    protected int getScreenId() {
        return getIntent().getIntExtra(EXTRA_SCREEN, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent);
        // Created before any screen is added, so a newly added screen's onAttach gets this bar
        // through getTitleBar.
        titleBar = new TitleBar(findViewById(R.id.action_bar_titlebar));
        if (savedInstanceState != null) {
            // After recreation the fragment manager has already restored the screen, so it is
            // looked up here instead of added a second time.
            screen = (BaseActivity) getSupportFragmentManager().findFragmentById(R.id.agent_fragment_container);
            return;
        }
        screen = newScreen(getScreenId());
        if (screen == null) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction().add(R.id.agent_fragment_container, screen).commit();
    }

    private static BaseActivity newScreen(int screenId) {
        switch (screenId) {
            case SCREEN_GOODS_LIST:
                return new GoodsListFragment();
            case SCREEN_GOODS_DETAIL:
                return new GoodsDetailFragment();
            case SCREEN_CONFIRM_ORDER:
                return new ConfirmOrderFragment();
            case SCREEN_ORDER_DETAIL:
                return new OrderDetailActivity();
            default:
                return null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and other keys reach the default handling only when the screen returns false.
        return (screen != null && screen.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }
}
