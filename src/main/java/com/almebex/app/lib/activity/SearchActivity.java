/*
 * Runs a product search screen made of a two-column grid, a search box and a search button. The
 * keyboard's search action and the button both call searchProducts. It posts the trimmed keyword
 * with the store settings held by productAdapter and the currency and language settings from
 * session. parseProduct reads each returned product card into productList, and then the adapter is
 * refreshed. A concrete screen must set productAdapter (built over productList) and session, and
 * attach the adapter to productRecyclerView, before any search is sent.
 */
package com.almebex.app.lib.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.almebex.app.lib.adapter.GridProductAdapter;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.GridSpacingItemDecoration;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.helper.ToastManager;
import com.almebex.app.lib.model.Product;
import com.almebex.app.lib.model.Variant;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base search screen: the query typed in the box is sent as product/search and the matching
 * products fill productList, shown by the concrete screen's productAdapter. The store settings
 * for the request are the ones the concrete screen gave that adapter.
 */
public abstract class SearchActivity extends AppCompatActivity {

    private static final String TAG = SearchActivity.class.getSimpleName();

    public SessionManager session;
    public SQLiteHandler db;
    public Context mContext;
    /**
     * Sent as customer_id with every search; it stays "0" unless the concrete screen overwrites
     * it.
     */
    public String customerId = "0";
    public GridProductAdapter productAdapter;
    /**
     * Refilled in place on each reply, after which only notifyDataSetChanged is called, so the
     * adapter must be built over this same list object to see the results.
     */
    public List<Product> productList = new ArrayList<>();
    public RecyclerView productRecyclerView;
    private EditText inputSearch;
    private TextView txtEmpty;
    /**
     * Shown while a search request is in flight and dismissed by both the success and the error
     * listener.
     */
    private ProgressDialog pDialog;
    private ToastManager toastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mContext = this;
        pDialog = new ProgressDialog(mContext);
        toastManager = new ToastManager(mContext);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        productRecyclerView = findViewById(R.id.productRecyclerView);
        // The two columns here match the span count of 2 given to the spacing decoration below, so
        // the gaps line up with the columns.
        productRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        productRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(8), true));
        productRecyclerView.setItemAnimator(new DefaultItemAnimator());

        txtEmpty = findViewById(R.id.txtEmpty);
        inputSearch = findViewById(R.id.inputSearch);
        inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed (true); other editor actions return false and
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchProducts();
                    return true;
                }
                return false;
            }
        });
        ImageView btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchProducts();
            }
        });
    }

    /**
     * Sends the typed query; an empty query only asks for text.
     */
    private void searchProducts() {
        // Trimming means "  shoes " is sent as "shoes", and a box holding only spaces counts as
        // empty and shows the hint instead.
        final String keyword = inputSearch.getText().toString().trim();
        if (keyword.isEmpty()) {
            toastManager.showInfoMessage(getString(R.string.browse_search_enter_text));
            return;
        }
        pDialog.setMessage("Please Wait");
        // The guard avoids a second show() when a new search starts while the dialog is already
        // up.
        if (!pDialog.isShowing())
            pDialog.show();

        // productAdapter must already be set, because its mainUrl is read here as soon as the
        // request is built.
        StringRequest strReq = new StringRequest(Request.Method.POST, productAdapter.mainUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Search Response: " + response);
                // The dialog is dismissed before parsing, so a JSON error still closes it.
                if (pDialog.isShowing())
                    pDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Expected reply shape: response[0] carries status and errormsg, and data[0]
                    // carries success, products and message.
                    JSONObject jObjResponse = jObj.getJSONArray("response").getJSONObject(0);
                    if (jObjResponse.getString("status").equals("1")) {
                        JSONObject jObjData = jObj.getJSONArray("data").getJSONObject(0);
                        // Clearing happens only when status is "1". A failed status or a network
                        // error leaves the earlier results showing, while success false empties
                        // the grid.
                        productList.clear();
                        if (jObjData.getBoolean("success")) {
                            JSONArray productsJSONArray = jObjData.getJSONArray("products");
                            for (int i = 0; i < productsJSONArray.length(); i++) {
                                productList.add(parseProduct(productsJSONArray.getJSONObject(i)));
                            }
                        } else {
                            toastManager.showInfoMessage(jObjData.getString("message"));
                        }
                        // The empty text shows whenever the list ends up empty, including a
                        // successful reply that has no products.
                        txtEmpty.setVisibility(productList.isEmpty() ? View.VISIBLE : View.GONE);
                        productAdapter.notifyDataSetChanged();
                    } else {
                        toastManager.showErrorMessage(jObjResponse.getString("errormsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any missing key or wrong type in the reply, including inside a product card,
                    // stops parsing here and shows a warning.
                    toastManager.showWarningMessage("Json error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (pDialog.isShowing())
                    pDialog.dismiss();
                Log.e(TAG, "Search Error: " + error.getMessage());
                toastManager.showErrorMessage(error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the session values are
                // read at that moment. The keyword was fixed when the search started.
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "product");
                params.put("action", "search");
                params.put("keyword", keyword);
                params.put("store_domain_name", productAdapter.domain);
                params.put("store_website_url", productAdapter.webUrl);
                params.put("store_id", productAdapter.storeId);
                params.put("app_token", productAdapter.token);
                params.put("customer_id", customerId);
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("currency_id", session.getCurrencyId());
                params.put("language_id", session.getLanguageId());
                return params;
            }
        };
        // The reply is not stored in Volley's cache.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_search");
    }

    /**
     * Reads one product card the way the product list does.
     */
    private Product parseProduct(JSONObject objProduct) throws JSONException {
        Product product = new Product();
        product.setId(objProduct.getString("id"));
        product.setName(objProduct.getString("product_name"));
        product.setImgUrl(objProduct.getString("medium_image_url"));
        product.setPrice(objProduct.getString("product_price"));
        product.setDiscount(objProduct.getString("discount_price"));
        product.setVariantInfo(objProduct.getString("variant_count_text"));
        // Worked example: discount_price 25 and product_price 200 give 25*100/200 = 12.5,
        // formatted as "12.50". The device locale picks the decimal separator, so some locales
        // show "12,50".
        if (objProduct.getDouble("discount_price") > 0) {
            product.setDiscountPercent(String.format(Locale.getDefault(), "%.2f", ((objProduct.getDouble("discount_price") * 100) / objProduct.getDouble("product_price"))));
        } else {
            product.setDiscountPercent("");
        }
        product.setNetprice(objProduct.getString("net_price"));
        // Each later flag overwrites the label, giving this precedence: custom tag, then New, then
        // Popular, then Sold Out. A product that is both new and out of stock shows "New".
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
        product.setGiftCard(objProduct.getBoolean("is_gift_card"));
        ArrayList<Variant> variantList = new ArrayList<>();
        JSONArray jsonArrayVariants = objProduct.getJSONArray("option_value");
        for (int j = 0; j < jsonArrayVariants.length(); j++) {
            JSONObject objVariant = jsonArrayVariants.getJSONObject(j);
            Variant variant = new Variant();
            variant.setId(objVariant.getString("id"));
            variant.setName(objVariant.getString("name"));
            variant.setPrice(objVariant.getString("product_price"));
            variant.setDiscount(objVariant.getString("discount_price"));
            // Variants use integer arithmetic, so the result is truncated with no decimals. For
            // example, discount 10 and price 30 give 1000/30 = 33, stored as "33".
            if (objVariant.getInt("discount_price") > 0) {
                variant.setDiscountPercent(String.valueOf((objVariant.getInt("discount_price") * 100) / objVariant.getInt("product_price")));
            } else {
                variant.setDiscountPercent("");
            }
            variant.setNetprice(objVariant.getString("net_price"));
            // A variant with show_as_main "1" sets the product's selected value to its name. If
            // several are marked, the last one wins; if none is, the selected value is never set
            // here.
            variant.setMain(objVariant.getString("show_as_main").equals("1"));
            if (variant.isMain()) {
                product.setSelectedVariantValue(objVariant.getString("name"));
            }
            variantList.add(variant);
        }
        product.setVariantName(objProduct.getString("option_name"));
        product.setVariantList(variantList);
        return product;
    }

    /**
     * Converts dp to whole pixels for the current screen density. For example, 8dp at density
     * 2.625 is 21.0, so 21px; at density 1.33 it is 10.64, rounded to 11px.
     */
    private int dpToPx(int dp) {
        Resources r = mContext.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context routes every view this screen inflates through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }
}
