/*
 * Runs an order-confirmation screen. It reads the cart snapshot from the launching intent and
 * lists the goods under a receiver header, with invoice, memo and payment/totals footers, then
 * asks the server for payment options and cart totals. Submitting checks the member, address and
 * optional real-name state, then chains asynchronous tasks: order creation, a payment request, and
 * either a hand-off to a third-party payment service or a direct result. Fields such as
 * selectedPayment, addressInfo, memberInfo, cartTotalData and orderTid are shared state; clicks,
 * activity results and task callbacks write them, and the request builders read them. Each outcome
 * of a submission that reaches the server ends in showPaymentResult, which opens the result
 * screen.
 */
package app.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gzerp.R;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.qianseit.westore.AgentApplication;
import com.qianseit.westore.AppHelper;
import com.qianseit.westore.UserSession;
import com.qianseit.westore.activity.AgentActivity;
import com.qianseit.westore.bean.acco.UserInfoBean;
import com.qianseit.westore.ui.CustomDialog;
import com.qianseit.westore.ui.PayPasswordDialog;

import api.ApiClient;
import api.ApiRequest;
import api.ApiTask;
import common.BaseFragment;
import common.PayResult;
import payment.Alipay;
import payment.WxPay;
import task.PayPasswordTask;
import util.AreaUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderFragment extends BaseFragment {

	/**
	 * Request code for the payment-result screen. onActivityResult checks it before its generic
	 * RESULT_OK/null-data guard, so a RESULT_OK from that screen finishes this activity and passes
	 * RESULT_OK back to its caller.
	 */
	private final int requestPaymentDone = 0x0100;

    /**
     * Request codes for child screens; onActivityResult dispatches on them. The requestCoupon
     * result carries the real-name verification flag and the identity fields.
     */
    private final int requestAddress = 0x1000;
    private final int requestInvoice = 0x1002;
    private final int requestReserved = 0x1003;
    private final int requestMember = 0x1006;
    private final int requestCoupon = 0x1007;

    /**
     * What-code posted to messageHandler to redraw the identity row from cardNum.
     */
    private final int msgIdentityUpdate = 0x1008;

    private View addressHeaderView;
    private View invoiceView;
    private View bottomView;

    private View memoLayout;
    private EditText memoEdit;

    private ListView goodsListView;
    
    /**
     * Cart lines copied from the intent's goods array in onCreate and read by OrderItemAdapter;
     * each entry is expected to hold obj_items.products[0].
     */
    private ArrayList<JSONObject> goodsList = new ArrayList<JSONObject>();
    /**
     * Set only by itemClickListener. It stays null until the payment list loads and its first row
     * is auto-clicked, and it decides the deposit branch and the payment part of
     * buildOrderRequest.
     */
    private JSONObject selectedPayment = null;
    /**
     * Data object from the last successful cart.total response. Null means totals were never
     * loaded, so onResume fetches them and verifyAndPay does nothing.
     */
    private JSONObject cartTotalData = null;

    /**
     * The whole intent JSON, kept so buildOrderRequest can send its md5_cart_info.
     */
    private JSONObject orderInfo = null;
    private JSONObject invoiceInfo = null;
    private JSONObject memberInfo = null;
    private JSONObject addressInfo = null;
    /**
     * First entry of the intent's shippings array, or null when that array is missing or empty.
     */
    private JSONObject shippingInfo = null;
    /**
     * Sent verbatim as isfastbuy; defaults to "false" when the extra is missing or empty.
     */
    private String isFastBuy = "false";
    
    /**
     * Order id returned by order creation. A non-empty value lets onResume query the order's
     * status after a WeChat payment.
     */
    private String orderTid = "";
    /**
     * From trigger_tax in the intent data; decides whether the invoice footer is added.
     */
    private boolean triggerTax = false;
    /**
     * Read by showPaymentResult to choose between the paid and unpaid result states.
     */
    private boolean paySuccess = false;

    /**
     * Always two decimals, e.g. 12.5 becomes "12.50".
     */
    private DecimalFormat priceFormat = new DecimalFormat("0.00");
    
    /**
     * When usePoints is true, buildOrderRequest sends pointsAmount as the point parameter.
     */
    private boolean usePoints;
    private int pointsAmount;
    /**
     * sale_type of the first goods line, sent with the order only when non-empty.
     */
    private String saleType;
    /**
     * Set by messageHandler from cardNum and by the requestCoupon result; it blocks submission
     * only while realNameEnabled is true.
     */
    private boolean realNameVerified = false;
    boolean realNameEnabled = false;
    private TextView identityText;
    private ImageView identityIcon;
    private RelativeLayout identityItem;
    /**
     * From the intent. When true, the member is the logged-in user built by buildMemberInfo and
     * the member picker is hidden; it is also forwarded to the result screen.
     */
    private boolean detailType;
    private String pendingText;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		titleBar.setTitle(R.string.confirm_order_title);
		try {
			Intent intent = activity.getIntent();
            isFastBuy = intent.getStringExtra("com.qianseit.westore.EXTRA_VALUE"); 
            if(TextUtils.isEmpty(isFastBuy)) {
                isFastBuy = "false";
            }
            String dataString = intent.getStringExtra("com.qianseit.westore.EXTRA_DATA");
            JSONObject jsonObject = new JSONObject(dataString);
            // optBoolean yields false when trigger_tax is absent, so the invoice footer is left
            // out by default.
            triggerTax = jsonObject.optBoolean("trigger_tax");
            JSONArray shipArray = jsonObject.optJSONArray("shippings");
            // Only the first shipping entry is used, here and in both request builders.
            if(null != shipArray && shipArray.length() > 0) {
            	this.shippingInfo = shipArray.getJSONObject(0);
            }
            
            JSONArray goodsArray = jsonObject.optJSONArray("goods");
		    for(int i=0, len=goodsArray.length();i<len;i++) {
		    	goodsList.add(goodsArray.getJSONObject(i));
		    }
            // The sale type comes from the first line only; an empty goods list leaves saleType
            // null, and the order then omits it.
            if (goodsList.size() > 0) { saleType = goodsList.get(0).optString("sale_type"); }
		    orderInfo = jsonObject;
		    detailType = intent.getBooleanExtra("com.qianseit.westore.EXTRA_DETAIL_TYPE", false);

		} catch (Exception e) {
			activity.finish();
		}
	}

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        if(!TextUtils.isEmpty(orderTid) && AppHelper.getBooleanPref(activity, "WXPayResult", false)) {
            AppHelper.savePref(activity, "WXPayResult", false);
            AppHelper.executeTasks(new ApiClient(), new ApiTask[]{new OrderDetailCallback()});
        } else if(null == this.cartTotalData) {
        	AppHelper.executeTasks(new ApiClient(), new ApiTask[]{new CartTotalCallback()});
        }
    }
       
	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.initView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_confirm_order, null);
		
		findView(R.id.confirm_order_checkout)
		.setOnClickListener(this);

        findView(R.id.confirm_order_promotion_img)
        .setOnClickListener(this);

        findView(R.id.confirm_order_pay_state_ok)
        .setOnClickListener(this);

        goodsListView = (ListView) findView(android.R.id.list);
        identityText = (TextView) findView(R.id.member_identity_name);
        identityIcon = (ImageView) findView(R.id.member_identity_image);
        identityItem = (RelativeLayout) findView(R.id.my_identity_item_rel);
        // The identity row stays hidden unless realNameEnabled is true.
        if (!realNameEnabled) {
            identityItem.setVisibility(View.GONE);
        }
        addressHeaderView = findView(R.id.confirm_order_address);
        addressHeaderView.findViewById(R.id.my_address_book_item_member).setOnClickListener(this);
        // Detail mode fixes the member to the logged-in user and fetches that member's receivers.
        // buildMemberInfo sets no card_num, so cardNum becomes "" and the posted update marks the
        // identity as unverified.
        if(detailType) {
            addressHeaderView.findViewById(R.id.my_address_book_item_member).setVisibility(View.GONE);
            memberInfo = buildMemberInfo();
            ((TextView) addressHeaderView.findViewById(R.id.member_name_item_tv)).setText(memberInfo.optString("name"));
            AppHelper.executeTasks(new ApiClient(), new ApiTask[]{new MemberReceiverCallback()});

            cardNum = memberInfo.optString("card_num");
            realName = memberInfo.optString("real_name");
            messageHandler.sendEmptyMessage(msgIdentityUpdate);
        } else {
            addressHeaderView.findViewById(R.id.my_address_book_item_member).setVisibility(View.VISIBLE);
        }
        invoiceView = inflater.inflate(R.layout.fragment_confirm_order_express_item, null);
        ((TextView) invoiceView.findViewById(R.id.confirm_order_express_title)).setText(R.string.invoice_info);
        ((TextView) invoiceView.findViewById(R.id.confirm_order_express_message)).setText(R.string.invoice_type_null);

        bottomView = inflater.inflate(R.layout.confirm_order_bottomview_new, null);
        memoLayout = findView(R.id.confirm_order_memo_layout);
        memoEdit   = (EditText) findView(R.id.confirm_order_memo);

        AppHelper.adaptView(addressHeaderView);
        AppHelper.adaptView(memoLayout);
        AppHelper.adaptView(bottomView);

        // Header and memo views come from the inflated layout, so their params are rebuilt as
        // AbsListView.LayoutParams with the same width and height, the type a ListView child uses.
        addressHeaderView.setLayoutParams(new AbsListView.LayoutParams(addressHeaderView.getLayoutParams()));
        memoLayout.setLayoutParams(new AbsListView.LayoutParams(memoLayout.getLayoutParams()));
        // A view can have only one parent, so the header and memo are detached from the inflated
        // layout before the ListView takes them.
        AppHelper.removeFromParent(addressHeaderView);
        AppHelper.removeFromParent(memoLayout);

        goodsListView.addHeaderView(addressHeaderView);
        if(triggerTax) {
            goodsListView.addFooterView(invoiceView);
        }

        goodsListView.addFooterView(memoLayout);
        goodsListView.addFooterView(bottomView);

        identityItem.setOnClickListener(this);
        addressHeaderView.setOnClickListener(this);
        invoiceView.setOnClickListener(this);
        bottomView.findViewById(R.id.confirm_order_submit).setOnClickListener(this);
        
        // The first call shows the empty-address placeholder; in detail mode memberInfo is already
        // set, so it also requests totals.
        refreshAddress();
        
        // Headers and footers are added before setAdapter, because older platform ListViews only
        // accept header views before an adapter is set.
        goodsListView.setAdapter(new OrderItemAdapter());
        
        ((TextView) invoiceView.findViewById(R.id.confirm_order_express_title)).setText(R.string.confirm_order_invoice);
        
        // SelectPaymentCallback fills the payment rows and auto-selects the first one.
        AppHelper.executeTasks(new ApiClient(), new ApiTask[]{new SelectPaymentCallback()});
	}
	
	@Override
	public void handleMessage(int id, Message msg) {
        switch (msg.what) {
            case 1: {
                PayResult payResult = new PayResult((String) msg.obj);
                payResult.getResult();

                String resultStatus = payResult.getResultStatus();

                // resultStatus 为“9000”表示支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(activity, "\u652f\u4ed8\u6210\u529f", Toast.LENGTH_SHORT).show();
                    paySuccess = true;
                } else {
                    // "8000"表示支付结果确认中
                    if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(activity, "\u652f\u4ed8\u7ed3\u679c\u786e\u8ba4\u4e2d", Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他值视为支付失败
                        Toast.makeText(activity, "\u652f\u4ed8\u5931\u8d25", Toast.LENGTH_SHORT).show();
                        paySuccess = false;
                    }
                }
                showPaymentResult();
                break;

            }
            default:
                break;
        }
	}

    private void refreshAddress() {
        // INVISIBLE rather than GONE keeps the header's height fixed whether or not an address is
        // shown. Whenever a member is set, totals are fetched again, because cart.total sends both
        // the address and the member.
        boolean noAddress = (null == addressInfo);
        if(memberInfo != null) {
            AppHelper.executeTasks(new ApiClient(), new ApiTask[]{new CartTotalCallback()});
        }
        addressHeaderView.findViewById(R.id.my_address_book_item_name).setVisibility(noAddress ? View.INVISIBLE : View.VISIBLE);
        addressHeaderView.findViewById(R.id.my_address_book_item_phone).setVisibility(noAddress ? View.INVISIBLE : View.VISIBLE);
        addressHeaderView.findViewById(R.id.my_address_book_item_address).setVisibility(noAddress ? View.INVISIBLE : View.VISIBLE);
        addressHeaderView.findViewById(R.id.my_address_book_item_emptyview).setVisibility(noAddress ? View.VISIBLE : View.INVISIBLE);
        addressHeaderView.findViewById(R.id.my_address_book_item_arrow).setVisibility(View.VISIBLE);
        // The address line is the area's display name, a space, then the street address.
        if(null != addressInfo) {
        	((TextView) addressHeaderView.findViewById(R.id.my_address_book_item_address)).setText(
	                    AreaUtil.toDisplayName(addressInfo.optString("area"))
                        + " " + addressInfo.optString("addr"));
			((TextView) addressHeaderView.findViewById(R.id.my_address_book_item_phone)).setText(
	                    addressInfo.optString("mobile"));
			((TextView) addressHeaderView.findViewById(R.id.my_address_book_item_name)).setText(
							    			    "\u6536\u8d27\u4eba\uff1a" + addressInfo.optString("name"));
		}
    }
    
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.my_address_book_item_member) {
			startActivityForResult(
				AgentActivity.createIntent(activity, 1551)
						,requestMember);
		} else if(v.getId() == R.id.my_identity_item_rel) {
            if (memberInfo != null){
                if (TextUtils.isEmpty(memberInfo.optString("fx_mem_id"))) {
                    memberInfo.optString("cs_mem_id");
                }
            } else {
                AppHelper.showToast(activity, R.string.confirm_order_member_empty);
            }
        } else if(null == memberInfo) {
            checkOrderReady();
        } else if(v==addressHeaderView) {
			// The address picker receives the current address JSON (or an empty string) and the
			// member JSON, and its result arrives under requestAddress.
			startActivityForResult(
					AgentActivity.createIntent(activity, 512)
                            .putExtra("com.qianseit.westore.EXTRA_VALUE", true)
                            .putExtra("old_address", null == addressInfo ? "" : addressInfo.toString())
                            .putExtra("MemberInfo", memberInfo.toString())
                     ,requestAddress);
		} else if(v==invoiceView) {
			// The invoice screen receives the existing invoice JSON, or null when none is chosen
			// yet.
			startActivityForResult(
					AgentActivity.createIntent(activity, 1536)
							.putExtra("com.qianseit.westore.EXTRA_DATA", null == invoiceInfo ? null : invoiceInfo.toString())
						,requestInvoice);
		} else if(v.getId() == R.id.confirm_order_checkout ||
				  v.getId() == R.id.confirm_order_submit ) {
            // Shows a single message; a missing address takes precedence over missing real-name
            // verification.
            if(null == addressInfo || null == memberInfo || (realNameEnabled && !realNameVerified)) {
                if (null == addressInfo) {
                    AppHelper.showAlert(activity, R.string.confirm_order_address_empty);
                } else if(realNameEnabled && !realNameVerified) {
                    AppHelper.showToastText(activity, "\u6ca1\u6709\u5b9e\u540d\u9a8c\u8bc1");
                    identityItem.setFocusable(true);
                } else if(null == memberInfo) {
                    AppHelper.showAlert(activity, R.string.confirm_order_member_empty);
                }

            } else {
                // Deposit payments need a pay password. If one is set, verifyAndPay prompts for
                // it; otherwise a screen to set one opens under code 10002, which matches no
                // handled request code, so submission resumes only when the user taps submit
                // again.
                if(selectedPayment != null &&
                        "deposit".equals(selectedPayment.optString("app_rpc_id"))) {
                    if(UserInfoBean.UserInfo.isVerify_pay_password()) {
                        verifyAndPay();
                    } else {
                        startActivityForResult(AgentActivity.createIntent(activity, 279), 10002);
                    }
                } else {
                    // Other payment methods go straight to order creation. A null request means
                    // building failed and checkOrderReady has already shown the reason.
                    ApiRequest apiRequest = buildOrderRequest();
                    if (null != apiRequest) {
                        AppHelper.executeTasks(new ApiClient(), new ApiTask[]{new PreorderCallback(apiRequest)});
                    }
                }
            }
            return;
		} else if (v.getId() == R.id.confirm_order_pay_state_ok) {
			activity.finish();
		} else if (v.getId() == R.id.confirm_order_promotion_img ||
                v.getId() == R.id.confirm_order_coupon ||
				   v.getId() == R.id.confirm_order_express_fees){
			// The promotion dialog opens only when loaded totals hold a non-null pmt_order_info,
			// which is rendered as HTML.
			if (null != this.cartTotalData && !this.cartTotalData.isNull("pmt_order_info")) {
				final CustomDialog dialog = new CustomDialog(activity);
				dialog.setTitle("\u4f18\u60e0\u4fe1\u606f");
				dialog.setMessage(Html.fromHtml(this.cartTotalData.optString("pmt_order_info")));
				dialog.setPositiveButton(getString(R.string.ok),new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setCancelable(true).setCanceledOnTouchOutside(true).show();
			}			
		} else {
		    super.onClick(v);
        }
	}

    /**
     * Identity fields sent as cardnum and cname when realNameEnabled is true; messageHandler
     * treats any non-empty cardNum as verified.
     */
    String cardNum;
    String realName;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if(Activity.RESULT_OK == resultCode && requestCode == requestPaymentDone) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else if(Activity.RESULT_OK != resultCode || data == null) {
			return;
		}
		try {
		// A new address is shown at once and totals are requested, since freight and discounts may
		// depend on it.
		if (requestCode == requestAddress) {
			String extraData = data.getStringExtra("com.qianseit.westore.EXTRA_DATA");
			addressInfo = new JSONObject(extraData);
			refreshAddress();
            if(addressInfo != null) {
                AppHelper.executeTasks(new ApiClient(), new ApiTask[]{new CartTotalCallback()});
            }
		} else if (requestCode == requestInvoice) {
			String extraData = data.getStringExtra("com.qianseit.westore.EXTRA_DATA");
            // The inner try makes a missing or unparseable invoice clear invoiceInfo and restore
            // the placeholder text, so a stale invoice is not sent with the order.
            try {
                invoiceInfo = new JSONObject(extraData);
                ((TextView) invoiceView.findViewById(R.id.confirm_order_express_message)).setText(
                        invoiceInfo.optString("dt_name") + "\n" + invoiceInfo.optString("detail"));
            } catch (Exception e) {
                invoiceInfo = null;
                ((TextView) invoiceView.findViewById(R.id.confirm_order_express_message)).setText(R.string.invoice_type_null);
            }
		} else if(requestCode == requestMember) {
			String extraData = data.getStringExtra("com.qianseit.westore.EXTRA_DATA");
			// Name, receiver list and totals are refreshed only for a member with a non-empty
			// member_id. The identity row is redrawn in either case from whatever cardNum holds.
			memberInfo = new JSONObject(extraData);
			if(memberInfo != null && !TextUtils.isEmpty(memberInfo.optString("member_id"))) {
				((TextView) addressHeaderView.findViewById(R.id.member_name_item_tv)).setText(memberInfo.optString("name"));
				runTasks(new ApiTask[]{new MemberReceiverCallback(),new CartTotalCallback()});
                cardNum = memberInfo.optString("card_num");
                realName = memberInfo.optString("real_name");
            }
            messageHandler.sendEmptyMessage(msgIdentityUpdate);
        } else if(requestCode == requestCoupon) {
            // The boolean extra is the verification result; only when it is true are the card
            // number and real name read from the two other extras.
            realNameVerified = data.getBooleanExtra("com.qianseit.westore.EXTRA_DATA", false);
            if(realNameVerified) {
                cardNum = data.getStringExtra("com.qianseit.westore.COUPON_DATA");
                realName = data.getStringExtra("com.qianseit.westore.EXTRA_DETAIL_TYPE");
                if(memberInfo.optString("fx_mem_id").equals(AgentApplication.getUserSession(activity).getMemberId())) {

                }
                messageHandler.sendEmptyMessage(msgIdentityUpdate);
            }
        }
        } catch(Exception e) {
		
		}
	}

	private void showPaymentResult(){
		// Opens the result screen in the "shipping" state when paid and in the "paying" state
		// otherwise; its RESULT_OK is handled under requestPaymentDone.
		if (paySuccess) {
            startActivityForResult(AgentActivity.createIntent(activity, 1550).putExtra("com.qianseit.westore.EXTRA_DETAIL_TYPE", detailType).putExtra("com.qianseit.westore.EXTRA_VALUE", "shipping"), requestPaymentDone);
            
		} else {
            startActivityForResult(AgentActivity.createIntent(activity, 1550).putExtra("com.qianseit.westore.EXTRA_DETAIL_TYPE", detailType).putExtra("com.qianseit.westore.EXTRA_VALUE", "paying"), requestPaymentDone);
		}
        //如有保存的批量商品数据且属于当前用户，则批量加入购物车
        String batchGoodsStr = AppHelper.getStringPref(activity, "com.qianseit.westore.STROE_DELETE_GOODS", null);
        // The saved batch is "<memberId>=<goods>", e.g. "42=..." splits into "42" and the goods
        // text. The preference is cleared whoever owns it, but the goods are re-added to the cart
        // only for the current member. Only the text between the first and second '=' is sent.
        if(!TextUtils.isEmpty(batchGoodsStr) && batchGoodsStr.indexOf("=") != -1) {
            String[] batchArray = batchGoodsStr.split("=");
            AppHelper.savePref(activity, "com.qianseit.westore.STROE_DELETE_GOODS", "");
            if(TextUtils.equals(batchArray[0], AgentApplication.getUserSession(activity).getMemberId())) {
                showLoading();
                new ApiClient().execute(new ApiTask[]{new BatchAddCartCallback(batchArray[1])});
            }
        }
	}

	private ApiRequest buildOrderRequest() {
		// Requires selectedPayment and addressInfo. If either is null, dereferencing it throws,
		// checkOrderReady shows the first missing item, and null is returned. For example, with no
		// payment option loaded, the alert asks for a payment method.
		try {
			JSONObject payment = new JSONObject();
			payment.put("pay_app_id", selectedPayment.optString("app_id"));
            payment.put("app_pay_type", selectedPayment.optString("app_pay_type"));
            payment.put("payment_name", selectedPayment.optString("app_display_name"));
            JSONObject address = new JSONObject();
			address.put("addr_id", addressInfo.optString("addr_id"));
			address.put("area", AppHelper.getAddressArea(addressInfo));
            if(realNameEnabled) {
                address.put("cardnum", cardNum);
                address.put("cname", realName);
            }
            // payment and address go as JSON strings, and md5_cart_info ties the order to the cart
            // snapshot received in onCreate.
            ApiRequest apiRequest = new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.order.create")
            .addParam("isfastbuy", this.isFastBuy)
            .addParam("md5_cart_info", orderInfo.optString("md5_cart_info"))
            .addParam("payment[pay_app_id]", payment.toString())
            .addParam("address", address.toString());
		    // shipping is sent whenever a shipping entry exists; branch_id is added only when
		    // non-empty.
		    if(null != shippingInfo) {
		    	apiRequest.addParam("shipping", shippingInfo.optString("shipping"));
		    	String branchId = shippingInfo.optString("branch_id");
		    	if(!TextUtils.isEmpty(branchId)) {
		    		apiRequest.addParam("branch_id", branchId);
		    	}
		    }			
			// Invoice fields are sent only after an invoice is chosen; is_tax is always the string
			// "true".
			if(null != invoiceInfo) {
				apiRequest.addParam("payment[is_tax]", "true");
				apiRequest.addParam("payment[tax_type]", invoiceInfo.optString("type"));
				apiRequest.addParam("payment[tax_company]", invoiceInfo.optString("dt_name"));
				apiRequest.addParam("payment[tax_content]", invoiceInfo.optString("content"));
			}
			if(!TextUtils.isEmpty(memoEdit.getText().toString())) {
				apiRequest.addParam("memo", memoEdit.getText().toString());
			}

            if(usePoints) {
                apiRequest.addParam("point", String.valueOf(pointsAmount));
            }

            // member_id prefers fx_mem_id and falls back to cs_mem_id when fx_mem_id is empty.
            if(memberInfo != null) {
                String fx_mem_id = memberInfo.optString("fx_mem_id");
                apiRequest.addParam("member_id", TextUtils.isEmpty(fx_mem_id) ? memberInfo.optString("cs_mem_id") : fx_mem_id);
            }
			if (!TextUtils.isEmpty(saleType)) {
				apiRequest.addParam("sale_type", saleType);
			}
            return apiRequest;
		} catch (Exception e) {
            checkOrderReady();
        }
		return null;
	}

    private boolean checkOrderReady() {
        // Checks in order: member, address, real-name verification when enabled, and payment. It
        // shows a message for the first missing item and returns false; it returns true only when
        // all are present.
        if(memberInfo == null) {
            AppHelper.showAlert(activity, R.string.confirm_order_member_empty);
        } else if(null == addressInfo) {
            AppHelper.showAlert(activity,R.string.confirm_order_address_empty);
        } else if(realNameEnabled && !realNameVerified) {
            AppHelper.showToastText(activity, "\u6ca1\u6709\u5b9e\u540d\u9a8c\u8bc1");
            identityItem.setFocusable(true);
        } else if(null == selectedPayment) {
            AppHelper.showAlert(activity,R.string.confirm_order_payment_empty);
        } else {
            return true;
        }
        return false;
    }

    /**
     * A non-empty cardNum marks the identity as verified, hides the icon and disables the row so
     * it can't be re-verified. An empty one re-enables the row and clears realNameVerified.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == msgIdentityUpdate) {
                if(!TextUtils.isEmpty(cardNum)) {
                    identityIcon.setVisibility(View.GONE);
                    identityText.setText("\u5df2\u5b9e\u540d\u9a8c\u8bc1");
                    identityItem.setEnabled(false);
                    realNameVerified = true;
                } else {
                    identityIcon.setVisibility(View.VISIBLE);
                    identityText.setText("\u672a\u5b9e\u540d\u9a8c\u8bc1\u8bf7\u9a8c\u8bc1");
                    identityItem.setEnabled(true);
                    realNameVerified = false;
                }
            }
        }
    };

    private void verifyAndPay() {
        // The password dialog shows total_amount from the loaded totals, so without totals nothing
        // happens. The order is created only after PayPasswordTask reports success.
        if(null == cartTotalData) return;
        PayPasswordDialog.show(activity, new PayPasswordDialog.Callback() {
            @Override
            public void onPasswordEntered(String payPassword) {
                new PayPasswordTask(ConfirmOrderFragment.this, payPassword) {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        ApiRequest apiRequest = buildOrderRequest();
                        if (null != apiRequest) {
                            AppHelper.executeTasks(new ApiClient(), new ApiTask[]{new PreorderCallback(apiRequest)});
                        }
                    }
                }.start();
            }
            @Override
            public double getAmount() {
                return cartTotalData.optDouble("total_amount");
            }

            @Override
            public String getHint() {
                return null;
            }
        });
    }

	/**
	 * One row per cart line; a row click opens goods detail for that line's first product.
	 */
	private class OrderItemAdapter extends BaseAdapter implements View.OnClickListener{
		
		@Override
		public int getCount() {
			return goodsList.size();
		}

		@Override
		public Object getItem(int position) {
			return getOrderAt(position);
		}

		public JSONObject getOrderAt(int position) {
			return goodsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used, so every row returns 0.
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup vg) {
			if(null == v) {
				// The strike-through flag and the click listener are set once at inflation and
				// stay with recycled rows.
				v = activity.getLayoutInflater().inflate(R.layout.fragment_confirm_order_item, null);
                ((TextView) v.findViewById(R.id.account_orders_item_oldprice)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                v.setOnClickListener(this);
			}
			JSONObject item = getOrderAt(position);
			try {
				// The tag is set before parsing, so a row stays clickable even if its product data
				// fails to parse.
				v.setTag(item);
				// Product data is obj_items.products[0]; a missing level throws, the exception is
				// dropped, and a recycled row keeps its previous content.
				JSONObject product = item.optJSONObject("obj_items").optJSONArray("products").getJSONObject(0);
                JSONObject price = product.optJSONObject("price");
                ((TextView) v.findViewById(R.id.account_orders_item_title)).setText(product.optString("name"));
                ((TextView) v.findViewById(R.id.account_orders_item_price)).setText("\uffe5" + item.optString("subtotal_prefilter_after"));
                ((TextView) v.findViewById(R.id.account_orders_item_oldprice)).setText(price.optString("price"));
                ((TextView) v.findViewById(R.id.account_orders_item_quantity)).setText(
										AppHelper.concat("x", item.optString("quantity")));

				
				ImageView thumb = (ImageView) v.findViewById(R.id.account_orders_item_thumb);
					displayImage(thumb
						, product.optString("thumbnail_url"));
			} catch (Exception e) {

            }
			return v;
		}

		@Override
		public void onClick(View v) {
			try {
				// Reads the product from the row's tag; rows whose tag lacks the expected
				// structure do nothing.
				JSONObject product = ((JSONObject)v.getTag()).optJSONObject("obj_items").optJSONArray("products").getJSONObject(0);
				startActivity(AgentActivity.createIntent(activity, AgentActivity.SCREEN_GOODS_DETAIL)
						.putExtra("com.qianseit.westore.EXTRA_CLASS_ID",product.optString("goods_id")));
			} catch (Exception e) {

            }
		}
		
	}
	
	private void addPayOption(JSONObject option, View fragment, LayoutInflater inflater, View.OnClickListener onClickListener) {
        // Builds one payment row. The icon comes from icon_src when present; otherwise a bundled
        // drawable is chosen by substrings of the display name, with the deposit icon as the
        // default.
        String payName = option.optString("app_display_name");
        String payLogoUrl = option.optString("icon_src");
        View item = inflater.inflate(R.layout.fragment_confirm_order_pay_item, null);
        ((TextView) item.findViewById(R.id.confirm_order_pay_name)).setText(payName);
        ((TextView) item.findViewById(R.id.confirm_order_pay_content)).setText(option.optString("app_info"));
        resizeView(item.findViewById(R.id.confirm_order_pay_icon)
                , 126
                , 87);
        ImageView payIcon = (ImageView) item.findViewById(R.id.confirm_order_pay_icon);
        if (!TextUtils.isEmpty(payLogoUrl)) {
            displayScaledImage(payIcon, payLogoUrl, ImageScaleType.NONE);
        } else if (payName.contains("\u9884\u5b58\u6b3e") || payName.contains("\u73b0\u91d1")) {
            payIcon.setImageResource(R.drawable.icon_pay_pre_deposit);
        } else if (payName.contains("\u5206\u4eab")) {
            payIcon.setImageResource(R.drawable.icon_pay_share);
        } else if (payName.contains("\u94f6\u884c\u5361")) {
            payIcon.setImageResource(R.drawable.icon_pay_pank_card);
        } else if (payName.contains("\u652f\u4ed8\u5b9d")) {
            payIcon.setImageResource(R.drawable.icon_pay_zhifubao);
        } else {
            payIcon.setImageResource(R.drawable.icon_pay_pre_deposit);
        }
        String app_pay_brief = option.optString("app_pay_brief");
        // app_pay_brief replaces app_info unless it is empty or the literal text "null".
        if (!TextUtils.isEmpty(app_pay_brief) && !TextUtils.equals(app_pay_brief, "null")) {
            ((TextView) item.findViewById(R.id.confirm_order_pay_content)).setText(app_pay_brief);
        }
        ((ViewGroup) fragment.findViewById(R.id.confirm_order_pay_items)).addView(item);
        item.setOnClickListener(onClickListener);
        // The option JSON is kept as the tag so itemClickListener can read it back as
        // selectedPayment.
        item.setTag(option);
    }

    private class SelectPaymentCallback implements ApiTask{
        /**
         * Adds a row per option returned. The finally block clicks the first row even after a
         * parse error partway through, so whenever at least one row exists, the first option is
         * selected by default.
         */
        @Override
        public void onResponse(String data) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (AppHelper.isResponseOk(activity, jsonObject)) {
                    JSONArray data_array = jsonObject.optJSONArray("data");
                    if (null != data_array && data_array.length() > 0) {
                        LayoutInflater inflater = activity.getLayoutInflater();
                        for (int i = 0, len = data_array.length(); i < len; i++) {
                            JSONObject item = data_array.getJSONObject(i);
                            addPayOption(item, bottomView, inflater, itemClickListener);
                        }
                    }
                }
            } catch (Exception e) {

            } finally {
                ViewGroup expressGroup = (ViewGroup) bottomView.findViewById(R.id.confirm_order_pay_items);
                if(expressGroup.getChildCount() > 0) {
                    expressGroup.getChildAt(0).performClick();
                }
            }

        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.order.select_payment");
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        // Untagged views are ignored. Every checkbox is cleared and then the clicked one is
        // checked, so exactly one option appears selected and selectedPayment matches it.
        @Override
        public void onClick(View v) {
            if(v.getTag() != null) {
                JSONObject payInfo = (JSONObject) v.getTag();
                ViewGroup payChannelsGroup = (ViewGroup) bottomView.findViewById(R.id.confirm_order_pay_items);
                CheckBox payCheckBox;
                View payItem;
                selectedPayment = payInfo;
                int expressLength = payChannelsGroup.getChildCount();
                int i = 0;
                while(i < expressLength) {
                    payItem = payChannelsGroup.getChildAt(i);
                    payCheckBox = ((CheckBox) payItem.findViewById(R.id.confirm_order_pay_checkbox));
                    payCheckBox.setChecked(false);
                    i++;
                }

                payCheckBox = ((CheckBox) v.findViewById(R.id.confirm_order_pay_checkbox));
                payCheckBox.setChecked(true);
            }
        }
    };

    /**
     * Fetches the member's receivers and takes the first as the delivery address, or null when the
     * list is empty. A non-OK response leaves addressInfo unchanged.
     */
    private class MemberReceiverCallback implements ApiTask {
        @Override
        public ApiRequest buildRequest() {
            showLoading();
            ApiRequest request = new ApiRequest(
                    "https://www.shop.example//index.php/api"
                    ,"mobileapi.member.receiver");
            if(memberInfo != null) {
                String fx_mem_id = memberInfo.optString("fx_mem_id");
                request.addParam("member_id", TextUtils.isEmpty(fx_mem_id) ? memberInfo.optString("cs_mem_id") : fx_mem_id);
            }
            return request;
        }

        @Override
        public void onResponse(String result) {
            hideLoading();
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (AppHelper.isResponseOk(activity, jsonObject)) {
                    JSONArray array = jsonObject.optJSONArray("data");
                    if(array != null && array.length() > 0) {
                        addressInfo = array.getJSONObject(0);
                    } else {
                        addressInfo = null;
                    }
                }
            } catch (Exception e) {

            } finally {
                // Runs even after a failure, so the header always reflects addressInfo; with a
                // member set, this also triggers a totals request.
                refreshAddress();
            }
        }
    }

    private class CartTotalCallback implements ApiTask {
		@Override
		public ApiRequest buildRequest() {
			// Avoids stacking a second loading dialog when another task already shows one.
			if(null == getLoadingDialog() || !getLoadingDialog().isShowing()) {
				showLoading();
			}
			try {
                JSONObject payment = new JSONObject();
                if(selectedPayment != null) {
                    payment.put("pay_app_id", selectedPayment.optString("app_id"));
                    payment.put("payment_name", selectedPayment.optString("app_display_name"));
                }
				JSONObject address = new JSONObject();
                if(addressInfo != null) {
                    address.put("addr_id", addressInfo.optString("addr_id"));
                    address.put("area", AppHelper.getAddressArea(addressInfo));
                }
				ApiRequest result = new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.cart.total");
				result.addParam("isfastbuy", isFastBuy);

                // An empty JSONObject prints as "{}", never as an empty string, so payment and
                // address are always sent, as {} when nothing is chosen.
                if(!TextUtils.isEmpty(payment.toString())) {
                    result.addParam("payment[pay_app_id]", payment.toString());
                }

                if(!TextUtils.isEmpty(address.toString())) {
                    result.addParam("address", address.toString());
                }

				if(null != shippingInfo) {
					result.addParam("shipping", shippingInfo.optString("shipping"));
				}

                if(null != memberInfo) {
                    String fx_mem_id = memberInfo.optString("fx_mem_id");
                    // Falls back to cs_mem_id only when it is not JSON null; member_id is omitted
                    // when both ids are empty.
                    if(TextUtils.isEmpty(fx_mem_id) && !memberInfo.isNull("cs_mem_id")) {
                        fx_mem_id = memberInfo.optString("cs_mem_id");
                    }
                    if(!TextUtils.isEmpty(fx_mem_id)) {
                        result.addParam("member_id", fx_mem_id);
                    }
                }
				return result;
				} catch (Exception e) {
                }
			return null;
		}

		@Override
		public void onResponse(String result) {
			hideLoading();
			try {
				JSONObject jsonObject = new JSONObject(result);
				if(AppHelper.isResponseOk(activity, jsonObject)) {
                    cartTotalData = jsonObject.optJSONObject("data");
                    ((TextView) bottomView.findViewById(R.id.confirm_order_bottom_tprice)).setText(
									    	getString(R.string.shopping_car_price
									    			, priceFormat.format(cartTotalData.optDouble("subtotal_price"))));
                    ((TextView) bottomView.findViewById(R.id.confirm_order_discount_tv)).setText("-" + getString(R.string.shopping_car_price
                            , priceFormat.format(cartTotalData.optDouble("preferential_price"))));

                    ((TextView) bottomView.findViewById(R.id.confirm_order_total_price_tv)).setText(
                            getString(R.string.shopping_total_price
                                    , priceFormat.format(cartTotalData.optDouble("total_amount"))));

                    double freight = cartTotalData.optDouble("cost_freight");
                    ((TextView) bottomView.findViewById(R.id.confirm_order_freight_tv))
                            .setText(freight > 0 ? "\uffe5" + AppHelper.formatDecimal(freight, 2) : "\u514d\u8fd0\u8d39");
                    ((TextView) bottomView.findViewById(R.id.confirm_order_freight_price_tv))
                            .setText(freight > 0 ? "\uff08\u542b\u8fd0\u8d39\uff09" : "\uff08\u4e0d\u542b\u8fd0\u8d39\uff09");
                }
			} catch (Exception e) {
                e.printStackTrace();
            }
		}
    }
    
    /**
     * Sends the goods text saved in preferences to the batch add-to-cart call; the response is
     * only checked for success.
     */
    private class BatchAddCartCallback implements ApiTask{

        private String goodsData;

        public BatchAddCartCallback(String goodsData) {
            this.goodsData = goodsData;
        }

        @Override
        public void onResponse(String result) {
            hideLoading();
            try {
                JSONObject jsonObject = new JSONObject(result);
                if(AppHelper.isResponseOk(activity, jsonObject)) {
                    jsonObject.isNull("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            ApiRequest request = new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.cart.batch_add_cart");
            request.addParam("goods", goodsData);
            return request;
        }

    }
    
	/**
	 * Creates the order. A total of exactly "0.00" skips payment and shows success; note that "0"
	 * or "0.0" would not match. Otherwise the first order's id becomes orderTid and a payment
	 * request is built from payinfo.pay_app_id and the session member.
	 */
	private class PreorderCallback implements ApiTask {
		
		private ApiRequest orderRequest;

		public PreorderCallback(ApiRequest orderRequest) {
			this.orderRequest = orderRequest;
		}

		@Override
		public ApiRequest buildRequest() {
			showLoading();
			return orderRequest;
		}
		
		@Override
		public void onResponse(String result) {
			hideLoading();
			try {
				JSONObject jsonObject = new JSONObject(result);
				if(AppHelper.isResponseOk(activity, jsonObject)) {
					jsonObject = jsonObject.optJSONObject("data");
					if(TextUtils.equals(jsonObject.optString("total_amount"), "0.00")) {
						paySuccess = true;
						showPaymentResult();

					} else {
						JSONArray order_objects = jsonObject.optJSONArray("order_objects");
	                    JSONObject order = order_objects.getJSONObject(0);
						
	                    JSONObject payment = jsonObject.optJSONObject("payinfo");
                        orderTid = order.optString("order_id");
                        ApiRequest apiRequest = new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.paycenter.dopayment")
                            .addParam("payment_order_id", order.optString("order_id"))
                            .addParam("payment_cur_money", jsonObject.optString("total_amount"))
                            .addParam("payment_pay_app_id", payment.optString("pay_app_id"))
                            .addParam("member_id", AgentApplication.getUserSession(activity).getMemberId());
						AppHelper.executeTasks(new ApiClient(), new ApiTask[]{new PayRequestCallback(apiRequest)});
					}
				}
			} catch (Exception e) {
                // Any parse failure still ends on the result screen, with paySuccess as it was.
                showPaymentResult();
            }
		}
	}
	
	/**
	 * Starts payment. malipay hands off to Alipay and wxpayjsapi to WeChat Pay. For any other
	 * method, success is judged by whether the response message contains a fixed marker text.
	 * Non-OK responses and exceptions go to the result screen with the current paySuccess.
	 */
	private class PayRequestCallback implements ApiTask{
		
		private ApiRequest orderRequest;

		public PayRequestCallback(ApiRequest orderRequest) {
			this.orderRequest = orderRequest;
		}

		@Override
		public ApiRequest buildRequest() {
			showLoading();
			return orderRequest;
		}

		@Override
		public void onResponse(String result) {
			hideLoading();
			try {
                JSONObject jsonObject = new JSONObject(result);
                if (AppHelper.isResponseOk(activity, jsonObject)) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    String pay_app_id = data.optString("pay_app_id");
                    if ("malipay".equals(pay_app_id)) {
                        startAlipay(data);
                    } else if ("wxpayjsapi".equals(pay_app_id)) {
                        startWxPay(data);
                    
                    } else {
                        if (jsonObject.optJSONObject("data").optString("msg").contains("\u6210\u529f")) {
                            paySuccess = true;
                        } else {
                            paySuccess = false;
                        }
                        showPaymentResult();
                    }
                } else {
                    showPaymentResult();
                }
            } catch (Exception e) {
                showPaymentResult();
            }
		}
	}
	
    private void startAlipay(JSONObject data) {
        // The status string returned by Alipay.pay travels as message 1 and is handled in
        // handleMessage.
        handler.obtainMessage(1, Alipay.pay(data.toString())).sendToTarget();
    }

    private void startWxPay(JSONObject data) {
        // The WeChat result is picked up later in onResume, through the WXPayResult preference and
        // orderTid.
        WxPay.pay(activity, data);
    }

	private class OrderDetailCallback implements ApiTask{

		@Override
		public ApiRequest buildRequest() {
			showLoading();
			return new ApiRequest("https://www.shop.example//index.php/api", "b2c.order.detail").addParam("tid", orderTid);
		}

		@Override
		public void onResponse(String result) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if(AppHelper.isResponseOk(activity, jsonObject)) {
					jsonObject = jsonObject.optJSONObject("data");
					paySuccess = !TextUtils.equals(jsonObject.optString("pay_status"), "PAY_NO");
				}
			} catch (Exception e) {

            } finally {
                hideLoading();
                showPaymentResult();
            }
		}

	}

    JSONObject buildMemberInfo() {
        // Builds the member record for detail mode from the session. The same id goes into
        // member_id and fx_mem_id so the request builders pick it up. mobile falls back to the
        // stored login name, and no card_num is set, so the identity starts unverified.
        UserSession userSession = AgentApplication.getUserSession(activity);
        JSONObject result = new JSONObject();
        try {
            String mobile = userSession.getMobile();
            if(TextUtils.isEmpty(mobile)) {
                mobile = AppHelper.getStringPref(activity, "logined_username", "");
            }
            result.put("member_id", userSession.getMemberId());
            result.put("fx_mem_id", userSession.getMemberId());
            result.put("avatar", userSession.getAvatar());
            result.put("wx_name", userSession.getWxName());
            result.put("name", userSession.getDisplayName(activity));
            result.put("mobile", mobile);
            result.put("shangxian", mobile);
            result.put("sxname", userSession.getDisplayName(activity));
            result.put("fenxiao_lv_id", userSession.getMemberData().optString("member_lv_id"));
            result.put("login_name", AppHelper.getStringPref(activity, "logined_username", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
