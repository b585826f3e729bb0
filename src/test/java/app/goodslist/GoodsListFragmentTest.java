/*
 * Robolectric tests of the goods list screen. Each test opens AgentActivity on the goods list for
 * category 1 with a six-entry category tree, talking to the ShopTest server. It then drives the
 * screen as a user would, through clicks, taps on the category bar, the sort and filter popups and
 * pull gestures, and checks the list, the cart badge, toasts and started intents. Tests also read
 * and change the server directly with post, and stop it to make requests fail.
 */
package app.goodslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gzerp.R;
import com.qianseit.westore.activity.AgentActivity;
import com.qianseit.westore.base.BaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import support.ShopTest;

public class GoodsListFragmentTest extends ShopTest {

    /**
     * The categories form a tree by pid: 1 has children 2 and 3, 2 has child 4, and 5 has child 6.
     * Opening on category 1 shows 全部 plus 2 and 3 only, not grandchild 4.
     */
    private static final String CATEGORIES = "[{\"cat_id\":\"1\",\"cat_name\":\"食品\",\"pid\":\"0\"},"
            + "{\"cat_id\":\"2\",\"cat_name\":\"休闲零食\",\"pid\":\"1\"},{\"cat_id\":\"3\",\"cat_name\":\"酒水饮料\",\"pid\":\"1\"},"
            + "{\"cat_id\":\"4\",\"cat_name\":\"坚果炒货\",\"pid\":\"2\"},{\"cat_id\":\"5\",\"cat_name\":\"美妆个护\",\"pid\":\"0\"},"
            + "{\"cat_id\":\"6\",\"cat_name\":\"面部护肤\",\"pid\":\"5\"}]";

    /**
     * The controller is kept so tests can pause and resume the screen after it opens.
     */
    private ActivityController<AgentActivity> controller;
    private AgentActivity screen;

    private AgentActivity open(Intent extra) {
        // The extra's keys go in last, so a test can add keys such as EXTRA_DATA or the open mode
        // on top of the category, title and tree.
        Intent intent = AgentActivity.createIntent(RuntimeEnvironment.getApplication(), AgentActivity.SCREEN_GOODS_LIST)
                .putExtra("com.qianseit.westore.EXTRA_CLASS_ID", "1").putExtra("com.qianseit.westore.EXTRA_TITLE", "食品")
                .putExtra("com.qianseit.westore.EXTRA_VALUE", CATEGORIES).putExtras(extra);
        // setup runs the activity through create, start and resume, and idle follows so work
        // posted along the way runs before anything is read.
        controller = Robolectric.buildActivity(AgentActivity.class, intent).setup();
        idle();
        return screen = controller.get();
    }

    private AgentActivity open() {
        return open(new Intent());
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private ListView list() {
        return (ListView) view(R.id.list_view);
    }

    /** The goods names the list holds, in order. */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list().getCount(); i++) {
            // Reads the adapter's items, not the laid-out rows, so rows off screen are counted
            // too.
            names.add(((JSONObject) list().getItemAtPosition(i)).optString("name"));
        }
        return names;
    }

    private View row(int position) {
        idle();
        // Turns an adapter position into a child index; the result is null when that row is not
        // laid out.
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void tapCategory(int position) {
        ViewGroup bar = (ViewGroup) view(R.id.bar_list_view);
        View item = bar.getChildAt(position);
        // The tap lands at the item's horizontal centre, 10 px down. Child 0 of the bar is 全部, so
        // indexes 1 and 2 are the child categories.
        float x = item.getLeft() + item.getWidth() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, 10);
        touch(bar, MotionEvent.ACTION_UP, x, 10);
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same, and the event is recycled once it has been
        // dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A from value below to drags down, which refreshes, as in pull(10, 400); a from value above
     * to drags up and loads the next page, as in pull(400, 10). Both start at x 100 on the refresh
     * layout and send a single move.
     */
    private void pull(float from, float to) {
        idle();
        View layout = view(R.id.list_refresh_view);
        touch(layout, MotionEvent.ACTION_DOWN, 100, from);
        touch(layout, MotionEvent.ACTION_MOVE, 100, to);
        touch(layout, MotionEvent.ACTION_UP, 100, to);
        idle();
    }

    private static ViewGroup popup() {
        // Returns the most recently opened popup, which is the sort or filter popup shown by the
        // last click.
        return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Clicks the popup's view showing text. */
    private static boolean choose(View view, String text) {
        // Searches depth-first, clicks the first exact text match and stops there; it returns
        // false when nothing matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
            idle();
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (choose(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private View badge() {
        // The badge is the view after the cart button in their shared parent.
        return ((ViewGroup) view(R.id.bar_car_linear).getParent()).getChildAt(1);
    }

    @Test
    public void opensWithTitleChildCategoriesAndTheFirstPageOfRows() {
        open();

        assertEquals("食品", ((TextView) view(R.id.bar_title)).getText().toString());
        assertEquals(Arrays.asList("全部", "休闲零食", "酒水饮料"), texts(view(R.id.bar_list_view)));
        assertEquals(10, list().getCount());
        // The first seven texts of the first row are the name, sale price, market price, purchase
        // price, bonus, stock and sales.
        assertEquals(Arrays.asList("每日坚果礼盒", "销售价: 129.00", "168.00", "进货价: 99.00", "奖金: 12.00",
                "库存: 165件", "销量: 35件"), texts(row(0)).subList(0, 7));
        TextView mktPrice = (TextView) row(0).findViewById(R.id.goods_item_mktprice);
        assertTrue((mktPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.GONE, view(R.id.order_null_rl).getVisibility());
    }

    @Test
    public void aCategoryWithNoGoodsSaysSo() {
        // Opened with EXTRA_DATA 2, the first load holds two goods, and tapping bar child 1 then
        // answers with none.
        open(new Intent().putExtra("com.qianseit.westore.EXTRA_DATA", "2"));

        assertEquals(Arrays.asList("冷萃咖啡", "乌龙茶饮"), names());
        tapCategory(1);

        assertEquals(0, list().getCount());
        assertEquals(Arrays.asList("暂无商品"), texts(view(R.id.order_null_rl)));
    }

    @Test
    public void aCategoryTapLoadsItsGoodsKeepingTheSortAndTappingItAgainDoesNothing() {
        open();
        click(R.id.list_sort_linear);
        choose(popup(), "价格从高到低");

        tapCategory(2);

        // Tapping bar child 2 loads its goods and keeps the high-to-low price sort chosen before.
        assertEquals(Arrays.asList("冷萃咖啡", "天然矿泉水整箱", "乌龙茶饮", "鲜榨橙汁"), names());
        // A stopped server makes requests fail and empties the list, as
        // aFailedAnswerLeavesTheListEmpty shows. The count staying at 4 shows that tapping the
        // already selected category sends no request.
        server.stop();
        tapCategory(2);
        assertEquals(4, list().getCount());
    }

    @Test
    public void theSortBarTogglesThePopupAndAnOptionReordersTheList() {
        open();
        click(R.id.list_sort_linear);
        PopupWindow sort = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sort.isShowing());
        // A second click on the sort bar closes the popup, and a third opens it again for the
        // choice.
        click(R.id.list_sort_linear);
        assertFalse(sort.isShowing());
        click(R.id.list_sort_linear);

        choose(popup(), "销量从低到高");

        // Choosing an option closes the popup and puts the option's title on the bar.
        assertFalse(sort.isShowing());
        assertEquals("销量从低到高", ((TextView) view(R.id.list_sort_title)).getText().toString());
        assertEquals(Arrays.asList("海苔脆片", "乌龙茶饮", "蛋黄酥"), names().subList(0, 3));
    }

    @Test
    public void theFilterShowsTheGroupsAndCountAndItsChoiceStaysThroughCategorySortAndRefresh() {
        open();
        click(R.id.list_condition_linear);
        List<String> shown = texts(popup());
        assertTrue(shown.containsAll(Arrays.asList("品牌", "山野", "产地", "云南", "贸易类型", "保税", "共11件商品")));

        // A value only takes effect after the confirm button, which leaves the two matching goods.
        choose(popup(), "云南");
        choose(popup(), "确定");
        assertEquals(Arrays.asList("奶油碧根果", "夏威夷果"), names());

        // The filter is kept when the category changes, the sort reverses the two goods, and a
        // pull-down refresh keeps both the filter and the sort.
        tapCategory(1);
        click(R.id.list_sort_linear);
        choose(popup(), "价格从高到低");
        assertEquals(Arrays.asList("夏威夷果", "奶油碧根果"), names());
        pull(10, 400);
        assertEquals(Arrays.asList("夏威夷果", "奶油碧根果"), names());
    }

    @Test
    public void pullDownReloadsTheFirstPageAndPullUpAppendsTheNext() throws Exception {
        open();
        // Marks goods 2 as consigned on the server directly, so only a reload can show it.
        post("distribution.purchase.proxy", "goods_id", "2");

        pull(10, 400);
        assertEquals("已代销", ((Button) row(1).findViewById(R.id.goods_consignment_but)).getText().toString());

        // Scrolls to the last of the ten rows so the list is at its end; the pull up then appends
        // the next page, which holds one more item.
        list().setSelection(9);
        pull(400, 10);
        assertEquals(11, list().getCount());
        assertEquals("乌龙茶饮", names().get(10));

        list().setSelection(0);
        // Back at the top, a pull down replaces all the rows with the first page of ten.
        pull(10, 400);
        assertEquals(10, list().getCount());
    }

    @Test
    public void theCartBadgeShowsTheCartsQuantityOnResumeAndHidesAtZeroOrOnAFailedAnswer() throws Exception {
        open();
        assertEquals(View.GONE, badge().getVisibility());

        // The cart changes behind the screen's back, and the badge only catches up on pause and
        // resume.
        post("mobileapi.cart.add", "product_id", "102", "num", "2");
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, badge().getVisibility());
        assertEquals("2", ((TextView) badge()).getText().toString());

        // A failed quantity request hides the badge instead of keeping the last count.
        server.stop();
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, badge().getVisibility());
    }

    @Test
    public void aFailedAnswerLeavesTheListEmpty() {
        // The server is stopped before opening, so the very first load fails.
        server.stop();
        open();

        assertEquals(View.VISIBLE, view(R.id.order_null_rl).getVisibility());
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consigningARowMarksItConsignedAlsoWhenRebound() throws Exception {
        open();

        row(1).findViewById(R.id.goods_consignment_but).performClick();
        idle();

        Button button = (Button) row(1).findViewById(R.id.goods_consignment_but);
        assertEquals("已代销", button.getText().toString());
        assertFalse(button.isEnabled());
        // Rebinding with no convert view builds the button from the adapter's data, so the
        // disabled state survives recycling.
        Button rebound = (Button) list().getAdapter().getView(1, null, list()).findViewById(R.id.goods_consignment_but);
        assertFalse(rebound.isEnabled());
        // The server refuses a second consignment of the same goods, which shows the click reached
        // the server.
        assertEquals("fail", post("distribution.purchase.proxy", "goods_id", "2").getString("rsp"));
    }

    @Test
    public void purchaseAddsTheRowsProductToTheCartAndBumpsTheBadge() throws Exception {
        open();

        row(1).findViewById(R.id.goods_purchase_but).performClick();
        idle();

        assertEquals("成功添加到购物车", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, badge().getVisibility());
        assertEquals("1", ((TextView) badge()).getText().toString());
        // The server's cart holds the one item the button added.
        assertEquals(1, post("mobileapi.cart.get_cart_quantity").getJSONObject("data").getInt("items_quantity"));
    }

    @Test
    public void aRowTapOpensTheGoodsDetail() {
        open();

        row(1).performClick();

        Intent detail = shadowOf(screen).getNextStartedActivity();
        // The started intent names screen 1542 and carries goods 2 as both the class id and the
        // key.
        assertEquals(1542, detail.getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        assertEquals("2", detail.getStringExtra("com.qianseit.westore.EXTRA_CLASS_ID"));
        assertEquals("2", detail.getStringExtra("key"));
    }

    @Test
    public void inPickModeARowTapReturnsTheGoodsAndCloses() throws Exception {
        // With open mode 19, a row tap returns the row's JSON and closes the screen instead of
        // opening the detail.
        open(new Intent().putExtra(BaseActivity.EXTRA_OPEN_MODE, 19));

        row(1).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("2", new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("RESULT_DATA_KEY"))
                .getString("goods_id"));
    }

    @Test
    public void theTopBarGoesBackToTheCartAndToSearch() {
        // Opened with EXTRA_DATA 1, the search screen gets 1 both as EXTRA_VALUE and as the class
        // id.
        open(new Intent().putExtra("com.qianseit.westore.EXTRA_DATA", "1"));

        click(R.id.bar_car_linear);
        assertEquals(1541, shadowOf(screen).getNextStartedActivity().getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        click(R.id.bar_search);
        Intent search = shadowOf(screen).getNextStartedActivity();
        assertEquals(2059, search.getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        assertEquals("1", search.getStringExtra("com.qianseit.westore.EXTRA_CLASS_ID"));
        assertEquals("1", search.getStringExtra("com.qianseit.westore.EXTRA_VALUE"));
        // The back button finishes the screen.
        click(R.id.bar_bank);
        assertTrue(screen.isFinishing());
    }
}
