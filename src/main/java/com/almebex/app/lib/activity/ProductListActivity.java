/*
 * Shows a two-column product grid for a category, tag or page slug, with a banner and a
 * three-column grid of child categories above it, loaded page by page from a POST endpoint.
 * onCreate resets paging, reads the pageSlug and clientTag extras and builds the five sort
 * options, and bindActivity wires the grids, the sort and filter buttons, a scroll listener that
 * asks for the next page at the bottom, and the child-category taps. getProductsList posts the
 * current category, sort, selected filters and page number. It parses the reply into static lists
 * for categories, products and filter groups, which the adapters and the next request read. The
 * sort dialog and the filter screen's result restart the listing by resetting pageCount, and the
 * shown list, before the next load. Most state lives in static fields, so it outlives one instance
 * and is shared by any other instance of this class.
 */
package com.almebex.app.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnCancelListener;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.GridCategoryAdapter;
import com.almebex.app.lib.adapter.GridProductAdapter;
import com.almebex.app.lib.adapter.RadioAdapter;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.GridSpacingItemDecoration;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.RecyclerTouchListener;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.helper.ToastManager;
import com.almebex.app.lib.model.Category;
import com.almebex.app.lib.model.FilterData;
import com.almebex.app.lib.model.FilterGroup;
import com.almebex.app.lib.model.FilterValue;
import com.almebex.app.lib.model.Masters;
import com.almebex.app.lib.model.Product;
import com.almebex.app.lib.model.Variant;
import com.almebex.app.lib.utils.BadgeDrawable;
import com.almebex.app.lib.view.AspectRatioImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so it is never started directly; a category tap starts the class named
 * ProductListActivity under the app's own package instead.
 */
public abstract class ProductListActivity extends AppCompatActivity {

    private static final String TAG = ProductListActivity.class.getSimpleName();
    public RecyclerView productRecyclerView;
    public static RecyclerView categoryRecyclerView;
    public static AspectRatioImageView imgCategory;
    private static RelativeLayout btnSort1;
    public RelativeLayout btnSort;
    public RelativeLayout btnFilter;
    /**
     * categoryId "0" means no category id is sent, and getParams posts pageSlug as seo_url
     * instead; customerId is posted as is with every request.
     */
    public static String categoryId = "0", customerId = "0";
    public static Context mContext;
    public static GridProductAdapter productAdapter;
    /**
     * productList backs what the grid shows and grows page by page; productAllList holds only the
     * products parsed from the latest reply, since it is cleared at the start of each status-1
     * reply.
     */
    public static ArrayList<Product> productList, productAllList;
    /**
     * Sort options; whichever entry is marked selected supplies sort_by and order for each
     * request. Static so getParams, inside a static method, can read it.
     */
    public static ArrayList<Masters> sortList = new ArrayList<>();
    /**
     * Filter groups from the latest reply, or the edited groups returned by the filter screen; the
     * selected values in it are posted with the next request.
     */
    public static ArrayList<FilterGroup> filterGroupList;
    /**
     * Number of the last page requested; getProductsList increments it before building each
     * request, so 0 means the next request asks for page 1.
     */
    public static int pageCount = 0;
    /**
     * Set when a reply brings no products, which stops the scroll listener from asking for more
     * pages until a later reply brings some again.
     */
    public static boolean isListFull = false;
    public static String webUrl, domain, storeId, token, mainUrl;
    public static SessionManager session;
    private static ToastManager toastManager;
    public SQLiteHandler db;
    public static DialogPlus dialogPlus;
    int height;
    int width;
    /**
     * Tells the next successful reply to clear the shown list before adding its products, so a new
     * sort replaces the grid instead of extending it; that reply clears the flag.
     */
    public static boolean isSortingApplied = false;
    private NestedScrollView nestedScrollView;
    private static ProgressDialog pDialog;
    private static LinearLayout layoutSortFilter;
    RecyclerView.LayoutManager mLayoutManager;
    public Toolbar mToolbar;
    /**
     * Sent as seo_url when no client tag and no category id are set. It is only overwritten when
     * the intent carries the extra, so otherwise it keeps its last static value.
     */
    public static String pageSlug = "";
    /**
     * Child categories from the latest reply; the tap listener indexes into it by grid position,
     * and the category adapter is built over this same list, so positions agree.
     */
    private static ArrayList<Category> categoryList = new ArrayList<>();
    /**
     * A non-empty tag switches requests to the tag-wise action, hides the banner and child
     * categories, and shows only the lone sort button.
     */
    private static String clientTag = "";

    /**
     * Resets paging and clientTag before reading extras, since both are static and would otherwise
     * carry over from an earlier instance. mContext and the dialog and toast helpers must be set
     * before bindActivity, which uses mContext for the layout managers and dpToPx.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        pageCount = 0;
        clientTag = "";
        if (getIntent().hasExtra("pageSlug")) {
            pageSlug = getIntent().getStringExtra("pageSlug");
        }
        if (getIntent().hasExtra("clientTag")) {
            clientTag = getIntent().getStringExtra("clientTag");
        }
        // Fresh lists replace the shared ones, so this instance starts with no products and no
        // filter groups.
        productList = new ArrayList<>();
        productAllList = new ArrayList<>();
        filterGroupList = new ArrayList<>();
        mContext = this;
        pDialog = new ProgressDialog(mContext);
        toastManager = new ToastManager(mContext);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bindActivity();
        // The sort list is static, so it is cleared and rebuilt on each create. "Default" starts
        // selected, so the first request sorts by sort_order ASC; two entries share id product and
        // two share id price, differing only in type.
        sortList.clear();
        Masters masters = new Masters();
        masters.setName("Default");
        masters.setId("sort_order");
        masters.setType("ASC");
        masters.setSelected(true);
        sortList.add(masters);
        Masters masters1 = new Masters();
        masters1.setName("Name (A - Z)");
        masters1.setId("product");
        masters1.setType("ASC");
        masters1.setSelected(false);
        sortList.add(masters1);
        Masters masters2 = new Masters();
        masters2.setName("Name (Z - A)");
        masters2.setId("product");
        masters2.setType("DESC");
        masters2.setSelected(false);
        sortList.add(masters2);
        Masters masters3 = new Masters();
        masters3.setName("Price (Low - High)");
        masters3.setId("price");
        masters3.setType("ASC");
        masters3.setSelected(false);
        sortList.add(masters3);
        Masters masters5 = new Masters();
        masters5.setName("Price (High - Low)");
        masters5.setId("price");
        masters5.setType("DESC");
        masters5.setSelected(false);
        sortList.add(masters5);
    }

    /**
     * Wires the two grids, then the buttons, the paging scroll listener and the category tap
     * handler. The scroll listener casts mLayoutManager to GridLayoutManager, which holds because
     * it is created as one here.
     */
    private void bindActivity() {
        nestedScrollView = findViewById(R.id.nestedScrollView);
        categoryRecyclerView = findViewById(R.id.categoryRecyclerView);
        categoryRecyclerView.setHasFixedSize(false);
        // Nested scrolling is turned off on both grids so they move with the outer
        // NestedScrollView, whose scroll position drives paging.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
        categoryRecyclerView.setLayoutManager(layoutManager);
        categoryRecyclerView.addItemDecoration(new GridSpacingItemDecoration(3, dpToPx(1), false));
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setNestedScrollingEnabled(false);

        imgCategory = findViewById(R.id.imgCategory);
        productRecyclerView = findViewById(R.id.productRecyclerView);
        productRecyclerView.setHasFixedSize(false);
        // Kept as a field so the scroll listener can read its item counts.
        mLayoutManager = new GridLayoutManager(mContext, 2);
        productRecyclerView.setLayoutManager(mLayoutManager);
        productRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(8), true));
        productRecyclerView.setItemAnimator(new DefaultItemAnimator());
        productRecyclerView.setNestedScrollingEnabled(false);
        btnSort = findViewById(R.id.btnSort);
        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySortDialog();
            }
        });
        btnFilter = findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // filterGroupList is only filled from a successful reply in category mode, so
                // before such a reply, or with a client tag, a message is shown instead of the
                // filter screen.
                if (filterGroupList.size() > 0) {
                    displayFilterDialog();
                } else {
                    toastManager.showInfoMessage("No filter available");
                }
            }
        });
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        //next page on scroll
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The last child is the scrolled content, and diff is how far it can scroll:
                // content 3000 px tall in an 1800 px view gives 1200, so scrollY of 1200 or more
                // means the bottom is reached.
                View view = v.getChildAt(v.getChildCount() - 1);
                if (view != null) {
                    int diff = view.getMeasuredHeight() - v.getMeasuredHeight();
                    if (scrollY >= diff) {
                        // Only downward movement at the bottom loads a page, and only while
                        // isListFull is false.
                        if (scrollY > oldScrollY) {
                            // These counts only feed the debug log; the decision to load rests on
                            // scroll position and isListFull.
                            int visibleItemCount = mLayoutManager.getChildCount();
                            int totalItemCount = mLayoutManager.getItemCount();
                            int firstVisiblePosition = ((GridLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
                            Log.d(TAG, "visibleItemCount: " + visibleItemCount + " totalItemCount: " + totalItemCount + " firstVisiblePosition: " + firstVisiblePosition + " scrollView Child: " + v.getChildCount());
                            if (!isListFull) {
                                getProductsList();
                            }
                        }
                    }
                }
            }
        });
        layoutSortFilter = findViewById(R.id.layoutSortFilter);
        // Lone sort button, shown instead of layoutSortFilter when the template turns both
        // settings off or a client tag is set.
        btnSort1 = findViewById(R.id.btnSort1);
        btnSort1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySortDialog();
            }
        });


        // A tap opens the tapped child category in a new list screen, resolved by class name under
        // the app's package and given catId and catName extras.
        categoryRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mContext, categoryRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int i) {
                Class<?> activityName = null;
                try {
                    activityName = Class.forName(mContext.getPackageName() + ".activity.ProductListActivity");
                    Intent intent = new Intent(mContext, activityName);
                    intent.putExtra("catId", categoryList.get(i).getId());
                    intent.putExtra("catName", categoryList.get(i).getName());
                    ((Activity) mContext).finish();
                    // Finishing first takes this screen off the back stack, so Back from the child
                    // list skips it; the no_anim pair that follows shows the swap without a
                    // transition.
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
                } catch (ClassNotFoundException e) {
                    // Reached only if no class of that name exists in the app's package; the tap
                    // then does nothing beyond the stack trace.
                    e.printStackTrace();
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Appends the next slice of productAllList to productList, at most 30 items per call, starting
     * where productList ends. With 75 loaded and 30 shown it adds items 30 to 59, a second call
     * adds the last 15, and once the sizes match it does nothing.
     */
    private void onScrolledToBottom() {
        if (productList.size() < productAllList.size()) {
            int i, stop;
            // stop is capped at productAllList.size(), so get(i) never runs past the end.
            if (productAllList.size() - productList.size() >= 30) {
                i = productList.size();
                stop = i + 30;
            } else {
                i = productList.size();
                stop = i + (productAllList.size() - productList.size());
            }
            for (; i < stop; i++) {
                productList.add(productAllList.get(i));
            }
            productAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the current groups, wrapped in FilterData, to FilterActivity under request code 101;
     * onActivityResult reads the edited groups back from the same extra name.
     */
    private void displayFilterDialog() {
        Intent intent = new Intent(mContext, FilterActivity.class);
        intent.putExtra("filterData", new FilterData(filterGroupList));
        startActivityForResult(intent, 101);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
    }

    /**
     * Opens a bottom sheet listing sortList through RadioAdapter; getParams later reads whichever
     * entry is marked selected.
     */
    private void displaySortDialog() {
        // The flag and page reset are set when the sort dialog opens, before any option is picked,
        // so the next response replaces the list even if the same sort is kept. A dialog closed
        // without a pick puts both back, so the next scroll still loads the next page.
        final int pagesLoaded = pageCount;
        isSortingApplied = true;
        pageCount = 0;
        RadioAdapter adapter = new RadioAdapter(mContext, sortList);
        dialogPlus = DialogPlus.newDialog(mContext)
                .setAdapter(adapter)
                .setGravity(Gravity.BOTTOM)
                .setHeader(R.layout.dialogheader)
                .setExpanded(false)
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogPlus dialog) {
                        isSortingApplied = false;
                        pageCount = pagesLoaded;
                    }
                })
                .create();
        dialogPlus.show();
    }

    /**
     * Runs again on each invalidateOptionsMenu from onResume, so the white titles are reapplied
     * and the cart badge rereads session.getCartCount() each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cart_search_more, menu);
        //change menu item color to white
        MenuItem mHomeOption = menu.findItem(R.id.action_home);
        // The span covers the whole title, from 0 to its length, turning it white; the same is
        // repeated for the wishlist and account items.
        SpannableString s = new SpannableString(getString(R.string.home));
        s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
        mHomeOption.setTitle(s);
        MenuItem mWishlistOption = menu.findItem(R.id.action_wishlist);
        SpannableString s1 = new SpannableString(getString(R.string.shortlist));
        s1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s1.length(), 0);
        mWishlistOption.setTitle(s1);
        MenuItem mProfileOption = menu.findItem(R.id.action_account);
        SpannableString s2 = new SpannableString(getString(R.string.account));
        s2.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s2.length(), 0);
        mProfileOption.setTitle(s2);

        final MenuItem item = menu.findItem(R.id.action_cart);
        // The cart icon must be a LayerDrawable with an ic_badge layer for setBadgeCount; any
        // other drawable type makes this cast throw.
        LayerDrawable icon = (LayerDrawable) item.getIcon();
        setBadgeCount(this, icon, session.getCartCount());
        return true;
    }

    /**
     * Puts the count into the icon's ic_badge layer, reusing the BadgeDrawable already there when
     * the icon was badged before instead of creating a new one.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, String count) {

        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        // mutate gives this icon its own drawable state, so changing its layer does not change
        // other drawables loaded from the same resource.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Converts density-independent pixels to whole pixels for the current screen, for example 8 dp
     * at density 2.0 gives 16 px; Math.round keeps fractional densities from truncating.
     */
    private int dpToPx(int dp) {
        Resources r = mContext.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Static so it can be called without an instance; it uses the static mContext, dialog, toast
     * helper, views and adapter set up by the latest onCreate. Each call posts one page request.
     */
    public static void getProductsList() {
        // Tag used to cancel the request
        String cancel_req_tag = "req_login";
        /* Code to show progress dialog */
        pDialog.setMessage("Please Wait");
        showDialog();
        // The page is fixed here, once per load: Volley calls getParams again for a retry, which
        // must ask for the same page. Every caller that restarts the list (sort, filter, create)
        // resets pageCount to 0 first, so the first request asks for page 1.
        pageCount = pageCount + 1;
        final String page = String.valueOf(pageCount);
        // The listeners and the getParams override are anonymous classes that read the static
        // fields when they run, so sort and filter choices are taken at send time, while page is
        // fixed at build time.
        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Products Response: " + response.toString());
                // Hidden before parsing, so a JSON error still leaves the dialog closed.
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The status sits in the first object of the response array; any value but "1"
                    // shows that object's errormsg and leaves every list untouched.
                    String msgStatus = jObj.getJSONArray("response").getJSONObject(0).getString("status");

                    if (msgStatus.equals("1")) {
                        JSONObject jObjList = jObj.getJSONArray("data").getJSONObject(0);
                        boolean success = jObjList.getBoolean("success");
                        // All three lists are cleared before success is checked, so a failed
                        // search still empties productAllList, which then sets isListFull below.
                        productAllList.clear();
                        filterGroupList.clear();
                        categoryList.clear();
                        if (success) {
                            // The banner and child categories are read only in category mode; with
                            // a client tag both are hidden.
                            if (clientTag.isEmpty()) {
                                String categoryImgUrl;
                                JSONObject categoryInfo = jObjList.getJSONObject("category_info");
                                categoryImgUrl = categoryInfo.getString("mobile_banner_image_url");
                                // An empty URL hides the banner at once; otherwise it shows only
                                // after Picasso loads the image and is hidden on a load error.
                                if (!categoryImgUrl.isEmpty()) {
                                    Picasso.get().load(categoryImgUrl).into(imgCategory, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            imgCategory.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            imgCategory.setVisibility(View.GONE);
                                        }
                                    });
                                } else {
                                    imgCategory.setVisibility(View.GONE);
                                }
                                JSONArray categoryJSONArray = categoryInfo.getJSONArray("childs");
                                if (categoryJSONArray.length() > 0) {
                                    for (int i = 0; i < categoryJSONArray.length(); i++) {
                                        JSONObject objCategoryimg = categoryJSONArray.getJSONObject(i);
                                        Category category = new Category();
                                        category.setName(objCategoryimg.getString("category_name"));
                                        category.setId(objCategoryimg.getString("id"));
                                        category.setImgUrl(objCategoryimg.getString("thumb_image_url"));
                                        categoryList.add(category);
                                    }
                                    // A new adapter is built per reply over the shared
                                    // categoryList, the same list the tap listener indexes.
                                    GridCategoryAdapter adapter = new GridCategoryAdapter(mContext, categoryList);
                                    categoryRecyclerView.setAdapter(adapter);
                                    categoryRecyclerView.setVisibility(View.VISIBLE);
                                } else {
                                    categoryRecyclerView.setVisibility(View.GONE);
                                }
                            } else {
                                imgCategory.setVisibility(View.GONE);
                                categoryRecyclerView.setVisibility(View.GONE);
                            }
                            JSONArray productsJSONArray = jObjList.getJSONArray("products");

                            if (productsJSONArray.length() > 0) {
                                for (int i = 0; i < productsJSONArray.length(); i++) {
                                    JSONObject objProduct = productsJSONArray.getJSONObject(i);

                                    Product product = new Product();
                                    product.setId(objProduct.getString("id"));
                                    product.setName(objProduct.getString("product_name"));
                                    product.setImgUrl(objProduct.getString("medium_image_url"));
                                    product.setPrice(objProduct.getString("product_price"));
                                    product.setDiscount(objProduct.getString("discount_price"));
                                    product.setVariantInfo(objProduct.getString("variant_count_text"));
                                    // The product discount percent is discount over list price, in
                                    // doubles with two decimals in the device locale: 25 off 200
                                    // gives "12.50". Prices are stored as strings for display and
                                    // read again as numbers here.
                                    if (objProduct.getDouble("discount_price") > 0) {
                                        product.setDiscountPercent(String.format(Locale.getDefault(), "%.2f", ((objProduct.getDouble("discount_price") * 100) / objProduct.getDouble("product_price"))));
                                    } else {
                                        product.setDiscountPercent("");
                                    }
                                    product.setNetprice(objProduct.getString("net_price"));
                                    // Each label check overwrites the previous one, so the last
                                    // match wins: custom tag over New over Popular over Sold Out.
                                    // An out-of-stock new product shows "New".
                                    product.setLabel("");
                                    if (objProduct.getString("is_out_of_stock").equals("1")) {
                                        product.setLabel("Sold Out");
                                    }
                                    if (objProduct.getString("is_popular").equals("1")) {
                                        product.setLabel("Popular");
                                    }
                                    if (objProduct.getString("is_new").equals("1")) {
                                        product.setLabel("New");
                                    }
                                    if (objProduct.getString("is_custom_field_enabled").equals("1")) {
                                        product.setLabel(objProduct.getString("custom_tag"));
                                    }

                                    product.setVariantId(objProduct.getString("product_varient_id"));
                                    product.setGiftCard((objProduct.getBoolean("is_gift_card")));
                                    ArrayList<Variant> variantList = new ArrayList<>();
                                    JSONArray jsonArrayVariants = objProduct.getJSONArray("option_value");
                                    for (int j = 0; j < jsonArrayVariants.length(); j++) {
                                        JSONObject objVariant = jsonArrayVariants.getJSONObject(j);
                                        Variant variant = new Variant();
                                        variant.setId(objVariant.getString("id"));
                                        variant.setName(objVariant.getString("name"));
                                        variant.setPrice(objVariant.getString("product_price"));
                                        variant.setDiscount(objVariant.getString("discount_price"));
                                        // The variant percent uses int arithmetic and truncates:
                                        // 25 off 200 gives 12, and 33 off 200 gives 16.
                                        if (objVariant.getInt("discount_price") > 0) {
                                            variant.setDiscountPercent(String.valueOf((objVariant.getInt("discount_price") * 100) / objVariant.getInt("product_price")));
                                        } else {
                                            variant.setDiscountPercent("");
                                        }
                                        variant.setNetprice(objVariant.getString("net_price"));
                                        variant.setMain(objVariant.getString("show_as_main").equals("1"));
                                        // The variant flagged show_as_main sets the product's
                                        // selected variant name; if several are flagged, the last
                                        // one wins, and if none is, it is not set here.
                                        if (variant.isMain()) {
                                            product.setSelectedVariantValue(objVariant.getString("name"));
                                        }
                                        variantList.add(variant);
                                    }
                                    product.setVariantName(objProduct.getString("option_name"));
                                    product.setVariantList(variantList);
                                    productAllList.add(product);
                                }
                            }

                            // After a sort pick this page replaces the shown list; otherwise it is
                            // appended, which is how scroll paging builds up the grid.
                            if (isSortingApplied) {
                                productList.clear();
                                isSortingApplied = false;
                            }
                            productList.addAll(productAllList);

                            // Filters and template settings are read only in category mode;
                            // filterGroupList is rebuilt from the reply, so the server's
                            // is_selected flags replace any local selection.
                            if (clientTag.isEmpty()) {
                                JSONArray jsonArrayFilter = jObjList.getJSONArray("filter_filter_groups");
                                if (jsonArrayFilter.length() > 0) {
                                    for (int i = 0; i < jsonArrayFilter.length(); i++) {
                                        JSONObject objFilter = jsonArrayFilter.getJSONObject(i);
                                        JSONArray jsonArrayFilterValue = objFilter.getJSONArray("values");
                                        // Groups with no values are skipped, so none reaches the
                                        // filter screen empty.
                                        if (jsonArrayFilterValue.length() > 0) {
                                            ArrayList<FilterValue> filterValues = new ArrayList<>();
                                            for (int j = 0; j < jsonArrayFilterValue.length(); j++) {
                                                JSONObject objFilterValue = jsonArrayFilterValue.getJSONObject(j);
                                                FilterValue filterValue = new FilterValue();
                                                // The value's seo_url becomes its id, which
                                                // getParams posts when the value is selected.
                                                filterValue.setId(objFilterValue.getString("seo_url"));
                                                filterValue.setName(objFilterValue.getString("filter_name"));
                                                filterValue.setSelected(objFilterValue.getBoolean("is_selected"));
                                                filterValues.add(filterValue);
                                            }
                                            String title = objFilter.getString("filter_group_name");
                                            String key = objFilter.getString("seo_url");
                                            String selectedCount = objFilter.getString("selected_count");
                                            String inputType = objFilter.getString("input_type");
                                            boolean isHexCode = objFilter.getBoolean("is_hex_code");
                                            FilterGroup filterGroup = new FilterGroup(title, key, selectedCount, inputType, isHexCode, filterValues);
                                            filterGroupList.add(filterGroup);
                                        }
                                    }
                                }
                                // Only the first template settings object is read.
                                JSONArray jsonArrayTemplate = jObjList.getJSONArray("template_settings");
                                JSONObject objTemplate = jsonArrayTemplate.getJSONObject(0);
                                boolean isTemplate_sort = objTemplate.getBoolean("show_product_price_range_filter");
                                boolean isTemplate_filter = objTemplate.getBoolean("show_product_filter");
                                // The combined sort/filter bar appears if either setting is on;
                                // only when both are off does the lone sort button replace it.
                                if (isTemplate_sort || isTemplate_filter) {
                                    layoutSortFilter.setVisibility(View.VISIBLE);
                                    btnSort1.setVisibility(View.GONE);
                                } else {
                                    layoutSortFilter.setVisibility(View.GONE);
                                    btnSort1.setVisibility(View.VISIBLE);
                                }
                            } else {
                                layoutSortFilter.setVisibility(View.GONE);
                                btnSort1.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // On success false the server message is shown; productAllList is
                            // already empty, so paging stops below.
                            String errormsg = jObjList.getString("message");
                            toastManager.showInfoMessage(errormsg);
                        }
                        // An empty page marks the list full and stops scroll loading; any
                        // non-empty page turns loading back on.
                        if (productAllList.size() > 0) {
                            isListFull = false;
                        } else {
                            isListFull = true;
                        }
                        // A whole-list refresh, since both the append and the replace paths change
                        // productList.
                        productAdapter.notifyDataSetChanged();
                    } else {
                        String errormsg = jObj.getJSONArray("response").getJSONObject(0).getString("errormsg");
                        toastManager.showErrorMessage(errormsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    toastManager.showWarningMessage("Json error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failure or timeout after the retry: hides the dialog and shows the
                // error, leaving the lists and flags untouched.
                hideDialog();
                Log.e(TAG, "Products Error: " + error.getMessage());
                toastManager.showErrorMessage(error.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to products url
                Map<String, String> params = new HashMap<String, String>();

                // Every request uses the category controller. A client tag picks the tag-wise
                // action; otherwise categoryId "0" posts pageSlug as seo_url, and a set id posts
                // that id with an empty seo_url.
                params.put("controller", "category");
                if (!clientTag.isEmpty()) {
                    params.put("tag", clientTag);
                    params.put("action", "get_product_tag_wise");
                } else {
                    if (categoryId.equals("0")) {
                        params.put("seo_url", pageSlug);
                        params.put("category_id", "0");
                        params.put("action", "get_product_category_wise");
                    } else {
                        params.put("seo_url", "");
                        params.put("category_id", categoryId);
                        params.put("action", "get_product_category_wise");
                    }
                }
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("customer_id", customerId);
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                // Each selected entry writes the same two keys, so if more than one were selected,
                // the last in list order would be sent.
                for (int i = 0; i < sortList.size(); i++) {
                    if (sortList.get(i).isSelected()) {
                        params.put("sort_by", sortList.get(i).getId());
                        params.put("order", sortList.get(i).getType());
                    }
                }
                params.put("currency_id", session.getCurrencyId());

                // Each group with at least one selected value is posted under the group's key,
                // with the values joined by commas: selected ids red and blue give "red,blue".
                // Groups with nothing selected are left out.
                if (filterGroupList.size() > 0) {
                    for (int i = 0; i < filterGroupList.size(); i++) {
                        ArrayList<String> filterValueList = new ArrayList<>();
                        for (int j = 0; j < filterGroupList.get(i).getFilterValues().size(); j++) {
                            if (filterGroupList.get(i).getFilterValues().get(j).isSelected()) {
                                filterValueList.add(filterGroupList.get(i).getFilterValues().get(j).getId());
                            }
                        }
                        if (filterValueList.size() > 0) {
                            params.put(filterGroupList.get(i).getKey(), TextUtils.join(",", filterValueList));
                        }
                    }
                }

                params.put("page", page);

                Log.d("productList", params.toString());

                return params;
            }

        };
        // 20 s timeout with one retry and a backoff multiplier of 1.0; caching is off so each page
        // and sort is fetched from the server.
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        strReq.setRetryPolicy(policy);
        strReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, cancel_req_tag);
    }

    @Override
    protected void onResume() {
        // Rebuilding the menu on each resume makes the badge show the session's current cart count
        // whenever the screen comes back.
        super.onResume();
        invalidateOptionsMenu(); //onCreateOptionsMenu is called
    }

    /**
     * The guard keeps repeated loads, such as several scroll events at the bottom, from showing
     * the dialog twice.
     */
    private static void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Dismisses only when showing, so both the success and error listeners can call it
     * unconditionally.
     */
    private static void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so views inflated by this activity pass through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 101 with RESULT_OK reloads; a cancelled filter screen leaves the groups and
        // list as they were.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            filterGroupList.clear();
            // The returned groups replace the shared list, so getParams posts the new selections;
            // resetting pageCount and clearing productList make the reload start from page 1 on an
            // empty grid.
            filterGroupList = ((FilterData) data.getSerializableExtra("filterData")).getFilterGroupList();
            pageCount = 0;
            productList.clear();
            getProductsList();
        }
    }
}
