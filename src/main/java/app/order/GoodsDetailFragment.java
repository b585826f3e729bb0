/*
 * Shows one product's detail screen. It reads a goods id, a scanned code or an activity id from
 * the launching intent, fetches the detail through ApiTask requests, and binds the returned JSON
 * into the price, stock, freight, image carousel, property and tier-price views. A quantity sheet
 * slides up for add-to-cart, buy-now or purchase, and confirming sends a cart-add request. Its
 * callback then either starts checkout or refreshes the cart badge, with pendingActionId recording
 * which button opened the sheet. A tab bar swaps a shared area between a WebView description, a
 * property list and a comment list, and the scroll listener pins that bar in place. Sharing goes
 * through a bottom dialog that either collects up to nine images or opens the ShareView, which
 * reads its title, text, URL and image through the DataSource getters.
 */
package app.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gzerp.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qianseit.westore.AgentApplication;
import com.qianseit.westore.AppHelper;
import com.qianseit.westore.SimpleAnimationListener;
import com.qianseit.westore.activity.AgentActivity;
import com.qianseit.westore.activity.common.MainTabFragmentActivity;
import com.qianseit.westore.base.BaseActivity;
import com.qianseit.westore.base.DoActivity;
import com.qianseit.westore.bean.shop.ShopDataBean;
import com.qianseit.westore.ui.CircleFlowIndicator;
import com.qianseit.westore.ui.FlowView;
import com.qianseit.westore.ui.MsherdGridView;
import com.qianseit.westore.ui.NoScrollListView;
import com.qianseit.westore.ui.NotifyChangedScrollView;
import com.qianseit.westore.ui.ShareView;

import adapter.GoodsCommentAdapter;
import api.ApiClient;
import api.ApiRequest;
import api.ApiTask;
import stats.StatsAgent;
import util.ImageFileUtil;
import util.TimeUtils;
import util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情
 */
@SuppressLint("SetJavaScriptEnabled")
public class GoodsDetailFragment extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        NotifyChangedScrollView.OnScrollChangedListener, ShareView.DataSource {

    /**
     * Name of the intent extra read by applyToolbarMode and onResume. Its value "1" (VALUE_ONE) or
     * "2" (VALUE_TWO) picks the visible toolbar and, for a logged-in user, whether agentMode is
     * on.
     */
    public static final String KEY_PARAM = "key";
    /**
     * 参数为空
     */
    public static final String EMPTY_VALUE = "";
    public static final String VALUE_ONE = "1";
    public static final String VALUE_TWO = "2";
    private MsherdGridView purchaseGrid;
    /**
     * Instance constants assigned in the constructor and compared with detailType. TYPE_FAST is
     * the value the code branches on: it hides the add-to-cart button and sends the detail request
     * to the activity endpoint instead of the goods endpoint.
     */
    public final int TYPE_NORMAL;
    public final int TYPE_FAST;
    public final int TYPE_GROUP;
    private MsherdGridView propsGrid;
    /**
     * Read only by CheckoutRequest. When non-null, its JSON text is forwarded to the confirm-order
     * screen in place of the agentMode flag.
     */
    private JSONArray fromExtractArray;
    private TipAdapter tipAdapter;
    private LinearLayout selectLayout;
    private LayoutInflater inflater;
    private LadderPriceAdapter ladderAdapter;
    /**
     * Stays 0 (TYPE_NORMAL) when the launching intent carries no detail-type extra.
     */
    private int detailType = 0;
    private String goodsId;
    private String extraValue;
    private TextView consText;
    private TextView purchaseCartText;
    private ViewGroup pointArea;
    private AlertDialog shareDialog;
    private TextView priceText, storeText;
    // 限购数量
    private int buyLimit = -1;
    private TextView consignmentText;
    private TextView purchasingText;
    private TextView freightText;
    private TextView areaText;
    private TextView deliverText;
    private TextView purchasePriceText;
    private EditText quantityEdit;
    /**
     * Detail JSON from the last successful GoodsDetailRequest, and null until then. The buy
     * confirm, the description loader and every share getter check it before reading fields.
     * ProxyPurchaseCallback edits this same object in place.
     */
    private JSONObject goodsInfo;
    private View goodsView;
    private View goodsBar;
    private Resources resources;
    private Intent intent;
    private View buyView;
    /**
     * Quantity shown in the buy sheet. It starts at 1, is set back to 1 after each confirm, and is
     * kept in step with quantityEdit in both directions through the plus/minus buttons and the
     * TextWatcher.
     */
    private int buyCount = 1;
    private TextView cartCountText;
    private ListView listView;
    private NotifyChangedScrollView scrollView;
    private ViewGroup recommendContainer;
    /**
     * Height left for tab content: the root height minus the goods header and the toolbar,
     * measured once on the first onScrollChanged. It serves as the minimum height of the list and
     * the show area, so a short tab still fills the screen below the pinned bar.
     */
    private int scrollableHeight;
    private GoodsCommentAdapter commentAdapter;
    private WebView webView;
    /**
     * Delivery tips shown in propsGrid by TipAdapter. bindGoodsDetail appends only non-empty
     * strings.
     */
    private List<String> tips = new ArrayList<String>();
    /**
     * Tier-price rows in server order. getLadderPrice reads "start", "end" and "price" from each,
     * and LadderPriceAdapter shows "ladder" and "price".
     */
    private List<JSONObject> ladderList = new ArrayList<JSONObject>();

    /**
     * Keeps the HTML description from being loaded into the WebView more than once. It becomes
     * true only after goodsInfo exists and the images tab has been checked.
     */
    private boolean descriptionLoaded = false;
    private boolean commentsShown;
    private FlowView imageFlow;
    private ShareView shareView;
    /**
     * Bitmaps gathered for one image-share run. The list is cleared before each run, and only
     * successful loads add to it.
     */
    ArrayList<Bitmap> shareBitmaps = new ArrayList<>();
    /**
     * Number of image loads finished in the current share run, whether they succeeded, failed or
     * were cancelled. onShareImageLoaded compares it with the number of loads started.
     */
    private int loadedCount = 0;
    /**
     * When present, the goods id is unknown at start and is first looked up by GetGidCallback
     * using this value.
     */
    private String scanResult;
    private TextView priceTitle, fxPriceTitle;
    private ArrayList<JSONObject> propsList = new ArrayList<>();
    private ArrayList<JSONObject> imageList = new ArrayList<>();
    private Button consignmentButton;
    /**
     * The first tab check comes from bindGoodsDetail selecting the images tab. Skipping the scroll
     * on that check keeps the page at its top on first display.
     */
    private boolean firstChecked = true;
    private TextView purchaseText;

    /**
     * Stock count from the "store" field. The buy confirm refuses any quantity above it.
     */
    private int stock = 0;
    private String productId;

    /**
     * True when a logged-in user opened the screen with KEY_PARAM "2". It selects the purchase
     * price, cart_type "0" and the purchase-cart badge instead of the normal cart badge.
     */
    private boolean agentMode = false;


    /**
     * Assigns the three type constants 0, 1 and 2, which are final instance fields rather than
     * static ones.
     */
    public GoodsDetailFragment() {

        TYPE_NORMAL = 0;

        TYPE_FAST = 1;

        TYPE_GROUP = 2;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads all launch parameters from the intent before any request is built.
        // GoodsDetailRequest and GetGidCallback later use goodsId, extraValue and scanResult.
        super.onCreate(savedInstanceState);
        resources = mActivity.getResources();
        intent = mActivity.getIntent();
        detailType = intent.getIntExtra(
                "com.qianseit.westore.EXTRA_DETAIL_TYPE",
                detailType);
        goodsId = intent.getStringExtra(
                "com.qianseit.westore.EXTRA_CLASS_ID");
        productId = intent.getStringExtra(
                "com.qianseit.westore.PRODUCT_ID");
        extraValue = intent.getStringExtra(
                "com.qianseit.westore.EXTRA_VALUE");
        scanResult = intent.getStringExtra(
                "com.qianseit.westore.SCAN_REZULT");
        titleBar.setTitle(R.string.goods_detail);
        // The share button builds its bottom dialog on the first tap and reuses it afterwards.
        // loadedCount is reset on every tap, so a new image-share run starts counting from zero.
        titleBar.setRightImageButton(
                R.drawable.shop_shared_icon,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.action_bar_titlebar_right_ib:
                                loadedCount = 0;
                                if (null == shareDialog) {
                                    shareDialog = new AlertDialog.Builder(
                                            mActivity)
                                            .create();
                                    View view = LayoutInflater.from(mActivity).inflate(
                                            R.layout.share_pics_dialog, null);
                                    // show() runs before setContentView so the custom layout
                                    // replaces the AlertDialog's content once its window exists.
                                    // The window is then placed at the bottom with the slide
                                    // style.
                                    shareDialog.show();
                                    Window window = shareDialog.getWindow();
                                    window.setGravity(Gravity.BOTTOM);
                                    window.setWindowAnimations(R.style.my_dialog_style);  //添加动画
                                    shareDialog.setContentView(view);
                                    // All three dialog buttons are routed to this class's onClick,
                                    // which handles them in the share_pics, share_link and
                                    // share_cancel branches.
                                    view.findViewById(R.id.share_pics).setOnClickListener(GoodsDetailFragment.this);
                                    view.findViewById(R.id.share_link).setOnClickListener(GoodsDetailFragment.this);
                                    view.findViewById(R.id.share_cancel).setOnClickListener(GoodsDetailFragment.this);
                                    shareDialog.setCanceledOnTouchOutside(true);
                                } else {
                                    shareDialog.show();
                                }
                                break;
                        }
                    }
                });
        // The right button's layout params are copied and re-centred. The 35 px top and bottom
        // padding, with CENTER_INSIDE, shrinks the share icon inside the title bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(titleBar.getRightImageButton().getLayoutParams());
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        titleBar.getRightImageButton().setLayoutParams(params);
        titleBar.getRightImageButton().setPadding(0, 35, 10, 35);
        titleBar.getRightImageButton()
                .setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        super.initView(inflater, container, savedInstanceState);
        this.inflater = mActivity.getLayoutInflater();
        // The root stays invisible until GoodsDetailRequest responds, so the empty template is not
        // shown while the detail loads.
        rootView = inflater.inflate(R.layout.test_detail_goods, null);
        rootView.setVisibility(View.INVISIBLE);
        // buyView is inflated but never attached here. The minus and plus buttons actually on
        // screen are found again under goods_detail_buy_parent in onClick.
        buyView = inflater.inflate(
                R.layout.fragment_goods_detail_buy, null);
        scrollView = (NotifyChangedScrollView) rootView
                .findViewById(R.id.goods_detail_scollview);
        goodsView = findView(R.id.test_goods);
        goodsBar = findView(R.id.test_goods_bar);
        scrollView.setOnScrollChangedListener(this);
        fxPriceTitle = (TextView) findView(R.id.goods_detail_fx_price_title);
        priceTitle = (TextView) findView(R.id.goods_detail_price_title);
        imageFlow = (FlowView) findView(R.id.goods_detail_images);
        imageFlow.setParentScrollView(scrollView);
        imageFlow.setMaskParentOntouch(false);

        //提示layout
        propsGrid = (MsherdGridView) findView(R.id.goods_detail_grid);
        tipAdapter = new TipAdapter();
        propsGrid.setAdapter(tipAdapter);
        findView(R.id.goods_detail_addto_shopcar).setOnClickListener(this);
        findView(R.id.goods_detail_justbuy).setOnClickListener(this);
        consignmentButton = (Button) findView(R.id.goods_detail_consignment_but);
        consignmentButton.setOnClickListener(this);
        rootView.findViewById(R.id.goods_detail_topbar_shoppingcar)
                .setOnClickListener(this);

        findView(R.id.goods_detail_purchase_but).setOnClickListener(this);
        findView(R.id.goods_detail_purchase_car_linear).setOnClickListener(this);
        findView(R.id.goods_detail_cons_linear).setOnClickListener(this);
        findView(R.id.goods_detail_agent_cons_linear).setOnClickListener(this);


        selectLayout = (LinearLayout) rootView.findViewById(R.id.fragment_goods_detail_select_layout);
        rootView.findViewById(R.id.fragment_goods_detail_comfirm).setOnClickListener(this);
        rootView.findViewById(R.id.fragment_goods_detail_cancel).setOnClickListener(this);


        priceText = (TextView) findView(R.id.goods_detail_buy_price);
        storeText = (TextView) findView(R.id.goods_detail_buy_store);
        purchaseText = (TextView) findView(R.id.goods_detail_purchase_tv);
        consignmentText = (TextView) findView(R.id.consignment_content_tv);
        purchasingText = (TextView) findView(R.id.purchasing_content_tv);
        freightText = (TextView) findView(R.id.freight_tv);
        areaText = (TextView) findView(R.id.ground_tv);
        deliverText = (TextView) findView(R.id.deliver_tv);
        purchasePriceText = (TextView) findView(R.id.purchase_price);
        purchaseGrid = (MsherdGridView) findView(R.id.goods_detail_purchase_grid);
        ladderAdapter = new LadderPriceAdapter();
        purchaseGrid.setAdapter(
                ladderAdapter);
        buyView.findViewById(R.id.goods_detail_buy_qminus)
                .setOnClickListener(this);


        buyView.findViewById(R.id.goods_detail_buy_qplus)
                .setOnClickListener(this);


        findView(R.id.goods_detail_search).setOnClickListener(
                this);


        findView(R.id.goods_detail_button_category)
                .setOnClickListener(this);


        findView(R.id.goods_detail_buy_confirm).setOnClickListener(
                this);

        findView(R.id.goods_detail_buy_cancel).setOnClickListener(
                this);
        findView(R.id.goods_detail_like).setOnClickListener(this);

        quantityEdit = (EditText) findView(R.id.goods_detail_buy_quantity);
        // Parses each non-empty edit into buyCount. Text that is not an int, such as
        // "99999999999", becomes Integer.MAX_VALUE, so the stock check in the confirm branch
        // rejects it. Empty text leaves buyCount at its last value.
        quantityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    try {
                        buyCount = Integer.valueOf(String.valueOf(s));
                    } catch (NumberFormatException e) {
                        buyCount = Integer.MAX_VALUE;
                    }

                    // The tier price replaces the shown price only when getLadderPrice finds a
                    // matching tier. A result of 0 leaves whatever price was shown before.
                    if (ladderList.size() > 0) {
                        int price = getLadderPrice(ladderList, buyCount);
                        if (price > 0) {
                            priceText.setText("" + price);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        quantityEdit.setOnClickListener(this);
        cartCountText = (TextView) findView(
                R.id.goods_detail_topbar_shoppingcar_count);
        consText = (TextView) findView(R.id.goods_detail_cons_text);
        purchaseCartText = (TextView) findView(R.id.goods_detail_purchase_car_text);
        // The WebView and the list are built in code rather than in the layout. onCheckedChanged
        // moves one of them into the show area on each tab switch.
        webView = new WebView(mActivity);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        listView = new NoScrollListView(mActivity, null,
                R.style.listview);
        // A 5 dp value, converted to pixels, is used both as the list padding on all sides and as
        // the divider height.
        int padding = TimeUtils.dipToPx(mActivity, 5.0F);
        listView.setPadding(padding, padding, padding, padding);
        listView.setDividerHeight(padding);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (totalItemCount >= 3 && !commentsShown) {
                }
            }
        });
        recommendContainer = (ViewGroup) findView(R.id.good_detail_recommend_comtain);
        pointArea = (ViewGroup) findView(R.id.goods_detail_point_area);
        // pointArea gets list-style layout params and is then detached from its parent. The
        // comments tab only toggles its visibility.
        pointArea.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ((RadioButton) goodsBar.findViewById(R.id.goods_detail_radio_images)).setOnCheckedChangeListener(this);
        ((RadioButton) goodsBar.findViewById(R.id.goods_detail_radio_props)).setOnCheckedChangeListener(this);
        ((RadioButton) goodsBar.findViewById(R.id.goods_detail_radio_comments)).setOnCheckedChangeListener(this);
        AppHelper.removeFromParent(pointArea);
        // The comment adapter needs the goods id to load comments. In the scan path the id is not
        // known yet, and GetGidCallback sets it again once it arrives.
        commentAdapter = new GoodsCommentAdapter(this,
                imageLoader);
        commentAdapter.setGoodsId(goodsId);
        if (detailType == TYPE_FAST)
            (rootView.findViewById(R.id.goods_detail_addto_shopcar))
                    .setVisibility(View.INVISIBLE);
        if (!TextUtils.isEmpty(productId)) {
            //（商品详情）没有加入购物车功能
            (rootView.findViewById(R.id.goods_detail_addto_shopcar))
                    .setVisibility(View.INVISIBLE);
        }
        shareView = (ShareView) findView(
                R.id.share_view);
        shareView.setDataSource(this);
        // Runs onScrollChanged after every layout pass. The first run measures scrollableHeight,
        // and later runs restore the pinned bar's position, because a layout pass resets what
        // goodsBar.layout() set.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        onScrollChanged(0, scrollView.getScrollY(), 0, 0);
                    }
                });

        // A scanned code takes priority: the goods id is fetched first and the detail request
        // follows in GetGidCallback. Otherwise the detail is requested directly, but only when a
        // goods id was passed.
        if (!TextUtils.isEmpty(scanResult)) {
            AppHelper.executeTasks(new ApiClient(), new ApiTask[]{new GetGidCallback()});
        } else {
            if (!TextUtils.isEmpty(goodsId)) {
                AppHelper.executeTasks(new ApiClient(), new ApiTask[]{new GoodsDetailRequest(detailType)});
                findView(R.id.goods_detail_shoppingcar)
                        .setVisibility(View.VISIBLE);
                findView(R.id.goods_detail_addto_shopcar)
                        .setVisibility(View.VISIBLE);
            }

            applyToolbarMode();
        }

    }

    /**
     * Called once per finished share image load, whatever the outcome. At most nine loads are
     * started, so the run ends when the count reaches the list size or 9. For example, 12 images
     * trigger the share at 9 and 4 images at 4. The goods name is copied to the clipboard before
     * the system share starts.
     */
    private void onShareImageLoaded() {
        loadedCount++;
        if (loadedCount == imageList.size() || loadedCount == 9) {

            hideLoading();
            if (null != goodsInfo) {
                ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(goodsInfo.optString("name"));
            }
            ToastUtil.show(mActivity, "文字内容已复制");
            TimeUtils.shareImages(mActivity, shareBitmaps);
        }

    }

    /**
     * The back key first closes an open ShareView. Only when it is hidden does the key reach the
     * base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (shareView.getVisibility() == View.VISIBLE) {
                shareView.dismiss();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Walks the tiers in order. A tier that is not the last matches when start <= count < end, and
     * the last tier matches any count >= start with no upper bound. With tiers {start 1, end 10,
     * price 50} and {start 10, price 45}, count 3 gives 50 and count 12 gives 45. Count 0 stops at
     * the first tier and returns 0, which callers treat as "no tier price".
     */
    private int getLadderPrice(List<JSONObject> list, int count) {
        int price = 0;
        for (int i = 0; i < list.size(); i++) {
            JSONObject ladder = ladderList.get(i);
            // 判断是不是最后的对象
            if (i == ladderList.size() - 1) {
                // 判断是否超过最后的限制阶段数
                if (count >= ladder.optInt("start")) {
                    price = ladder.optInt("price");
                }
                break;
            } else {
                // 判断是否低于起始阶段数
                if (count < ladder.optInt("start")) {
                    break;
                }

                if (count < ladder.optInt("end")) {
                    price = ladder.optInt("price");
                    break;
                }
            }

        }
        return price;
    }

    /**
     * 判断是否显示第二个topbar
     */
    private void applyToolbarMode() {
        findView(R.id.goods_detail_toolbar).setVisibility(View.GONE);
        findView(R.id.goods_detail_toolbar_1).setVisibility(View.GONE);
        String value = intent.getStringExtra(KEY_PARAM);
        if (!"0".equals(value)) {
            if (VALUE_ONE.equals(value)) {
                findView(R.id.goods_detail_toolbar).setVisibility(View.VISIBLE);
            } else if (VALUE_TWO.equals(value)) {
                findView(R.id.goods_detail_purchas_linear).setVisibility(View.VISIBLE);
                findView(R.id.goods_detail_toolbar_1).setVisibility(View.VISIBLE);
            } else {
                findView(R.id.goods_detail_toolbar).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the cart badge each time the screen starts, so quantities added on other
        // screens are reflected.
        AppHelper.executeTasks(new ApiClient(), new ApiTask[]{new CartQuantityCallback()});
    }

    @Override
    public void onResume() {
        super.onResume();
        StatsAgent.onPageStart("1_5_1");


        String value = intent.getStringExtra(KEY_PARAM);
        // agentMode changes only for a logged-in user with KEY_PARAM "1" or "2". In every other
        // case it keeps its current value.
        if (AgentApplication.getApp(mActivity).isLoggedIn()) {
            if (VALUE_ONE.equals(value)) {
                agentMode = false;
            } else if (VALUE_TWO.equals(value)) {
                agentMode = true;
            } else {
                AppHelper.executeTasks(new ApiClient(), new ApiTask[]{});
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        StatsAgent.onPageEnd("1_5_1");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rel_brand_view) {
            if (v.getTag() == null) {
            }
        }
        // 跳转购物车
        else if (v.getId() == R.id.goods_detail_purchase_car_linear) {
            startActivity(AgentActivity.createIntent(mActivity, 1541)
                    .putExtra("com.qianseit.westore.EXTRA_DETAIL_TYPE", agentMode));
        } else if (v.getId() == R.id.goods_detail_cons_linear) {
            startActivity(AgentActivity.createIntent(mActivity, 2304));
        } else if (v.getId() == R.id.goods_detail_agent_cons_linear) {
            startActivity(AgentActivity.createIntent(mActivity, 2304));
        } else if (v.getId() == R.id.goods_detail_topbar_shoppingcar) {
            mActivity.startActivity(AgentActivity.createIntent(mActivity, 1541));
        } else if (v.getId() == R.id.goods_detail_buy_cancel) {
            final View buyParent = findView(R.id.goods_detail_buy_parent);
            Animation ta_out = AnimationUtils.loadAnimation(mActivity,
                    R.anim.push_down_out);
            ta_out.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    findView(R.id.translucent).setVisibility(
                            View.GONE);
                    buyParent.setVisibility(View.GONE);
                }
            });
            buyParent.startAnimation(ta_out);

        } else if (v.getId() == R.id.goods_detail_addto_shopcar
                || v.getId() == R.id.goods_detail_justbuy
                || v.getId() == R.id.goods_detail_purchase_but) {
            // Records which of the three buttons opened the sheet. The confirm branch and
            // addToCartCallback both branch on this value.
            pendingActionId = v.getId();
            final View buyParent = findView(R.id.goods_detail_buy_parent);
            buyParent.findViewById(R.id.goods_detail_buy_qminus)
                    .setOnClickListener(this);

            buyParent.findViewById(R.id.goods_detail_buy_qplus)
                    .setOnClickListener(this);

            buyParent.setVisibility(View.VISIBLE);
            findView(R.id.translucent).setVisibility(View.VISIBLE);
            Animation ta_in = AnimationUtils.loadAnimation(mActivity,
                    R.anim.push_up_in);
            buyParent.startAnimation(ta_in);
        } else if (v.getId() == R.id.goods_detail_buy_qplus) {

            // The plus button respects buyLimit only when it is positive. With buyLimit 3 and
            // buyCount 3 the count stays at 3, while the default -1 allows any count. Setting the
            // text also runs the TextWatcher, which parses the same number again.
            if (buyLimit > 0) {
                if (buyCount < buyLimit) {
                    buyCount += 1;
                    quantityEdit.setText(String.valueOf(buyCount));
                }
            } else {
                buyCount += 1;
                quantityEdit.setText(String.valueOf(buyCount));
            }
            // 每增加一次，判断
            if (ladderList.size() > 0) {
                int price = getLadderPrice(ladderList, buyCount);
                if (price > 0) {
                    priceText.setText("" + price);
                } else {
                    priceText.setText("" + goodsInfo.optString("purchase_price"));
                }

            }
        } else if (v.getId() == R.id.goods_detail_buy_qminus) {
            // The minus button never goes below 1. When no tier matches the smaller count, the
            // last shown price stays.
            if (buyCount > 1) {
                buyCount -= 1;
                quantityEdit.setText(String.valueOf(buyCount));
                if (ladderList.size() > 0) {

                    int price = getLadderPrice(ladderList, buyCount);

                    if (price > 0) {
                        priceText.setText("" + price);
                    }
                }
            }

        } else if (v.getId() == R.id.goods_detail_buy_confirm) {
            // Does nothing until the detail has loaded. Stock is checked before positive quantity:
            // with stock 5, a count of 6 shows the not-enough message with 5. A non-positive count
            // only refocuses the input field.
            if (null != goodsInfo) {
                if (buyCount > stock) {
                    AppHelper.showMessage(mActivity,
                            mActivity
                                    .getString(
                                            R.string.goods_detail_stock_not_enough,
                                            stock));
                } else if (buyCount <= 0) {
                    quantityEdit.requestFocus();
                } else {
                    // Purchase and add-to-cart send an empty btype, and buy-now sends
                    // "is_fastbuy". The request reports back through addToCartCallback.
                    if (pendingActionId == R.id.goods_detail_purchase_but) {
                        AddToCartRequest request = new AddToCartRequest(
                                (DoActivity) mActivity,
                                addToCartCallback,
                                goodsInfo.optString("product_id"),
                                buyCount, "");
                        AppHelper.executeTasks(new ApiClient(),
                                new ApiTask[]{request});
                    } else {
                        AddToCartRequest request = new AddToCartRequest(
                                (DoActivity) mActivity,
                                addToCartCallback,
                                goodsInfo.optString("product_id"),
                                buyCount, pendingActionId == R.id.goods_detail_justbuy ? "is_fastbuy" : "");
                        AppHelper.executeTasks(new ApiClient(),
                                new ApiTask[]{request});
                    }

                    // The quantity is reset as soon as the request is queued, before any response
                    // arrives.
                    buyCount = 1;
                    quantityEdit.setText(String.valueOf(buyCount));
                }
            }
        } else if (v.getId() == R.id.goods_detail_button_category) {
            Intent intent = MainTabFragmentActivity.createIntent(mActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else if (v == quantityEdit) {
            // 点击数量输入框不做处理
        } else if (v.getId() == R.id.fragment_goods_detail_cancel) {
            Animation ta_out = AnimationUtils.loadAnimation(mActivity,
                    R.anim.push_down_out);
            ta_out.setAnimationListener(
                    new SimpleAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            selectLayout.setVisibility(View.GONE);
                        }
                    });
            selectLayout.startAnimation(ta_out);
        } else if (v.getId() == R.id.fragment_goods_detail_comfirm) {

            // Writes buyCount back into the field before the select layout slides away, so the
            // field shows the count that was confirmed.
            quantityEdit.setText(String.valueOf(buyCount));
            Animation ta_out = AnimationUtils.loadAnimation(mActivity,
                    R.anim.push_down_out);
            ta_out.setAnimationListener(
                    new SimpleAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            selectLayout.setVisibility(View.GONE);
                        }
                    });
            selectLayout.startAnimation(ta_out);
        } else if (v.getId() == R.id.goods_detail_consignment_but) {
            // Passes the live goodsInfo object, so a successful proxy purchase marks proxy_status
            // on the same JSON the screen holds.
            AppHelper.executeTasks(new ApiClient(),
                    new ApiTask[]{new ProxyPurchaseCallback(goodsInfo, v)});
        } else if (v.getId() == R.id.share_pics) {
            // 分享图片
            shareDialog.dismiss();
            showLoading();
            loadedCount = 0;
            shareBitmaps.clear();
            for (int i = 0, size = imageList.size(); i < size && i < 9; i++) {
                JSONObject jsonObject = imageList.get(i);
                ImageLoader.getInstance().loadImage(jsonObject.optString("image_url"),
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String uri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                                onShareImageLoaded();
                            }

                            @Override
                            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                                if (null != bitmap) {
                                    shareBitmaps.add(bitmap);
                                }
                                onShareImageLoaded();
                            }

                            @Override
                            public void onLoadingCancelled(String uri, View view) {
                                onShareImageLoaded();
                            }
                        });
            }
            if (imageList.isEmpty()) {
                hideLoading();
            }
        } else if (v.getId() == R.id.share_link) {
            // The link share goes through ShareView, which pulls its data through the DataSource
            // getters at the end of this class.
            shareDialog.dismiss();
            shareView.show();
        } else if (v.getId() == R.id.share_cancel) {
            shareDialog.dismiss();
        }
    }

    // 记录最后点击的购买按钮
    private int pendingActionId;
    /**
     * On success, this closes the buy sheet by reusing the cancel branch of onClick. Buy-now then
     * goes to checkout with "true"; the other actions show a toast and refresh the cart badge.
     */
    private ApiRequest.ResponseListener addToCartCallback = new ApiRequest.ResponseListener() {

        @Override
        public void onSuccess(String rsp) {
            // 取消
            onClick(findView(R.id.goods_detail_buy_cancel));
            if (pendingActionId == R.id.goods_detail_justbuy) {
                AppHelper.executeTasks(new ApiClient(),
                        new ApiTask[]{new CheckoutRequest("true")});
            } else {
                AppHelper.showToast(mActivity,
                        R.string.add_to_shoping_car_success);
                AppHelper.executeTasks(new ApiClient(),
                        new ApiTask[]{new CartQuantityCallback()});
            }

        }

    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked tab is handled, and the uncheck event for the old tab does
        // nothing. The transaction is committed without any operations.
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        if (isChecked) {
            listView.setAdapter(null);
            listView.setVisibility(View.VISIBLE);
            // Later tab switches scroll so the tab content starts where the goods section begins.
            if (!firstChecked) {
                scrollView.scrollTo(0, goodsView.getTop());
            } else {
                firstChecked = false;
            }

            // Both reused views are detached first, because a view that still has a parent cannot
            // be added to the show area.
            if (listView.getParent() != null)
                AppHelper.removeFromParent(listView);
            if (webView.getParent() != null)
                AppHelper.removeFromParent(webView);
            TextView textView = (TextView) findView(R.id.goods_detail_entyview);
            webView.setVisibility(View.GONE);
            FrameLayout showArea = (FrameLayout) rootView.findViewById(R.id.goods_detail_showarea);
            // Sets height 0 with weight 1 so the show area fills the space left in the
            // LinearLayout. Its minimum height is scrollableHeight.
            LinearLayout.LayoutParams linParams = (LinearLayout.LayoutParams) showArea
                    .getLayoutParams();
            linParams.height = 0;
            linParams.weight = 1.0f;
            showArea.setLayoutParams(linParams);
            showArea.setMinimumHeight(scrollableHeight);
            if (buttonView.getId() == R.id.goods_detail_radio_comments) {
                StatsAgent.onEvent(mActivity, "1_12_1");
                textView.setText("暂无商品评价信息");
                listView.setEmptyView(textView);
                showArea.setMinimumHeight(scrollableHeight);
                commentsShown = true;
                listView.setAdapter(commentAdapter);
                pointArea.setVisibility(View.VISIBLE);
                listView.setDivider(null);
                showArea.addView(listView);
            } else if (buttonView.getId() == R.id.goods_detail_radio_images) {

                showArea.setMinimumHeight(scrollableHeight);
                textView.setVisibility(View.GONE);
                // After the page finishes loading, the same height rules are applied again so the
                // show area is re-laid out once the WebView knows its content height.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        View showArea = rootView.findViewById(R.id.goods_detail_showarea);
                        LinearLayout.LayoutParams linParams = (LinearLayout.LayoutParams) showArea
                                .getLayoutParams();
                        linParams.height = 0;
                        linParams.weight = 1.0f;
                        showArea.setLayoutParams(linParams);
                        showArea.setMinimumHeight(scrollableHeight);
                    }
                });
                // "wapintro" is preferred and "description" is the fallback. The chosen HTML is
                // prefixed with htmlHeader and loaded with no base URL, once per screen.
                if (!descriptionLoaded && null != goodsInfo) {
                    String wap = goodsInfo.optString("wapintro");
                    String description = TextUtils.isEmpty(wap) ? goodsInfo.optString("description") : wap;
                    String content = htmlHeader + description;
                    webView.loadDataWithBaseURL(null, content, "text/html", "utf8", "");
                    descriptionLoaded = true;
                }

                commentsShown = false;
                webView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                showArea.addView(webView);
            } else if (buttonView.getId() == R.id.goods_detail_radio_props) {
                commentsShown = false;
                textView.setText("暂无商品属性信息");
                listView.setEmptyView(textView);
                // A new PropsAdapter is created on each switch to this tab, reading the shared
                // propsList.
                listView.setAdapter(new PropsAdapter());
                listView.setDivider(null);
                showArea.addView(listView);
            }

            transaction.commit();
        }
    }

    /**
     * The viewport meta tag and the max-width:100% rule make description images fit the screen
     * width instead of overflowing the WebView.
     */
    String htmlHeader = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />"
            + "<style>* {max-width:100%;}"
            + "* {font-size:1.0em;}</style>";

    @SuppressLint("DefaultLocale")
    private void bindGoodsDetail(JSONObject detail) {
        // goodsInfo is set first, because the images tab checked at the end of this method needs
        // it to load the description.
        goodsInfo = detail;

        //提示数组
        JSONObject deliveryList = goodsInfo.optJSONObject("");
        if (deliveryList != null) {
            JSONArray array = deliveryList.optJSONArray("");
            // Empty tip strings are skipped. Tips are appended to the list, which is not cleared,
            // and the adapter is notified only when the array has entries.
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String tip = array.optString(i);
                    if (!TextUtils.isEmpty(tip)) {
                        tips.add(tip);
                    }
                }
                tipAdapter.notifyDataSetChanged();
            }
            deliverText.setText(Html.fromHtml("<font color='#999999'>发货仓：</font>"
                    + "<font color='#333333'>" + deliveryList.optString("") + "</font>"));
        }

        //属性
        JSONArray normalArray = detail.optJSONArray("props_values");
        int propCount = (normalArray == null ? 0 : normalArray.length());
        // Entries that are not JSON objects are skipped instead of aborting the loop.
        for (int i = 0; i < propCount; i++) {
            try {
                JSONObject object = normalArray.getJSONObject(i);
                propsList.add(object);
            } catch (JSONException e) {
                continue;
            }
        }
        // Recommendations are requested only after a detail has arrived, using the goods id known
        // at this point.
        AppHelper.executeTasks(new ApiClient(),
                new ApiTask[]{new RecommendRequest(goodsId)});
        //阶梯价
        JSONArray ladderArray = goodsInfo.optJSONArray("ladder_price");
        if (null != ladderArray && ladderArray.length() > 0) {
            for (int i = 0; i < ladderArray.length(); i++) {
                ladderList.add(ladderArray.optJSONObject(i));
            }
            ladderAdapter.notifyDataSetChanged();
        }

        // A missing "buy_limit" gives -1, which the plus button treats as no cap.
        buyLimit = detail.optInt("buy_limit", -1);
        bindGoodsInfo(goodsInfo);
        displayImage((ImageView) findView(R.id.goods_detail_buy_thumb), detail.optString("img_url"));
        ((RadioButton) goodsBar.findViewById(R.id.goods_detail_radio_images)).setChecked(true);

    }

    /**
     * Builds the QR-code share intent from the name, a fixed suffix and the "qrcode" field, then
     * fills the price, stock, limit, freight and origin fields. agentMode picks the price shown:
     * "purchase_price" when on, "price" when off.
     */
    private void bindGoodsInfo(final JSONObject obj) {
        //分享按钮
        String goods_name = obj.optString("name");
        Intent twoCodeIntent = AgentActivity.createIntent(mActivity, 268);
        twoCodeIntent.putExtra("com.qianseit.westore.EXTRA_TITLE", "");
        twoCodeIntent.putExtra("com.qianseit.westore.EXTRA_VALUE", goods_name + "," + "超值好货推荐");
        twoCodeIntent.putExtra("com.qianseit.westore.EXTRA_DATA", obj.optString("qrcode"));
        shareView.setTwoCodeIntent(twoCodeIntent);

        // 商品详情
        String goodsPrice = obj.optString("price");
        stock = obj.optInt("store", 0);
        ((TextView) findView(R.id.goods_detail_price))
                .setText(AppHelper.format());

        purchasePriceText.setText(AppHelper.format());
        ((TextView) findView(R.id.goods_detail_title)).setText(goods_name);
        int green = resources
                .getColor(R.color.westore_dark_textcolor);
        String buy_count = obj.optString("buy_count");
        SpannableStringBuilder ssb = new SpannableStringBuilder(buy_count);
        ssb.setSpan(new ForegroundColorSpan(green), 0, buy_count.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.insert(0, mActivity.getString(R.string.total_sales));
        ssb.append(mActivity.getString(R.string.total_sales_unit));
        if (agentMode) {
            purchaseGrid.setVisibility(View.VISIBLE);
            priceTitle.setText("");
            fxPriceTitle.setText("");
            findView(R.id.goods_purchase_rl).setVisibility(View.VISIBLE);
            ((TextView) findView(R.id.fx_1_price)).setText(
                    AppHelper.format());
        } else {
            priceTitle.setText("");
            fxPriceTitle.setText("");
            ((TextView) findView(R.id.fx_1_price)).setText(
                    AppHelper.format());
        }
        // A true "proxy_status" shows the consignment button disabled, the same state
        // ProxyPurchaseCallback sets after a successful proxy purchase.
        if (obj.optBoolean("proxy_status")) {
            consignmentButton.setEnabled(false);
            consignmentButton.setText("");
        } else {
            consignmentButton.setEnabled(true);
            consignmentButton.setText("");
        }

        priceText
                .setText("" + (agentMode ? obj.optString("purchase_price") : goodsPrice));

        storeText
                .setText("" + stock);

        purchaseText.setText("" + buyLimit + "");

        consignmentText.setText(Html.fromHtml(""
                + obj.optString("fx_1_price") + "</font>"));
        purchasingText.setText(Html.fromHtml(
                ""));
        // A freight above 0 is shown as a number. A missing, zero or negative value shows nothing
        // after the label.
        double cost_freight = obj.optDouble("cost_freight");
        freightText.setText(Html.fromHtml("<font color='#999999'>运费：</font>"
                + "<font color='#333333'>" + (cost_freight > 0 ? cost_freight : "") + "</font>"));
        areaText.setText(Html.fromHtml("<font color='#999999'>生产地：</font>"
                + "<font color='#333333'>" + obj.optString("product_area") + "</font>"));

        String rate_count = obj.optString("comments_count");
        SpannableStringBuilder ssbRate = new SpannableStringBuilder(rate_count);

        ssbRate.setSpan(new ForegroundColorSpan(green), 0, rate_count.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssbRate.insert(0, mActivity.getString(R.string.total_rates));
        ssbRate.append(mActivity.getString(R.string.total_rates_unit));

        // Setting the quantity text runs the TextWatcher, so a matching tier price for the
        // starting count replaces the price set above.
        quantityEdit.setText(String.valueOf(buyCount));
        try {
            // "images" is read as a JSON string and parsed again. If parsing fails, the exception
            // is caught and the carousel gets no adapter.
            JSONArray images = new JSONArray(obj.optString("images"));
            int length = (images == null ? 0 : images.length());
            for (int i = 0; i < length; i++) {
                imageList.add(images.getJSONObject(i));
            }
            CircleFlowIndicator indicator = (CircleFlowIndicator) rootView
                    .findViewById(R.id.goods_detail_images_indicator);
            indicator.setViewFlow(imageFlow);
            imageFlow.setAdapter(new GoodsImageAdapter());
            imageFlow.setFlowIndicator(indicator);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each recommendation view is made by calling the adapter's getView directly with no recycled
     * view and added to a plain container, so every item stays in memory. A missing or empty
     * "data" array hides the section title.
     */
    private void showRecommendations(JSONObject obj) {
        try {
            JSONArray array = obj.getJSONArray("data");
            if (array != null && array.length() > 0) {
                RecommendAdapter adapter = new RecommendAdapter(array);
                for (int i = 0; i < array.length(); i++) {
                    recommendContainer.addView(adapter.getView(i, null, null));
                }
            } else {
                findView(R.id.good_detail_recommend_title).setVisibility(
                        View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            findView(R.id.good_detail_recommend_title).setVisibility(
                    View.INVISIBLE);
        }
    }

    private boolean firstLayout = true;

    /**
     * The first call measures scrollableHeight. The bar is then laid out at the larger of the
     * scroll offset and the goods section's top. With the section top at 600, t = 200 places the
     * bar at 600, and t = 800 places it at 800, which keeps it pinned at the top of the viewport.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (firstLayout) {
            scrollableHeight = rootView.getHeight()
                    - goodsView.getHeight()
                    - findView(R.id.goods_detail_toolbar)
                    .getHeight();
            firstLayout = false;
            listView.setMinimumHeight(scrollableHeight);
        }
        int scrollY = Math.max(t, goodsView.getTop());
        // The bar stays hidden only while that position is under 100 px.
        if (scrollY < 100) {
            goodsBar.setVisibility(View.INVISIBLE);
        } else {
            goodsBar.setVisibility(View.VISIBLE);
        }
        goodsBar.layout(0, scrollY, goodsBar.getWidth(), scrollY
                + goodsBar.getHeight());
    }

    @Override
    public String getShareImagePath() {
        // With an image URL, this returns the cache path ImageFileUtil gives for it. Otherwise it
        // saves the launcher icon into the cache directory and returns that file's path.
        String shopImagePath = getShareImageUrl();
        String filePath = "";
        if (!TextUtils.isEmpty(shopImagePath)) {
            filePath = ImageFileUtil.getFilePath(shopImagePath);
        } else {
            TimeUtils.saveBitmap("share_iamge", BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher_new));
            filePath = TimeUtils.getCacheDir() + "/share_iamge";
        }
        return filePath;
    }

    @Override
    public String getShareText() {
        // Joins the goods share prefix from the shop's share settings with the goods name. The
        // name part is empty before the detail loads.
        return ShopDataBean.ShopData.getShare_txt().getGoods() + (null != goodsInfo ? goodsInfo.optString("name") : "");
    }

    @Override
    public String getShareImageUrl() {
        // This getter and the two below return null until goodsInfo has loaded.
        return null != goodsInfo ? goodsInfo.optString("img_url") : null;
    }

    @Override
    public String getShareTitle() {
        return null != goodsInfo ? goodsInfo.optString("name") : null;
    }

    @Override
    public String getShareUrl() {
        return null != goodsInfo ? goodsInfo.optString("share_url") : null;
    }

    /**
     * Marks a product for proxy purchase. On an OK response it writes proxy_status true into the
     * passed JSON and disables and relabels the button, matching what bindGoodsInfo shows for an
     * already-proxied item.
     */
    class ProxyPurchaseCallback implements ApiTask {
        private JSONObject goods;
        private View button;

        public ProxyPurchaseCallback(JSONObject goods, View button) {
            this.goods = goods;
            this.button = button;
        }

        @Override
        public void onResponse(String response) {

            hideLoading();
            try {
                JSONObject jObject = new JSONObject(response);
                if (AppHelper.isResponseOk(mActivity,
                        jObject)) {
                    try {
                        if (!goods.isNull("proxy_status")) {
                            goods.remove("proxy_status");
                        }
                        AppHelper.showMessage(mActivity,
                                "");
                        goods.put("proxy_status", true);
                        ((Button) button).setText("");
                        button.setEnabled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {

            // Sends only the "goods_id" read from the goods JSON captured at click time.
            ApiRequest request = new ApiRequest("",
                    "distribution.purchase.proxy");
            request.addParam("goods_id", goods
                    .optString("goods_id"));
            return request;
        }

    }

    /**
     * Builds a checkout request with the fast-buy flag. An OK response that carries data opens the
     * confirm-order screen with that data, the flag, and the coupon list serialized to text, which
     * is empty when absent. Parse errors are swallowed without any message.
     */
    private class CheckoutRequest implements ApiTask {
        private String fastbuy_type = "";

        public CheckoutRequest() {
        }

        public CheckoutRequest(String fastBuy) {
            this.fastbuy_type = fastBuy;
        }

        @Override
        public ApiRequest buildRequest() {

            // The loading indicator is shown when the request is built and hidden when the
            // response arrives.
            showLoading();
            return new ApiRequest("",
                    "mobileapi.cart.checkout").addParam("isfastbuy",
                    fastbuy_type);
        }

        @Override
        public void onResponse(String response) {

            hideLoading();
            try {
                JSONObject jObject = new JSONObject(response);
                if (AppHelper.isResponseOk(mActivity,
                        jObject)) {
                    if (!jObject.isNull("data")) {
                        JSONObject data = jObject.optJSONObject("data");
                        String couponData = "";
                        if (data.optJSONArray("coupon_lists") != null) {
                            couponData = data.optJSONArray("coupon_lists").toString();
                        }
                        // When fromExtractArray is present it is passed on and agentMode is not.
                        // Otherwise agentMode goes along instead.
                        if(fromExtractArray != null){
                            startActivity(AgentActivity.createIntent(mActivity, AgentActivity.SCREEN_CONFIRM_ORDER)
                                    .putExtra("com.qianseit.westore.EXTRA_DATA", data.toString())
                                    .putExtra("com.qianseit.westore.EXTRA_VALUE", fastbuy_type)
                                    .putExtra("com.qianseit.westore.FROM_EXTRACT", fromExtractArray.toString())
                                    .putExtra("com.qianseit.westore.COUPON_DATA", couponData));
                        }else{
                            startActivity(AgentActivity.createIntent(mActivity, AgentActivity.SCREEN_CONFIRM_ORDER)
                                    .putExtra("com.qianseit.westore.EXTRA_DATA", data.toString())
                                    .putExtra("com.qianseit.westore.EXTRA_VALUE", fastbuy_type)
                                    .putExtra("com.qianseit.westore.COUPON_DATA", couponData)
                                    .putExtra("com.qianseit.westore.EXTRA_DETAIL_TYPE", agentMode));
                        }

                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Fetches the cart item count into the shared AppHelper.cartCount. The finally block updates
     * the badge even when the request or parse fails, using the last known count, and hides the
     * badge at 0.
     */
    private class CartQuantityCallback implements ApiTask {

        @Override
        public void onResponse(String response) {

            try {
                JSONObject jObject = new JSONObject(response);
                if (AppHelper.isResponseOk(mActivity,
                        jObject)) {
                    JSONObject dataObject = jObject
                            .optJSONObject("data");
                    if (dataObject != null) {
                        AppHelper.cartCount = dataObject
                                .optInt("items_quantity");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (agentMode) {
                    purchaseCartText.setVisibility(AppHelper.cartCount == 0 ? View.INVISIBLE : View.VISIBLE);
                    purchaseCartText.setText(String
                            .valueOf(AppHelper.cartCount));
                } else {
                    cartCountText.setVisibility(AppHelper.cartCount == 0 ? View.INVISIBLE : View.VISIBLE);
                    cartCountText.setText(String
                            .valueOf(AppHelper.cartCount));
                }
            }
        }

        @Override
        public ApiRequest buildRequest() {

            ApiRequest request = new ApiRequest("",
                    "mobileapi.cart.get_cart_quantity");
            // agentMode asks for cart_type "0", matching the purchase-cart badge updated in
            // onResponse. Otherwise it asks for "1".
            if (agentMode) {
                request.addParam("cart_type", "0");
            } else {
                request.addParam("cart_type", "1");
            }

            return request;
        }

    }

    /**
     * Static so other screens can queue a cart add with their own DoActivity for the loading
     * indicator. The callback runs only for an OK response and may be null.
     */
    public static class AddToCartRequest implements ApiTask {
        private DoActivity activity;
        private ApiRequest.ResponseListener callback;
        private String productId, btype;
        private int num;

        public AddToCartRequest(DoActivity activity,
                                ApiRequest.ResponseListener callback,
                                String productId, int num, String btype) {
            this.callback = callback;
            this.activity = activity;
            this.productId = productId;
            this.num = num;
            this.btype = btype;
        }

        @Override
        public ApiRequest buildRequest() {

            activity.showLoading();
            ApiRequest request = new ApiRequest("",
                    "mobileapi.cart.add").addParam("product_id",
                    productId).addParam("num", String.valueOf(num));
            // btype is added only when non-empty, so a plain cart add sends just product_id and
            // num.
            if (!TextUtils.isEmpty(btype)) {
                //当立即购买的时候btype传值为is_fastbuy
                request.addParam("btype", btype);
            }
            return request;
        }

        @Override
        public void onResponse(String response) {

            activity.hideLoading();
            try {
                JSONObject jObject = new JSONObject(response);

                if (AppHelper.isResponseOk(activity,
                        jObject)) {
                    if (null != callback)
                        callback.onSuccess(response);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns the scanned value, sent as "pid", into a goods id. On success it updates the comment
     * adapter and then starts the normal detail request.
     */
    private class GetGidCallback implements ApiTask {

        @Override
        public void onResponse(String response) {

            try {
                JSONObject jObject = new JSONObject(response);
                if (AppHelper.isResponseOk(mActivity,
                        jObject)) {
                    goodsId = jObject.optString("data");
                    commentAdapter.setGoodsId(goodsId);
                    AppHelper.executeTasks(new ApiClient(),
                            new ApiTask[]{new GoodsDetailRequest(detailType)});
                    findView(R.id.goods_detail_shoppingcar)
                            .setVisibility(View.VISIBLE);
                    findView(R.id.goods_detail_addto_shopcar)
                            .setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {

            ApiRequest request = new ApiRequest("",
                    "mobileapi.goods.get_gid");
            request.addParam("pid", scanResult);
            return request;
        }

    }

    /**
     * Loads the detail either by activity id (TYPE_FAST, using extraValue) or by goods id. The
     * binding data sits under data.data in the response.
     */
    private class GoodsDetailRequest implements ApiTask {

        // 是否显示加载动画
        private boolean showLoading = true;

        private int type = TYPE_NORMAL;

        public GoodsDetailRequest(int type) {
            this.type = type;
        }

        @Override
        public ApiRequest buildRequest() {

            if (showLoading)
                showLoading();
            return type == TYPE_FAST ? new ApiRequest("",
                    "groupactivity.index.get_detail").addParam(
                    "act_id", extraValue) : new ApiRequest(
                    "",
                    "distribution.item.getGoodsDetail")
                    .addParam("goods_id", goodsId);
        }

        @Override
        public void onResponse(String response) {

            // The root is revealed whatever the response, so a failed load still shows the layout
            // instead of a blank screen.
            hideLoading();
            rootView.setVisibility(View.VISIBLE);
            try {
                JSONObject jObject = new JSONObject(response);
                if (AppHelper.isResponseOk(mActivity,
                        jObject)) {
                    JSONObject dataObject = jObject
                            .optJSONObject("data");
                    if (dataObject != null) {
                        if (!dataObject.isNull("data")) {
                            bindGoodsDetail(dataObject
                                    .optJSONObject("data"));
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches related goods for the id it was built with. A response that is not OK hides the
     * recommendation title.
     */
    private class RecommendRequest implements ApiTask {

        private String goods_id;

        public RecommendRequest(String goods_id) {
            this.goods_id = goods_id;
        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject jObject = new JSONObject(response);
                if (AppHelper.isResponseOk(mActivity,
                        jObject)) {
                    showRecommendations(jObject);
                } else {
                    findView(R.id.good_detail_recommend_title).setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {

            ApiRequest request = new ApiRequest("",
                    "mobileapi.goods.goodslink");
            request.addParam("", goods_id);
            return request;
        }

    }

    /**
     * Fills each recommendation row and stores its JSON as the tag. A tap opens another goods
     * detail screen with that item's "goods_id".
     */
    private class RecommendAdapter extends BaseAdapter implements
            View.OnClickListener {
        private JSONArray dataArray;

        public RecommendAdapter(JSONArray dataArray) {
            this.dataArray = dataArray;
        }

        @Override
        public int getCount() {
            return (dataArray == null ? 0 : dataArray.length());
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (null == view) {
                view = inflater.inflate(
                        R.layout.fragment_detail_recomend_item, null);
            }
            JSONObject object = dataArray.optJSONObject(position);
            displayImage((ImageView) view
                    .findViewById(R.id.item_recomend_img1), object
                    .optString("image_default"));
            ((TextView) view.findViewById(R.id.item_recomend_title)).setText(object.optString("name"));
            ((TextView) view.findViewById(R.id.item_recomend_price1))
                    .setText("" + object.optString("price"));
            view.setTag(object);
            view.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                startActivity(AgentActivity.createIntent(mActivity, AgentActivity.SCREEN_GOODS_DETAIL)
                        .putExtra("com.qianseit.westore.EXTRA_CLASS_ID",
                                ((JSONObject) (v.getTag())).optString("goods_id")));
            }
        }
    }

    /**
     * Serves carousel pages from imageList, reusing an ImageView when one is passed in. Images
     * load with in-sample integer scaling.
     */
    private class GoodsImageAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getImageItem(position);
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        public JSONObject getImageItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (null == view) {
                view = new ImageView(mActivity);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            JSONObject item = getImageItem(position);
            loadImage((ImageView) view,
                    item.optString("image_url"), ImageScaleType.IN_SAMPLE_INT);
            return view;
        }

    }

    /**
     * Shows one row per entry in propsList, with "props_value" in text1.
     */
    private class PropsAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getProp(position);
        }

        @Override
        public int getCount() {
            return propsList.size();
        }

        public JSONObject getProp(int position) {
            return propsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (null == view) {
                view = mActivity.getLayoutInflater().inflate(
                        R.layout.simple_list_item1, null);
            }
            JSONObject root = getProp(position);
            ((TextView) view.findViewById(R.id.text2))
                    .setText(AppHelper.format());
            ((TextView) view.findViewById(R.id.text1))
                    .setText(root.optString("props_value"));
            return view;
        }

    }

    /**
     * Shows each tier's "ladder" and "price" text. The ViewHolder stored in the tag avoids
     * repeated findViewById calls on reused views.
     */
    private class LadderPriceAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getLadderItem(position);
        }

        @Override
        public int getCount() {
            return ladderList.size();
        }

        public JSONObject getLadderItem(int position) {
            return ladderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (null == view) {
                holder = new ViewHolder();
                view = inflater.inflate(
                        R.layout.goods_gridview_ladder_item, null);
                holder.nameText = (TextView) view.findViewById(R.id.grid_item_name);
                holder.priceText = (TextView) view.findViewById(R.id.grid_item_price);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            JSONObject object = getLadderItem(position);
            if (null != object) {

                holder.nameText.setText("" + object.optString("ladder"));
                holder.priceText.setText("" + object.optString("price"));

            }
            return view;
        }

        private class ViewHolder {
            private TextView nameText;
            private TextView priceText;
        }
    }

    /**
     * Shows each delivery tip with its first character repeated in statusText. The empty check
     * guards substring, since an empty string has no first character.
     */
    private class TipAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getTip(position);
        }

        @Override
        public int getCount() {
            return tips.size();
        }

        public String getTip(int position) {
            return tips.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TipViewHolder holder;
            View view = convertView;
            if (null == view) {
                holder = new TipViewHolder();
                view = inflater.inflate(
                        R.layout.goods_gridview_item, null);
                holder.tipText = (TextView) view.findViewById(R.id.goods_deta_tip);
                holder.statusText = (TextView) view.findViewById(R.id.goods_deta_status);

                view.setTag(holder);
            } else {
                holder = (TipViewHolder) view.getTag();
            }

            String tip = getTip(position);
            holder.tipText.setText(tip);
            if (!TextUtils.isEmpty(tip)) {
                String s = tip.substring(0, 1);
                holder.statusText.setText(s);
            }

            return view;
        }
    }

    private class TipViewHolder {
        private TextView tipText;
        private TextView statusText;
    }

    /**
     * Lists plain strings from a JSONArray. It inflates a fresh row on every call; an entry that
     * cannot be read as a string keeps the layout's default text.
     */
    public class ShoppingTipAdapter extends BaseAdapter {
        private JSONArray data;

        public ShoppingTipAdapter(JSONArray data) {
            super();
            this.data = data;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(
                    R.layout.item_shopping_tip, null);
            TextView tipNameTv = (TextView) view.findViewById(R.id.tv_tip_name);
            try {
                tipNameTv.setText(data.getString(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Inner class holding the outer screen's WebView. onCreateView hands back that shared instance
     * instead of inflating a new view.
     */
    public class WebViewFragment extends BaseActivity {
        public WebViewFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            return webView;
        }

    }

    /**
     * Like WebViewFragment, it returns the outer screen's shared list instead of creating its own
     * view.
     */
    public class ListViewFragment
            extends BaseActivity {
        public ListViewFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            return listView;
        }
    }

}
