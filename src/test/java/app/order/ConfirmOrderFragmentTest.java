/*
 * Robolectric tests of the order confirmation screen. Each test builds checkout data by adding
 * products to the ShopTest server's cart and opens screen 1545 with it. It then checks the
 * laid-out rows, the results of picking a member, an address and an invoice, and the submit paths
 * through the three payment rows, the pay password, the payment class's paid flag and the return
 * from the pay screen. Orders the screen makes are read back from the server.
 */
package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.gzerp.R;
import com.qianseit.westore.activity.AgentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.lang.reflect.Field;
import java.util.Map;

import payment.Alipay;
import shopserver.ShopServer;
import support.ShopTest;

/** A tall screen, so the whole order list is laid out as a user scrolls through it. */
@Config(qualifiers = "h2000dp")
public class ConfirmOrderFragmentTest extends ShopTest {

    private ActivityController<AgentActivity> controller;
    private AgentActivity screen;
    /**
     * When set to "true", checkout adds and checks out as a fast buy and the screen receives it as
     * EXTRA_VALUE; tests set it before calling checkout.
     */
    private String fastbuy = "false";

    /**
     * The paid flag is static, so it is reset after each test to keep one test's setting out of
     * the next.
     */
    @After
    public void unpay() {
        Alipay.setPaid(false);
    }

    /** The checkout data of a cart holding one of each product, as goods detail gets it. */
    private JSONObject checkout(String... products) throws Exception {
        // Adds one of each product, then checks out the whole cart; the returned data object is
        // what the screen receives.
        for (String p : products) {
            post("mobileapi.cart.add", "product_id", p, "num", "1", "btype", fastbuy.equals("true") ? "is_fastbuy" : "");
        }
        return post("mobileapi.cart.checkout", "isfastbuy", fastbuy).getJSONObject("data");
    }

    /**
     * data is sent as its string, so either a JSONObject or raw text such as "not json" can be
     * passed; purchase goes in as EXTRA_DETAIL_TYPE.
     */
    private void open(Object data, boolean purchase) {
        controller = Robolectric.buildActivity(AgentActivity.class,
                AgentActivity.createIntent(RuntimeEnvironment.getApplication(), 1545)
                        .putExtra("com.qianseit.westore.EXTRA_DATA", data.toString())
                        .putExtra("com.qianseit.westore.EXTRA_VALUE", fastbuy)
                        .putExtra("com.qianseit.westore.EXTRA_DETAIL_TYPE", purchase)).setup();
        idle();
        screen = controller.get();
    }

    private String shown() {
        // Collects the texts of every row in list order, formatted as [a, b, ...] so whole screens
        // can be compared as one string.
        return texts(screen.findViewById(android.R.id.list)).toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private ViewGroup payments() {
        return (ViewGroup) screen.findViewById(R.id.confirm_order_pay_items);
    }

    private boolean checked(int i) {
        // Payment rows are indexed in the order shown: 0 is the deposit row, and 1 and 2 are the
        // two online payments.
        return ((CheckBox) payments().getChildAt(i).findViewById(R.id.confirm_order_pay_checkbox)).isChecked();
    }

    /** Picks the payment at index, submits, and enters the pay password where asked. */
    private Dialog submit(int payment, String password) {
        // Tapping the row, not its checkbox, selects the payment.
        payments().getChildAt(payment).performClick();
        click(R.id.confirm_order_submit);
        if (password != null) {
            // The password dialog is the latest dialog, and its positive button submits it.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(password);
            dialog.findViewById(android.R.id.button1).performClick();
            idle();
            return dialog;
        }
        return null;
    }

    private Intent started() {
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The screen a started intent opens, and its EXTRA_VALUE. */
    private String screenOf(Intent intent) {
        // Produces strings such as "1550 shipping", or "1551 null" when no EXTRA_VALUE is set.
        return intent.getIntExtra(AgentActivity.EXTRA_SCREEN, 0) + " "
                + intent.getStringExtra("com.qianseit.westore.EXTRA_VALUE");
    }

    private void result(Intent request, String data) {
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("com.qianseit.westore.EXTRA_DATA", data));
        idle();
    }

    /** The first order this test made, as the server holds it; null when there is none. */
    private JSONObject firstOrder() throws Exception {
        // The id is built from today's date plus 900001, the number the server gives its first
        // order; optJSONObject makes the result null when no such order exists.
        return post("mobileapi.member.orderdetail", "order_id",
                new SimpleDateFormat("yyyyMMdd").format(new Date()) + "900001").optJSONObject("data");
    }

    @Test
    public void opensWithTheGoodsPaymentsAndTotals() throws Exception {
        open(checkout("101"), false);

        // Goods of 129.00 minus the 10.00 promotion give the 119.00 total, freight not included.
        assertEquals("[会员：, 请选择收货地址, >, 每日坚果礼盒, ￥129.00, 129.00, x1, 发票, 不开发票, 支付方式, 预存款支付, 使用账户预存款支付, "
                + "支付宝, 支付宝安全支付, 微信支付, 微信安全支付, 商品金额, ￥129.00, 优惠, -￥10.00, 运费, 免运费, "
                + "合计：￥119.00, （不含运费）, 提交订单]", shown());
        TextView oldPrice = (TextView) screen.findViewById(R.id.account_orders_item_oldprice);
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The first payment row is checked when the screen opens.
        assertTrue(checked(0));
        assertFalse(checked(1) || checked(2));
    }

    @Test
    public void unreadableCheckoutDataClosesTheScreen() {
        // Text that is not JSON makes the screen finish itself.
        open("not json", false);

        assertTrue(screen.isFinishing());
    }

    @Test
    public void purchaseModeBuysForTheSignedInMemberAtTheirFirstAddress() throws Exception {
        // In purchase mode, the signed-in member's first address fills the address row and freight
        // is added to the total.
        open(checkout("106"), true);

        assertEquals("[收货人：张三, 13800000001, 广东省广州市天河区 天河路1号, >]",
                texts(((ViewGroup) screen.findViewById(android.R.id.list)).getChildAt(0)).toString());
        assertTrue(shown().contains("运费, ￥6.00, 合计：￥21.00, （含运费）"));
    }

    @Test
    public void memberAddressAndInvoiceResultsUpdateTheOrder() throws Exception {
        open(checkout("101"), false);

        click(R.id.my_address_book_item_member);
        Intent member = started();
        assertEquals("1551 null", screenOf(member));
        // Picking a member fills in the member's name and that member's first address.
        result(member, "{\"member_id\":\"1\",\"fx_mem_id\":\"1\",\"cs_mem_id\":\"9\",\"name\":\"张三\"}");
        assertTrue(shown().startsWith("[会员：, 张三, 收货人：张三, 13800000001, 广东省广州市天河区 天河路1号"));

        click(R.id.confirm_order_address);
        Intent address = started();
        assertEquals(512, address.getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        // The address screen returns the second address in the member's list, which replaces the
        // first.
        result(address, post("mobileapi.member.receiver").getJSONArray("data").getJSONObject(1).toString());
        assertTrue(shown().contains("收货人：李四, 13900000002, 北京北京市朝阳区 建国路8号"));

        assertTrue(shown().contains("发票, 不开发票"));
        ((View) screen.findViewById(R.id.confirm_order_express_title).getParent()).performClick();
        Intent invoiceScreen = started();
        assertEquals(1536, invoiceScreen.getIntExtra(AgentActivity.EXTRA_SCREEN, 0));
        result(invoiceScreen, "{\"type\":\"1\",\"dt_name\":\"某某公司\",\"detail\":\"办公用品\",\"content\":\"办公用品\"}");
        assertTrue(shown().contains("发票, 某某公司\n办公用品"));
        // Adding an invoice leaves the total unchanged.
        assertTrue(shown().contains("合计：￥119.00"));

        submit(1, null);
        JSONObject order = firstOrder().getJSONObject("order");
        // The order stored by the server carries the chosen address id 2 and the invoice company.
        assertEquals("2 某某公司", order.getString("addr_id") + " " + order.getString("tax_company"));
    }

    @Test
    public void aTappedPaymentIsTheOnlyOneChecked() throws Exception {
        open(checkout("101"), true);

        // Selecting one payment unchecks the default one.
        payments().getChildAt(2).performClick();

        assertFalse(checked(0) || checked(1));
        assertTrue(checked(2));
    }

    @Test
    public void submittingWithoutAddressOrMemberAlerts() throws Exception {
        open(checkout("101"), false);
        click(R.id.confirm_order_submit);
        // The member is checked before the address. Member 9 has no address chosen, so the address
        // alert follows, and no screen is started.
        assertEquals("请选择会员", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click(R.id.my_address_book_item_member);
        result(started(), "{\"member_id\":\"9\",\"cs_mem_id\":\"9\",\"name\":\"王五\"}");
        click(R.id.confirm_order_submit);
        assertEquals("请选择收货地址", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(started());
    }

    @Test
    public void depositAsksThePayPasswordThenOrdersWithTheMemoAndPaysFromTheBalance() throws Exception {
        fastbuy = "true";
        open(checkout("101"), true);
        ((EditText) screen.findViewById(R.id.confirm_order_memo)).setText("请下午送");

        // Payment 0 asks for the pay password, and the dialog shows the total to pay.
        Dialog asked = submit(0, "123456");

        assertEquals("￥119.00", ((TextView) asked.findViewById(android.R.id.message)).getText().toString());
        assertEquals("1550 shipping", screenOf(started()));
        JSONObject order = firstOrder().getJSONObject("order");
        // The order is paid, with status 1, from the deposit and keeps the memo.
        assertEquals("1 deposit 请下午送", order.getInt("pay_status") + " " + order.getJSONObject("payinfo")
                .getString("pay_app_id") + " " + order.getString("memo"));
    }

    @Test
    public void aWrongPayPasswordOrdersNothing() throws Exception {
        open(checkout("101"), true);

        // A wrong password stops everything before the order is created.
        submit(0, "654321");

        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        assertNull(firstOrder());
    }

    @Test
    public void depositWithoutAPayPasswordOpensThePayPasswordScreen() throws Exception {
        // A member without a pay password is sent to screen 279 instead of the password dialog.
        signIn(MEMBER.replace("\"verify_pay_password\":true", "\"verify_pay_password\":false"));
        open(checkout("101"), true);

        submit(0, null);

        assertEquals("279 null", screenOf(started()));
    }

    @Test
    public void alipayPaidEndsOnShipping() throws Exception {
        // With the paid flag set, the screen toasts success and moves on to shipping.
        Alipay.setPaid(true);
        open(checkout("101"), true);

        submit(1, null);

        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1550 shipping", screenOf(started()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anOrderTotallingNothingCountsAsPaid() throws Exception {
        // Reflection sets the price of the server's goods 7 to zero before product 107 is checked
        // out. With nothing to pay, the order is marked paid and no toast is shown.
        Field goods = ShopServer.class.getDeclaredField("goods");
        goods.setAccessible(true);
        ((Map<String, JSONObject>) goods.get(server)).get("7").put("price", "0.00");
        open(checkout("107"), true);

        submit(1, null);

        assertEquals("1550 shipping", screenOf(started()));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, firstOrder().getJSONObject("order").getInt("pay_status"));
    }

    @Test
    public void alipayStatusesOtherThan9000EndOnPaying() throws Exception {
        open(checkout("101"), true);
        submit(1, null);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals("1550 paying", screenOf(started()));

        ConfirmOrderFragment fragment = (ConfirmOrderFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.agent_fragment_container);
        // A raw result with status 8000 is handed to handleMessage directly; it gives the pending
        // toast and opens the paying screen again.
        fragment.handleMessage(1, Message.obtain(null, 1, "resultStatus={8000};memo={};result={}"));
        assertEquals("支付结果确认中", ShadowToast.getTextOfLatestToast());
        assertEquals("1550 paying", screenOf(started()));
    }

    @Test
    public void wxPayAsksTheOrderOnReturn() throws Exception {
        open(checkout("101"), true);
        submit(2, null);
        // Payment 2 starts nothing at first. Only on resume does the screen ask the server for the
        // order's state, and an unpaid order goes to paying.
        assertNull(started());

        controller.pause().resume();
        idle();

        assertEquals("1550 paying", screenOf(started()));
        assertEquals(0, firstOrder().getJSONObject("order").getInt("pay_status"));
    }

    @Test
    public void thePromotionIconShowsTheOrdersPromotion() throws Exception {
        open(checkout("101"), true);

        click(R.id.confirm_order_promotion_img);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("[优惠信息, 满100元减10元, 确定]", texts(dialog.getWindow().getDecorView()).toString());

        // The checkout data is taken before the server stops, so the screen still opens; tapping
        // the promotion while the request fails keeps the screen open.
        JSONObject data = checkout("101");
        server.stop();
        open(data, true);
        click(R.id.confirm_order_promotion_img);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void savedGoodsOfTheSameMemberGoBackIntoTheCartAfterAResult() throws Exception {
        // Saved goods keyed by member 1 go back into the server cart after a payment result, so
        // the cart ends with their 2 items and the loading dialog is hidden.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.qianseit.westore.STROE_DELETE_GOODS", "1=[{\"product_id\":\"102\",\"num\":2}]").commit();
        open(checkout("101"), true);

        submit(1, null);

        assertEquals(2, post("mobileapi.cart.get_cart_quantity").getJSONObject("data").getInt("items_quantity"));
        assertFalse(screen.getLoadingDialog().isShowing());
    }

    @Test
    public void okFromThePayResultScreenClosesThisOneWithOk() throws Exception {
        open(checkout("101"), true);
        submit(1, null);

        // The pay result screen answering OK closes this screen with OK.
        shadowOf(screen).receiveResult(started(), Activity.RESULT_OK, null);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
