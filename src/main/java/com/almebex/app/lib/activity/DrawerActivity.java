/*
 * Base activity for screens with a navigation drawer: it inflates the subclass's layout, wires the
 * toolbar toggle, pushes the drawer header below the status bar, and binds the drawer buttons and
 * two recycler lists. getDrawerCategory posts a form request for the drawer content. Its reply
 * refills the shared category, page and currency lists in place, sets which sections show, and
 * stores the chat key and site root that later button clicks read. setNewCurrency posts a currency
 * change, copies the returned currency into the session and restarts the given home screen's
 * class. Subclasses supply the layout resource and the click handling.
 */
package com.almebex.app.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.navigation.NavigationView;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.LinearCategoryAdapter;
import com.almebex.app.lib.adapter.PagesAdapter;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Category;
import com.almebex.app.lib.model.Masters;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is abstract and declares no onClick of its own, so every concrete subclass must
 * implement View.OnClickListener.onClick. That method handles each view registered below with
 * setOnClickListener(this): search, rate app, account, orders, wishlist, cart, notifications,
 * currency and legal.
 */
abstract public class DrawerActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = DrawerActivity.class.getSimpleName();
    public Context mContext;

    public DrawerLayout drawer;
    public ImageView imgIcon;
    public TextView btnSignIn;

    public LinearLayout layoutCategory, layoutPages, layoutBlog, btnBlog, btnRecipes, btnTestimonial;
    public EditText inputSearch;
    public TextView txtRateApp, btnLiveChat;
    public LinearLayout layoutCurrency, btnMyAccount, btnMyOrder, btnMyWishlist, btnMyCart, btnLoginAccount, btnMyNotifications;
    /**
     * Read by the chat click handler and by both network replies, but never assigned in this
     * class. It must be non-null before the chat button is clicked or a request is answered.
     */
    public SessionManager session;
    public NavigationView navigationView;
    public View navHeader;
    public LinearLayout headerView;
    public Toolbar mToolbar;
    public SQLiteHandler db;

    public RecyclerView categoryRecyclerView, pagesRecyclerView;
    public LinearCategoryAdapter linearCategoryAdapter;
    /**
     * The adapter is built around this exact list object, and getDrawerCategory refills it with
     * clear and add. Reassigning the field would leave the adapter showing a stale list.
     */
    public ArrayList<Category> categoryList = new ArrayList<>();

    public PagesAdapter pagesAdapter;
    /**
     * This list is shared with pagesAdapter in the same way as categoryList, so it must be mutated
     * in place, never replaced.
     */
    public ArrayList<Masters> pagesList = new ArrayList<>();

    public EditText spinnerCurrency;
    public TextView btnLegal;
    /**
     * Filled from the drawer reply but not bound to any adapter here. Only spinnerCurrency's text
     * reflects the session's current currency.
     */
    public ArrayList<Masters> currencyList = new ArrayList<>();
    /**
     * zopimAPIKey stays empty until a successful drawer reply, and that reply hides the chat
     * button when the key is empty. customerName and customerEmail are only sent to chat when the
     * user is logged in.
     */
    public String zopimAPIKey = "", customerId = "", customerName = "", customerEmail = "";
    /**
     * Site root taken from getDrawerCategory. While it is empty, the blog, recipes and testimonial
     * buttons only close the drawer. Suffixes are appended directly, so it should end with a
     * slash: "X/" becomes "X/blog/".
     */
    public String webUrl = "";

    /**
     * Layout inflated first in onCreate. It must contain every view id looked up here, or
     * findViewById returns null and the next call on that view throws.
     */
    abstract protected int getLayoutResourceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById, since the lookups below search this inflated layout.
        setContentView(getLayoutResourceId());
        mContext = this;

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Removes the gap the toolbar would otherwise leave between the drawer toggle icon and the
        // title.
        mToolbar.setContentInsetStartWithNavigation(0);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navHeader = navigationView.getHeaderView(0);
        headerView = (LinearLayout) navHeader.findViewById(R.id.headerView);
        imgIcon = (ImageView) navHeader.findViewById(R.id.imgIcon);
        btnSignIn = (TextView) navHeader.findViewById(R.id.btnSignIn);

        // The order matters. The header margin needs headerView, the drawer toggle needs drawer
        // and mToolbar, and bindActivity needs the content views; all of them are assigned above.
        getStatusBarHeight();
        setupNavigationView();
        bindActivity();
    }

    /**
     * Finds the drawer views, attaches click handlers and binds both RecyclerViews to their
     * adapters. The lists start empty, so nothing shows until getDrawerCategory fills them.
     */
    private void bindActivity() {
        btnLoginAccount = (LinearLayout) navHeader.findViewById(R.id.btnLoginAccount);

        inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.setOnClickListener(this);
        txtRateApp = (TextView) findViewById(R.id.txtRateApp);
        txtRateApp.setOnClickListener(this);

        layoutCurrency = (LinearLayout) findViewById(R.id.layoutCurrency);
        layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
        layoutPages = (LinearLayout) findViewById(R.id.layoutPages);

        spinnerCurrency = (EditText) findViewById(R.id.spinnerCurrency);

        categoryRecyclerView = (RecyclerView) findViewById(R.id.categoryRecyclerView);
        // The adapter receives categoryList by reference, which is why later in-place changes plus
        // notifyDataSetChanged are enough to redraw it.
        linearCategoryAdapter = new LinearCategoryAdapter(mContext, categoryList, true, false, null);
        categoryRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mCategoryLinearLayoutManager =
                new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        categoryRecyclerView.setLayoutManager(mCategoryLinearLayoutManager);
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());

        categoryRecyclerView.setAdapter(linearCategoryAdapter);
        // Turning off nested scrolling lets the enclosing scrolling container move this list along
        // with the rest of the drawer instead of scrolling it on its own.
        categoryRecyclerView.setNestedScrollingEnabled(false);

        pagesRecyclerView = (RecyclerView) findViewById(R.id.pagesRecyclerView);
        pagesAdapter = new PagesAdapter(mContext, pagesList);
        pagesRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mPagesLinearLayoutManager =
                new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        pagesRecyclerView.setLayoutManager(mPagesLinearLayoutManager);
        pagesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        pagesRecyclerView.setAdapter(pagesAdapter);
        // Same setup as the category list: a vertical layout, fixed size and no independent nested
        // scrolling.
        pagesRecyclerView.setNestedScrollingEnabled(false);

        btnMyAccount = (LinearLayout) findViewById(R.id.btnMyAccount);
        btnMyWishlist = (LinearLayout) findViewById(R.id.btnMyWishlist);
        btnMyCart = (LinearLayout) findViewById(R.id.btnMyCart);
        btnMyNotifications = (LinearLayout) findViewById(R.id.btnMyNotifications);
        btnMyOrder = (LinearLayout) findViewById(R.id.btnMyOrder);

        btnMyAccount.setOnClickListener(this);
        btnMyOrder.setOnClickListener(this);
        btnMyWishlist.setOnClickListener(this);
        btnMyCart.setOnClickListener(this);
        btnMyNotifications.setOnClickListener(this);
        spinnerCurrency.setOnClickListener(this);

        btnLegal = (TextView) findViewById(R.id.btnLegal);
        btnLegal.setOnClickListener(this);

        btnLiveChat = (TextView) findViewById(R.id.btnLiveChat);

        // Configures the chat SDK on every click, so it picks up the key and customer details
        // current at that moment.
        btnLiveChat.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                drawer.closeDrawers();

                // In the pre-chat form, name, email and message are required and phone is
                // optional.
                PreChatForm.Builder preChatFormBuilder = new PreChatForm.Builder()
                        .name(PreChatForm.Field.REQUIRED)
                        .email(PreChatForm.Field.REQUIRED)
                        .phoneNumber(PreChatForm.Field.OPTIONAL)
                        .message(PreChatForm.Field.REQUIRED);

                VisitorInfo visitorInfo = new VisitorInfo.Builder()
                        .name(customerName)
                        .email(customerEmail)
                        .build();

                // Visitor details are attached only for a logged-in session. Otherwise the visitor
                // fills in the pre-chat form.
                if (session.isLoggedIn()) {
                    ZopimChat.setVisitorInfo(visitorInfo);
                }

                // Uses the key from the latest drawer reply. The button is hidden when that key
                // came back empty, but it is still visible before any reply arrives.
                ZopimChat.init(zopimAPIKey).preChatForm(preChatFormBuilder.build());

                startActivity(new Intent(mContext, ZopimChatActivity.class));
            }
        });

        layoutBlog = (LinearLayout) findViewById(R.id.layoutBlog);

        btnBlog = (LinearLayout) findViewById(R.id.btnBlog);
        // Blog, recipes and testimonial differ only in title and URL suffix. Each opens
        // BlogActivity with a bottom slide animation, and only once webUrl is known.
        btnBlog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawers();

                if (!webUrl.isEmpty()) {
                    Intent intent = new Intent(DrawerActivity.this.mContext, BlogActivity.class);
                    intent.putExtra("title", "Blog");
                    intent.putExtra("webUrl", webUrl + "blog/");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
                }
            }
        });

        btnRecipes = (LinearLayout) findViewById(R.id.btnRecipes);
        btnRecipes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawers();

                if (!webUrl.isEmpty()) {
                    Intent intent = new Intent(DrawerActivity.this.mContext, BlogActivity.class);
                    intent.putExtra("title", "Recipes");
                    intent.putExtra("webUrl", webUrl + "blog/category/recipes");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
                }
            }
        });

        btnTestimonial = (LinearLayout) findViewById(R.id.btnTestimonial);
        btnTestimonial.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawers();

                if (!webUrl.isEmpty()) {
                    Intent intent = new Intent(DrawerActivity.this.mContext, BlogActivity.class);
                    intent.putExtra("title", "Testimonial");
                    intent.putExtra("webUrl", webUrl + "testimonials/");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
                }
            }
        });
    }

    /**
     * Links the toolbar's hamburger icon to the drawer. The anonymous subclass only forwards open
     * and close events to the parent class.
     */
    private void setupNavigationView() {
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, mToolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerClosed(View drawerView) {
                // Nothing extra to do when the drawer closes
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Nothing extra to do when the drawer opens

                super.onDrawerOpened(drawerView);
            }
        };

        //Setting the actionbarToggle to drawer layout
        drawer.addDrawerListener(actionBarDrawerToggle);

        //Sync the toggle icon with the drawer state
        actionBarDrawerToggle.syncState();
    }

    /**
     * Despite its name it returns nothing. It sets headerView's top margin to the system
     * status_bar_height dimension, or 0 when that resource is missing, so the header sits below
     * the status bar. For example, 24dp at density 3 gives a 72-pixel margin.
     */
    public void getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // The cast requires headerView's parent to be a RelativeLayout. Any other parent throws
        // ClassCastException here.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
        // Change the values of margin in pixels.
        params.setMargins(0, statusBarHeight, 0, 0);
        headerView.setLayoutParams(params);
    }

    /**
     * Saves website_url as webUrl right away, before any reply. It then posts the store
     * identifiers as form fields and fills the drawer from the reply. The reply is parsed as
     * {"response":[{"status":"1"}],"data":[{"success":true,...}]}, and only index 0 of each array
     * is read.
     */
    public void getDrawerCategory(String get_categories_url, final String domain_name, String website_url,
                                  final String store_id, final String app_token) {
        webUrl = website_url;
        StringRequest strReq = new StringRequest(Request.Method.POST, get_categories_url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Response: " + response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            JSONObject jObjResponse = jObj.getJSONArray("response").getJSONObject(0);
                            String status = jObjResponse.getString("status");
                            // Any status other than "1" shows errormsg and leaves the lists and
                            // adapters untouched.
                            if (status.equals("1")) {
                                JSONObject jObjData = jObj.getJSONArray("data").getJSONObject(0);
                                boolean success = jObjData.getBoolean("success");

                                // Clearing happens before the success check. So a reply with
                                // success false still empties all three lists, and the adapters
                                // are notified below, which blanks the drawer.
                                categoryList.clear();
                                pagesList.clear();
                                currencyList.clear();

                                if (success) {
                                    zopimAPIKey = jObjData.getString("zopim_api_key");
                                    if (zopimAPIKey.isEmpty()) {
                                        btnLiveChat.setVisibility(View.GONE);
                                    } else {
                                        btnLiveChat.setVisibility(View.VISIBLE);
                                    }

                                    // A missing key throws JSONException and jumps to the catch.
                                    // By then earlier sections may be partly filled, but
                                    // notifyDataSetChanged has not run.
                                    JSONArray currency_list = jObjData.getJSONArray("currencies");
                                    if (currency_list.length() > 0) {

                                        for (int i = 0; i < currency_list.length(); i++) {
                                            JSONObject c = currency_list.getJSONObject(i);
                                            Masters temp = new Masters();
                                            temp.setName(c.getString("currency_code"));
                                            temp.setId(c.getString("currency_id"));
                                            // Marks the currency matching the session's stored id.
                                            // If none matches, the field keeps its previous text.
                                            if (c.getString("currency_id").equals(session.getCurrencyId())) {
                                                spinnerCurrency.setText(c.getString("currency_code"));
                                            }
                                            currencyList.add(temp);
                                        }

                                        // The currency row shows only when three things hold: the
                                        // list is non-empty, the session allows multiple
                                        // currencies, and it does not ask to hide the selector.
                                        // Every other combination hides it.
                                        if (session.isMultiCurrency()) {
                                            if (session.isHideCurrency()) {
                                                layoutCurrency.setVisibility(View.GONE);
                                            } else {
                                                layoutCurrency.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            layoutCurrency.setVisibility(View.GONE);
                                        }
                                    } else {
                                        layoutCurrency.setVisibility(View.GONE);
                                    }

                                    JSONArray category_list = jObjData.getJSONArray("categories");
                                    if (category_list.length() > 0) {

                                        for (int i = 0; i < category_list.length(); i++) {
                                            JSONObject c = category_list.getJSONObject(i);
                                            Category temp = new Category();
                                            temp.setName(c.getString("category_name"));
                                            temp.setId(c.getString("id"));
                                            // Any non-zero value counts as having children, e.g. 1
                                            // or 2 gives true, and only 0 gives false.
                                            int is_children = c.getInt("is_children");
                                            if (is_children == 0) {
                                                temp.setHasChild(false);
                                            } else {
                                                temp.setHasChild(true);
                                            }
                                            categoryList.add(temp);
                                        }

                                        layoutCategory.setVisibility(View.VISIBLE);
                                    } else {
                                        layoutCategory.setVisibility(View.GONE);
                                    }

                                    JSONArray pages_list = jObjData.getJSONArray("pages");
                                    if (pages_list.length() > 0) {

                                        for (int i = 0; i < pages_list.length(); i++) {
                                            JSONObject c = pages_list.getJSONObject(i);
                                            Masters temp = new Masters();
                                            temp.setName(c.getString("page_name"));
                                            // The page's slug_url is stored in the id slot, so
                                            // consumers of pagesList get the slug as the id.
                                            temp.setId(c.getString("slug_url"));
                                            pagesList.add(temp);
                                        }

                                        layoutPages.setVisibility(View.VISIBLE);
                                    } else {
                                        layoutPages.setVisibility(View.GONE);
                                    }
                                } else {
                                    String errorMsg = jObjData.getString("message");
                                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                                }
                                // Runs for both success and failure replies, so the adapters
                                // always redraw after the lists are cleared or refilled.
                                linearCategoryAdapter.notifyDataSetChanged();
                                pagesAdapter.notifyDataSetChanged();
                            } else {
                                String errorMsg = jObjResponse.getString("errormsg");
                                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures only log and show a toast. The lists keep whatever
                // they held before.
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "store");
                params.put("action", "get_drawer_list");
                params.put("store_domain_name", domain_name);
                params.put("store_website_url", website_url);
                params.put("store_id", store_id);
                params.put("app_token", app_token);
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * Posts a currency change for the cart. Unlike the drawer reply, this reply has "response" as
     * a single object holding success and data.currency. On success it stores five currency fields
     * in the session and restarts the home screen so prices redraw.
     */
    public void setNewCurrency(final String newCurrencyId, String update_currency_url, final String domain_name,
                               final String store_id, final String app_token, final Activity homeActivity) {
        // The endpoint is update_currency_url with AppConfig.UPDATE_CURRENCY appended, so the
        // first argument must be the base the constant is appended to.
        StringRequest strReq = new StringRequest(Request.Method.POST, update_currency_url + AppConfig.UPDATE_CURRENCY,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Update Currency Response: " + response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            JSONObject jObjResponse = jObj.getJSONObject("response");
                            boolean success = jObjResponse.getBoolean("success");

                            if (success) {
                                JSONObject jObjData = jObjResponse.getJSONObject("data");
                                JSONObject CurrencyObject = jObjData.getJSONObject("currency");
                                session.setConversionRate(CurrencyObject.getString("conversion_rate"));
                                session.setCurrencyCode(CurrencyObject.getString("currency_code"));
                                // The session is updated only after a successful reply. The
                                // old_currency_id sent in the request was therefore read before
                                // this overwrite.
                                session.setCurrencyId(CurrencyObject.getString("currency_id"));
                                session.setCurrencySymbol(CurrencyObject.getString("currency_symbol"));
                                session.setCurrencyValue(CurrencyObject.getString("currency_value"));

                                spinnerCurrency.setText(CurrencyObject.getString("currency_code"));

                                // Only homeActivity's class is reused. The new screen starts fresh
                                // from an Intent with no extras, after this activity is finished.
                                Intent intent = new Intent(mContext, homeActivity.getClass());
                                finish();
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            } else {
                                String errorMsg = jObjResponse.getString("message");
                                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Update Currency Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // These session values are read when the body is built, so they reflect the cart
                // and currency at send time. A null session value is put into the map as is.
                params.put("session_id", session.getCartSessionId());
                params.put("store_domain_name", domain_name);
                params.put("store_website_url", update_currency_url);
                params.put("store_id", store_id);
                params.put("app_token", app_token);
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", newCurrencyId);
                params.put("old_currency_id", session.getCurrencyId());

                return params;
            }

        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        // Queued with caching disabled, like the drawer request, so each change reaches the
        // server.
        AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so its interceptors apply to every view this
        // activity inflates. It must run here, before onCreate inflates the layout.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
