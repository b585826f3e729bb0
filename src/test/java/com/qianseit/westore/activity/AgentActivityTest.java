/*
 * Two launch checks. The main tab activity must host GoodsListFragment with ten goods rows, and
 * AgentActivity must finish immediately when asked for screen 1541.
 */
package com.qianseit.westore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.gzerp.R;
import com.qianseit.westore.activity.common.MainTabFragmentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.goodslist.GoodsListFragment;
import support.ShopTest;

public class AgentActivityTest extends ShopTest {

    @Test
    public void launcherOpensTheGoodsListWithTheShopsGoods() {
        MainTabFragmentActivity home = launch(MainTabFragmentActivity.class,
                MainTabFragmentActivity.createIntent(RuntimeEnvironment.getApplication()));

        assertFalse(home.isFinishing());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.agent_fragment_container)
                instanceof GoodsListFragment);
        ListView list = (ListView) home.findViewById(R.id.list_view);
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void aScreenThisProjectDoesNotHoldFinishesAtOnce() {
        // Screen 1541 has no handler in this project, so the activity finishes as soon as it is
        // created.
        AgentActivity cart = launch(AgentActivity.class,
                AgentActivity.createIntent(RuntimeEnvironment.getApplication(), 1541));

        assertTrue(cart.isFinishing());
    }
}
