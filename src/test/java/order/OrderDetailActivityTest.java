/*
 * Robolectric tests for the order detail screen, which AgentActivity hosts as SCREEN_ORDER_DETAIL
 * with the order id in EXTRA_VALUE. An EXTRA_DATA of "refund" switches to the refund view; null
 * shows the plain order. Text and click helpers resolve ids from an activity's or a dialog's decor
 * view and idle after clicks. order re-reads the order from the server, so each test can check
 * that an action changed the backend as well as the screen. Some tests first change orders through
 * direct post calls, then open the screen to see how it reacts.
 */
package order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.deliver.CaptureActivity;
import com.gzerp.R;
import com.qianseit.westore.activity.AgentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import support.ShopTest;

public class OrderDetailActivityTest extends ShopTest {

    /**
     * Each call launches a new activity, so one test can compare several orders or views side by
     * side.
     */
    private AgentActivity open(String orderId, String data) {
        return launch(AgentActivity.class, AgentActivity.createIntent(RuntimeEnvironment.getApplication(),
                AgentActivity.SCREEN_ORDER_DETAIL).putExtra("com.qianseit.westore.EXTRA_VALUE", orderId)
                .putExtra("com.qianseit.westore.EXTRA_DATA", data));
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    /**
     * Both text overloads end here. The id must belong to a TextView or the cast fails.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible buttons of the bottom bar. */
    private static List<String> buttons(Activity a) {
        // The bottom bar is taken to be the parent of order_copy_but, so every button sharing that
        // parent counts.
        return texts((View) a.findViewById(R.id.order_copy_but).getParent());
    }

    private static void click(Activity a, int id) {
        click(a.getWindow().getDecorView(), id);
    }

    private static void click(Dialog d, int id) {
        click(d.getWindow().getDecorView(), id);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * button1 is the positive button of the confirmation AlertDialog.
     */
    private static void ok(Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /**
     * Returns the "order" object from a fresh server response. Editing it changes nothing on the
     * server.
     */
    private JSONObject order(String id) throws Exception {
        return post("mobileapi.member.orderdetail", "order_id", id).getJSONObject("data").getJSONObject("order");
    }

    @Test
    public void refundViewShowsTheRefundAndOpensItsDetails() {
        AgentActivity a = open("20261201000005", "refund");

        assertEquals("订单状态：申请退款", text(a, R.id.order_status_tv));
        assertEquals("买家申请退款，点击查看详情", text(a, R.id.order_status_but));
        assertEquals(Arrays.asList("复制订单", "确认退款"), buttons(a));
        assertEquals("199.00", text(a, R.id.order_total_price_tv));
        click(a, R.id.order_status_but);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(1553, started.getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        // The refund details screen, 1553, receives the order as JSON containing its order_id.
        assertTrue(started.getStringExtra("com.qianseit.westore.EXTRA_DATA").contains("\"order_id\":\"20261201000005\""));
    }

    @Test
    public void finishedOrderShowsItsTimesLogisticsGoodsAndOpensTheLogistics() {
        TimeZone zone = TimeZone.getDefault();
        // The zone is set only while the screen loads and is restored in finally, so later tests
        // keep the default. The times asserted below are already formatted by then.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        AgentActivity a;
        try {
            a = open("20261201000004", null);
        } finally {
            TimeZone.setDefault(zone);
        }

        assertEquals("2026-12-01 12:00:00", text(a, R.id.order_buy_time_tv));
        assertEquals("2026-12-01 13:00:00", text(a, R.id.order_pay_time_tv));
        assertEquals("订单状态：订单完成", text(a, R.id.order_status_tv));
        assertEquals(Arrays.asList("中通快递", "ZT2000000001", "已签收", "2026-12-03 09:30:00", "本人签收", "查看物流"),
                texts(a.findViewById(R.id.order_logistics_linear)));
        assertEquals(Arrays.asList("再次购买"), buttons(a));
        assertEquals("预存款支付", text(a, R.id.order_pay_type_tv));
        ViewGroup goods = (ViewGroup) a.findViewById(R.id.order_details_goods_list_linear);
        assertEquals(3, goods.getChildCount());
        assertTrue(texts(goods.getChildAt(0)).containsAll(Arrays.asList("￥25.80", "x2")));
        click(a, R.id.order_logistics_see_but);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(1547, started.getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        assertEquals("20261201000004", started.getStringExtra("orderId"));
    }

    @Test
    public void unpaidOrderShowsCloseAndPayAndPayOpensForAResult() {
        AgentActivity a = open("20261201000001", null);

        assertEquals("订单状态：待付款", text(a, R.id.order_status_tv));
        assertEquals(Arrays.asList("复制订单", "关闭订单", "付款"), buttons(a));
        assertEquals("张三", text(a, R.id.order_person_tv));
        click(a, R.id.order_pay_but);
        // Pay starts the payment screen, 1552, for a result, so it appears in the for-result queue
        // rather than through getNextStartedActivity.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(1552, started.getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        assertTrue(started.getStringExtra("com.qianseit.westore.EXTRA_DATA").contains("\"order_id\":\"20261201000001\""));
    }

    @Test
    public void shippedOrderCountsDownToReceiptAndConfirmingFinishesIt() throws Exception {
        AgentActivity a = open("20261201000003", null);

        assertEquals("订单状态：待收货", text(a, R.id.order_status_tv));
        // The countdown may be computed a minute later than the shipment's reference time, so both
        // the full ten days and one minute less are accepted.
        assertTrue(text(a, R.id.order_status_hint_tv).matches("(10天0小时0分|9天23小时59分)自动确认收货"));
        assertEquals("顺丰速运", text(a, R.id.order_logistics_name_tv));
        assertEquals(Arrays.asList("复制订单", "确认收货"), buttons(a));
        // Confirming receipt updates the status on screen and sets the server status to finish.
        click(a, R.id.order_confirm_but);
        assertEquals("确认收货成功", ShadowToast.getTextOfLatestToast());
        assertEquals("订单状态：订单完成", text(a, R.id.order_status_tv));
        assertEquals("finish", order("20261201000003").getString("status"));
    }

    @Test
    public void copyPutsTheOrderUrlOnTheClipboard() {
        AgentActivity a = open("20261201000002", null);

        click(a, R.id.order_copy_but);
        assertEquals("复制订单成功", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/index.php/order-20261201000002.html"));
    }

    @Test
    public void deliverAsksForCompanyAndNumberTakesTheScanAndShips() throws Exception {
        AgentActivity a = open("20261201000002", null);
        assertEquals("订单状态：待发货", text(a, R.id.order_status_tv));
        assertEquals(Arrays.asList("复制订单", "退款/售后", "发货"), buttons(a));

        click(a, R.id.order_deliver_but);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Submitting with nothing entered stops at the company check. Once a company is picked,
        // the next submit stops at the number check.
        click(dialog, R.id.order_deliver_submit);
        assertEquals("物流公司不能为空", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.order_deliver_spinner).performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("中通快递", list.getItems()[2].toString());
        // The company list is an alert dialog opened by the spinner. Picking item 1 sets the
        // company that later shows as the order's logistics name.
        list.clickOnItem(1);
        click(dialog, R.id.order_deliver_submit);
        assertEquals("物流单号不能为空", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.order_deliver_number_img).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner result is handed back through the activity, and idling lets it reach the
        // dialog's number field.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CaptureActivity.EXTRA_RESULT, "YT300000001"));
        idle();
        assertEquals("YT300000001", text(dialog, R.id.order_deliver_number_text));
        click(dialog, R.id.order_deliver_submit);

        assertEquals("发货成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals("订单状态：已发货，等待买家确认", text(a, R.id.order_status_tv));
        assertEquals("圆通速递", text(a, R.id.order_logistics_name_tv));
        assertEquals("YT300000001", order("20261201000002").getJSONObject("delivery").getString("delivery_id"));
    }

    @Test
    public void deliverWithoutLogisticsSendsNoCompany() throws Exception {
        AgentActivity a = open("20261201000002", null);

        click(a, R.id.order_deliver_but);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing no logistics skips both checks. The order ships with null logi_name and
        // delivery_id, and the screen shows a placeholder name.
        dialog.findViewById(R.id.raido_no_logistics).performClick();
        click(dialog, R.id.order_deliver_submit);

        assertEquals("发货成功", ShadowToast.getTextOfLatestToast());
        assertEquals("暂无物流公司", text(a, R.id.order_logistics_name_tv));
        JSONObject delivery = order("20261201000002").getJSONObject("delivery");
        assertTrue(delivery.isNull("logi_name") && delivery.isNull("delivery_id"));
    }

    @Test
    public void closeConfirmsThenClosesTheOrder() throws Exception {
        AgentActivity a = open("20261201000001", null);

        click(a, R.id.order_close_but);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定关闭此订单？", text(confirm, android.R.id.message));
        ok(confirm);

        assertEquals("订单关闭成功", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals("dead", order("20261201000001").getString("status"));
    }

    @Test
    public void closeOfAnOrderPaidMeanwhileShowsTheRefusalAndStays() throws Exception {
        AgentActivity a = open("20261201000001", null);
        // Paying the order directly on the server makes the later close fail. The screen shows the
        // server's refusal, stays open, and the status stays active.
        post("mobileapi.paycenter.dopayment", "payment_order_id", "20261201000001", "payment_pay_app_id", "deposit");

        click(a, R.id.order_close_but);
        ok(ShadowDialog.getLatestDialog());

        assertEquals("订单已支付或已关闭，不能取消", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals("active", order("20261201000001").getString("status"));
    }

    @Test
    public void deleteConfirmsThenDeletesTheOrder() throws Exception {
        // Ship and finish order 2 through the API first, so the screen opens with delete as its
        // only action.
        post("mobileapi.order.godelivery", "order_id", "20261201000002", "logi_no", "SF1", "corp_id", "1");
        post("mobileapi.order.dofinish", "order_id", "20261201000002");
        AgentActivity a = open("20261201000002", null);
        assertEquals(Arrays.asList("删除订单"), buttons(a));

        click(a, R.id.order_delect_but);
        ok(ShadowDialog.getLatestDialog());

        assertEquals("订单删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // After deletion the detail call answers with a message string in data instead of an order
        // object.
        assertEquals("订单不存在", post("mobileapi.member.orderdetail", "order_id", "20261201000002").getString("data"));
    }

    @Test
    public void buyAgainPutsTheGoodsInTheCart() throws Exception {
        AgentActivity a = open("20261201000004", null);

        click(a, R.id.order_buy_again_but);

        assertEquals("再次购买成功,已加入购物车", ShadowToast.getTextOfLatestToast());
        // Buy again adds the order's goods to the server cart.
        assertEquals(4, post("mobileapi.cart.get_cart_quantity").getJSONObject("data").getInt("items_quantity"));
    }

    @Test
    public void buyAgainLeavesOutItemsWithoutProductOrQuantityAndFailsWithNone() throws Exception {
        AgentActivity a = open("20261201000004", null);
        OrderDetailActivity screen = (OrderDetailActivity) a.getSupportFragmentManager().findFragmentById(R.id.agent_fragment_container);
        JSONObject order = order("20261201000004");
        JSONArray items = order.getJSONArray("goods_items");
        // Item 0 loses its product_id and item 1 gets quantity 0. Both are skipped, leaving only
        // item 2 as product 106 with num 1.
        items.getJSONObject(0).getJSONObject("product").remove("product_id");
        items.getJSONObject(1).getJSONObject("product").put("quantity", 0);
        assertEquals("[{\"product_id\":\"106\",\"num\":1}]", screen.buildBuyAgainItems(order).toString());

        // With item 2 removed no buyable item remains. The edited order is fed to the screen
        // through OrderDetailTask.handleResponse, so buy again fails and the cart stays at 0.
        items.remove(2);
        screen.new OrderDetailTask().handleResponse(new JSONObject().put("rsp", "succ")
                .put("data", new JSONObject().put("order", order)).toString());
        click(a, R.id.order_buy_again_but);
        assertEquals("再次购买失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, post("mobileapi.cart.get_cart_quantity").getJSONObject("data").getInt("items_quantity"));
    }

    @Test
    public void eachStateShowsItsOwnButtons() {
        assertEquals(Arrays.asList("复制订单", "关闭订单"), buttons(open("20261201000008", null)));
        // The same order 7 shows a different status depending on the view: the refund view shows
        // the refund refusal, and the plain view shows awaiting shipment with only copy.
        assertEquals("订单状态：已拒绝退款", text(open("20261201000007", "refund"), R.id.order_status_tv));
        AgentActivity refunded = open("20261201000006", "refund");
        assertEquals("订单状态：退款完成", text(refunded, R.id.order_status_tv));
        assertEquals(Arrays.asList("复制订单"), buttons(refunded));
        AgentActivity paid = open("20261201000007", null);
        assertEquals("订单状态：待发货", text(paid, R.id.order_status_tv));
        assertEquals(Arrays.asList("复制订单"), buttons(paid));
    }
}
