/*
 * An abstract activity that shows a vertical list of categories, each carrying its child
 * categories, fetched from a server. onCreate sets the layout and toolbar, then prepares the
 * RecyclerView. getChildCategory posts a form request through the app-wide Volley queue and, on a
 * status "1" reply, refills the shared categoryList and tells linearExpandCategoryAdapter to
 * redraw. Neither that adapter nor session is assigned here, so both must be set before use: the
 * adapter before a reply is handled, and session before the menu is built. onResume invalidates
 * the menu so the cart badge is redrawn with the current count.
 */
package com.almebex.app.lib.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.LinearExpandCategoryAdapter;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Category;
import com.almebex.app.lib.utils.BadgeDrawable;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SubCategoryLinearListActivity extends AppCompatActivity {

    /**
     * Tags the request and response log lines.
     */
    private static final String TAG = SubCategoryLinearListActivity.class.getSimpleName();

    public Context mContext;

    public Toolbar mToolbar;

    public RecyclerView categoryRecyclerView;

    public LinearExpandCategoryAdapter linearExpandCategoryAdapter;

    /**
     * Holds the top-level categories from the last handled reply. The same list object is cleared
     * and refilled in place, so an adapter holding this reference sees the new rows after
     * notifyDataSetChanged.
     */
    public ArrayList<Category> categoryList = new ArrayList<>();

    public SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_category_list);

        // Kept so the anonymous Volley listeners below can show toasts against this activity.
        mContext = this;

        mToolbar =  findViewById(R.id.toolbar);
        // Removes the gap between the up arrow and the title.
        mToolbar.setContentInsetStartWithNavigation(0);

        setSupportActionBar(mToolbar);
        // Not null here, because setSupportActionBar has just installed the toolbar as the action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindActivity();
    }

    /**
     * Gives the list a vertical linear layout, dividers between rows and default change
     * animations. setHasFixedSize tells RecyclerView that content changes don't alter the view's
     * own size.
     */
    private void bindActivity() {

        categoryRecyclerView = findViewById(R.id.categoryRecyclerView);
        categoryRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        categoryRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext,
                DividerItemDecoration.VERTICAL);
        categoryRecyclerView.addItemDecoration(dividerItemDecoration);

        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each of the three titles below is wrapped in a span that paints its whole text white,
        // from index 0 to its length.
        getMenuInflater().inflate(R.menu.menu_cart_search_more, menu);

        MenuItem menuItemHome =  menu.findItem(R.id.action_home);
        SpannableString s1 = new SpannableString(getString(R.string.home));
        s1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s1.length(), 0);
        menuItemHome.setTitle(s1);

        MenuItem menuItemWishlist =  menu.findItem(R.id.action_wishlist);
        SpannableString s2 = new SpannableString(getString(R.string.shortlist));
        s2.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s2.length(), 0);
        menuItemWishlist.setTitle(s2);

        MenuItem menuItemAccount =  menu.findItem(R.id.action_account);
        SpannableString s3 = new SpannableString(getString(R.string.account));
        s3.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s3.length(), 0);
        menuItemAccount.setTitle(s3);

        MenuItem itemCart = menu.findItem(R.id.action_cart);
        // The cart icon must be a LayerDrawable with an ic_badge layer, or the cast fails.
        LayerDrawable icon = (LayerDrawable) itemCart.getIcon();

        // session must be non-null here; its cart count string is what the badge draws.
        setBadgeCount(this, icon, session.getCartCount());

        return true;
    }

    /**
     * Reuses the BadgeDrawable already in the ic_badge layer if there is one, else makes a new
     * one. mutate gives this icon its own drawable state, so changing the layer doesn't reach
     * other drawables loaded from the same resource.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, String count) {

        Drawable reuse  = icon.findDrawableByLayerId(R.id.ic_badge);

        BadgeDrawable badge;

        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays a left-to-right slide as the activity closes.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Sends the category id and store fields as POST form data. The result arrives later in the
     * listeners, never as a return value.
     */
    public void getChildCategory(final String app_url,
                                 final String store_domain_name,
                                 final String store_website_url,
                                 final String store_id,
                                 final String app_token,
                                 final String cat_id)
    {


        StringRequest strReq = new StringRequest(Request.Method.POST,
                app_url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Response: " + response.toString());

                try {
                    JSONObject jObject = new JSONObject(response);
                    // Trace:
                    // {"response":[{"status":"1"}],"data":[{"success":true,"categories":[{"id":"5","category_name":"A","children":[{"id":"7","category_name":"B"}]}]}]}
                    // yields one Category "A" (id 5) whose child list holds "B" (id 7). A missing
                    // key throws JSONException and ends the parse in the catch below.
                    JSONObject jResponse = jObject.getJSONArray("response").getJSONObject(0);
                    String status = jResponse.getString("status");

                    if (status.equals("1")) {

                        JSONObject jData = jObject.getJSONArray("data").getJSONObject(0);
                        boolean success = jData.getBoolean("success");

                        // Clearing comes before the success check. A success:false reply therefore
                        // leaves the list empty after the notify below, while a status other than
                        // "1" keeps the old rows.
                        categoryList.clear();

                        if (success) {

                            JSONArray categoryArray = jData.getJSONArray("categories");

                            if (categoryArray.length() > 0) {

                                for (int i = 0; i < categoryArray.length(); i++) {

                                    JSONObject objectCategory = categoryArray.getJSONObject(i);

                                    // Every category needs a "children" array, which may be empty.
                                    // Only two levels are read, so children of children are
                                    // ignored.
                                    JSONArray childCategoryArray = objectCategory.getJSONArray("children");

                                    ArrayList<Category> childTempList = new ArrayList<>();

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
                            }

                        } else {

                            String message = jData.getString("message");
                            Toast.makeText(mContext, message,
                                    Toast.LENGTH_LONG).show();
                        }

                        // Runs for both success and failure, so the list always redraws after a
                        // status "1" reply.
                        linearExpandCategoryAdapter.notifyDataSetChanged();

                    } else {

                        String errormsg = jResponse.getString("errormsg");
                        Toast.makeText(mContext, errormsg, Toast.LENGTH_LONG).show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed or incomplete JSON ends up here and is shown to the user with the
                    // parser's message.
                    Toast.makeText(mContext, "Json error: " + e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures land here instead of in onResponse.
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
                params.put("store_id", store_id );
                params.put("app_token", app_token);

                // The app token is kept out of the log
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("app_token");
                Log.d(TAG, String.valueOf(loggedParams));

                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        // With caching off, each call reaches the server. The request goes into the shared queue
        // under the "req_login" tag.
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces onCreateOptionsMenu to run again, so a cart count changed on another screen shows
        // on return.
        invalidateOptionsMenu();
    }

    @Override
    protected void attachBaseContext(Context base) {

        // Views inflated by this activity pass through ViewPump's inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }
}
