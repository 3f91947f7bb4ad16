/*
 * Fetches one home reply from the store server and rebuilds every section of the home screen from
 * it: slider, banners, categories or per-category products, a paged product grid, store-specific
 * HTML blocks in web views, a coupon with a countdown, a product review prompt, a popup image and
 * client logos. onCreateView binds the views and adapters first, and getHomeData's response
 * listener then writes into them, so the view must exist before getHomeData is called. The section
 * lists are fields shared by the parser and the adapters; they are cleared whenever the reply's
 * status is 1 and then refilled. onScrolledToBottom feeds the product grid from productList 50
 * items at a time, and the lifecycle callbacks pause and resume the pagers' auto-scroll and cancel
 * the coupon timer.
 */
package com.almebex.app.lib.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.almebex.app.lib.R;
import com.almebex.app.lib.activity.AddProductReviewActivity;
import com.almebex.app.lib.adapter.BannerAdapter;
import com.almebex.app.lib.adapter.CategoryProductAdapter;
import com.almebex.app.lib.adapter.GridCategoryAdapter;
import com.almebex.app.lib.adapter.GridProductAdapter;
import com.almebex.app.lib.adapter.ImageViewPagerAdapter;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.CustomItemClickListener;
import com.almebex.app.lib.helper.GridSpacingItemDecoration;
import com.almebex.app.lib.helper.ImagePopup;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.helper.ToastManager;
import com.almebex.app.lib.model.Category;
import com.almebex.app.lib.model.Masters;
import com.almebex.app.lib.model.Product;
import com.almebex.app.lib.model.Variant;
import com.almebex.app.lib.view.LoopingViewPager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import im.delight.android.webview.AdvancedWebView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds a single set of section lists and views. Each successful getHomeData reply
 * clears the lists and refills them, so a second call replaces what is on screen rather than
 * adding to it.
 */
public class HomeFragment extends Fragment {

    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Slider entries from the reply's sliders array. A new ImageViewPagerAdapter is built over
     * this list on every load that has slides.
     */
    public ArrayList<Masters> imagesList = new ArrayList<>();
    /**
     * Handed to bannerAdapter once in onCreateView. Later loads clear and refill this same list
     * and then notify the adapter, so the list object itself must never be reassigned.
     */
    public ArrayList<Masters> bannerList = new ArrayList<>();
    public ArrayList<Category> categoryList = new ArrayList<>();
    /**
     * Every product from the reply's products array. The grid adapter may be given only a prefix
     * of it, and onScrolledToBottom reads the remaining items from here.
     */
    public ArrayList<Product> productList = new ArrayList<>();
    /**
     * One Category per entry in category_products, each carrying its own product list. It is
     * filled only when the session asks for categories together with their products.
     */
    public ArrayList<Category> categoryProductList = new ArrayList<>();
    public Context mContext;
    public SessionManager session;
    /**
     * Stays at 0 unless something outside this class sets it. It is sent as customer_id with the
     * home request and passed to the review screen.
     */
    public String customerId = "0";
    public SQLiteHandler db;
    public RecyclerView categoryRecyclerView,bannerRecyclerView,categoryProductRecyclerView;
    private GridCategoryAdapter categoryAdapter;
    public GridProductAdapter productAdapter;
    private BannerAdapter bannerAdapter;
    public CategoryProductAdapter categoryProductAdapter;
    public TextView txtProductHeading;
    public LoopingViewPager sliderViewPager;
    public WormDotsIndicator wormDotsIndicator;
    public ImageViewPagerAdapter imageViewPagerAdapter;

    private ProgressDialog pDialog;
    private LinearLayout dataLayout;
    /**
     * Slider item clicks are forwarded straight to this listener with the page position, so it has
     * to be set before a slide can be tapped.
     */
    public CustomItemClickListener listener;
    public RecyclerView productRecyclerView;
    private  LinearLayout categoryLayout, sliderLayout,bannerLayout,productLayout,categoryProductLayout,clientLayout;
    private AdvancedWebView htmlHomePage,welcomehtmlHomePage;
    private LinearLayout htmlLayout,welcomehtmlLayout;
    private NestedScrollView nestedScrollView;
    private LinearLayout couponLayout;
    /**
     * Products from unrated orders. The review prompt is filled from the first entry only; the
     * list holds all of them.
     */
    private ArrayList<Product> ratProductsList = new ArrayList<>();

    private TextView txtTimer, txtCouponTitle, txtCouponShortDescription, txtCouponCode,txtProductName;
    /**
     * Kept from the most recent reply so that showCouponDialog, which runs later on a tap, can
     * show the same coupon the banner displays.
     */
    private String couponTitle, couponDescription, couponTerms, couponCode;
    /**
     * At most one countdown runs at a time. setTimeMiliseconds cancels the old timer before
     * starting a new one, and onDestroyView cancels it.
     */
    private CountDownTimer mCountDownTimer;
    private RelativeLayout bottomProductReviewLayout,btnSubmitReview;
    private ToastManager toastManager;
    /**
     * Store website address from the latest getHomeData call. It is empty until that call, and is
     * passed to the review screen and to the popup.
     */
    private String webUrl = "";
    private ImageView imgClose,imgProduct;

    private LoopingViewPager clientViewPager;
    /**
     * Client logos. This list is only filled when the store id is 3750.
     */
    public ArrayList<Masters> clientImagesList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is the host activity. Later code casts it to Activity to set transitions, so
        // the fragment must be hosted by an Activity.
        mContext = getActivity();
        // The progress dialog and toast helper are created once per fragment, before any view
        // exists, and getHomeData reuses them on every call.
        pDialog = new ProgressDialog(mContext);
        toastManager = new ToastManager(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        dataLayout = (LinearLayout) view.findViewById(R.id.dataLayout);
        nestedScrollView = (NestedScrollView) view.findViewById(R.id.nestedScrollView);
        sliderLayout = view.findViewById(R.id.sliderLayout);
        bannerLayout = view.findViewById(R.id.bannerLayout);
        categoryLayout = view.findViewById(R.id.categoryLayout);
        productLayout = view.findViewById(R.id.productLayout);
        categoryProductLayout = view.findViewById(R.id.categoryProductLayout);

        //slider
        sliderViewPager = (LoopingViewPager) view.findViewById(R.id.sliderViewPager);
        wormDotsIndicator = view.findViewById(R.id.wormDotsIndicator);
        // With padding clipping turned off, the pages next to the current one can show inside the
        // padding that getHomeData sets (4dp at the sides, 8dp top and bottom).
        sliderViewPager.setClipToPadding(false);


        //banner
        bannerRecyclerView = (RecyclerView) view.findViewById(R.id.bannerRecyclerView);
        // The adapter is bound to bannerList now, while the list is still empty. The response
        // handler fills the list and calls notifyDataSetChanged.
        bannerAdapter = new BannerAdapter(mContext, bannerList);
        bannerRecyclerView.setHasFixedSize(false);
        GridLayoutManager bannerLayoutManager = new GridLayoutManager(mContext, 1);
        bannerRecyclerView.setLayoutManager(bannerLayoutManager);
        // The decoration is built with a span count of 1 and 8dp converted to pixels by dpToPx,
        // which matches the one-column layout manager.
        bannerRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(8), false));
        bannerRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Nested scrolling is turned off so that the outer NestedScrollView does all the
        // scrolling. Its scroll listener below can then tell when the page reaches the bottom.
        bannerRecyclerView.setNestedScrollingEnabled(false);

        // Wraps the banner adapter so that items fade in over 500 ms. Because setFirstOnly is
        // true, each position fades in only the first time it appears, not again when it is
        // scrolled back into view.
        AlphaInAnimationAdapter bannerAlphaInAnimationAdapter = new AlphaInAnimationAdapter(bannerAdapter);
        bannerAlphaInAnimationAdapter.setDuration(500);
        bannerAlphaInAnimationAdapter.setFirstOnly(true);
        bannerRecyclerView.setAdapter(bannerAlphaInAnimationAdapter);

        //category product
        categoryProductRecyclerView = (RecyclerView) view.findViewById(R.id.categoryProductRecyclerView);
        // Uses the same single-column, 8dp-spaced, non-nested setup as the banners. It is used
        // when the session shows categories together with their products.
        categoryProductRecyclerView.setHasFixedSize(false);
        GridLayoutManager categoryProductLayoutManager = new GridLayoutManager(mContext, 1);
        categoryProductRecyclerView.setLayoutManager(categoryProductLayoutManager);
        categoryProductRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(8), false));
        categoryProductRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryProductRecyclerView.setNestedScrollingEnabled(false);


        //category
        categoryRecyclerView = (RecyclerView) view.findViewById(R.id.categoryRecyclerView);
        // The category adapter is bound to categoryList here. Later loads refill that same list
        // and notify the adapter.
        categoryAdapter = new GridCategoryAdapter(mContext, categoryList);
        categoryRecyclerView.setHasFixedSize(false);
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setNestedScrollingEnabled(false);

        // A fade-in wrapper with the same 500 ms, first-time-only behaviour as the banner list.
        AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(categoryAdapter);
        alphaInAnimationAdapter.setDuration(500);
        alphaInAnimationAdapter.setFirstOnly(true);
        categoryRecyclerView.setAdapter(alphaInAnimationAdapter);

        txtProductHeading = (TextView) view.findViewById(R.id.txtProductHeading);

        //product
        productRecyclerView = (RecyclerView) view.findViewById(R.id.productRecyclerView);
        productRecyclerView.setHasFixedSize(false);
        // Two columns. The spacing decoration below is given the same span count of 2 so that gaps
        // line up with the columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 2);
        // Auto-measure lets the grid size itself to its content, which it needs inside the scroll
        // view once nested scrolling is off.
        gridLayoutManager.setAutoMeasureEnabled(true);
        productRecyclerView.setLayoutManager(gridLayoutManager);
        productRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(8), false));
        productRecyclerView.setItemAnimator(new DefaultItemAnimator());
        productRecyclerView.setNestedScrollingEnabled(false);

        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // canScrollVertically(1) is false once the view cannot move any further down. This
                // check runs on every scroll event while the page sits at the bottom, and
                // onScrolledToBottom does nothing once every product is shown.
                if (!v.canScrollVertically(1)) {
                    onScrolledToBottom();
                }
            }
        });


        htmlLayout = view.findViewById(R.id.htmlLayout);
        htmlHomePage = (AdvancedWebView) view.findViewById(R.id.htmlHomePage);

        welcomehtmlLayout = view.findViewById(R.id.welcomehtmlLayout);
        welcomehtmlHomePage = (AdvancedWebView) view.findViewById(R.id.welcomehtmlHomePage);

        //coupon
        couponLayout = (LinearLayout) view.findViewById(R.id.couponLayout);
        // Opens the coupon dialog using the title, description, terms and code stored from the
        // last reply.
        couponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCouponDialog();
            }
        });

        txtTimer = (TextView) view.findViewById(R.id.txtTimer);
        txtCouponTitle = (TextView) view.findViewById(R.id.txtCouponTitle);
        txtCouponCode = (TextView) view.findViewById(R.id.txtCouponCode);
        txtCouponShortDescription = (TextView) view.findViewById(R.id.txtCouponShortDescription);

        //rate product
        bottomProductReviewLayout = view.findViewById(R.id.bottomProductReviewLayout);
        // The review prompt's button, close icon, image and name are bound here. Their text and
        // image are set from the first unrated product in the reply.
        btnSubmitReview = (RelativeLayout) view.findViewById(R.id.btnSubmitReview);
        imgClose = (ImageView) view.findViewById(R.id.imgClose);
        imgProduct = (ImageView) view.findViewById(R.id.imgProduct);
        txtProductName = (TextView) view.findViewById(R.id.txtProductName);

        btnSubmitReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The review screen gets the customer id, the cart session id, the currency id and
                // the store url from the last getHomeData call, and opens with a slide-from-bottom
                // transition.
                Intent intent = new Intent(mContext, AddProductReviewActivity.class);
                intent.putExtra("customerId",customerId);
                intent.putExtra("sessionId",session.getCartSessionId());
                intent.putExtra("currencyId",session.getCurrencyId());
                intent.putExtra("webUrl",webUrl);
                startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);

            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only hides the prompt on screen. The next successful load decides its
                // visibility again.
                bottomProductReviewLayout.setVisibility(View.GONE);
            }
        });


        //client logo
        clientLayout = view.findViewById(R.id.clientLayout);
        // The client logo pager. It gets no padding here; getHomeData later adds 160dp at each
        // side, and turning off padding clipping lets neighbouring logos show in that space.
        clientViewPager = (LoopingViewPager) view.findViewById(R.id.clientViewPager);
        clientViewPager.setClipToPadding(false);

        return view;
    }


    /**
     * Shows up to 50 more products each time the page reaches the bottom. It rebuilds a prefix of
     * productList rather than appending, so the adapter always receives items 0 to itemToShow-1 in
     * order.
     */
    private void onScrolledToBottom() {
        if (productAdapter.getItemCount() < productList.size()) {

            // The new total is the current count plus 50 when at least 50 products remain, and
            // otherwise the whole list. For 120 products with 50 shown, 70 remain, so 100 are
            // shown. On the next call 20 remain, so all 120 are shown.
            int itemToShow = productList.size() - productAdapter.getItemCount() >= 50 ? productAdapter.getItemCount() + 50 : productAdapter.getItemCount() + productList.size() - productAdapter.getItemCount();

            ArrayList<Product> tempProductList = new ArrayList<>();
            // Copies the prefix into a fresh list, so the adapter never holds a view over
            // productList, which the next load clears.
            for (int i = 0; i < itemToShow; i++) {
                tempProductList.add(productList.get(i));
            }

            productAdapter.dataSetChanged(tempProductList);
        }
    }


    /**
     * Posts the home request to url and rebuilds every home section from the
     * reply. The progress dialog stays up until a response or an error arrives. Section views and
     * adapters must already exist, so this must run after onCreateView.
     */
    public void getHomeData(final String url, final String store_domain_name, final String store_website_url, final String store_id, final String app_token) {
        // Stored before the request is sent, so the review button and the popup use this call's
        // store url even before the reply arrives.
        this.webUrl = store_website_url;
        // Tag under which the request is added to the shared request queue.
        String tag_json_obj = "req_login";

        pDialog.setMessage("Please Wait");
        showDialog();

        // A POST whose form fields come from getParams below. Volley calls both listeners on the
        // main thread, so they can change views directly.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Home Response: " + response.toString());
                // The dialog is dismissed before parsing, so a JSON failure further down cannot
                // leave it on screen.
                hideDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply has two parts. response[0].status must be the string 1, and only
                    // then is data[0] read; data[0].success then chooses between building the
                    // sections and showing data[0].message.
                    JSONArray jsonArray = jsonObject.getJSONArray("response");
                    JSONObject object = jsonArray.getJSONObject(0);
                    if (object.getString("status").equals("1")) {
                        JSONObject object1 = jsonObject.getJSONArray("data").getJSONObject(0);
                        boolean success = object1.getBoolean("success");
                        // The lists are cleared as soon as status is 1, even when success turns
                        // out to be false. In that case they stay empty and dataLayout is hidden.
                        imagesList.clear();
                        bannerList.clear();
                        categoryList.clear();
                        productList.clear();
                        categoryProductList.clear();
                        ratProductsList.clear();
                        clientImagesList.clear();

                        if (success) {

                            // TYPE_SLIDERS
                            JSONArray sliderJsonArray = object1.getJSONArray("sliders");
                            // An empty sliders array hides the slider section. In that case the
                            // adapter from an earlier load is left on the pager, but it is not
                            // shown.
                            if (sliderJsonArray.length() > 0) {
                                for (int i = 0; i < sliderJsonArray.length(); i++) {
                                    JSONObject sliderJsonObject = sliderJsonArray.getJSONObject(i);
                                    Masters masters = new Masters();
                                    masters.setImgUrl(sliderJsonObject.getString("medium_image_url"));
                                    masters.setId(sliderJsonObject.getString("id"));
                                    masters.setCategoryId(sliderJsonObject.getString("category_id"));
                                    masters.setProductId(sliderJsonObject.getString("product_id"));
                                    masters.setPageSlug(sliderJsonObject.getString("page_slug"));
                                    masters.setHasChild(sliderJsonObject.getBoolean("is_children"));
                                    imagesList.add(masters);
                                }

                                Log.d(TAG, String.valueOf(imagesList.size()));

                                // A new adapter is created for each load over the refilled
                                // imagesList. Its clicks are passed to the public listener field
                                // with the page position.
                                imageViewPagerAdapter = new ImageViewPagerAdapter(mContext, imagesList, false, false,false,new CustomItemClickListener() {
                                    @Override
                                    public void onItemClick(View v, int position) {
                                        listener.onItemClick(v, position);
                                    }
                                });
                                sliderViewPager.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(8));
                                sliderViewPager.setAdapter(imageViewPagerAdapter);

                                // The indicator is attached after the adapter is set, so the
                                // number of dots matches the slides from this load.
                                wormDotsIndicator.setViewPager(sliderViewPager);
                                sliderLayout.setVisibility(View.VISIBLE);
                            } else {
                                sliderLayout.setVisibility(View.GONE);
                            }

                            // TYPE_BANNERS
                            JSONArray bannerJsonArray = object1.getJSONArray("home_banners");
                            // Each banner also carries a type, an autoplay flag and a link. The
                            // existing bannerAdapter is notified and shown only when at least one
                            // banner arrived.
                            if (bannerJsonArray.length() > 0) {
                                for (int i = 0; i < bannerJsonArray.length(); i++) {
                                    JSONObject bannerJsonObject = bannerJsonArray.getJSONObject(i);
                                    Masters masters = new Masters();
                                    masters.setImgUrl(bannerJsonObject.getString("medium_image_url"));
                                    masters.setId(bannerJsonObject.getString("id"));
                                    masters.setCategoryId(bannerJsonObject.getString("category_id"));
                                    masters.setProductId(bannerJsonObject.getString("product_id"));
                                    masters.setType(bannerJsonObject.getString("banner_type"));
                                    masters.setAutoplay(bannerJsonObject.getBoolean("is_autoplay_video"));
                                    masters.setLinkUrl(bannerJsonObject.getString("link_url"));
                                    masters.setPageSlug(bannerJsonObject.getString("page_slug"));
                                    masters.setHasChild(bannerJsonObject.getBoolean("is_children"));
                                    bannerList.add(masters);
                                }
                                bannerAdapter.notifyDataSetChanged();
                                bannerLayout.setVisibility(View.VISIBLE);
                            }else
                                bannerLayout.setVisibility(View.GONE);

                            // The session flag chooses between two layouts. With it on, only
                            // category_products is read and the plain category and product
                            // sections are hidden; with it off, categories and products are read
                            // and the category-product section is hidden. The reply only needs the
                            // keys for the active mode.
                            if (session.isCategoryWithProducts()){

                                productLayout.setVisibility(View.GONE);
                                categoryLayout.setVisibility(View.GONE);
                                // CATEGORY_PRODUCTS
                                JSONArray categoryProductJsonArray = object1.getJSONArray("category_products");
                                if (categoryProductJsonArray.length() > 0) {
                                    for (int j = 0; j < categoryProductJsonArray.length(); j++) {
                                        // Each category gets its own new product list, so
                                        // categories never share product objects.
                                        ArrayList<Product> tempProductsList = new ArrayList<>();
                                        JSONObject categoryProductJsonObject = categoryProductJsonArray.getJSONObject(j);
                                        Category category = new Category();

                                        JSONArray productJsonArray = categoryProductJsonObject.getJSONArray("products");
                                        for (int i = 0; i < productJsonArray.length(); i++) {
                                            JSONObject productJsonObject = productJsonArray.getJSONObject(i);
                                            Product product = new Product();
                                            product.setId(productJsonObject.getString("id"));
                                            product.setName(productJsonObject.getString("product_name"));
                                            product.setImgUrl(productJsonObject.getString("medium_image_url"));
                                            product.setPrice(productJsonObject.getString("product_price"));
                                            product.setDiscount(productJsonObject.getString("discount_price"));
                                            product.setVariantInfo(productJsonObject.getString("variant_count_text"));
                                            // The percentage is the discount divided by the price,
                                            // times 100, as a double. For example, discount 25 and
                                            // price 200 give 12.50. Formatting uses the default
                                            // locale, so the decimal separator can be a comma. A
                                            // discount of 0 or less gives an empty string.
                                            if (productJsonObject.getDouble("discount_price") > 0) {
                                                product.setDiscountPercent(String.format(Locale.getDefault(), "%.2f", (productJsonObject.getDouble("discount_price") * 100) / (productJsonObject.getDouble("product_price"))));
                                            } else {
                                                product.setDiscountPercent("");
                                            }

                                            product.setNetprice(productJsonObject.getString("net_price"));
                                            // Each matching flag overwrites the last, so the label
                                            // that ends up on the product follows this order:
                                            // custom tag first, then New, then Popular, then Sold
                                            // Out.
                                            product.setLabel("");
                                            if (productJsonObject.getString("is_out_of_stock").equals("1")) {
                                                product.setLabel("Sold Out");
                                            }
                                            if (productJsonObject.getString("is_popular").equals("1")) {
                                                product.setLabel("Popular");
                                            }
                                            if (productJsonObject.getString("is_new").equals("1")) {
                                                product.setLabel("New");
                                            }
                                            if (productJsonObject.getString("is_custom_field_enabled").equals("1")) {
                                                product.setLabel(productJsonObject.getString("custom_tag"));
                                            }
                                            product.setVariantId(productJsonObject.getString("product_varient_id"));
                                            product.setGiftCard(productJsonObject.getBoolean("is_gift_card"));

                                            // Each option value becomes a Variant. Its discount
                                            // percent uses integers, so the result is cut off
                                            // rather than rounded. For example, discount 15 and
                                            // price 40 give 1500 / 40 = 37.
                                            ArrayList<Variant> variantArrayList_inner = new ArrayList<>();
                                            JSONArray variantJsonArray1 = productJsonObject.getJSONArray("option_value");
                                            for (int l = 0; l < variantJsonArray1.length(); l++) {
                                                JSONObject variantJsonObject1 = variantJsonArray1.getJSONObject(l);
                                                Variant variant = new Variant();
                                                variant.setId(variantJsonObject1.getString("id"));
                                                variant.setName(variantJsonObject1.getString("name"));
                                                variant.setPrice(variantJsonObject1.getString("product_price"));
                                                variant.setDiscount(variantJsonObject1.getString("discount_price"));
                                                if (variantJsonObject1.getInt("discount_price") > 0) {
                                                    variant.setDiscountPercent(String.valueOf((variantJsonObject1.getInt("discount_price") * 100) / variantJsonObject1.getInt("product_price")));
                                                } else {
                                                    variant.setDiscountPercent("");
                                                }
                                                variant.setNetprice(variantJsonObject1.getString("net_price"));
                                                // A variant marked show_as_main sets the product's
                                                // selected value. If several are marked, the last
                                                // one in the array wins.
                                                variant.setMain(variantJsonObject1.getString("show_as_main").equals("1"));
                                                if (variant.isMain()) {
                                                    product.setSelectedVariantValue(variantJsonObject1.getString("name"));
                                                }
                                                variantArrayList_inner.add(variant);
                                            }

                                            product.setVariantName(productJsonObject.getString("option_name"));
                                            product.setVariantList(variantArrayList_inner);

                                            tempProductsList.add(product);
                                        }
                                        // The category's id and name are read after its products,
                                        // so a missing product key aborts the whole load before
                                        // this category is added.
                                        category.setId(categoryProductJsonObject.getString("id"));
                                        category.setName(categoryProductJsonObject.getString("category_name"));
                                        category.setProductsList(tempProductsList);

                                        categoryProductList.add(category);
                                    }


                                    categoryProductLayout.setVisibility(View.VISIBLE);

                                    // The category-product section is refreshed through the
                                    // existing adapter after all categories are added.
                                    categoryProductAdapter.notifyDataSetChanged();
                                } else {
                                    categoryProductLayout.setVisibility(View.GONE);
                                }
                            }else{
                                categoryProductLayout.setVisibility(View.GONE);
                                // CATEGORY
                                JSONArray categoryJsonArray = object1.getJSONArray("categories");
                                if (categoryJsonArray.length() > 0) {
                                    for (int i = 0; i < categoryJsonArray.length(); i++) {
                                        JSONObject categoryJsonObject = categoryJsonArray.getJSONObject(i);
                                        Category category = new Category();
                                        category.setImgUrl(categoryJsonObject.getString("thumb_image_url"));
                                        category.setId(categoryJsonObject.getString("id"));
                                        category.setName(categoryJsonObject.getString("category_name"));
                                        category.setHasChild(categoryJsonObject.getBoolean("is_children"));
                                        categoryList.add(category);
                                    }

                                    categoryAdapter.notifyDataSetChanged();
                                    categoryLayout.setVisibility(View.VISIBLE);
                                } else {
                                    categoryLayout.setVisibility(View.GONE);
                                }

                                // TYPE_PRODUCTS
                                JSONArray productJsonArray = object1.getJSONArray("products");
                                // Products are parsed with the same rules as above: the discount
                                // percent as a double, the label order and the variants with
                                // integer discount percents.
                                if (productJsonArray.length() > 0) {
                                    for (int i = 0; i < productJsonArray.length(); i++) {
                                        JSONObject productJsonObject = productJsonArray.getJSONObject(i);
                                        Product product = new Product();
                                        product.setId(productJsonObject.getString("id"));
                                        product.setName(productJsonObject.getString("product_name"));
                                        product.setImgUrl(productJsonObject.getString("medium_image_url"));
                                        product.setPrice(productJsonObject.getString("product_price"));
                                        product.setDiscount(productJsonObject.getString("discount_price"));
                                        product.setVariantInfo(productJsonObject.getString("variant_count_text"));

                                        // Debug output of each product's price and id, written to
                                        // the log under tags built from TAG.
                                        Log.d(TAG+"pp", productJsonObject.getString("product_price"));
                                        Log.d(TAG+"pi", productJsonObject.getString("id"));

                                        // Same double percentage as in the category products: for
                                        // example, 30 off 120 gives 25.00, and a discount of 0
                                        // gives an empty string.
                                        if (productJsonObject.getDouble("discount_price") > 0) {
                                            product.setDiscountPercent(String.format(Locale.getDefault(), "%.2f", (productJsonObject.getDouble("discount_price") * 100) / (productJsonObject.getDouble("product_price"))));
                                        } else {
                                            product.setDiscountPercent("");
                                        }
                                        product.setNetprice(productJsonObject.getString("net_price"));
                                        product.setLabel("");
                                        // The same label order applies here: custom tag, then New,
                                        // then Popular, then Sold Out.
                                        if (productJsonObject.getString("is_out_of_stock").equals("1")) {
                                            product.setLabel("Sold Out");
                                        }
                                        if (productJsonObject.getString("is_popular").equals("1")) {
                                            product.setLabel("Popular");
                                        }
                                        if (productJsonObject.getString("is_new").equals("1")) {
                                            product.setLabel("New");
                                        }
                                        if (productJsonObject.getString("is_custom_field_enabled").equals("1")) {
                                            product.setLabel(productJsonObject.getString("custom_tag"));
                                        }
                                        product.setVariantId(productJsonObject.getString("product_varient_id"));
                                        product.setGiftCard(productJsonObject.getBoolean("is_gift_card"));

                                        ArrayList<Variant> variantArrayList_inner = new ArrayList<>();
                                        JSONArray variantJsonArray1 = productJsonObject.getJSONArray("option_value");
                                        for (int l = 0; l < variantJsonArray1.length(); l++) {
                                            JSONObject variantJsonObject1 = variantJsonArray1.getJSONObject(l);
                                            Variant variant = new Variant();
                                            variant.setId(variantJsonObject1.getString("id"));
                                            variant.setName(variantJsonObject1.getString("name"));
                                            variant.setPrice(variantJsonObject1.getString("product_price"));
                                            variant.setDiscount(variantJsonObject1.getString("discount_price"));
                                            if (variantJsonObject1.getInt("discount_price") > 0) {
                                                variant.setDiscountPercent(String.valueOf((variantJsonObject1.getInt("discount_price") * 100) / variantJsonObject1.getInt("product_price")));
                                            } else {
                                                variant.setDiscountPercent("");
                                            }
                                            variant.setNetprice(variantJsonObject1.getString("net_price"));
                                            variant.setMain(variantJsonObject1.getString("show_as_main").equals("1"));
                                            if (variant.isMain()) {
                                                product.setSelectedVariantValue(variantJsonObject1.getString("name"));
                                            }
                                            variantArrayList_inner.add(variant);
                                        }
                                        product.setVariantName(productJsonObject.getString("option_name"));
                                        product.setVariantList(variantArrayList_inner);
                                        productList.add(product);
                                    }

                                    // The product section is made visible before the adapter gets
                                    // its data. The list it receives is decided just below.
                                    productLayout.setVisibility(View.VISIBLE);

                                    // Only the first 50 products go to the adapter. The rest are
                                    // added by onScrolledToBottom. The adapter gets a copy of
                                    // them, not a view over productList that the next load
                                    // clears.
                                    if (productList.size() > 50) {
                                        productAdapter.dataSetChanged(new ArrayList<>(productList.subList(0, 50)));
                                    } else {
                                        // With 50 or fewer products, the adapter is handed
                                        // productList itself, replacing a list that earlier paging
                                        // or a longer load gave it.
                                        productAdapter.dataSetChanged(productList);
                                    }


                                    // template_settings is read here only for the product heading;
                                    // it is read again further down for the popup. The heading is
                                    // hidden when featured_product_title is empty.
                                    JSONArray templateTypeJsonArray = object1.getJSONArray("template_settings");
                                    if (templateTypeJsonArray.length() > 0) {
                                        JSONObject templateJsonObject = templateTypeJsonArray.getJSONObject(0);

                                        if (templateJsonObject.getString("featured_product_title").isEmpty()) {
                                            txtProductHeading.setVisibility(View.GONE);
                                        } else {
                                            if (productList.size() > 0) {
                                                txtProductHeading.setText(templateJsonObject.getString("featured_product_title"));
                                            } else {
                                                txtProductHeading.setVisibility(View.GONE);
                                            }
                                        }

                                    }
                                } else {
                                    productLayout.setVisibility(View.GONE);
                                }
                            }

                            // HOME_PAGE_ADDITIONAL_TEXT
                            JSONArray homePageSettingsJsonArray = object1.getJSONArray("home_page_settings");
                            // home_page_settings[0] holds two HTML texts. homepage_additional_text
                            // goes to htmlHomePage and homepage_text goes to welcomehtmlHomePage,
                            // and each is shown only for certain store ids.
                            if (homePageSettingsJsonArray.length() > 0) {
                                JSONObject homePageSettingsJsonObject = homePageSettingsJsonArray.getJSONObject(0);
                                String htmlText = "";
                                try {
                                    // Takes each character's low byte as ISO-8859-1 and decodes
                                    // those bytes as UTF-8, so UTF-8 text that was read as Latin-1
                                    // turns back into the right characters. For example, the two
                                    // characters Ã© become é. If the charset is missing, htmlText
                                    // stays empty.
                                    htmlText = new String(homePageSettingsJsonObject.getString("homepage_additional_text").getBytes("ISO-8859-1"), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                if (!htmlText.trim().isEmpty()) {

                                    // Wraps the text in a full HTML page with a device-width
                                    // viewport, a base body and image style, and any extra style
                                    // for the store, before the text goes into the body.
                                    String htmlStr = "";
                                    htmlStr += "<html>";
                                    htmlStr += "<head>";
                                    htmlStr += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">";
                                    String style = "<style>body { font-size: 12px; font-family: 'Futura'; color:#757575;}img{display: inline;height: auto;max-width: 100%;}</style>";

                                    // Extra style blocks are added only when the store id matches.
                                    // Other stores get just the base style.
                                    if (store_id.equals("2881")) {
                                        style += "<style>@import url('https://fonts.googleapis.com/css?family=Playfair+Display');h1, h2, h3{font-family: 'Playfair Display', serif;font-weight:400; color:#000000;text-transform: capitalize!important;}.hidden-xs, .btg { display:none} body { font-size: 14px;line-height:1.4 }" +
                                                ".heading-main {text-align:center;}  </style>";
                                    }

                                    if (store_id.equals("3551")) {
                                        style += "<style>h1, h2, h3, h4, h5, .h1, .h2, .h3, .h4, .h5 {font-family: 'Playfair Display', serif; font-weight:500;color: #c0945f}\n" +
                                                "h1, h2, h3 {color: #c0945f}\n" +
                                                ".col-4 {display: inline-block;vertical-align: top;width: 32.6%;text-align: center;}\n" +
                                                ".homepage_additional_text { text-align:center;}\n" +
                                                ".homepage_additional_text p { margin-bottom:2em;}\n" +
                                                ".home-ourvision {background: #f1f2f2; margin: 3rem 0; text-align:center;}\n" +
                                                ".visiontext {color: #000000; padding:1.5em 0;}\n" +
                                                ".img-responsive {max-width: 100%;height: auto;}\n" +
                                                ".text-center { text-align: center;}\n" +
                                                "img {margin:0 auto;}\n" +
                                                ".text-center { text-align: center;}\n" +
                                                ".py-5 {padding-top: 2rem;padding-bottom: 2rem; padding-left: 0.5em; padding-right: 0.5em;}\n" +
                                                " </style>";

                                    }

                                    htmlStr += style;
                                    htmlStr += "</head>";
                                    htmlStr += "<body>";
                                    htmlStr += htmlText;
                                    htmlStr += "</body>";
                                    htmlStr += "</html>";

                                    // Even when there is text, the additional block is shown only
                                    // for store ids 2881, 2940 and 3551. Every other store hides
                                    // it.
                                    if (store_id.equals("2881") || store_id.equals("2940") || store_id.equals("3551")) {
                                        htmlLayout.setVisibility(View.VISIBLE);
                                        Log.d(TAG, htmlStr.toString());
                                        loadWebView(htmlHomePage, htmlStr, store_website_url);
                                    } else {
                                        htmlLayout.setVisibility(View.GONE);
                                    }
                                } else {
                                    htmlLayout.setVisibility(View.GONE);
                                }


                                try {
                                    // The second text goes through the same Latin-1 to UTF-8 step.
                                    // Here htmlText is reset to empty if that fails, so the check
                                    // below cannot reuse the first block's text.
                                    htmlText = new String(homePageSettingsJsonObject.getString("homepage_text").getBytes("ISO-8859-1"), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    htmlText = "";
                                }

                                if (!htmlText.trim().isEmpty()) {

                                    String htmlStr = "";
                                    htmlStr += "<html>";
                                    htmlStr += "<head>";
                                    htmlStr += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">";
                                    String style = "<style>body { font-size: 12px; font-family: 'Futura'; color:#757575;}img{display: inline;height: auto;max-width: 100%;}</style>";

                                    // Store 2940 gets a half-width centred column style, and store
                                    // 3551 gets its own heading and section styles.
                                    if (store_id.equals("2940")) {
                                        style += "<style>.col-xs-6 {width: 50%; text-align:center; display: inline-flex;}  </style>";
                                    }

                                    if (store_id.equals("3551")) {
                                        style += "<style>@import url('https://fonts.googleapis.com/css2?family=Playfair+Display:wght@500&display=swap');\n" +
                                                "h1, h2, h3, h4, h5, .h1, .h2, .h3, .h4, .h5 {font-family: 'Playfair Display', serif; font-weight:500;}\n" +
                                                "h1, h2, h3 {color: #c0945f;}\n" +
                                                ".about {padding: 1rem 2rem !important;}\n" +
                                                ".about .h4,.about h4 {font-size: 1.5rem;margin-bottom: .5rem;}\n" +
                                                ".ancient-ayur {text-align: center;background: #ffeac8;padding: 2rem 1.5rem 1.5rem 1.5rem !important;}\n" +
                                                ".ancient-ayur h4 {margin-bottom: .5rem;color: #d7a360 !important;}\n" +
                                                "a.small { color:#000;}\n" +
                                                " </style>";

                                    }

                                    htmlStr += style;
                                    htmlStr += "</head>";
                                    htmlStr += "<body>";
                                    htmlStr += htmlText;
                                    htmlStr += "</body>";
                                    htmlStr += "</html>";

                                    // The welcome block is shown only for store id 2940, whatever
                                    // the text.
                                    if (store_id.equals("2940")) {
                                        welcomehtmlLayout.setVisibility(View.VISIBLE);
                                        loadWebView(welcomehtmlHomePage, htmlStr, store_website_url);
                                    } else {
                                        welcomehtmlLayout.setVisibility(View.GONE);
                                    }
                                } else {
                                    welcomehtmlLayout.setVisibility(View.GONE);
                                }

                            } else {
                                // Without any home page settings, both HTML sections are hidden.
                                htmlLayout.setVisibility(View.GONE);
                                welcomehtmlLayout.setVisibility(View.GONE);
                            }


                            JSONArray couponJsonArray = object1.getJSONArray("coupon_info_timer");
                            // Only the first coupon is used. Its strings are stored in fields for
                            // the dialog and shown in the banner.
                            if (couponJsonArray.length() > 0) {
                                JSONObject couponJsonObject = couponJsonArray.getJSONObject(0);
                                couponTitle = couponJsonObject.getString("coupon_title");
                                couponDescription = couponJsonObject.getString("short_description");
                                couponTerms = couponJsonObject.getString("terms_and_conditions");
                                couponCode = couponJsonObject.getString("coupon_code");

                                txtCouponCode.setText(couponCode);
                                txtCouponTitle.setText(couponTitle);
                                txtCouponShortDescription.setText(couponDescription);
                                // The remaining time in milliseconds starts a new countdown. When
                                // it runs out, the coupon banner hides itself.
                                long miliSeconds = couponJsonObject.getLong("time_difference_miliseconds");
                                setTimeMiliseconds(miliSeconds);

                                couponLayout.setVisibility(View.VISIBLE);
                            } else {
                                couponLayout.setVisibility(View.GONE);
                            }

                            // Reads unrated_orders.orders.products. If any of these nested keys is
                            // missing, a JSONException ends the rest of this load.
                            JSONArray ratingJsonArray = object1.getJSONObject("unrated_orders").getJSONObject("orders").getJSONArray("products");
                            if (ratingJsonArray.length() > 0) {
                                // The prompt is set to gone here whether or not there are unrated
                                // products; the loop only fills its name and image and collects
                                // the products.
                                bottomProductReviewLayout.setVisibility(View.GONE);
                                for (int i = 0; i < ratingJsonArray.length(); i++) {
                                    Product product = new Product();
                                    JSONObject productJsonObject = ratingJsonArray.getJSONObject(i);
                                    product.setId(productJsonObject.getString("product_id"));
                                    product.setOrderProductId(productJsonObject.getString("id"));
                                    product.setName(productJsonObject.getString("product_name"));
                                    product.setImgUrl(productJsonObject.getString("medium_image"));
                                    // Only the first unrated product fills the prompt's name and
                                    // image. An empty image url skips loading, so the previous
                                    // image stays.
                                    if (i == 0) {
                                        txtProductName.setText(productJsonObject.getString("product_name"));
                                        if (!productJsonObject.getString("medium_image").isEmpty()) {
                                            // Both callbacks are empty, so a failed image load
                                            // changes nothing.
                                            Picasso.get().load(productJsonObject.getString("medium_image")).into(imgProduct, new Callback() {
                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                }
                                            });
                                        }
                                    }
                                    ratProductsList.add(product);
                                }

                            } else {
                                bottomProductReviewLayout.setVisibility(View.GONE);
                            }

                            JSONArray templateTypeJsonArray = object1.getJSONArray("template_settings");
                            if (templateTypeJsonArray.length() > 0) {
                                JSONObject templateJsonObject = templateTypeJsonArray.getJSONObject(0);
                                // A non-empty popup_image builds the popup with popup_link.
                                // Whether it is actually displayed depends on the session flag
                                // checked in showPopUpImage.
                                String popUpImage = templateJsonObject.getString("popup_image");
                                String popUpLink = templateJsonObject.getString("popup_link");
                                if (!popUpImage.isEmpty()) {
                                    showPopUpImage(popUpImage, popUpLink);
                                }
                            }


                            // Client logos are read only for store id 3750. All other stores hide
                            // the section without reading client_logos.
                            if (store_id.equals("3750")) {

                                //client
                                JSONArray clientJsonArray = object1.getJSONArray("client_logos");
                                if (clientJsonArray.length() > 0) {
                                    for (int i = 0; i < clientJsonArray.length(); i++) {
                                        JSONObject clientJsonObject = clientJsonArray.getJSONObject(i);
                                        Masters masters = new Masters();
                                        masters.setImgUrl(clientJsonObject.getString("thumb_image"));
                                        // The logo's tag is stored in the id field. The category,
                                        // product and page fields are set to 0 and has-children to
                                        // false, so these entries carry no other target.
                                        masters.setId(clientJsonObject.getString("tag"));
                                        masters.setCategoryId("0");
                                        masters.setProductId("0");
                                        masters.setPageSlug("0");
                                        masters.setHasChild(false);

                                        clientImagesList.add(masters);
                                    }

                                    ImageViewPagerAdapter clientViewPagerAdapter = new ImageViewPagerAdapter(mContext, clientImagesList, true, false, false, new CustomItemClickListener() {
                                        @Override
                                        public void onItemClick(View v, int position) {


                                            // A logo with an empty tag does nothing when clicked.
                                            // Any other tag opens the product list filtered by
                                            // that tag.
                                            if (!clientImagesList.get(position).getId().isEmpty()) {
                                                Class<?> cls = null;
                                                try {
                                                    // The activity class is looked up by name under the
                                                    // app's package at run time. If the class is not
                                                    // found, only a stack trace is printed and nothing
                                                    // opens.
                                                    cls = Class.forName(mContext.getPackageName() + ".activity.ProductListActivity");
                                                    Intent intent = new Intent(mContext, cls);
                                                    intent.putExtra("clientTag", clientImagesList.get(position).getId());
                                                    mContext.startActivity(intent);
                                                    ((Activity) mContext).overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                                } catch (ClassNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                    // Keeps three pages on each side alive and pads 160dp at each
                                    // side so neighbouring logos show. The auto-scroll interval is
                                    // set to 1000.
                                    clientViewPager.setOffscreenPageLimit(3);
                                    clientViewPager.setPadding(dpToPx(160), dpToPx(8), dpToPx(160), dpToPx(8));
                                    clientViewPager.setAdapter(clientViewPagerAdapter);
                                    clientViewPager.setInterval(1000);

                                    clientLayout.setVisibility(View.VISIBLE);
                                } else {
                                    clientLayout.setVisibility(View.GONE);
                                }

                            } else {
                                clientLayout.setVisibility(View.GONE);
                            }


                            // The whole data area becomes visible only after every section above
                            // has parsed. A JSON error partway through leaves it as it was.
                            dataLayout.setVisibility(View.VISIBLE);

                        } else {
                            // success false hides the data area and shows the server's message.
                            // The lists were already cleared above.
                            dataLayout.setVisibility(View.GONE);
                            String message = object1.getString("message");
                            toastManager.showInfoMessage(message);
                        }

                    } else {
                        // When status is not 1, the lists and views are left exactly as the
                        // previous load set them, and only the error message is shown.
                        String errorMessage = object.getString("errormsg");
                        toastManager.showErrorMessage(errorMessage);
                    }
                } catch (JSONException e) {
                    // Sections parsed before the failing key keep their new content. Later
                    // sections keep their state from before this load.
                    e.printStackTrace();
                    toastManager.showWarningMessage("Json error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error, the dialog is closed and the error is shown, and
                // every section stays as before.
                hideDialog();
                Log.e(TAG, "Home Error: " + error.getMessage());
                toastManager.showErrorMessage(error.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Form fields for the home action. The store values come from the caller, and the
                // customer id, conversion rate, value format and currency come from the session.
                Map<String, String> params = new HashMap<>();
                params.put("controller", "store");
                params.put("action", "home");
                params.put("store_domain_name", store_domain_name);
                params.put("store_website_url", store_website_url);
                params.put("store_id", store_id);
                params.put("app_token", app_token);
                params.put("customer_id", customerId);
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("currency_id", session.getCurrencyId());
                return params;
            }
        };


        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000 * 3,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request has a 30000 ms timeout with Volley's default retry count and backoff
        // multiplier. Caching is off, so each call fetches a fresh reply rather than a stored one.
        strReq.setShouldCache(false);

        // Adds the request to the app-wide queue under the req_login tag.
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts auto-scroll on both pagers whenever the fragment returns to the foreground,
        // matching the pause in onPause.
        sliderViewPager.resumeAutoScroll();
        clientViewPager.resumeAutoScroll();
    }

    @Override
    public void onPause() {
        // Auto-scroll is paused before super.onPause, so the pagers stop moving while the fragment
        // is not in the foreground.
        sliderViewPager.pauseAutoScroll();
        clientViewPager.pauseAutoScroll();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The coupon countdown writes to this view, so it ends with it.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroyView();
    }

    private void showDialog() {
        // The isShowing check stops a second show when getHomeData is called again while the
        // dialog is already open.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        // Dismisses only a dialog that is showing, so the success and error paths can both call
        // this safely.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Converts density-independent pixels to whole pixels for the current display. For example,
     * 8dp at a density of 2.0 is 16.0, which rounds to 16px, and at 1.5 it is 12px.
     */
    public int dpToPx(int dp) {
        Resources r = mContext.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Sets up the given web view and loads the HTML string into it. Both home blocks go through
     * here with their own view.
     */
    private void loadWebView(AdvancedWebView htmlHomePage, String htmlText, String store_website_url) {
        try {
            // Blocks navigation away from the loaded content
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return true;
                }
            };

            // A wide viewport with overview mode fits the page to the view's width. Pinch zoom is
            // on, but the on-screen zoom buttons are hidden.
            htmlHomePage.getSettings().setUseWideViewPort(true);
            htmlHomePage.getSettings().setLoadWithOverviewMode(true);
            htmlHomePage.getSettings().setSupportZoom(true);
            htmlHomePage.getSettings().setBuiltInZoomControls(true);
            htmlHomePage.getSettings().setDisplayZoomControls(false);
            htmlHomePage.setWebViewClient(webViewClient);
            // The store's website url is added to the view's permitted host names, and JavaScript
            // is turned on before loading.
            htmlHomePage.addPermittedHostname(store_website_url);

            htmlHomePage.setDesktopMode(false);
            htmlHomePage.getSettings().setJavaScriptEnabled(true);

            // The HTML is loaded from a string with the app's asset folder as the base, so
            // relative paths resolve against assets. The empty history url gives a blank history
            // entry.
            htmlHomePage.loadDataWithBaseURL("file:///android_asset/", htmlText, "text/html", "utf-8", "");
        } catch (Exception ex) {
            // Any failure while setting up the view is only printed. The block's layout stays
            // visible with an empty view.
            ex.printStackTrace();
        }
    }



    /**
     * Starts a countdown over the given milliseconds that updates the coupon timer text once a
     * second. Any timer already running is cancelled first, so repeated loads never leave two
     * timers writing to txtTimer.
     */
    private void setTimeMiliseconds(long time) {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = new CountDownTimer(time, 1000) {

            @Override
            public void onTick(long millis) {
                // Each unit is derived from the one before by whole-number division. For example,
                // 200000000 ms gives 200000 s, 3333 min, 55 h and 2 days.
                long seconds = millis / 1000;
                long minutes = seconds / 60;
                long hours = minutes / 60;
                long days = hours / 24;
                String displayText = "";

                // With more than one whole day left, the text shows the day count plus one, so 2
                // days gives 3 days left. With one day or less, it shows the total hours without
                // taking them modulo 24, so 1 day 6 h gives 30h, followed by minutes and seconds
                // modulo 60.
                if (days > 1) {
                    long day = days + 1;
                    displayText += day + " days left";
                } else {
                    displayText += hours+"h:"+minutes % 60+"m:"+seconds % 60+"s left";
                }

                txtTimer.setText(displayText);
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the coupon banner is hidden until a later load makes it
                // visible again.
                couponLayout.setVisibility(View.GONE);
            }
        }.start();
    }

    private void showCouponDialog() {
        // Builds a fresh dialog view on each tap, filled from the coupon fields stored by the last
        // successful load.
        final View dialogContent = getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);

        TextView txtCouponTitle = dialogContent.findViewById(R.id.txtCouponTitle);
        txtCouponTitle.setText(couponTitle);

        TextView txtCouponDescription = dialogContent.findViewById(R.id.txtCouponDescription);
        txtCouponDescription.setText(couponDescription);

        TextView txtCouponCode = dialogContent.findViewById(R.id.txtCouponCode);
        txtCouponCode.setText(couponCode);

        TextView txtTermsCondition = dialogContent.findViewById(R.id.txtTermsCondition);
        // The terms are rendered from HTML. If the rendered text is empty, the terms section is
        // hidden.
        txtTermsCondition.setText(Html.fromHtml(couponTerms));

        LinearLayout termsLayout = dialogContent.findViewById(R.id.termsLayout);
        if (txtTermsCondition.getText().toString().isEmpty())
            termsLayout.setVisibility(View.GONE);
        else
            termsLayout.setVisibility(View.VISIBLE);

        RelativeLayout btnClickToCopy = (RelativeLayout) dialogContent.findViewById(R.id.btnClickToCopy);

        // A centred dialog that can be cancelled and is not expanded, showing the inflated
        // content.
        final DialogPlus dialog = DialogPlus.newDialog(mContext)
                .setGravity(Gravity.CENTER)
                .setCancelable(true)
                .setContentHolder(new ViewHolder(dialogContent))
                .setExpanded(false)
                .create();

        dialog.show();

        // The copy handler is attached after the dialog is shown. It uses the final dialog
        // reference so it can dismiss that dialog.
        btnClickToCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy button puts the coupon code on the clipboard, closes the dialog and shows
                // the message.
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Coupon Code", couponCode));
                dialog.dismiss();
                toastManager.showInfoMessage("Coupon Copied");
            }
        });


    }

    /**
     * Builds a popup with a black background, a close icon and the link and store url, and starts
     * loading the image with Picasso. It is displayed only when the session flag allows it.
     */
    private void showPopUpImage(String imageUrl, String popup_link) {

        // Logs the screen width in pixels under the tag Width.
        Log.e("Width", "" + Resources.getSystem().getDisplayMetrics().widthPixels);

        ImagePopup imagePopup = new ImagePopup(mContext);
        imagePopup.setBackgroundColor(Color.BLACK);
        imagePopup.setFullScreen(false);
        imagePopup.setHideCloseIcon(false);
        imagePopup.setImageOnClickClose(false);
        imagePopup.setPopupLink(popup_link);
        imagePopup.setmContext(mContext);
        imagePopup.setWebUrl(webUrl);
        imagePopup.initiatePopupWithPicasso(imageUrl);

        // The flag is cleared right after the popup is shown, so later loads build the popup but
        // do not display it.
        if (session.isShowPopUpImage()) {
            imagePopup.viewPopup();
            session.setShowPopupImage(false);
        }
    }
}
