/*
 * Binds each SwatchesAttribute to a row with its HTML title and description and a strip of swatch
 * views inflated on each bind. Each swatch view shows its HTML name and thumbnail and opens its
 * big image on a tap when there is one. It shows a checkbox only when the swatch asks for it.
 * Toggling the checkbox stores the new state on the swatch and calls updateCart, which posts a
 * cart request to mainUrl through AppController's queue and, on success, writes the cart order id
 * and count into the session.
 */
package com.almebex.app.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ImagePopup;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.helper.ToastManager;
import com.almebex.app.lib.model.Swatches;
import com.almebex.app.lib.model.SwatchesAttribute;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product's attributes, each with its swatches (thumbnail and name; a tap shows the big
 * image). A swatch that has a checkbox is a product of its own: checking it adds that product to
 * the cart, unchecking it removes it.
 */
public class SwatchesAttributeAdapter extends RecyclerView.Adapter<SwatchesAttributeAdapter.MyViewHolder> {

    private static final String TAG = SwatchesAttributeAdapter.class.getSimpleName();
    private final Context mContext;
    private final List<SwatchesAttribute> attributeList;
    /**
     * Store and app values sent with every cart request; mainUrl is the endpoint itself.
     */
    private final String mainUrl, domain, webUrl, storeId, token;
    private final SQLiteHandler db;
    private final SessionManager session;
    /**
     * Created once here and reused for every response toast.
     */
    private final ToastManager toastManager;

    public SwatchesAttributeAdapter(Context context, List<SwatchesAttribute> attributeList, String mainUrl, String domain,
                                    String webUrl, String storeId, String token, SQLiteHandler db, SessionManager session) {
        this.mContext = context;
        this.attributeList = attributeList;
        this.mainUrl = mainUrl;
        this.domain = domain;
        this.webUrl = webUrl;
        this.storeId = storeId;
        this.token = token;
        this.db = db;
        this.session = session;
        toastManager = new ToastManager(context);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtAttributeTitle, txtAttributeDescription;
        public LinearLayout swatchesValuesLayout;

        public MyViewHolder(View view) {
            super(view);
            txtAttributeTitle = view.findViewById(R.id.txtAttributeTitle);
            txtAttributeDescription = view.findViewById(R.id.txtAttributeDescription);
            swatchesValuesLayout = view.findViewById(R.id.swatchesValuesLayout);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_swatches_attribute, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        SwatchesAttribute attribute = attributeList.get(position);
        holder.txtAttributeTitle.setText(Html.fromHtml(attribute.getTitle()));
        holder.txtAttributeDescription.setText(Html.fromHtml(attribute.getDescription()));
        // An empty description is hidden rather than shown as a blank line.
        holder.txtAttributeDescription.setVisibility(attribute.getDescription().isEmpty() ? View.GONE : View.VISIBLE);

        // The row may be recycled, so its swatch strip is emptied and rebuilt from this
        // attribute's list.
        holder.swatchesValuesLayout.removeAllViews();
        for (final Swatches swatches : attribute.getSwatchesList()) {
            View swatchView = LayoutInflater.from(mContext).inflate(R.layout.list_swatch, holder.swatchesValuesLayout, false);
            ImageView imgSwatch = swatchView.findViewById(R.id.imgSwatch);
            TextView txtSwatchName = swatchView.findViewById(R.id.txtSwatchName);
            CheckBox checkSwatch = swatchView.findViewById(R.id.checkSwatch);

            txtSwatchName.setText(Html.fromHtml(swatches.getName()));
            // Without a thumbnail URL nothing is loaded, and the ImageView keeps whatever the
            // list_swatch layout gives it.
            if (!swatches.getImgUrl().isEmpty()) {
                Picasso.get().load(swatches.getImgUrl()).into(imgSwatch);
            }
            imgSwatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No big image, no popup: the tap is ignored.
                    if (swatches.getBigImgUrl().isEmpty()) {
                        return;
                    }
                    ImagePopup imagePopup = new ImagePopup(mContext);
                    imagePopup.setPopupLink("");
                    imagePopup.initiatePopupWithPicasso(swatches.getBigImgUrl());
                    imagePopup.viewPopup();
                }
            });

            checkSwatch.setVisibility(swatches.isDisplayCheckbox() ? View.VISIBLE : View.GONE);
            // The initial state is set before the listener is attached; the view was just
            // inflated, so no listener is there yet and this call posts no cart request.
            checkSwatch.setChecked(swatches.isChecked());
            checkSwatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The swatch model keeps the new state, so a later rebind shows the same
                    // check.
                    swatches.setChecked(isChecked);
                    updateCart(swatches.getProductId(), isChecked);
                }
            });
            holder.swatchesValuesLayout.addView(swatchView);
        }
    }

    @Override
    public int getItemCount() {
        return attributeList.size();
    }

    /**
     * cart/add_cart with quantity 1, or cart/delete_cart, for the swatch's product.
     */
    private void updateCart(final String productId, final boolean add) {
        // Read when the checkbox changes, not when the request is sent: a guest is sent as
        // customer "0", and a logged-in user by the customerId from the local database.
        final String customerId = session.isLoggedIn() ? db.getUserDetails().get("customerId") : "0";

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Swatch Cart Response: " + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The reply carries a response array whose first object's status is "1" on
                    // success. It also carries a data array whose first object holds success,
                    // message and, optionally, cart.
                    JSONObject status = jObj.getJSONArray("response").getJSONObject(0);
                    if (status.getString("status").equals("1")) {
                        JSONObject object = jObj.getJSONArray("data").getJSONObject(0);
                        if (object.getBoolean("success")) {
                            if (object.has("cart")) {
                                JSONObject cartObject = object.getJSONObject("cart");
                                if (add) {
                                    // Only an add stores the returned order_id, which later
                                    // requests send back as order_id; a removal leaves the saved
                                    // id as it was.
                                    session.setCartOrderId(cartObject.getString("order_id"));
                                }
                                // total_products replaces the saved cart count for both adds and
                                // removals.
                                session.setCartCount(cartObject.getString("total_products"));
                            }
                            ((Activity) mContext).invalidateOptionsMenu();
                        }
                        // The message is shown whenever status is "1", whether success was true or
                        // false.
                        toastManager.showInfoMessage(object.getString("message"));
                    } else {
                        toastManager.showErrorMessage(status.getString("errormsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not the expected JSON, or lacks a key read above, ends here
                    // with the parser's message.
                    toastManager.showWarningMessage("Json error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Swatch Cart Error: " + error.getMessage());
                toastManager.showErrorMessage(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the session values
                // below are read at send time, not when updateCart was called.
                Map<String, String> params = new HashMap<>();
                params.put("controller", "cart");
                params.put("action", add ? "add_cart" : "delete_cart");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("session_id", session.getCartSessionId());
                params.put("customer_id", customerId);
                params.put("product_id", productId);
                // The swatch is sent as a product with no variant.
                params.put("product_variant_id", "0");
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("currency_id", session.getCurrencyId());
                params.put("order_id", session.getCartOrderId());
                // quantity goes only with add_cart and is always 1; delete_cart sends none.
                if (add) {
                    params.put("quantity", "1");
                }
                return params;
            }
        };
        // Caching is off, so no cached reply is used for this request.
        strReq.setShouldCache(false);
        // The request is tagged "req_login" on the shared queue, so a cancel by that tag also
        // cancels it.
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }
}
