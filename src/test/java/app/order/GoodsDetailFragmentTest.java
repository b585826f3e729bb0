/*
 * Robolectric tests for the goods detail screen, which AgentActivity hosts as screen 1542. Each
 * test builds an intent through open or goods and launches it, reads views by resource id, and
 * clicks through helpers that idle afterwards so queued work has run before any assertion. Results
 * are checked on screen and also on the server side through the inherited post call, for example
 * the cart quantity. Field a always holds the activity from the latest open call, so reopening the
 * screen inside a test redirects every later helper to the new activity. The "key" extra picks the
 * bottom bar: "2" shows goods_detail_toolbar_1 with ladder prices, and "1" shows
 * goods_detail_toolbar.
 */
package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.gzerp.R;
import com.qianseit.westore.activity.AgentActivity;
import com.qianseit.westore.activity.common.MainTabFragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import support.ShopTest;

public class GoodsDetailFragmentTest extends ShopTest {

    /**
     * Prefix added to every extra name except "key", so "EXTRA_CLASS_ID" is sent as
     * "com.qianseit.westore.EXTRA_CLASS_ID". Tests also use it to read extras back from intents
     * the screen starts.
     */
    private static final String X = "com.qianseit.westore.";
    /**
     * Replaced on each open call; the view, click, text and next helpers all act on it.
     */
    private AgentActivity a;

    /** Opens screen 1542 with the extras given as name/value pairs (names without the package prefix but "key"). */
    private void open(Object... extras) {
        // Extras come in as alternating name and value, so the loop steps by two and reads the
        // value at i + 1 unconditionally; callers must pass an even count.
        Intent intent = AgentActivity.createIntent(RuntimeEnvironment.getApplication(), 1542);
        for (int i = 0; i < extras.length; i += 2) {
            String name = "key".equals(extras[i]) ? "key" : X + extras[i];
            // An Integer is unboxed into an int extra, as in open("EXTRA_DETAIL_TYPE", 1). Any
            // other value is cast to String, so a value of another type throws ClassCastException.
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra(name, (Integer) extras[i + 1]);
            } else {
                intent.putExtra(name, (String) extras[i + 1]);
            }
        }
        a = launch(AgentActivity.class, intent);
    }

    /**
     * Shorthand for the usual case of a goods id plus the toolbar key.
     */
    private void goods(String id, String key) {
        open("EXTRA_CLASS_ID", id, "key", key);
    }

    private View view(int id) {
        return a.findViewById(id);
    }

    /**
     * Idling after the click lets handlers and posted callbacks finish, so the next assertion sees
     * the settled UI.
     */
    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Each call takes one intent off the shadow's queue of started activities. A test therefore
     * has to call it once per launch it expects, in the order the launches happened.
     */
    private Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Reads the cart from the server rather than from the screen, so a test can compare the two
     * and tell whether the UI change reached the backend.
     */
    private int cartQuantity() throws Exception {
        return post("mobileapi.cart.get_cart_quantity").getJSONObject("data").getInt("items_quantity");
    }

    /**
     * The share dialog is opened from the title bar's right button. The wanted view is then
     * clicked inside whichever alert dialog was shown last.
     */
    private void shareDialogClick(int id) {
        click(R.id.action_bar_titlebar_right_ib);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
        idle();
    }

    /**
     * Matches views under share_view whose text contains the given text and clicks the first one.
     * It does not idle afterwards, unlike click.
     */
    private void shareViewClick(String text) {
        ArrayList<View> found = new ArrayList<View>();
        view(R.id.share_view).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void opensByGoodsIdWithItsDetailAndTheToolbarOfTheMode() {
        goods("1", "2");

        assertEquals(View.VISIBLE, a.getSupportFragmentManager()
                .findFragmentById(R.id.agent_fragment_container).getView().getVisibility());
        assertEquals("每日坚果礼盒", text(R.id.goods_detail_title));
        assertEquals("165", text(R.id.goods_detail_buy_store));
        assertEquals("5", text(R.id.goods_detail_purchase_tv));
        assertEquals("运费：", text(R.id.freight_tv));
        assertEquals("生产地：新疆", text(R.id.ground_tv));
        assertEquals(3, ((ViewGroup) view(R.id.goods_detail_images)).getChildCount());
        // With three images, the expected indicator width is ceil(3 * 6 * dp + 2 * 6 * dp) plus
        // the horizontal padding. At density 1.5 that is ceil(45.0) = 45 plus padding.
        float dp = a.getResources().getDisplayMetrics().density;
        View dots = view(R.id.goods_detail_images_indicator);
        assertEquals((int) Math.ceil(3 * 6 * dp + 2 * 6 * dp) + dots.getPaddingLeft() + dots.getPaddingRight(),
                dots.getMeasuredWidth());
        // The purchase bar lists every price tier as a range and a price, for example 10 to 49
        // pieces at 95.00.
        assertTrue(texts(view(R.id.goods_purchase_rl)).containsAll(Arrays.asList(
                "1-9件", "99.00", "10-49件", "95.00", "50件以上", "89.00")));
        assertEquals(View.VISIBLE, view(R.id.goods_detail_toolbar_1).getVisibility());
        assertEquals(View.GONE, view(R.id.goods_detail_toolbar).getVisibility());

        // Reopening with key "1" swaps a, and the standard toolbar replaces the purchase bar and
        // its tiers.
        goods("12", "1");
        assertEquals("保湿面霜", text(R.id.goods_detail_title));
        assertEquals(View.VISIBLE, view(R.id.goods_detail_toolbar).getVisibility());
        assertEquals(View.GONE, view(R.id.goods_detail_toolbar_1).getVisibility());
        assertEquals(View.GONE, view(R.id.goods_purchase_rl).getVisibility());
    }

    @Test
    public void opensByAScannedCodeAsTheGoodsOfThatCode() {
        // The scanned code resolves to the same goods as goods("1", ...), so the title and the
        // stock of 165 match the first test.
        open("SCAN_REZULT", "6900000000011");

        assertEquals("每日坚果礼盒", text(R.id.goods_detail_title));
        assertEquals("165", text(R.id.goods_detail_buy_store));
        click(R.id.goods_detail_radio_comments);
        assertTrue(texts(view(R.id.goods_detail_showarea)).contains("很新鲜，每天一袋刚好。"));
    }

    @Test
    public void anUnknownScannedCodeIsToldAndNothingOpens() {
        open("SCAN_REZULT", "123");

        assertEquals("未找到该商品", ShadowToast.getTextOfLatestToast());
        // When the lookup fails the title stays empty and the only feedback is the toast.
        assertEquals("", text(R.id.goods_detail_title));
    }

    @Test
    public void sharingGoodsThatDidNotLoadNeitherHangsNorCrashes() {
        // No goods loaded. Sharing pictures must not leave the loading dialog up, and sharing the
        // link must still produce a chooser.
        open("SCAN_REZULT", "123");

        shareDialogClick(R.id.share_pics);
        assertFalse(a.getLoadingDialog().isShowing());
        shareDialogClick(R.id.share_link);
        shareViewClick("分享链接");
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
    }

    @Test
    public void opensAGroupBuyActivityWithItsPriceAndLimit() {
        // A group-buy activity needs the int detail type 1 and an activity id in EXTRA_VALUE. Its
        // price and limit replace the goods' own values.
        open("EXTRA_CLASS_ID", "5", "EXTRA_DETAIL_TYPE", 1, "EXTRA_VALUE", "1", "key", "1");

        assertEquals("芒果干", text(R.id.goods_detail_title));
        assertEquals("19.90", text(R.id.goods_detail_buy_price));
        assertEquals("2", text(R.id.goods_detail_purchase_tv));
    }

    @Test
    public void tabsShowTheDescriptionThePropsAndTheComments() {
        goods("1", "1");
        // The description is rendered into a WebView that is the last child of the show area; the
        // shadow records the HTML given to loadDataWithBaseURL.
        ViewGroup area = (ViewGroup) view(R.id.goods_detail_showarea);
        WebView web = (WebView) area.getChildAt(area.getChildCount() - 1);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("七种坚果果干每日一袋。"));

        click(R.id.goods_detail_radio_props);
        assertEquals(Arrays.asList("30袋/盒", "180天"), texts(area));
        click(R.id.goods_detail_radio_comments);
        assertEquals(Arrays.asList("王**  2026-11-20 10:12", "很新鲜，每天一袋刚好。",
                "李**  2026-11-22 18:40", "包装精美，送人合适。"), texts(area));

        // Goods 2 has neither props nor comments, so each tab shows a single placeholder text
        // instead of rows.
        goods("2", "1");
        area = (ViewGroup) view(R.id.goods_detail_showarea);
        click(R.id.goods_detail_radio_props);
        assertEquals(Arrays.asList("暂无商品属性信息"), texts(area));
        click(R.id.goods_detail_radio_comments);
        assertEquals(Arrays.asList("暂无商品评价信息"), texts(area));
    }

    @Test
    public void addToCartAddsTheCountWithinOneAndTheBuyLimit() throws Exception {
        goods("1", "1");
        click(R.id.goods_detail_addto_shopcar);
        assertEquals(View.VISIBLE, view(R.id.goods_detail_buy_parent).getVisibility());

        // Minus at 1 stays at 1. Six pluses from 1 would reach 7, but the count stops at the buy
        // limit of 5, and 5 pieces still fall in the first tier, priced 99.
        click(R.id.goods_detail_buy_qminus);
        assertEquals("1", text(R.id.goods_detail_buy_quantity));
        for (int i = 0; i < 6; i++) {
            click(R.id.goods_detail_buy_qplus);
        }
        assertEquals("5", text(R.id.goods_detail_buy_quantity));
        assertEquals("99", text(R.id.goods_detail_buy_price));
        click(R.id.goods_detail_buy_confirm);

        assertEquals("已成功加入购物车", ShadowToast.getTextOfLatestToast());
        // One confirm updates three things: the server cart, the top bar badge (shown), and the
        // buy panel (hidden).
        assertEquals(5, cartQuantity());
        assertEquals("5", text(R.id.goods_detail_topbar_shoppingcar_count));
        assertEquals(View.VISIBLE, view(R.id.goods_detail_topbar_shoppingcar_count).getVisibility());
        assertEquals(View.GONE, view(R.id.goods_detail_buy_parent).getVisibility());
    }

    @Test
    public void purchaseAddsToTheCartAndCountsOnThePurchaseBar() throws Exception {
        // In purchase mode (key "2") the same buy panel opens, and the added count shows on the
        // purchase bar's cart text instead of the top bar badge.
        goods("3", "2");
        click(R.id.goods_detail_purchase_but);
        click(R.id.goods_detail_buy_qplus);
        click(R.id.goods_detail_buy_confirm);

        assertEquals(2, cartQuantity());
        assertEquals("2", text(R.id.goods_detail_purchase_car_text));
        assertEquals(View.VISIBLE, view(R.id.goods_detail_purchase_car_text).getVisibility());
    }

    @Test
    public void buyNowChecksOutTheFastBuyCartAndOpensConfirmOrder() throws Exception {
        // Buy now goes through a separate fast-buy cart. The confirm order screen, 1545, gets
        // EXTRA_VALUE "true" and the checked-out goods as JSON in EXTRA_DATA. The normal cart
        // stays at 0.
        goods("1", "1");
        click(R.id.goods_detail_justbuy);
        click(R.id.goods_detail_buy_qplus);
        click(R.id.goods_detail_buy_confirm);

        Intent confirm = next();
        assertEquals(1545, confirm.getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        assertEquals("true", confirm.getStringExtra(X + "EXTRA_VALUE"));
        JSONObject item = new JSONObject(confirm.getStringExtra(X + "EXTRA_DATA")).getJSONArray("goods").getJSONObject(0);
        assertEquals(2, item.getInt("quantity"));
        assertEquals("101", item.getJSONObject("obj_items").getJSONArray("products").getJSONObject(0).getString("product_id"));
        assertEquals(0, cartQuantity());
    }

    @Test
    public void confirmRefusesMoreThanTheStock() throws Exception {
        // Stock is 2, so two pluses from 1 ask for 3. Confirm is refused with a toast, nothing
        // reaches the cart, and the panel stays open for correction.
        goods("6", "1");
        assertEquals("2", text(R.id.goods_detail_buy_store));
        click(R.id.goods_detail_addto_shopcar);
        click(R.id.goods_detail_buy_qplus);
        click(R.id.goods_detail_buy_qplus);
        click(R.id.goods_detail_buy_confirm);

        assertEquals("库存不足，仅剩2件", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cartQuantity());
        assertEquals(View.VISIBLE, view(R.id.goods_detail_buy_parent).getVisibility());
    }

    @Test
    public void ladderPriceFollowsTheTypedCount() {
        goods("1", "2");
        click(R.id.goods_detail_purchase_but);
        // setText triggers the price update without idling. Tiers are inclusive at their lower
        // bound: 60 gives 89, 10 gives 95, 9 gives 99, and 0, below every tier, falls back to the
        // first tier's 99.
        EditText count = (EditText) view(R.id.goods_detail_buy_quantity);

        count.setText("60");
        assertEquals("89", text(R.id.goods_detail_buy_price));
        count.setText("10");
        assertEquals("95", text(R.id.goods_detail_buy_price));
        count.setText("9");
        assertEquals("99", text(R.id.goods_detail_buy_price));
        count.setText("0");
        assertEquals("99", text(R.id.goods_detail_buy_price));
    }

    @Test
    public void consignmentConsignsTheGoodsOnce() throws Exception {
        goods("3", "2");
        // Consigning disables the button and sets proxy_status on the server. Reopening keeps the
        // button disabled, so its state comes from the loaded goods, not from the earlier click.
        click(R.id.goods_detail_consignment_but);

        assertFalse(view(R.id.goods_detail_consignment_but).isEnabled());
        assertTrue(post("distribution.item.getGoodsDetail", "goods_id", "3")
                .getJSONObject("data").getJSONObject("data").getBoolean("proxy_status"));
        goods("3", "2");
        assertFalse(view(R.id.goods_detail_consignment_but).isEnabled());
    }

    @Test
    public void cartCountShowsOnTheBarOfTheModeAndHidesAtZero() throws Exception {
        goods("1", "1");
        // At zero the badge is INVISIBLE, not GONE. After three pieces are added through the API,
        // a fresh open shows 3 on whichever bar the key selects.
        assertEquals(View.INVISIBLE, view(R.id.goods_detail_topbar_shoppingcar_count).getVisibility());

        post("mobileapi.cart.add", "product_id", "102", "num", "3");
        goods("1", "1");
        assertEquals("3", text(R.id.goods_detail_topbar_shoppingcar_count));
        assertEquals(View.VISIBLE, view(R.id.goods_detail_topbar_shoppingcar_count).getVisibility());
        goods("1", "2");
        assertEquals("3", text(R.id.goods_detail_purchase_car_text));
        assertEquals(View.VISIBLE, view(R.id.goods_detail_purchase_car_text).getVisibility());
    }

    @Test
    public void shareLinkSharesTheUrlOrOpensTheQrCodeAndBackClosesIt() {
        goods("1", "1");
        shareDialogClick(R.id.share_link);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.VISIBLE, view(R.id.share_view).getVisibility());
        // Back is consumed (onKeyDown returns true) while share_view is open. It only hides that
        // view, and the activity keeps running.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, view(R.id.share_view).getVisibility());
        assertFalse(a.isFinishing());

        shareDialogClick(R.id.share_link);
        shareViewClick("分享链接");
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent. Its text is the product page URL for goods 1, and its
        // subject is the goods title.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/index.php/product-1.html"));
        assertEquals("每日坚果礼盒", send.getStringExtra(Intent.EXTRA_SUBJECT));

        shareDialogClick(R.id.share_link);
        shareViewClick("二维码");
        Intent code = next();
        // The QR code option opens screen 268 and passes the code image URL in EXTRA_DATA.
        assertEquals(268, code.getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        assertTrue(code.getStringExtra(X + "EXTRA_DATA").endsWith("/img/qrcode-1.png"));

        // Cancel closes the dialog and leaves share_view hidden.
        shareDialogClick(R.id.share_cancel);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.GONE, view(R.id.share_view).getVisibility());
    }

    @Test
    public void sharePicturesCopiesTheNameAndSharesTheImagesEachTime() throws Exception {
        goods("1", "1");
        for (int time = 0; time < 2; time++) {
            // Resetting the toast shadow makes the second round wait for a fresh toast instead of
            // seeing the first one.
            ShadowToast.reset();
            shareDialogClick(R.id.share_pics);
            // The picture share finishes asynchronously. The loop polls up to 100 times at 50 ms,
            // about 5 seconds, and idles each time so posted results run, until a toast appears.
            for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(50);
                idle();
            }

            assertEquals("文字内容已复制", ShadowToast.getTextOfLatestToast());
            assertEquals("每日坚果礼盒", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
            // Each round must start a chooser around an ACTION_SEND_MULTIPLE intent carrying all
            // three images, so a repeated share still works.
            Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
            assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        }
    }

    @Test
    public void linkedGoodsAreListedAndOpenTheirDetail() {
        goods("1", "1");
        // Three linked goods are listed, and clicking the first opens another detail screen (1542)
        // for goods "2".
        ViewGroup linked = (ViewGroup) view(R.id.good_detail_recommend_comtain);
        assertEquals(3, linked.getChildCount());
        assertTrue(texts(linked).containsAll(Arrays.asList("奶油碧根果", "夏威夷果", "芒果干")));
        linked.getChildAt(0).performClick();
        Intent detail = next();
        assertEquals(1542, detail.getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        assertEquals("2", detail.getStringExtra(X + "EXTRA_CLASS_ID"));

        goods("4", "1");
        // Goods 4 has no linked goods, so the title is hidden as INVISIBLE.
        assertEquals(View.INVISIBLE, view(R.id.good_detail_recommend_title).getVisibility());
    }

    @Test
    public void buttonsOpenTheCartsTheConsignmentsAndTheHome() {
        goods("1", "2");
        // In purchase mode the cart button opens screen 1541 with the boolean DETAIL_TYPE set, and
        // the consignment button opens 2304.
        click(R.id.goods_detail_purchase_car_linear);
        Intent cart = next();
        assertEquals(1541, cart.getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        assertTrue(cart.getBooleanExtra(X + "EXTRA_DETAIL_TYPE", false));
        click(R.id.goods_detail_agent_cons_linear);
        assertEquals(2304, next().getIntExtra(AgentActivity.EXTRA_SCREEN, 0));

        goods("1", "1");
        click(R.id.goods_detail_topbar_shoppingcar);
        assertEquals(1541, next().getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        click(R.id.goods_detail_cons_linear);
        assertEquals(2304, next().getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        // Category returns to the main tab activity with FLAG_ACTIVITY_CLEAR_TOP, so the detail
        // screens above it are dropped.
        click(R.id.goods_detail_button_category);
        Intent home = next();
        assertEquals(MainTabFragmentActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theTabBarFloatsWhereTheScrollPutsIt() {
        goods("1", "1");
        // test_goods_bar is the floating copy of the tab bar. At rest it sits at the top of
        // test_goods.
        View bar = view(R.id.test_goods_bar), scroll = view(R.id.goods_detail_scollview);
        int top = view(R.id.test_goods).getTop();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(top, bar.getTop());

        // The minimum height makes the content taller than the scroll view, so the scrolls below
        // actually move.
        view(R.id.goods_detail_showarea).setMinimumHeight(3000); // a long description
        idle();
        // The bar's top follows max(top, scrollY): scrolling to top + 300 moves it to top + 300,
        // and scrolling back to top / 2 returns it to top.
        scroll.scrollTo(0, top + 300);
        idle();
        assertEquals(top + 300, bar.getTop());
        scroll.scrollTo(0, top / 2);
        idle();
        assertEquals(top, bar.getTop());
    }
}
