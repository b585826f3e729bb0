/*
 * Lists goods for purchase or consignment under a category bar, with sort and filter popups,
 * pull-to-refresh paging, a cart badge, and per-row add-to-cart and consign actions. onCreate
 * indexes the child categories passed in the launching intent by parent id, and initView builds
 * the views, fills the category bar from that index, requests the filter data and loads page 1.
 * Every reload goes through loadGoods, which sets the shared page field and starts a
 * GoodsListCallback. That callback builds its request from the current categoryId, page, sort
 * fields and filter list, then appends the returned rows to goodsItems for GoodsAdapter. The
 * category taps, sort and condition choices, and refresh gestures all change that shared state and
 * call loadGoods again.
 */
package app.goodslist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gzerp.R;
import com.qianseit.westore.AgentApplication;
import com.qianseit.westore.AppHelper;
import com.qianseit.westore.UserSession;
import com.qianseit.westore.activity.AgentActivity;
import com.qianseit.westore.base.BaseActivity;
import com.qianseit.westore.ui.BadgeView;
import com.qianseit.westore.ui.ConditionPopupWindow;
import com.qianseit.westore.ui.ConditionPopupWindow.ConditionSelectListener;
import com.qianseit.westore.ui.HorizontalListView;
import com.qianseit.westore.ui.SortPopupWindow;
import com.qianseit.westore.ui.SortPopupWindow.SortOption;
import com.qianseit.westore.ui.SortPopupWindow.SortSelectListener;
import com.qianseit.westore.ui.pull.PullToRefreshLayout;
import com.qianseit.westore.ui.pull.PullToRefreshLayout.OnRefreshListener;
import com.qianseit.westore.ui.pull.PullableSwticListView;

import api.ApiClient;
import api.ApiRequest;
import api.ApiTask;
import style.ThemeStyle;
import user.AppUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for popup dismissal, sort and condition selections and pull
 * gestures, so these events come back into this class.
 */
public class GoodsListFragment extends BaseActivity implements OnDismissListener, SortSelectListener, ConditionSelectListener, OnRefreshListener{
	
	/**
	 * Supplies the member_id parameter of each goods-list request.
	 */
	private UserSession userSession;
	
	private int screenWidth;
	private int itemWidth;
	
	private ImageView cartIcon;
	private View cartLayout;
	private ImageView searchIcon;
	private ImageView backIcon;
	/**
	 * Server value set on resume; it is then raised by one locally after each successful add to
	 * cart.
	 */
	private int cartCount;
	private BadgeView badgeView;
	
	private HorizontalListView categoryBar;
	
	private PullToRefreshLayout refreshLayout;
	private PullableSwticListView goodsListView;
	private RelativeLayout emptyLayout;
	private LayoutInflater inflater;
	
	private LinearLayout sortLayout;
	private LinearLayout conditionLayout;
	private LinearLayout activeLayout;
	
	private AppUser appUser;
	
	/**
	 * Filter data handed to the condition popup when it is built; null until
	 * PurchaseScreenCallback succeeds.
	 */
	private JSONObject purchaseScreenData;
	
	private GoodsAdapter goodsAdapter;
	private CategoryAdapter categoryAdapter;
	/**
	 * Index into categories of the highlighted tab; 0 is the all entry whenever classId is set.
	 */
	private int selectedCategory = 0;
	private List<SortOption> sortOptions = new ArrayList<SortOption>();
	private SortPopupWindow sortPopup;
	private PopupWindow conditionPopup;
	
	/**
	 * Stays null until the condition popup reports a selection; it is passed to every loadGoods
	 * call.
	 */
	List<JSONObject> conditionList;
	/**
	 * Rows shown by GoodsAdapter. Page 1 loads clear it and later pages append to it.
	 */
	private List<JSONObject> goodsItems = new ArrayList<JSONObject>();
	private List<JSONObject> favoriteItems = new ArrayList<JSONObject>();
	private List<JSONObject> cachedItems = new ArrayList<JSONObject>();
	private List<JSONObject> categories;
	/**
	 * Maps a parent category id, as a string, to its child category objects; filled by
	 * indexChildCategories.
	 */
	private HashMap<String, ArrayList<JSONObject>> childCategories = new HashMap<String, ArrayList<JSONObject>>();
	private String filterValue = "";
	/**
	 * Sent as duty_type only when non-empty, and also forwarded to the search screen.
	 */
	private String dutyType = "";
	
	private ThemeStyle sortTheme;
	private ThemeStyle conditionTheme;
	
	private TextView sortTitle;
	private TextView conditionTitle;
	
	/**
	 * Shared by loadGoods, onLoadMore and GoodsListCallback; the callback reads it again when the
	 * response arrives, not only when the request is built.
	 */
	private int page;
	/**
	 * Taken from the latest goods response and shown by the condition popup.
	 */
	private int totalResults;
	private String title = "";
	private String classId = "";
	/**
	 * cat_id sent with goods requests. It changes on category taps and is forwarded to search.
	 */
	private String categoryId = "";
	private int sortIndex = 0;
	
	/**
	 * Empty order fields are left out of the request, which gives the server's default order.
	 */
	private String orderKey = "";
	private String orderType = "";
	
	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		titleBar.setShowTitleBar(false);
		appUser = ((AgentApplication)activity.getApplication()).getAppUser();
		userSession = ((AgentApplication)activity.getApplication()).getUserSession();
		
		Intent intent = activity.getIntent();
		// Without an intent the extras stay unset and no child categories are indexed.
		if (intent != null){
			dutyType = intent
			.getStringExtra("com.qianseit.westore.EXTRA_DATA");
			classId = intent
					.getStringExtra("com.qianseit.westore.EXTRA_CLASS_ID");
			title = intent
					.getStringExtra("com.qianseit.westore.EXTRA_TITLE");
			
			String value = intent
			.getStringExtra("com.qianseit.westore.EXTRA_VALUE");
			// A parse error is caught and printed, leaving the index empty so the bar later holds
			// only the all entry.
			try {
				indexChildCategories(new JSONArray(value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		screenWidth = AppHelper.getScreenWidth(activity);
		itemWidth = screenWidth/5;

		// The fields below are found inside this layout, so it must be assigned to rootView before
		// any findView call.
		rootView = inflater.inflate(R.layout.fragment_mana_goods_list, null);
		categoryBar = (HorizontalListView) findView(R.id.bar_list_view);
		sortLayout = (LinearLayout) findView(R.id.list_sort_linear);
		conditionLayout = (LinearLayout) findView(R.id.list_condition_linear);
		sortTitle = (TextView) findView(R.id.list_sort_title);
		conditionTitle = (TextView) findView(R.id.list_condition_title);
		cartLayout = findView(R.id.bar_car_linear);
		
		// The empty-state view's first child is a TextView that gets the no-goods text.
		emptyLayout = (RelativeLayout)findView(R.id.order_null_rl);
		((TextView) emptyLayout.getChildAt(0)).setText("暂无商品");
		
		TextView titleView = (TextView)findView(R.id.bar_title);
		titleView.setText(title);
		
		refreshLayout = (PullToRefreshLayout)findView(R.id.list_refresh_view);
		refreshLayout.setOnRefreshListener(this);

		//筛选按钮
		sortLayout.getChildAt(0).setSelected(true);
		sortLayout.setOnClickListener(this);
		conditionLayout.setOnClickListener(this);
		// The sort tab starts as the active, selected tab.
		activeLayout = sortLayout;
		activeLayout.getChildAt(0).setSelected(true);
		
		backIcon = (ImageView)findView(R.id.bar_bank);
		cartIcon = (ImageView)findView(R.id.bar_car);
		searchIcon = (ImageView)findView(R.id.bar_search);
		
		backIcon.setImageBitmap(AppHelper.loadBitmap(R.drawable.button_back, activity));
		cartIcon.setImageBitmap(AppHelper.loadBitmap(R.drawable.shoping_car_icon, activity));
		searchIcon.setImageBitmap(AppHelper.loadBitmap(R.drawable.search_icon, activity));
		
		backIcon.setOnClickListener(this);
		cartLayout.setOnClickListener(this);
		searchIcon.setOnClickListener(this);
		
		// The badge is anchored to the cart area; CartCountCallback shows or hides it.
		badgeView = new BadgeView(activity, cartLayout);  
		badgeView.setTextColor(getResources().getColor(R.color.text_shop_car_num_colr));  
		badgeView.setBadgePosition(2);  
		badgeView.setBadgeBackgroundColor(getResources().getColor(R.color.text_shop_car_colr)); 
		badgeView.setTextSize(12);
		
		goodsListView = (PullableSwticListView)findView(R.id.list_view);
		this.categoryAdapter = new CategoryAdapter();
		this.goodsAdapter = new GoodsAdapter();
		this.goodsListView.setAdapter(goodsAdapter);
		this.categoryBar.setAdapter(categoryAdapter);
		// The category bar reads each tapped category from the view's plain tag, which
		// CategoryAdapter sets.
		this.categoryBar.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap on the tab already selected is ignored. Any other tap reloads page 1 for
				// that cat_id and keeps the current filters.
				if (selectedCategory != position){
					JSONObject category =  (JSONObject)view.getTag();
					selectedCategory = position;
					categoryId = category.optString("cat_id");
					categoryAdapter.notifyDataSetChanged();
					loadGoods(1, null, conditionList);
				}
			}
		});
		
		// loadCategories runs before loadGoods so categoryId is set before the first goods request
		// is issued.
		loadCategories();
		initSortOptions();
		loadScreenData();
		loadGoods(1, null, conditionList);
	}
	
	/**
	 * 获取采购筛选项数据
	 */
	private void loadScreenData(){
		// Its response replaces purchaseScreenData and discards any condition popup already built.
		AppHelper.executeTask(new ApiClient(), new PurchaseScreenCallback());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs each time the screen resumes, so the badge is refreshed after returning from other
		// screens.
		AppHelper.executeTask(new ApiClient(),
				new CartCountCallback());
	}
	
	public void loadCategories(){
		// With no classId, categories stays null, the bar shows no items and categoryId stays
		// empty.
		if (!TextUtils.isEmpty(classId)){
			// The list taken from the map is the map's own entry, so the all entry inserted below
			// goes into that entry as well.
			categories = childCategories.get(classId);
			if (categories == null){
				categories = new ArrayList<JSONObject>();
			}
			
			// The all entry reuses classId as its cat_id, so selecting it requests the whole
			// parent class.
			JSONObject allCategory = new JSONObject();
			try {
				allCategory.put("cat_id", classId);
				allCategory.put("cat_name", "全部");
			} catch (Exception e) {
				e.printStackTrace();
			}
			categories.add(0, allCategory);
			if (categories == null || categories.size() <= 0){
				categoryId = classId;
				categoryBar.setVisibility(View.GONE);
			}else{
				// The all entry sits at index 0, so categoryId starts as classId, which matches
				// selectedCategory 0.
				categoryId = categories.get(0).optString("cat_id");
			}
		}
	}
	
	public void initSortOptions(){
		// Each later option pairs a request field with ASC or DESC. This first option has an empty
		// key and is the only one built with true.
		sortOptions.add(new SortOption("", "综合排序", true));
		sortOptions.add(new SortOption("price", "ASC", "价格从低到高", false));
		sortOptions.add(new SortOption("price", "DESC", "价格从高到低", false));
		sortOptions.add(new SortOption("buy_count", "ASC", "销量从低到高", false));
		sortOptions.add(new SortOption("buy_count", "DESC", "销量从高到低", false));
		sortOptions.add(new SortOption("fx_1_price", "ASC", "奖金从低到高", false));
		sortOptions.add(new SortOption("fx_1_price", "DESC", "奖金从高到低", false));
	}
	
	@SuppressLint("NewApi")
	private void showSortPopup(View v){
		// The popup is built once and reused. The view id passed here comes back as viewType in
		// onSortSelected.
		if (sortPopup == null){
			sortPopup = new SortPopupWindow(activity, v.getId(), this, sortOptions);
			sortPopup.setOnDismissListener(this);
		}
		// Tapping the sort tab again while the popup is open closes it; otherwise it drops down
		// one pixel below the tab.
		if (sortPopup.isShowing()){
			sortPopup.dismiss();
			sortTitle.setSelected(false);
		}else{
			sortPopup.setAnimationStyle(android.R.style.Animation_Dialog);
			sortPopup.showAsDropDown(v, 0, 1);
			sortTitle.setSelected(true);
		}
		// Called on both branches, whether the popup was just shown or dismissed.
		sortPopup.refresh();
	}
	
	private void loadGoods(int page, PullToRefreshLayout refreshView, List<JSONObject> conditionList){
		this.page = page;
		// Page 1 empties the list at once, so old rows disappear while the request runs; other
		// pages keep the list and append to it in the callback.
		if (this.page == 1){
			this.goodsItems.clear();
			this.goodsAdapter.notifyDataSetChanged();
		}
		AppHelper.executeTask(new ApiClient(), new GoodsListCallback(refreshView, conditionList));
	}
	
	private void indexChildCategories(JSONArray categories){
		// Returns early on a null or empty array.
		if (null == categories || categories.length() <= 0){
			return;
		}
		
		int categoryCount = categories.length();
		for (int index = 0; index < categoryCount; index++){
			try{
				JSONObject category = categories.getJSONObject(index);
				int parentId = category.optInt("pid");
				// optInt returns 0 for a missing pid, so top-level and parentless entries are both
				// skipped.
				if (parentId == 0){
					continue;
				}
				
				// Example: an entry with pid 5 is added under key "5", next to any earlier
				// children of 5.
				String key = String.valueOf(parentId);
				ArrayList<JSONObject> children;
				if (childCategories.containsKey(key)){
					children = childCategories.get(key);
					children.add(category);
				}else{
					children = new ArrayList<JSONObject>();
					children.add(category);
					childCategories.put(key, children);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Caches a row's child views; it is stored as the row's plain tag.
	 */
	private class GoodsHolder{
		private ImageView icon;
		private TextView nameView;
		private TextView priceView;
		private TextView mktPriceView;
		private TextView commissionView;
		private TextView surplusView;
		private TextView marketView;
		private TextView collectView;
		private TextView purchaseTextView;
		
		private Button consignmentButton;
		private Button purchaseButton;
	}
	
	private class GoodsAdapter extends BaseAdapter{

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public int getCount() {
			return goodsItems.size();
		}
		
		public JSONObject getItemAt(int position){
			return goodsItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GoodsHolder holder;
			// New rows get a holder as their plain tag, and recycled rows reuse it. The goods
			// object goes under the tag_object key so the two tags do not collide.
			if (convertView == null) {
				holder = new GoodsHolder();
				convertView = inflater.inflate(R.layout.item_goods_list, null);
				holder.icon = (ImageView)convertView.findViewById(R.id.goods_list_item_icon);
				holder.nameView = (TextView)convertView.findViewById(R.id.goods_item_name);
				holder.consignmentButton = (Button) convertView.findViewById(R.id.goods_consignment_but);
				holder.purchaseButton = (Button) convertView.findViewById(R.id.goods_purchase_but);
				holder.priceView = (TextView)convertView.findViewById(R.id.goods_item_price);
				holder.mktPriceView = (TextView)convertView.findViewById(R.id.goods_item_mktprice);
				holder.commissionView = (TextView)convertView.findViewById(R.id.goods_item_commission);
				holder.surplusView = (TextView)convertView.findViewById(R.id.goods_item_surplus);
				holder.marketView = (TextView)convertView.findViewById(R.id.goods_item_market);
				holder.collectView = (TextView)convertView.findViewById(R.id.goods_item_collect);
				holder.purchaseTextView = (TextView) convertView.findViewById(R.id.goods_purchase_text);
				// The collect label is hidden once, when the row is created, and is never shown
				// again.
				holder.collectView.setVisibility(View.GONE);
				convertView.setTag(holder);
			}else{
				holder = (GoodsHolder)convertView.getTag();
			}
			
			final JSONObject item = getItemAt(position);
			convertView.setTag(R.id.tag_object, item);
			// Consigning is disabled when either the proxy or the purchase flag is set.
			if (item.optBoolean("proxy_status") || item.optBoolean("purchase_status")){
				holder.consignmentButton.setText("已代销");
				holder.consignmentButton.setEnabled(false);
			}else{
				holder.consignmentButton.setText("代销");
				holder.consignmentButton.setEnabled(true);
			}
			// Both buttons carry the current goods as their tag. The click listeners read it at
			// click time, so a recycled button acts on the row it shows now.
			holder.purchaseButton.setTag(item);
			holder.consignmentButton.setTag(item);
			
			holder.consignmentButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject item = (JSONObject) v.getTag();
					// The button is passed along so ProxyCallback can check it still shows the
					// same goods before changing its label.
					AppHelper.executeTask(new ApiClient(),
							new ProxyCallback(item, v));
				}
			});
			holder.purchaseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject item = (JSONObject) v.getTag();
					AppHelper.executeTask(new ApiClient(),
							new AddToCartCallback(item, v));
				}
			});

			if (item != null) {
				holder.icon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				displayImage(holder.icon, item.optString("img_url"));
				holder.nameView.setText(item.optString("name"));
				holder.priceView.setText(Html.fromHtml("<font color='#333333'>销售价: </font><font color='#333333'>" + item.optString("price") + "</font>"));
				// Shown stock is store minus buy_count; for example, store 50 and buy_count 12
				// display as 38.
				holder.surplusView.setText("库存: " + String.valueOf(item.optInt("store")-item.optInt("buy_count")) + "件");
				holder.marketView.setText("销量: " + item.optString("buy_count") + "件");
				String commission = "<font color='#333333'>奖金: </font><font color='#f62221'>" + item.optString("fx_1_price");
				holder.commissionView.setText(Html.fromHtml(commission));
				
				String purchasePriceHtml = "<font color='#333333'>进货价: </font><font color='#f62221'>" + item.optString("purchase_price")+"</font>";
				holder.purchaseTextView.setText(Html.fromHtml(purchasePriceHtml));
				
				holder.mktPriceView.setText(item.optString("mktprice"));
				// The market price is drawn with a strike-through.
				holder.mktPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// When openMode is 19, the tapped goods JSON is returned to the caller
						// under RESULT_DATA_KEY and the screen closes; otherwise goods detail
						// opens with goods_id in the class-id extra.
						if (openMode == 19) {
							
							Intent intent = new Intent();
							intent.putExtra("RESULT_DATA_KEY", item.toString());
							activity.setResult(Activity.RESULT_OK, intent);
							activity.finish();
						} else {
							startActivity(AgentActivity.createIntent(activity, AgentActivity.SCREEN_GOODS_DETAIL).putExtra(
											"com.qianseit.westore.EXTRA_CLASS_ID", item.optString("goods_id")).putExtra("key", "2"));
						}
					}
				});
			}
			return convertView;
		}
	}
	
	private class CartCountCallback implements ApiTask{
		@Override
		public void onResponse(String response) {
			try {
				JSONObject result = new JSONObject(response);

				if (AppHelper.isResponseOk(activity, result)) {
					JSONObject data = result.optJSONObject("data");
					if (data != null){
						cartCount = data.optInt("items_quantity");
						if (cartCount>0){
							badgeView.setNewsCount(cartCount);
							badgeView.show();
						} else{
							badgeView.hide();
						}
					}
				}else{
					badgeView.hide();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// Asks for the cart quantity, with cart_type set to "bv".
			return new ApiRequest("https://shop.example//index.php/api",
					"mobileapi.cart.get_cart_quantity")
					.addParam("cart_type", "bv");
		}
		
	}
	
	class AddToCartCallback implements ApiTask {

		private JSONObject goods;
		private View view;
		public AddToCartCallback(JSONObject goods, View view) {
			this.goods = goods;
			this.view = view;
		}

		@Override
		public void onResponse(String response) {
			
			JSONObject result;
			hideLoading();
			try {
				result = new JSONObject(response);

				if (AppHelper.isResponseOk(activity, result)) {
					AppHelper.showToast(activity, "成功添加到购物车");
					// The badge is raised by one without a refetch; the next onResume replaces it
					// with the server's count.
					cartCount++;
					badgeView.setNewsCount(cartCount);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("https://shop.example//index.php/api",
					"mobileapi.cart.add");
			// The cart is keyed by product_id, while the consign request uses goods_id.
			request.addParam("product_id", goods.optString("product_id"));

			return request;
		}

	}
	
	private class CategoryAdapter extends BaseAdapter{
		
		/**
		 * A single field that each getView call overwrites before using it.
		 */
		private CategoryHolder holder;

		@Override
		public int getCount() {
			return categories == null ? 0 : categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint({ "ResourceAsColor", "NewApi" })
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new CategoryHolder();
				convertView = View.inflate(activity, R.layout.item_goods_bar, null);
				holder.label = (TextView)convertView.findViewById(R.id.bar_name_tv);
				// Each tab fills the bar's height, and its label gets 20 px of left margin and 10
				// px of right margin.
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				labelParams.leftMargin = 20;
				labelParams.rightMargin = 10;
				convertView.setLayoutParams(layoutParams);
				holder.label.setLayoutParams(labelParams);
				// The holder goes under the about_tel key because the plain tag holds the category
				// object, which the bar's click listener reads.
				convertView.setTag(R.id.about_tel, holder);
			}else{
				holder = (CategoryHolder)convertView.getTag(R.id.about_tel);
			}
			JSONObject category = (JSONObject)getItem(position);
			convertView.setTag(category);
			// Only the tab at selectedCategory gets the selected background and text color; the
			// rest are cleared, because recycled views keep their old styling.
			if (selectedCategory == position){
				holder.label.setBackground(activity.getResources().getDrawable(R.drawable.bg_bar_select));
				holder.label.setTextColor(activity.getResources().getColor(R.color.text_goods_6_color));
			}else{
				holder.label.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
				holder.label.setTextColor(activity.getResources().getColor(R.color.but_default_color));
			}
			
			if (category != null) {
				holder.label.setText(category.optString("cat_name"));
			}
			return convertView;
		}
		
		private class CategoryHolder{
			public TextView label;
		}
	}

	class PurchaseScreenCallback implements ApiTask {

		@Override
		public void onResponse(String response) {

			JSONObject result;

			try {
				result = new JSONObject(response);

				if (AppHelper.isResponseOk(activity, result)) {
					purchaseScreenData = result.optJSONObject("data");
					// Setting the popup to null makes the next tap on the filter tab build a new
					// one with this data.
					conditionPopup = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("https://shop.example//index.php/api",
					"distribution.purchase.getPurchaseScreen");
			// Filter options are requested for the parent classId, not for the selected child
			// category.
			request.addParam("cat_id", classId);

			return request;
		}

	}
	
	class ProxyCallback implements ApiTask {

		private JSONObject goods;
		private View button;
		public ProxyCallback(JSONObject goods, View button) {
			this.goods = goods;
			this.button = button;
		}

		@Override
		public void onResponse(String response) {
			
			JSONObject result;
			hideLoading();
			try {
				result = new JSONObject(response);

				if (AppHelper.isResponseOk(activity, result)) {
					try {
						// This updates the same JSONObject held in goodsItems, so the row still
						// reads "已代销" after it is recycled and rebound. The button is also updated
						// directly for immediate feedback while it still shows these goods.
						if (!goods.isNull("proxy_status")){
							goods.remove("proxy_status");
						}
						goods.put("proxy_status", true);
						if (button.getTag() == goods){
							((Button)button).setText("已代销");
							button.setEnabled(false);
						}
						AppHelper.showToast(activity, "代销成功");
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
			ApiRequest request = new ApiRequest("https://shop.example//index.php/api",
					"distribution.purchase.proxy");
			request.addParam("goods_id", goods.optString("goods_id"));

			return request;
		}

	}
	
	class GoodsListCallback implements ApiTask {

		private PullToRefreshLayout pullLayout;
		private List<JSONObject> requestItems;
		public GoodsListCallback(PullToRefreshLayout pullLayout, List<JSONObject> items) {
			this.pullLayout = pullLayout;
			this.requestItems = items;
		}

		@Override
		public void onResponse(String response) {

			JSONObject result;

			// Runs for every response, including those from pull-started loads that never showed
			// the loading indicator.
			hideLoading();
			try {
				result = new JSONObject(response);

				if (AppHelper.isResponseOk(activity, result)) {
					JSONObject data = result.optJSONObject("data");
					if (data != null){
						totalResults = data.optInt("total_results");
						// Page 1 is cleared again here, so rows added between the request and this
						// response do not stay ahead of the fresh results.
						if (page == 1){
							goodsItems.clear();
						}
						JSONArray goodsArray = data.optJSONArray("data");
						if (goodsArray != null && goodsArray.length() > 0){
							for (int index = 0; index < goodsArray.length(); index ++){
								JSONObject item = goodsArray.optJSONObject(index);
								// Items are appended in server order, after any earlier pages.
								goodsItems.add(item);
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Both the refresh and load-more indicators are finished, whichever gesture
				// started the load.
				if (pullLayout != null){
					pullLayout.refreshFinish(0);  
					pullLayout.loadMoreFinish(0);
				}
				// Runs in finally, so the empty view and the adapter are updated even when parsing
				// fails.
				if (goodsItems.size() > 0){
					emptyLayout.setVisibility(View.GONE);
				}else{
					emptyLayout.setVisibility(View.VISIBLE);
				}
				goodsAdapter.notifyDataSetChanged();
			}

		}

		@Override
		public ApiRequest buildRequest() {
			// The loading indicator is shown only for loads started without a pull gesture, which
			// pass a null layout.
			if (pullLayout == null){
				showLoading();
			}
			ApiRequest request = new ApiRequest("https://shop.example//index.php/api",
					"distribution.purchase.getGoodsList");
			request.addParam("cat_id", categoryId);
			request.addParam("page", String.valueOf(page));
			request.addParam("member_id", userSession.getMemberId());
			if (!TextUtils.isEmpty(dutyType)){
				request.addParam("duty_type", dutyType);
			}
			if (!TextUtils.isEmpty(orderType)){
				request.addParam("order_type", orderType);
			}
			if (!TextUtils.isEmpty(orderKey)){
				request.addParam("order", orderKey);
			}
			
			// Each filter entry adds its own key and value as a parameter; an entry with an empty
			// key or an empty value is skipped.
			if (requestItems != null && requestItems.size() > 0){
				for (int index = 0; index < requestItems.size(); index++){
					JSONObject item = requestItems.get(index);
					String key = item.optString("key");
					String value = item.optString("value");
					if (TextUtils.isEmpty(key)){
						continue;
					}else{
						if (TextUtils.isEmpty(value)){
							continue;
						}else{
							request.addParam(key, value);
						}
					}
				}
			}
			
			return request;
		}

	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first. The ids below then close the screen, open the
		// cart, open search or toggle a popup.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bar_bank:
			activity.finish();
			break;
		case R.id.bar_car_linear:
			// Opens AgentActivity screen 1541 with EXTRA_DETAIL_TYPE set to true.
			startActivity(AgentActivity.createIntent(activity, 1541).putExtra("com.qianseit.westore.EXTRA_DETAIL_TYPE", true));
			break;
		case R.id.bar_search:
			// Search gets the current categoryId and dutyType, so it starts in the same scope as
			// this list.
			startActivity(AgentActivity.createIntent(activity, 2059).putExtra("com.qianseit.westore.EXTRA_CLASS_ID", categoryId)
					.putExtra("com.qianseit.westore.EXTRA_VALUE", dutyType));
			break;
		case R.id.list_sort_linear:
			// Only one tab is marked selected at a time: the one whose popup is being toggled.
			sortLayout.getChildAt(0).setSelected(true);
			conditionLayout.getChildAt(0).setSelected(false);
			showSortPopup(v);
			break;
		case R.id.list_condition_linear:
			sortLayout.getChildAt(0).setSelected(false);
			conditionLayout.getChildAt(0).setSelected(true);
			showConditionPopup(v);
			break;
		default:
			break;
		}
	}
	
	private void showConditionPopup(View v){
		if (conditionPopup == null){
			// The popup is created on the first tap after the filter data arrives, or before it
			// with none; the data's arrival drops that one. Later taps only update the total count.
			conditionPopup = new ConditionPopupWindow(activity, v.getId(), this, purchaseScreenData, parentView, totalResults);
			conditionPopup.setOnDismissListener(this);
		}
		if (conditionPopup.isShowing()){
			conditionPopup.dismiss();
		}else{
			((ConditionPopupWindow)conditionPopup).setTotalResults(totalResults);
			conditionPopup.setAnimationStyle(android.R.style.Animation_Dialog);
			conditionPopup.showAsDropDown(v, 0, 1);
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// A refresh reloads page 1 and passes the gesture's layout, so the callback can finish it.
		loadGoods(1, pullToRefreshLayout, conditionList);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The pre-increment moves the page field before loadGoods assigns it again; for example,
		// page 2 becomes a request for page 3.
		loadGoods(++page, pullToRefreshLayout, conditionList);
	}

	@Override
	public void onDismiss() {
	}

	@Override
	public void onSortSelected(SortOption result, int viewType) {
		// Order fields change only when the event comes from the sort tab's id; any other viewType
		// still causes a reload with the old order.
		switch (viewType) {
		case R.id.list_sort_linear:
			orderKey = result.order;
			sortTitle.setText(result.title);
			orderType = result.orderType;
			break;
		default:
			break;
		}
		// A new sort always starts again from page 1 and keeps the current filters.
		loadGoods(1, null, conditionList);
	}

	@Override
	public void onConditionSelected(List<JSONObject> result, int viewType) {
		// The popup's selection replaces conditionList, and every later reload passes it on. Filters
		// therefore survive category changes, sorting and pull-to-refresh until the popup reports
		// a new list.
		conditionList = result;
		loadGoods(1, null, conditionList);
	}

	@Override
	public void onSortDismissed(SortOption option, int viewType) {
	}
}
