/*
 * Shows a category's children in a two-column grid under a toolbar whose menu holds home,
 * wishlist, account and a cart item with a count badge. getChildCategory posts a
 * get_category_children request for one category id. The reply's categories, each with its own
 * children, replace categoryList in place, and gridExpandCategoryAdapter is told to redraw. The
 * menu is rebuilt on every resume and reads the cart count from session each time, so session must
 * be set before the first menu is built.
 */
package com.almebex.app.lib.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.GridExpandCategoryAdapter;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Category;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base screen for a grid of a category's children, the twin of SubCategoryLinearListActivity. The
 * concrete screen sets session and gridExpandCategoryAdapter before the menu is built or a
 * response arrives.
 */
public abstract class SubCategoryGridListActivity extends AppCompatActivity {

    private static final String TAG = SubCategoryGridListActivity.class.getSimpleName();

    public Context mContext;

    public Toolbar mToolbar;

    public RecyclerView categoryRecyclerView;

    public GridExpandCategoryAdapter gridExpandCategoryAdapter;

    /**
     * Refilled in place by getChildCategory, which then only notifies the adapter, so this must be
     * the very list given to gridExpandCategoryAdapter.
     */
    public ArrayList<Category> categoryList = new ArrayList<>();

    /**
     * Read on every menu build for the cart badge count.
     */
    public SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_category_list);

        mContext = this;

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        categoryRecyclerView = findViewById(R.id.categoryRecyclerView);
        // Declares that the grid's own size does not depend on its content, so RecyclerView can
        // skip re-measuring itself when items change.
        categoryRecyclerView.setHasFixedSize(true);
        categoryRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each findItem below expects its id in this menu. A missing id returns null, and the
        // setTitle call after it would then throw.
        getMenuInflater().inflate(R.menu.menu_cart_search_more, menu);

        MenuItem menuItemHome = menu.findItem(R.id.action_home);
        SpannableString s1 = new SpannableString(getString(R.string.home));
        // The span covers the whole title, so these menu entries are drawn in white.
        s1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s1.length(), 0);
        menuItemHome.setTitle(s1);

        MenuItem menuItemWishlist = menu.findItem(R.id.action_wishlist);
        SpannableString s2 = new SpannableString(getString(R.string.shortlist));
        s2.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s2.length(), 0);
        menuItemWishlist.setTitle(s2);

        MenuItem menuItemAccount = menu.findItem(R.id.action_account);
        SpannableString s3 = new SpannableString(getString(R.string.account));
        s3.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s3.length(), 0);
        menuItemAccount.setTitle(s3);

        MenuItem itemCart = menu.findItem(R.id.action_cart);
        // The cart icon must be a LayerDrawable, because the badge count is drawn into its layers;
        // any other drawable type makes this cast throw.
        LayerDrawable icon = (LayerDrawable) itemCart.getIcon();
        SubCategoryLinearListActivity.setBadgeCount(this, icon, session.getCartCount());

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super.onBackPressed so the closing screen slides out to the
        // right while the previous one comes in from the left.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Posts a request for the children of cat_id (each with its own children) and rebuilds
     * categoryList from the reply, as SubCategoryLinearListActivity does.
     */
    public void getChildCategory(final String app_url,
                                 final String store_domain_name,
                                 final String store_website_url,
                                 final String store_id,
                                 final String app_token,
                                 final String cat_id) {

        StringRequest strReq = new StringRequest(Request.Method.POST,
                app_url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Response: " + response);

                try {
                    JSONObject jObject = new JSONObject(response);
                    JSONObject jResponse = jObject.getJSONArray("response").getJSONObject(0);
                    String status = jResponse.getString("status");

                    if (status.equals("1")) {

                        JSONObject jData = jObject.getJSONArray("data").getJSONObject(0);
                        boolean success = jData.getBoolean("success");

                        // Cleared only when status is "1", so an error status or a network failure
                        // keeps the grid as it was.
                        categoryList.clear();

                        if (success) {

                            JSONArray categoryArray = jData.getJSONArray("categories");

                            for (int i = 0; i < categoryArray.length(); i++) {

                                JSONObject objectCategory = categoryArray.getJSONObject(i);
                                // Every category must carry a "children" array. One without it
                                // throws JSONException and stops the whole rebuild, landing in the
                                // catch below.
                                JSONArray childCategoryArray = objectCategory.getJSONArray("children");

                                ArrayList<Category> childTempList = new ArrayList<>();

                                // Only the id and name of each child are read, so one nested level
                                // is kept and any deeper data is ignored.
                                for (int j = 0; j < childCategoryArray.length(); j++) {
                                    JSONObject objectChildCategory = childCategoryArray.getJSONObject(j);
                                    Category tempChildCategoryItem = new Category();
                                    tempChildCategoryItem.setId(objectChildCategory.getString("id"));
                                    tempChildCategoryItem.setName(objectChildCategory.getString("category_name"));
                                    childTempList.add(tempChildCategoryItem);
                                }

                                Category tempCategoryItem = new Category();
                                tempCategoryItem.setName(objectCategory.getString("category_name"));
                                tempCategoryItem.setId(objectCategory.getString("id"));
                                tempCategoryItem.setCategoryList(childTempList);

                                categoryList.add(tempCategoryItem);
                            }

                        } else {
                            String message = jData.getString("message");
                            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                        }

                        // Runs both after a successful rebuild and after success false, which
                        // leaves the grid empty alongside the toast.
                        gridExpandCategoryAdapter.notifyDataSetChanged();

                    } else {
                        String errormsg = jResponse.getString("errormsg");
                        Toast.makeText(mContext, errormsg, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server failure only shows a toast; categoryList and the grid stay
                // unchanged.
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("controller", "category");
                params.put("action", "get_category_children");
                params.put("id", cat_id);
                params.put("store_domain_name", store_domain_name);
                params.put("store_website_url", store_website_url);
                params.put("store_id", store_id);
                params.put("app_token", app_token);

                // The app token is kept out of the log
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("app_token");
                Log.d(TAG, String.valueOf(loggedParams));

                return params;
            }
        };

        // The reply is not stored in Volley's cache.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every return so the cart badge shows changes made on other screens.
        invalidateOptionsMenu();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }
}
