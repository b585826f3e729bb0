/*
 * Shows one order fetched from the server by its id and lets the user act on it according to the
 * order's state. onCreate reads the order id and a mode string from the launching Intent, and
 * every onResume requests the detail through OrderDetailTask, whose response goes to showOrder.
 * showOrder first hides all optional rows and buttons, then shows the subset that fits the order's
 * refund, completion, payment or shipping state. The fetched order is kept in orderJson, which
 * click handlers and request tasks read, so actions assume a detail response has already been
 * shown. Deliver and confirm-receipt reload the detail on success, close and delete finish the
 * screen, and buy-again only shows a toast.
 */
package order;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.deliver.CaptureActivity;
import com.gzerp.R;
import com.qianseit.westore.AppUtils;
import com.qianseit.westore.activity.AgentActivity;
import com.qianseit.westore.activity.common.ConfirmDialog;
import com.qianseit.westore.base.BaseActivity;
import com.qianseit.westore.ui.NiceSpinner;

import net.ApiRequest;
import net.RequestHandler;
import net.RequestTask;

import util.DateUtils;
import util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 */
public class OrderDetailActivity extends BaseActivity {

    /**
     * Order object from the latest detail response, set by showOrder; it is null until the first
     * response arrives, and onClick and DeliverOrderTask read it.
     */
    private JSONObject orderJson;
    private Button statusButton;//订单状态
    private TextView statusTextView;//订单状态的文本
    private TextView statusHintTextView;//订单状态的提示
    private View logisticsLayout;//物流的容器

    private TextView logisticsNameTextView;//物流公司名称的文本
    private TextView logisticsNumberTextView;//物流单号的文本
    private TextView logisticsPositionTextView;//物流地点的文本
    private TextView logisticsTimeTextView;//物流时间的文本
    private TextView logisticsStatusTextView;//物流信息的文本

    private TextView personTextView;//收货人的文本
    private TextView phoneTextView;//收货人电话的文本
    private TextView addressTextView;//收货人地址的文本

    private TextView totalPriceTextView;//订单总价的文本
    private View totalPriceLayout;//订单总价的容器
    private TextView freightTextView;//运费的文本
    private View freightLayout;//运费的容器
    private TextView numberTextView;//订单编号的文本
    private View numberLayout;//订单编号的容器
    private TextView buyTimeTextView;//下单时间的文本
    private View buyTimeLayout;//下单时间的容器
    private TextView payTypeTextView;//支付方式的文本
    private View payTypeLayout;//支付方式的容器
    private TextView payTimeTextView;//支付时间的文本
    private View payTimeLayout;//支付时间的容器

    private Button copyButton;//复制订单
    private Button refundButton;//退款/售后
    private Button deliverButton;//发货
    private Button closeButton;//关闭
    private Button payButton;//付款
    private Button refuseButton;//拒绝退款
    private Button confirmRefundButton;//确认退款
    private Button deleteButton;//删除订单
    private Button buyAgainButton;//再次购买
    private Button confirmButton;//确认收货

    private TextView priceTextView;//奖金的文本

    private Dialog deliverDialog;//发货的弹窗
    /**
     * Pixel width given to the deliver dialog window: screen width minus 20dp, computed once in
     * onCreate. Example: a 1080px-wide screen at density 3 gives 1080 - 60 = 1020.
     */
    private int dialogWidth;
    /**
     * Logistics number field inside the deliver dialog; it is assigned only when that dialog is
     * first built, and onActivityResult writes the scanned text into it.
     */
    private TextView deliverNumberText;//发货时物流单号
    /**
     * Order id from the launching Intent's EXTRA_VALUE; OrderDetailTask sends it as order_id.
     */
    private String orderId;
    /**
     * Mode string from the launching Intent's EXTRA_DATA; the value "refund" makes showOrder use
     * the refund layout whenever refunds_status is positive.
     */
    private String extraData;
    private LinearLayout goodsListLayout;
    /**
     * Inflater received in initView, kept so GoodsAdapter can inflate one row per ordered product.
     */
    private LayoutInflater inflater;

    /**
     * Confirmation dialog currently shown for close or delete; its confirm listener reads this
     * field to dismiss it and then sets it back to null.
     */
    private Dialog confirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();
        orderId = intent.getStringExtra("com.qianseit.westore.EXTRA_VALUE");
        extraData = intent.getStringExtra("com.qianseit.westore.EXTRA_DATA");
        titleBar.setTitle("订单详情");
        // Width is computed here rather than when the dialog is built, so every later
        // showDeliverDialog call uses the same value.
        dialogWidth = AppUtils.getScreenWidth(activity) - AppUtils.dpToPx(activity, 20.f);
    }

    /**
     * Inflates the main layout into rootView, caches every view that showOrder and hideAllViews
     * toggle, and registers this activity as the click listener for the status, logistics and
     * action buttons. It must run before any detail response is applied, since hideAllViews
     * dereferences these fields.
     */
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_order_details_main, null);
        statusTextView = (TextView) findView(R.id.order_status_tv);
        statusHintTextView = (TextView) findView(R.id.order_status_hint_tv);

        logisticsLayout = findView(R.id.order_logistics_linear);
        logisticsNameTextView = (TextView) findView(R.id.order_logistics_name_tv);
        logisticsNumberTextView = (TextView) findView(R.id.order_logistics_number_tv);
        logisticsPositionTextView = (TextView) findView(R.id.order_logistics_position_tv);
        logisticsTimeTextView = (TextView) findView(R.id.order_logistics_time_tv);
        logisticsStatusTextView = (TextView) findView(R.id.order_logistics_statues_tv);

        statusButton = (Button) findView(R.id.order_status_but);
        statusButton.setOnClickListener(this);
        findView(R.id.order_logistics_see_but).setOnClickListener(this);

        personTextView = (TextView) findView(R.id.order_person_tv);
        phoneTextView = (TextView) findView(R.id.order_phone_tv);
        addressTextView = (TextView) findView(R.id.order_address_tv);

        totalPriceTextView = (TextView) findView(R.id.order_total_price_tv);
        totalPriceLayout = findView(R.id.order_total_price_linear);
        freightTextView = (TextView) findView(R.id.order_freight_tv);
        freightLayout = findView(R.id.order_freight_linear);
        numberTextView = (TextView) findView(R.id.order_number_tv);
        numberLayout = findView(R.id.order_number_linear);
        buyTimeTextView = (TextView) findView(R.id.order_buy_time_tv);
        buyTimeLayout = findView(R.id.order_buy_time_linear);
        payTypeTextView = (TextView) findView(R.id.order_pay_type_tv);
        payTypeLayout = findView(R.id.order_pay_type_linear);
        payTimeTextView = (TextView) findView(R.id.order_pay_time_tv);
        payTimeLayout = findView(R.id.order_pay_time_linear);

        copyButton = (Button) findView(R.id.order_copy_but);
        refundButton = (Button) findView(R.id.order_refund_but);
        deliverButton = (Button) findView(R.id.order_deliver_but);
        closeButton = (Button) findView(R.id.order_close_but);
        payButton = (Button) findView(R.id.order_pay_but);
        refuseButton = (Button) findView(R.id.order_refuse_but);
        confirmRefundButton = (Button) findView(R.id.order_confirm_refund_but);
        deleteButton = (Button) findView(R.id.order_delect_but);
        buyAgainButton = (Button) findView(R.id.order_buy_again_but);
        confirmButton = (Button) findView(R.id.order_confirm_but);

        priceTextView = (TextView) findView(R.id.orer_price_tv);
        goodsListLayout = (LinearLayout) findView(R.id.order_details_goods_list_linear);
        copyButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        refundButton.setOnClickListener(this);
        deliverButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        payButton.setOnClickListener(this);

        refuseButton.setOnClickListener(this);
        confirmRefundButton.setOnClickListener(this);

        deleteButton.setOnClickListener(this);
        buyAgainButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);


    }

    /**
     * Reloading on every resume means returning from the pay, refund-detail or logistics screens
     * shows the order's current state without handling their results.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadOrderDetail();
    }

    /**
     * Request code 0 is the scan started from the deliver dialog's scan image, and its result text
     * fills the logistics number field. The pay screen is started with request code 1, which is
     * not handled here; the refresh comes from onResume instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            deliverNumberText.setText(data.getStringExtra(CaptureActivity.EXTRA_RESULT));
        }
    }

    /**
     * Starts the detail request asynchronously; nothing is shown until
     * OrderDetailTask.handleResponse passes the data to showOrder.
     */
    private void loadOrderDetail() {
        AppUtils.execute(new RequestTask(), new OrderDetailTask());
    }

    /**
     * Dispatches by view id. Almost every branch reads orderJson, so these actions rely on a
     * detail response having been shown already.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.order_status_but://查看退款详情
                // Passes the whole order serialized as a string under EXTRA_DATA; the
                // confirm-refund button opens the same target.
                startActivity(AgentActivity.createIntent(activity, 1553).putExtra("com.qianseit.westore.EXTRA_DATA", orderJson.toString()));
                break;
            case R.id.order_copy_but://复制订单

                // The toast appears before the clip is written. optString gives an empty string
                // when order_url is absent, so the clipboard then holds empty text.
                AppUtils.showToast(activity, "复制订单成功");
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                clipboard.setPrimaryClip(ClipData.newPlainText("Label", orderJson.optString("order_url")));
                break;
            case R.id.order_deliver_but://发货
                showDeliverDialog();
                break;
            case R.id.order_close_but://关闭订单
                // Confirmation with a null cancel listener; only the confirm listener acts,
                // sending the close request for the order id read from orderJson at click time,
                // then dismissing the dialog through the field.
                confirmDialog = ConfirmDialog.show(activity, "确定关闭此订单？", "取消", "确定",
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.execute(new RequestTask(), new CancelOrderTask(orderJson.optString("order_id")));
                                confirmDialog.dismiss();
                                confirmDialog = null;
                            }
                        }, false, null);
                break;
            case R.id.order_pay_but://支付
                // Request code 1 lets the pay screen return a result, though onActivityResult only
                // handles code 0.
                startActivityForResult(AgentActivity.createIntent(activity, 1552).putExtra("com.qianseit.westore.EXTRA_DATA", orderJson.toString()), 1);
                break;
            case R.id.order_confirm_refund_but://确认退款
                startActivity(AgentActivity.createIntent(activity, 1553).putExtra("com.qianseit.westore.EXTRA_DATA", orderJson.toString()));
                break;
            case R.id.order_delect_but://删除订单
                confirmDialog = ConfirmDialog.show(activity, "确定删除此订单？", "取消", "确定", null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.execute(new RequestTask(), new DeleteOrderTask(orderJson.optString("order_id")));
                                confirmDialog.dismiss();
                                confirmDialog = null;
                            }
                        }, false, null);
                break;
            case R.id.order_buy_again_but://再次购买
                // A null result covers a missing order, no goods and goods that all fail the
                // quantity or id checks, so one failure toast serves every case.
                JSONArray jsonArray = buildBuyAgainItems(orderJson);
                if (jsonArray != null) {
                    AppUtils.execute(new RequestTask(), new BuyAgainTask(jsonArray));
                } else {
                    AppUtils.showToast(activity, "再次购买失败");
                }

                break;
            case R.id.order_confirm_but://确认收货
                // Runs without a confirmation dialog; FinishOrderTask reloads the detail on
                // success so the screen moves to the finished layout.
                AppUtils.execute(new RequestTask(), new FinishOrderTask(orderJson.optString("order_id")));
                break;
            case R.id.order_logistics_see_but://查看物流
                // The logistics screen receives the id under the key "orderId", unlike the
                // EXTRA_VALUE key this screen reads.
                startActivity(AgentActivity.createIntent(activity, 1547).putExtra("orderId", orderJson.optString("order_id")));
                break;
        }
    }

    /**
     * Turns the order's goods_items into objects of product_id and num for the cart batch-add
     * request. Lines without a product object, with a quantity of zero or less, or with an empty
     * product_id are skipped. Example: two lines with quantities 2 and 0 yield one entry with num
     * 2. The result is null, never an empty array, when nothing qualifies.
     */
    public JSONArray buildBuyAgainItems(JSONObject orderJson) {
        JSONArray jsonArray = null;
        if (orderJson != null) {
            JSONArray goodsItems = orderJson.optJSONArray("goods_items");
            if (goodsItems != null && goodsItems.length() > 0) {
                jsonArray = new JSONArray();
                for (int i = 0; i < goodsItems.length(); i++) {
                    JSONObject obj = goodsItems.optJSONObject(i);
                    if (obj != null) {
                        JSONObject productJson = obj.optJSONObject("product");
                        if (productJson != null) {
                            // optInt gives 0 for a missing or non-numeric quantity, so such lines
                            // fail the quantity check below.
                            int quantity = productJson.optInt("quantity");
                            String productId = productJson.optString("product_id");
                            if (quantity > 0 && !TextUtils.isEmpty(productId)) {
                                // A failure while building one entry is logged and the loop
                                // continues with the next line.
                                try {
                                    JSONObject item = new JSONObject();
                                    item.put("product_id", productId);
                                    item.put("num", quantity);
                                    jsonArray.put(item);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Collapses an empty array to null so callers need only a single null check.
        if (jsonArray == null || jsonArray.length() <= 0) {
            jsonArray = null;
        }
        return jsonArray;
    }

    /**
     * Resets every optional row, action button, the status button and the status hint to GONE, so
     * each showOrder call starts from a blank state. Without it, buttons from an earlier state
     * would stay visible after a reload, for example confirm-receipt after the order finishes.
     * Text contents, priceTextView and logisticsStatusTextView are not reset here.
     */
    private void hideAllViews() {
        logisticsLayout.setVisibility(View.GONE);
        totalPriceLayout.setVisibility(View.GONE);
        freightLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.GONE);
        buyTimeLayout.setVisibility(View.GONE);
        payTimeLayout.setVisibility(View.GONE);
        payTypeLayout.setVisibility(View.GONE);

        copyButton.setVisibility(View.GONE);
        refundButton.setVisibility(View.GONE);
        deliverButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        payButton.setVisibility(View.GONE);
        refuseButton.setVisibility(View.GONE);
        confirmRefundButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        buyAgainButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);

        statusButton.setVisibility(View.GONE);
        statusHintTextView.setVisibility(View.GONE);

        logisticsLayout.setVisibility(View.GONE);
    }

    /**
     * Takes the "data" object of the detail response and stores its "order" in the field. It then
     * applies exactly one branch, checked in this order: refund mode, finished, unpaid, unshipped,
     * shipped. When none matches, only the consignee and goods are filled in and every optional
     * row stays hidden.
     */
    private void showOrder(JSONObject result) {
        hideAllViews();
        JSONObject orderJson = result.optJSONObject("order");
        // Stored before the branches run so click handlers and DeliverOrderTask act on the order
        // that is now on screen.
        this.orderJson = orderJson;
        JSONObject shippingJson = orderJson.optJSONObject("shipping");
        JSONObject payInfo = orderJson.optJSONObject("payinfo");
        JSONObject payment = orderJson.optJSONObject("payment");
        JSONObject consignee = orderJson.optJSONObject("consignee");

        // The refund layout is used only when the screen was opened in "refund" mode; otherwise an
        // order with a refund in progress falls through to its status, payment or shipping branch.
        if (orderJson.optInt("refunds_status") > 0 && "refund".equals(extraData)) {
            copyButton.setVisibility(View.VISIBLE);
            totalPriceLayout.setVisibility(View.VISIBLE);
            freightLayout.setVisibility(View.VISIBLE);
            numberLayout.setVisibility(View.VISIBLE);
            buyTimeLayout.setVisibility(View.VISIBLE);
            statusButton.setVisibility(View.VISIBLE);
            totalPriceTextView.setText(orderJson.optString("total_amount"));
            freightTextView.setText(shippingJson.optString("cost_shipping"));
            numberTextView.setText(orderJson.optString("order_id"));
            // Server times are in seconds; multiplying the long by 1000 gives the millisecond
            // value passed to DateUtils.format. Example: 1500 seconds becomes 1,500,000 ms.
            long buyTime = orderJson.optLong("createtime") * 1000;
            buyTimeTextView.setText(DateUtils.format(buyTime, "yyyy-MM-dd HH:mm:ss"));

            // refunds_status 1, 2 and 3 set the requested, completed and refused texts. Any other
            // positive value shows only the common rows and leaves the status text from before.
            // Action buttons appear only when sale_type is the string "2".
            if (orderJson.optInt("refunds_status") == 1) {
                statusTextView.setText("订单状态：申请退款");
                statusButton.setText("买家申请退款，点击查看详情");
                if ("2".equals(orderJson.optString("sale_type"))) {
                    confirmRefundButton.setVisibility(View.VISIBLE);
                }
            } else if (orderJson.optInt("refunds_status") == 2) {
                statusTextView.setText("订单状态：退款完成");
                statusButton.setText("买家申请退款完成，点击查看详情");
                if ("2".equals(orderJson.optString("sale_type"))) {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            } else if (orderJson.optInt("refunds_status") == 3) {
                statusTextView.setText("订单状态：已拒绝退款");
                statusButton.setText("已拒绝买家申请退款，点击查看详情");
                if ("2".equals(orderJson.optString("sale_type"))) {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }

        } else if ("finish".equalsIgnoreCase(orderJson.optString("status"))) {
            /**订单完成：物流信息、价格、运费、订单编号、下单时间、支付时间、支付方式、再次购买、删除订单**/
            logisticsLayout.setVisibility(View.VISIBLE);
            // The status is compared case-insensitively, and this branch takes priority over the
            // pay_status and ship_status checks below.
            totalPriceLayout.setVisibility(View.VISIBLE);
            freightLayout.setVisibility(View.VISIBLE);
            numberLayout.setVisibility(View.VISIBLE);
            buyTimeLayout.setVisibility(View.VISIBLE);
            payTimeLayout.setVisibility(View.VISIBLE);
            payTypeLayout.setVisibility(View.VISIBLE);
            totalPriceTextView.setText(orderJson.optString("total_amount"));
            freightTextView.setText(shippingJson.optString("cost_shipping"));
            numberTextView.setText(orderJson.optString("order_id"));
            long buyTime = orderJson.optLong("createtime") * 1000;
            buyTimeTextView.setText(DateUtils.format(buyTime, "yyyy-MM-dd HH:mm:ss"));
            // last_modified is shown as the pay time; missing values become 0 through optLong.
            long payTime = orderJson.optLong("last_modified") * 1000;
            payTimeTextView.setText(DateUtils.format(payTime, "yyyy-MM-dd HH:mm:ss"));
            payTypeTextView.setText(payment.optString("app_name"));

            // Only the first entry of the logi array is shown, so the most recent logistics event
            // is expected to come first.
            JSONObject delivery = this.orderJson.optJSONObject("delivery");
            if (delivery != null) {
                // isNull is true both for a missing key and for JSON null, so either case shows
                // the placeholder text.
                logisticsNameTextView.setText(delivery.isNull("logi_name") ? "暂无物流公司" : delivery.optString("logi_name"));
                logisticsNumberTextView.setText(delivery.isNull("delivery_id") ? "暂无物流单号" : delivery.optString("delivery_id"));

                JSONArray jsonArray = delivery.optJSONArray("logi");
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject logJSON = jsonArray.optJSONObject(0);
                    if (logJSON != null) {
                        logisticsPositionTextView.setText(logJSON.optString("AcceptStation"));
                        logisticsTimeTextView.setText(logJSON.optString("AcceptTime"));
                        String text = logJSON.optString("Remark");
                        // optString turns a JSON null into the string "null", so that literal is
                        // checked as well as empty text before the remark row is shown.
                        if (!TextUtils.isEmpty(text) && !"null".equals(text)) {
                            logisticsStatusTextView.setVisibility(View.VISIBLE);
                            logisticsStatusTextView.setText(text);
                        } else {
                            logisticsStatusTextView.setVisibility(View.GONE);
                        }

                    }
                }
            }
            statusTextView.setText("订单状态：订单完成");


            // Purchase orders get buy-again. Otherwise delete appears when is_generation is true
            // or sale_type is "2", and the bonus text from import_money is shown whenever
            // sale_type is not "2".
            if (orderJson.optBoolean("is_purchase")) {
                buyAgainButton.setVisibility(View.VISIBLE);
            } else {

                if (orderJson.optBoolean("is_generation")) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else if (!orderJson.optBoolean("is_generation") && "2".equals(orderJson.optString("sale_type"))) {
                    deleteButton.setVisibility(View.VISIBLE);
                }

                if (!"2".equals(orderJson.optString("sale_type"))) {
                    // priceTextView is not cleared by hideAllViews, so its text stays as set by an
                    // earlier branch if a later reload takes a branch that does not write it.
                    priceTextView.setText(AppUtils.formatString("奖金: ", orderJson.optString("import_money")));
                }
            }

        } else if (orderJson.optInt("pay_status") == 0) {
            /**待付款：复制订单、价格、运费、订单编号、下单时间、关闭、付款**/
            copyButton.setVisibility(View.VISIBLE);
            // Reached only when status is not finish and pay_status is 0; a missing pay_status
            // also reads as 0 through optInt.
            freightLayout.setVisibility(View.VISIBLE);
            totalPriceLayout.setVisibility(View.VISIBLE);
            numberLayout.setVisibility(View.VISIBLE);
            buyTimeLayout.setVisibility(View.VISIBLE);
            totalPriceTextView.setText(orderJson.optString("total_amount"));
            freightTextView.setText(shippingJson.optString("cost_shipping"));
            numberTextView.setText(orderJson.optString("order_id"));
            long buyTime = orderJson.optLong("createtime") * 1000;
            buyTimeTextView.setText(DateUtils.format(buyTime, "yyyy-MM-dd HH:mm:ss"));

            statusTextView.setText("订单状态：待付款");


            // Purchase orders always get close; pay appears unless payinfo's pay_app_id equals the
            // string "offlinecard". Since opt returns an Object, a non-string value never matches
            // and so keeps the pay button.
            if (orderJson.optBoolean("is_purchase")) {
                closeButton.setVisibility(View.VISIBLE);
                if (payInfo == null || !"offlinecard".equals(payInfo.opt("pay_app_id"))) {
                    payButton.setVisibility(View.VISIBLE);
                }

            } else {
                // Other orders get close when sale_type is "2" or is_generation is true, and pay
                // only when is_generation is true and pay_app_id is not "offlinecard", or payinfo
                // is absent.
                if ("2".equals(orderJson.optString("sale_type"))) {
                    closeButton.setVisibility(View.VISIBLE);
                } else if (orderJson.optBoolean("is_generation")) {
                    closeButton.setVisibility(View.VISIBLE);
                }
                if (payInfo != null) {
                    if (!"offlinecard".equals(payInfo.opt("pay_app_id")) && orderJson.optBoolean("is_generation")) {
                        payButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (orderJson.optBoolean("is_generation")) {
                        payButton.setVisibility(View.VISIBLE);
                    }
                }

            }
        } else if (orderJson.optInt("ship_status") == 0) {
            /**待发货：复制订单按钮、价格、运费、订单编号、下单时间、支付时间、支付方式、退货/货款、发货**/
            copyButton.setVisibility(View.VISIBLE);
            // Reached when the order is paid but ship_status is 0; a missing ship_status also
            // counts as 0.
            totalPriceLayout.setVisibility(View.VISIBLE);
            freightLayout.setVisibility(View.VISIBLE);
            numberLayout.setVisibility(View.VISIBLE);
            buyTimeLayout.setVisibility(View.VISIBLE);
            payTimeLayout.setVisibility(View.VISIBLE);
            payTypeLayout.setVisibility(View.VISIBLE);
            totalPriceTextView.setText(orderJson.optString("total_amount"));
            freightTextView.setText(shippingJson.optString("cost_shipping"));
            numberTextView.setText(orderJson.optString("order_id"));
            long buyTime = orderJson.optLong("createtime") * 1000;
            buyTimeTextView.setText(DateUtils.format(buyTime, "yyyy-MM-dd HH:mm:ss"));
            long payTime = orderJson.optLong("last_modified") * 1000;
            payTimeTextView.setText(DateUtils.format(payTime, "yyyy-MM-dd HH:mm:ss"));
            payTypeTextView.setText(payment.optString("app_name"));

            statusTextView.setText("订单状态：待发货");

            // Purchase orders get no action buttons while waiting for delivery.
            if (orderJson.optBoolean("is_purchase")) {

            } else {
                // With sale_type "2" the refund and deliver buttons appear; otherwise only the
                // bonus text from import_money is shown.
                if ("2".equals(orderJson.optString("sale_type"))) {
                    refundButton.setVisibility(View.VISIBLE);
                    deliverButton.setVisibility(View.VISIBLE);
                } else {
                    priceTextView.setText(AppUtils.formatString("奖金: ", orderJson.optString("import_money")));
                }
            }

        } else if (orderJson.optInt("ship_status") == 1) {
            /**待收货：复制订单、物流信息、价格、运费、订单编号、下单时间、支付时间、支付方式、确认收货、查看物流**/
            copyButton.setVisibility(View.VISIBLE);
            // Reached only for ship_status 1; any other shipping value matches no branch.
            statusHintTextView.setVisibility(View.VISIBLE);

            totalPriceLayout.setVisibility(View.VISIBLE);
            freightLayout.setVisibility(View.VISIBLE);
            numberLayout.setVisibility(View.VISIBLE);
            buyTimeLayout.setVisibility(View.VISIBLE);
            payTimeLayout.setVisibility(View.VISIBLE);
            payTypeLayout.setVisibility(View.VISIBLE);

            logisticsLayout.setVisibility(View.VISIBLE);

            // auto_rtime and systime are both server seconds, so their difference is the time left
            // before automatic confirmation. Example: 1000 and 400 give 600 seconds, which
            // TimeUtils.formatCountdown formats ahead of the fixed suffix. Missing fields read as
            // 0.
            long remainingSeconds = orderJson.optLong("auto_rtime") - orderJson.optLong("systime");
            String time = TimeUtils.formatCountdown(remainingSeconds);
            statusHintTextView.setText(time + "自动确认收货");

            totalPriceTextView.setText(orderJson.optString("total_amount"));
            freightTextView.setText(shippingJson.optString("cost_shipping"));
            numberTextView.setText(orderJson.optString("order_id"));
            long buyTime = orderJson.optLong("createtime") * 1000;
            buyTimeTextView.setText(DateUtils.format(buyTime, "yyyy-MM-dd HH:mm:ss"));
            long payTime = orderJson.optLong("last_modified") * 1000;
            payTimeTextView.setText(DateUtils.format(payTime, "yyyy-MM-dd HH:mm:ss"));
            payTypeTextView.setText(payment.optString("app_name"));

            // Same logistics fill as in the finished branch: placeholders for null fields, and
            // only the first logi entry.
            JSONObject delivery = this.orderJson.optJSONObject("delivery");
            if (delivery != null) {
                logisticsNameTextView.setText(delivery.isNull("logi_name") ? "暂无物流公司" : delivery.optString("logi_name"));
                logisticsNumberTextView.setText(delivery.isNull("delivery_id") ? "暂无物流单号" : delivery.optString("delivery_id"));

                JSONArray jsonArray = delivery.optJSONArray("logi");
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject logJSON = jsonArray.optJSONObject(0);
                    if (logJSON != null) {
                        logisticsPositionTextView.setText(logJSON.optString("AcceptStation"));
                        logisticsTimeTextView.setText(logJSON.optString("AcceptTime"));
                        String text = logJSON.optString("Remark");
                        if (!TextUtils.isEmpty(text) && !"null".equals(text)) {
                            logisticsStatusTextView.setVisibility(View.VISIBLE);
                            logisticsStatusTextView.setText(text);
                        } else {
                            logisticsStatusTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Purchase orders can confirm receipt; other orders only get a status text, which
            // differs when sale_type is "2".
            if (orderJson.optBoolean("is_purchase")) {
                statusTextView.setText("订单状态：待收货");
                confirmButton.setVisibility(View.VISIBLE);

            } else {
                if ("2".equals(orderJson.optString("sale_type"))) {
                    statusTextView.setText("订单状态：已发货，等待买家确认");

                } else {
                    statusTextView.setText("订单状态：待收货");

                }
            }

        }

        // Consignee fields are filled whatever branch ran, including when none matched.
        personTextView.setText(consignee.optString("name"));
        addressTextView.setText(consignee.optString("addr"));
        phoneTextView.setText(consignee.optString("mobile"));

        // Rows are rebuilt from goods_items on each call. removeAllViews sits inside the check, so
        // a response without goods keeps the rows from the previous load.
        JSONArray goodsJsonArray = orderJson.optJSONArray("goods_items");
        if (goodsJsonArray != null && goodsJsonArray.length() > 0) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int index = 0; index < goodsJsonArray.length(); index++) {
                list.add(goodsJsonArray.optJSONObject(index));
            }

            // The adapter only builds the rows; it is not attached to any list view, and each row
            // is created fresh because convertView is null.
            BaseAdapter adapter = new GoodsAdapter(list);
            goodsListLayout.removeAllViews();
            for (int i = 0; i < list.size(); i++) {
                goodsListLayout.addView(adapter.getView(i, null, null));
            }
        }

    }

    /**
     * Wraps the goods objects and inflates item_shop_order_details_goods for each, filling it from
     * the item's product object. getItem and getItemAt both index the backing list directly.
     */
    private class GoodsAdapter extends BaseAdapter {
        private List<JSONObject> items;

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public GoodsAdapter(List<JSONObject> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public JSONObject getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: a new row stores its holder as the view tag, and a passed-in
            // convertView reuses that tag instead of looking the views up again.
            GoodsViewHolder holder;
            if (convertView == null) {
                holder = new GoodsViewHolder();
                convertView = inflater.inflate(R.layout.item_shop_order_details_goods, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.shop_orders_goods_icon);
                holder.priceText = (TextView) convertView.findViewById(R.id.shop_orders_goods_price);
                holder.quantityText = (TextView) convertView.findViewById(R.id.shop_orders_goods_quantity);
                holder.titleText = (TextView) convertView.findViewById(R.id.shop_orders_goods_title);
                convertView.setTag(holder);
            } else {
                holder = (GoodsViewHolder) convertView.getTag();
            }
            // A non-object entry in goods_items becomes null in the list and produces a row that
            // keeps the layout's default contents.
            JSONObject item = getItemAt(position);
            if (item != null) {
                JSONObject productJson = item.optJSONObject("product");
                if (productJson != null) {
                    loadImage(holder.icon, productJson.optString("thumbnail_pic_src"));
                    // Price gets a "￥" prefix and quantity an "x" prefix; both are read with
                    // optString, so missing values show as just the prefix.
                    holder.priceText.setText("￥" + productJson.optString("price"));
                    holder.titleText.setText(productJson.optString("name"));
                    holder.quantityText.setText("x" + productJson.optString("quantity"));
                }
            }
            return convertView;

        }


        class GoodsViewHolder {
            private ImageView icon;
            private TextView titleText;
            private TextView priceText;
            private TextView quantityText;
        }
    }

    /**
     * Fetches the order detail for the orderId field. The response is applied only when
     * AppUtils.checkResult accepts it and a "data" object is present; parse errors are logged and
     * leave the screen as it was.
     */
    class OrderDetailTask implements RequestHandler {
        @Override
        public void handleResponse(String jsonString) {
            try {
                JSONObject ret = new JSONObject(jsonString);
                if (AppUtils.checkResult(activity, ret)) {
                    JSONObject data = ret.optJSONObject("data");
                    if (data != null) {
                        showOrder(data);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Calls mobileapi.member.orderdetail with the id taken from the launching Intent.
            ApiRequest request = new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.member.orderdetail");
            request.addParam("order_id", orderId);
            return request;
        }
    }

    /**
     * The dialog is built on the first call and cached; later calls toggle it, dismissing it if
     * showing and otherwise showing it again with its previous spinner state. Building it assigns
     * deliverNumberText, wires the delivery mode radios, scan image, cancel and submit buttons,
     * and starts the courier list request.
     */
    public void showDeliverDialog() {
        if (deliverDialog != null) {
            if (deliverDialog.isShowing()) {
                deliverDialog.dismiss();

            } else {
                deliverDialog.show();
            }
        } else {
            deliverDialog = new Dialog(this.activity, R.style.main_dialog);
            deliverDialog.setCancelable(false);
            View contentView = this.activity.getLayoutInflater()
                    .inflate(R.layout.item_order_deliver, null);
            final RadioGroup group = (RadioGroup) contentView.findViewById(R.id.radiogroup_order_rg);
            final RadioButton radioButton = (RadioButton) contentView.findViewById(R.id.raido_logistics);
            final LinearLayout logisticsLayout = (LinearLayout) contentView.findViewById(R.id.raido_deliver_need_linear);
            final LinearLayout noLogisticsLayout = (LinearLayout) contentView.findViewById(R.id.raido_deliver_no_need_linear);
            deliverNumberText = (TextView) contentView
                    .findViewById(R.id.order_deliver_number_text);
            final NiceSpinner spinner = (NiceSpinner) contentView
                    .findViewById(R.id.order_deliver_spinner);
            // The logistics radio is clicked before the change listener is set, so at build time
            // the two layouts keep the visibility from the XML. Later clicks in cancel and submit
            // go through the listener.
            radioButton.performClick();
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Which of the two layouts is visible serves as the delivery mode that the
                    // submit handler reads.
                    switch (checkedId) {
                        case R.id.raido_logistics:
                            logisticsLayout.setVisibility(View.VISIBLE);
                            noLogisticsLayout.setVisibility(View.GONE);
                            break;
                        case R.id.raido_no_logistics:
                            logisticsLayout.setVisibility(View.GONE);
                            noLogisticsLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });
            // The scan image starts CaptureActivity with request code 0, and onActivityResult puts
            // its result into deliverNumberText.
            contentView.findViewById(R.id.order_deliver_number_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, CaptureActivity.class);
                    startActivityForResult(intent, 0);
                }
            });

            contentView.findViewById(R.id.order_deliver_cancel)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel clears the number and selects the logistics option again
                            // before dismissing; the spinner's state is kept.
                            deliverNumberText.setText("");
                            if (deliverDialog != null) {
                                radioButton.performClick();
                                deliverDialog.dismiss();
                            }
                        }
                    });
            contentView.findViewById(R.id.order_deliver_submit)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The spinner's hint text is used as the courier id. Both empty-field
                            // checks apply only in logistics mode, and each stops the submit after
                            // focusing the missing field.
                            String corpId = spinner.getHint().toString();
                            String logiNo = deliverNumberText.getText().toString();
                            if (TextUtils.isEmpty(corpId) && logisticsLayout.getVisibility() == View.VISIBLE) {
                                AppUtils.showToast(activity, "物流公司不能为空");
                                spinner.requestFocus();
                                return;
                            }
                            if (TextUtils.isEmpty(logiNo) && logisticsLayout.getVisibility() == View.VISIBLE) {
                                AppUtils.showToast(activity, "物流单号不能为空");
                                deliverNumberText.requestFocus();
                                return;
                            }
                            // Without logistics, empty strings are passed, and DeliverOrderTask
                            // omits empty values from the request.
                            if (logisticsLayout.getVisibility() == View.VISIBLE) {
                                AppUtils.execute(new RequestTask(), new DeliverOrderTask(logiNo, corpId));

                            } else {
                                AppUtils.execute(new RequestTask(), new DeliverOrderTask("", ""));
                            }

                            // The dialog is reset and dismissed right after the request is sent,
                            // before any response; success or failure is reported by
                            // DeliverOrderTask.
                            deliverNumberText.setText("");
                            if (deliverDialog != null) {
                                radioButton.performClick();
                                deliverDialog.dismiss();
                            }
                        }
                    });
            // The courier list is requested once per dialog build, and the spinner is filled
            // asynchronously when it returns.
            AppUtils.execute(new RequestTask(), new DeliverCorpTask(spinner));

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            deliverDialog.setContentView(contentView);
            // Centers the window and applies dialogWidth as its width before the show animation is
            // set.
            Window dialogWindow = deliverDialog.getWindow();
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);
            layoutParams.width = dialogWidth;
            dialogWindow.setAttributes(layoutParams);
            dialogWindow.setWindowAnimations(R.style.tax_dialog_animstyle);
            WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
            attributes.x = 0;
            attributes.y = activity.getWindowManager().getDefaultDisplay().getHeight();
            deliverDialog.show();

        }

    }

    /**
     * Loads the courier list into the spinner passed in at build time. An empty, rejected or
     * unparsable response leaves the spinner unchanged, and exceptions are discarded.
     */
    private class DeliverCorpTask implements RequestHandler {
        private NiceSpinner spinner;

        public DeliverCorpTask(NiceSpinner spinner) {
            this.spinner = spinner;
        }

        @Override
        public void handleResponse(String jsonString) {
            try {
                JSONObject ret = new JSONObject(jsonString);
                if (AppUtils.checkResult(activity, ret)) {
                    JSONArray data = ret.optJSONArray("data");
                    if (data != null && data.length() > 0) {
                        List<JSONObject> list = new ArrayList<JSONObject>();
                        for (int i = 0; i < data.length(); i++) {
                            // optJSONObject gives null for a non-object entry, and such nulls are
                            // added to the spinner's list as they are.
                            list.add(data.optJSONObject(i));
                        }
                        spinner.setItems(list);
                    }
                }

            } catch (Exception e) {
            }
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.order.get_dlycorp");
        }
    }

    /**
     * 确认发货
     */
    private class DeliverOrderTask implements RequestHandler {
        /**
         * Logistics number and courier id from the deliver dialog; both are empty strings when no
         * logistics is chosen.
         */
        private String logiNo;
        private String corpId;

        public DeliverOrderTask(String logiNo, String corpId) {
            this.logiNo = logiNo;
            this.corpId = corpId;

        }

        @Override
        public void handleResponse(String jsonString) {
            // Hides the loading indicator before parsing, so it is cleared even when the response
            // is rejected or invalid.
            hideLoading();
            try {
                JSONObject ret = new JSONObject(jsonString);
                if (AppUtils.checkResult(activity, ret)) {
                    AppUtils.showToast(activity, "发货成功");
                    // Reloads the detail so the shipped state and its logistics rows replace the
                    // waiting-for-delivery layout.
                    loadOrderDetail();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // The order id is read from orderJson when the request is built, and logi_no and
            // corp_id are sent only when not empty.
            ApiRequest request = new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.order.godelivery");
            request.addParam("order_id", orderJson.optString("order_id"));
            if (!TextUtils.isEmpty(logiNo)) {
                request.addParam("logi_no", logiNo);
            }
            if (!TextUtils.isEmpty(corpId)) {
                request.addParam("corp_id", corpId);
            }
            return request;
        }
    }

    /**
     * 取消订单
     */
    private class CancelOrderTask implements RequestHandler {
        private String orderId;

        /**
         * Takes the id read from orderJson when the confirmation was accepted, not the Intent's
         * orderId.
         */
        public CancelOrderTask(String orderId) {
            this.orderId = orderId;
        }

        /**
         * On success the screen is finished instead of reloaded, since it would only show the
         * closed order.
         */
        @Override
        public void handleResponse(String jsonString) {
            hideLoading();
            try {
                JSONObject ret = new JSONObject(jsonString);
                if (AppUtils.checkResult(activity, ret)) {
                    AppUtils.showToast(activity, "订单关闭成功");
                    activity.finish();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public ApiRequest buildRequest() {
            ApiRequest request = new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.order.docancel");
            request.addParam("order_id", orderId);
            return request;
        }
    }

    /**
     * Sends mobileapi.order.dofinish for the given id. On success it reloads the detail, which
     * then shows the finished layout; rejected or unparsable responses are discarded.
     */
    private class FinishOrderTask implements RequestHandler {
        private String orderId;

        public FinishOrderTask(String orderId) {
            this.orderId = orderId;
        }

        @Override
        public void handleResponse(String jsonString) {
            try {
                JSONObject ret = new JSONObject(jsonString);
                if (AppUtils.checkResult(activity, ret)) {
                    AppUtils.showToast(activity, "确认收货成功");
                    loadOrderDetail();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public ApiRequest buildRequest() {
            ApiRequest request = new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.order.dofinish");
            request.addParam("order_id", orderId);
            return request;
        }
    }


    /**
     * Sends mobileapi.order.dodelete for the given id and, on success, finishes the screen, since
     * the deleted order can no longer be shown.
     */
    private class DeleteOrderTask implements RequestHandler {
        private String orderId;

        public DeleteOrderTask(String orderId) {
            this.orderId = orderId;
        }

        @Override
        public void handleResponse(String jsonString) {
            hideLoading();
            try {
                JSONObject ret = new JSONObject(jsonString);
                if (AppUtils.checkResult(activity, ret)) {
                    AppUtils.showToast(activity, "订单删除成功");
                    activity.finish();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public ApiRequest buildRequest() {
            ApiRequest request = new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.order.dodelete");
            request.addParam("order_id", orderId);
            return request;
        }
    }


    /**
     * Adds the given entries to the cart in one request. Success only shows a toast and the screen
     * stays on the order.
     */
    private class BuyAgainTask implements RequestHandler {
        private JSONArray items;

        public BuyAgainTask(JSONArray items) {
            this.items = items;
        }

        @Override
        public void handleResponse(String jsonString) {
            hideLoading();
            try {
                JSONObject ret = new JSONObject(jsonString);
                if (AppUtils.checkResult(activity, ret)) {
                    AppUtils.showToast(activity, "再次购买成功,已加入购物车");
                }
            } catch (Exception e) {
            }
        }

        @Override
        public ApiRequest buildRequest() {
            ApiRequest request = new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.cart.batch_add_cart");
            // The array is sent as one JSON string parameter, for example
            // [{"product_id":"12","num":2}] for a single line bought twice.
            request.addParam("goods", items.toString());
            return request;
        }
    }
}
