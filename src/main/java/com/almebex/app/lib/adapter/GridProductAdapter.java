/*
 * Binds a list of Product models into card rows of a RecyclerView, laid out either as a grid or as
 * a horizontal strip, and lets the user change each product's cart quantity in place.
 * onBindViewHolder sizes the card and fills the name, label, variant, price and discount views. It
 * then chooses which price and cart controls to show from SessionManager flags, and wires the add,
 * remove, variant and detail clicks. The stepper clicks post to the cart endpoint at mainUrl
 * through addProductToCart or removeCartItem, which update the shared session's cart state,
 * refresh the activity's options menu and log a Firebase Analytics event. Picking a variant writes
 * its prices into the product list and rebinds the rows. The Context must be an Activity, because
 * binding, responses and the variant dialog all cast it to one.
 */
package com.almebex.app.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.CustomItemClickListener;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.helper.ToastManager;
import com.almebex.app.lib.model.Product;
import com.almebex.app.lib.model.Variant;
import com.almebex.app.lib.utils.SearchableListDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GridProductAdapter extends RecyclerView.Adapter<GridProductAdapter.MyViewHolder> {

    /**
     * Used as the log tag for request responses and as the fragment tag when the variant dialog is
     * shown.
     */
    public static final String TAG = GridProductAdapter.class.getSimpleName();
    /**
     * Held by reference, not copied, so the variant dialog's changes to its elements are seen by
     * the caller. It is swapped out whole by dataSetChanged.
     */
    public List<Product> productList;
    private SessionManager session;
    private ToastManager toastManager;
    /**
     * Posted as store_id in both cart requests; binding also compares it with "27" to choose the
     * "Starts At " price text and an all-caps product name.
     */
    public String storeId;
    private CustomItemClickListener listener;
    /**
     * Cast to Activity in binding (display metrics), in both cart responses
     * (invalidateOptionsMenu) and in the variant dialog, so a non-Activity context fails with
     * ClassCastException there.
     */
    public Context mContext;
    /**
     * Fixed at construction; when true, cards take a third of the screen width and the price is
     * always shown in its vertical layout.
     */
    private boolean isHorizontal = false;
    /**
     * mainUrl is the endpoint for both cart requests; the other four values are posted as request
     * parameters.
     */
    public String mainUrl, domain, webUrl, token, customerId;
    /**
     * Created once and reused by nextSessionId for each new cart session id.
     */
    private SecureRandom random;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds the views found once in the inflated list_grid_product layout, so binding does not
     * search for them again. There are two copies of the net and original price, one in each price
     * layout, and binding fills both so that either layout can be shown.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView txtNetAmount, txtNetAmount1, txtQty, txtLabel, txtVariantCount, txtDiscount;
        private TextView txtAmount, txtAmount1, txtProductName, txtVariantOneName;
        public ImageView imgProduct;
        private LinearLayout btnAddToCart, layoutAddToCart, layoutCart, priceLayoutVertical, priceLayoutHorizontal, layoutVariantOne;
        private EditText spinnerVariantOne;
        private ImageView imgAdd, imgRemove;
        private ProgressBar progressBar;
        private CardView cardView;

        public MyViewHolder(View itemView) {
            super(itemView);

            txtProductName = (TextView) itemView.findViewById(R.id.txtProductName);
            imgProduct = (ImageView) itemView.findViewById(R.id.imgProduct);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            txtNetAmount = (TextView) itemView.findViewById(R.id.txtNetAmount);
            txtAmount = (TextView) itemView.findViewById(R.id.txtAmount);
            txtDiscount = (TextView) itemView.findViewById(R.id.txtDiscount);
            txtNetAmount1 = (TextView) itemView.findViewById(R.id.txtNetAmount1);
            txtAmount1 = (TextView) itemView.findViewById(R.id.txtAmount1);
            btnAddToCart = (LinearLayout) itemView.findViewById(R.id.btnAddToCart);
            layoutAddToCart = (LinearLayout) itemView.findViewById(R.id.layoutAddToCart);
            layoutCart = (LinearLayout) itemView.findViewById(R.id.layoutCart);
            imgRemove = (ImageView) itemView.findViewById(R.id.imgRemove);
            imgAdd = (ImageView) itemView.findViewById(R.id.imgAdd);
            txtQty = (TextView) itemView.findViewById(R.id.txtQty);
            priceLayoutVertical = (LinearLayout) itemView.findViewById(R.id.priceLayoutVertical);
            priceLayoutHorizontal = (LinearLayout) itemView.findViewById(R.id.priceLayoutHorizontal);
            txtVariantCount = (TextView) itemView.findViewById(R.id.txtVariantCount);
            txtLabel = (TextView) itemView.findViewById(R.id.txtLabel);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            layoutVariantOne = (LinearLayout) itemView.findViewById(R.id.layoutVariantOne);
            txtVariantOneName = (TextView) itemView.findViewById(R.id.txtVariantOneName);
            spinnerVariantOne = (EditText) itemView.findViewById(R.id.spinnerVariantOne);
        }
    }


    /**
     * Only stores its arguments and builds helpers; no request is sent until a cart control is
     * clicked.
     */
    public GridProductAdapter(Context context, List<Product> productList, SessionManager session, String mainUrl, String domain,
                              String webUrl, String storeId, String token, String customerId, CustomItemClickListener listener, boolean isHorizontal) {
        this.productList = productList;
        this.mContext = context;
        this.session = session;
        this.storeId = storeId;
        this.listener = listener;
        this.isHorizontal = isHorizontal;
        this.mainUrl = mainUrl;
        this.domain = domain;
        this.webUrl = webUrl;
        this.token = token;
        this.customerId = customerId;

        // Used by the add path for its messages; the remove path shows plain Toasts instead.
        toastManager = new ToastManager(context);

        random = new SecureRandom();

        //Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        Log.d("HomeFragment",customerId);
    }

    @Override
    public GridProductAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the card RecyclerView.LayoutParams
        // without attaching it, since RecyclerView attaches rows itself; the casts in
        // onBindViewHolder rely on those params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_grid_product, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Example: on a screen 1080 pixels wide each card is 1080 / 3 = 360 pixels wide, using
        // integer division, and fills the strip's height.
        if (isHorizontal) {
            //Set card height and width (width is a third of the screen width)
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int width = displayMetrics.widthPixels / 3;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
            layoutParams.height = RecyclerView.LayoutParams.MATCH_PARENT;
            layoutParams.width = width;
            holder.cardView.setLayoutParams(layoutParams);
        } else {
            //Set card height and width
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Grid cards fill their column's width and wrap their height to the content.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
            layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
            holder.cardView.setLayoutParams(layoutParams);
        }

        final Product product = productList.get(position);

        // The variant row appears only for products with variants. Its field shows the value last
        // chosen in showVariantSpinner.
        if (product.getVariantList().size() > 0) {
            holder.layoutVariantOne.setVisibility(View.VISIBLE);

            holder.txtVariantOneName.setText(product.getVariantName());
            holder.spinnerVariantOne.setText(product.getSelectedVariantValue());
        } else {
            holder.layoutVariantOne.setVisibility(View.GONE);
        }

        holder.txtProductName.setText(product.getName());

        // The label and variant info must be non-null, as isEmpty is called on them.
        if (product.getLabel().isEmpty()) {
            holder.txtLabel.setVisibility(View.GONE);
        } else {
            holder.txtLabel.setText(product.getLabel());
            holder.txtLabel.setVisibility(View.VISIBLE);
        }

        // The variant count is shown only when the session flag is on and the product has variant
        // info.
        if (session.isShowVariantCount()) {
            if (product.getVariantInfo().isEmpty()) {
                holder.txtVariantCount.setVisibility(View.GONE);
            } else {
                holder.txtVariantCount.setVisibility(View.VISIBLE);
                holder.txtVariantCount.setText(product.getVariantInfo());
            }
        } else {
            holder.txtVariantCount.setVisibility(View.GONE);
        }

        // Both net-price views get the same text. Example: with currency code "INR" and net price
        // "1,499.00", other stores show "INR 1,499.00" and store "27" shows "Starts At INR
        // 1,499.00".
        if (storeId.equals("27")) {
            holder.txtNetAmount.setText("Starts At " + session.getCurrencyCode() + " " + product.getNetprice());
            holder.txtNetAmount1.setText("Starts At " + session.getCurrencyCode() + " " + product.getNetprice());
            holder.txtProductName.setAllCaps(true);
        } else {
            holder.txtNetAmount.setText(session.getCurrencyCode() + " " + product.getNetprice());
            holder.txtNetAmount1.setText(session.getCurrencyCode() + " " + product.getNetprice());
        }

        // The progress bar is hidden when the image loads and also when it fails, so a broken
        // image URL does not leave the spinner running.
        Picasso.get()
                .load(product.getImgUrl())
                .into(holder.imgProduct, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });

        // Long price text moves to the vertical layout. Example: "INR 1,499.00" (12 characters)
        // and "INR 12,499.00" (13) stay horizontal in the grid, while "INR 112,499.00" (14) and
        // "Starts At INR 99" (16) go vertical.
        if (holder.txtNetAmount.getText().toString().length() > 13) {
            holder.priceLayoutVertical.setVisibility(View.VISIBLE);
            holder.priceLayoutHorizontal.setVisibility(View.GONE);
        } else if (isHorizontal) {
            holder.priceLayoutVertical.setVisibility(View.VISIBLE);
            holder.priceLayoutHorizontal.setVisibility(View.GONE);
        } else {
            holder.priceLayoutVertical.setVisibility(View.GONE);
            holder.priceLayoutHorizontal.setVisibility(View.VISIBLE);
        }

        // Hiding prices overrides the layout choice above and also removes the cart controls and
        // the discount.
        if (session.isHidePrice()) {
            holder.priceLayoutVertical.setVisibility(View.GONE);
            holder.priceLayoutHorizontal.setVisibility(View.GONE);
            holder.layoutCart.setVisibility(View.GONE);

            holder.txtDiscount.setVisibility(View.GONE);
        } else {
            // With price-after-login on, a logged-out user gets the same hidden state as
            // hide-price; a logged-in user gets the same views as the unrestricted branch below.
            if (session.isShowPriceAfterLogin()) {
                if (session.isLoggedIn()) {
                    holder.txtNetAmount.setVisibility(View.VISIBLE);
                    holder.txtNetAmount1.setVisibility(View.VISIBLE);
                    // When a discount percent is present, the original price is shown struck
                    // through in both copies; the strike flag is ORed into the existing paint
                    // flags.
                    if (!product.getDiscountPercent().isEmpty()) {
                        holder.txtAmount.setText(product.getPrice());
                        holder.txtAmount.setPaintFlags(holder.txtAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        holder.txtAmount1.setText(product.getPrice());
                        holder.txtAmount1.setPaintFlags(holder.txtAmount1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        holder.txtAmount.setVisibility(View.VISIBLE);
                        holder.txtAmount1.setVisibility(View.VISIBLE);
                    } else {
                        holder.txtAmount.setVisibility(View.GONE);
                        holder.txtAmount1.setVisibility(View.GONE);
                    }
                    // The add button and stepper appear only when the session allows adding from
                    // lists.
                    if (session.isDisplayAddInList()) {
                        holder.layoutCart.setVisibility(View.VISIBLE);
                    } else {
                        holder.layoutCart.setVisibility(View.GONE);
                    }

                    if (!product.getDiscountPercent().isEmpty()) {
                        holder.txtDiscount.setVisibility(View.VISIBLE);
                        // Example: currency "INR", discount "200" and percent "10" give "Save INR
                        // 200 (10% Off)".
                        holder.txtDiscount.setText("Save " + session.getCurrencyCode() + " " + product.getDiscount() + " " + "(" + product.getDiscountPercent() + "% Off)");
                    } else {
                        holder.txtDiscount.setVisibility(View.GONE);
                    }

                } else {
                    holder.priceLayoutVertical.setVisibility(View.GONE);
                    holder.priceLayoutHorizontal.setVisibility(View.GONE);
                    holder.layoutCart.setVisibility(View.GONE);

                    holder.txtDiscount.setVisibility(View.GONE);
                }
            } else {
                // Prices shown to everyone: the same visibility rules as the logged-in branch,
                // without checking login.
                holder.txtNetAmount.setVisibility(View.VISIBLE);
                holder.txtNetAmount1.setVisibility(View.VISIBLE);

                if (!product.getDiscountPercent().isEmpty()) {
                    holder.txtAmount.setText(product.getPrice());
                    holder.txtAmount.setPaintFlags(holder.txtAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    holder.txtAmount1.setText(product.getPrice());
                    holder.txtAmount1.setPaintFlags(holder.txtAmount1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    holder.txtAmount.setVisibility(View.VISIBLE);
                    holder.txtAmount1.setVisibility(View.VISIBLE);
                } else {
                    holder.txtAmount.setVisibility(View.GONE);
                    holder.txtAmount1.setVisibility(View.GONE);
                }

                if (session.isDisplayAddInList()) {
                    holder.layoutCart.setVisibility(View.VISIBLE);
                } else {
                    holder.layoutCart.setVisibility(View.GONE);
                }

                if (!product.getDiscountPercent().isEmpty()) {
                    holder.txtDiscount.setVisibility(View.VISIBLE);
                    holder.txtDiscount.setText("Save " + session.getCurrencyCode() + " " + product.getDiscount() + " " + "(" + product.getDiscountPercent() + "% Off)");
                } else {
                    holder.txtDiscount.setVisibility(View.GONE);
                }
            }
        }

        // A recycled row shows this product's own cart quantity and stepper, not those of the
        // product it showed before; a product not added from this list shows the add button.
        holder.txtQty.setText(product.getQuantity() != null ? product.getQuantity() : "1");
        holder.btnAddToCart.setVisibility(product.getQuantity() != null ? View.GONE : View.VISIBLE);
        holder.layoutAddToCart.setVisibility(product.getQuantity() != null ? View.VISIBLE : View.GONE);

        // Loaded on each bind and played when the add button and the stepper swap places.
        final Animation slideUp = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
        final Animation slideDown = AnimationUtils.loadAnimation(mContext, R.anim.slide_down);

        // Posts the shown quantity plus one as the new cart total. Example: "2" posts "3". The row
        // and the model show "3" only after the server reports success, so a failed request leaves
        // "2".
        holder.imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // parseInt throws on non-numeric text; txtQty is only set to the product quantity,
                // "1" or a quantity the server accepted.
                int quantity = Integer.parseInt(holder.txtQty.getText().toString().trim());
                quantity = quantity + 1;

                addProductToCart(holder, product, String.valueOf(quantity), product.getId(), product.getVariantId());

            }
        });

        // At a quantity of 1 the row swaps back to the add button at once and posts delete_cart.
        // Above 1, it posts add_cart with the reduced total. Example: "3" posts quantity "2"; "1"
        // deletes the item.
        holder.imgRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int qty = Integer.parseInt(holder.txtQty.getText().toString().trim());

                if (qty < 2) {
                    holder.layoutAddToCart.setVisibility(View.GONE);
                    holder.layoutAddToCart.startAnimation(slideDown);
                    holder.btnAddToCart.setVisibility(View.VISIBLE);
                    holder.btnAddToCart.startAnimation(slideUp);
                    // Cleared before the request, so a later bind shows the add button whatever
                    // the delete response is.
                    product.setQuantity(null);

                    removeCartItem(position, product.getId(), product.getVariantId());

                } else {
                    qty = qty - 1;
                    addProductToCart(holder, product, String.valueOf(qty), product.getId(), product.getVariantId());
                }

            }
        });

        // The swap to the stepper happens before the request. If the request fails while the
        // product still has no quantity, the error listener in addProductToCart swaps back.
        holder.btnAddToCart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                holder.btnAddToCart.setVisibility(View.GONE);
                holder.btnAddToCart.startAnimation(slideDown);

                holder.layoutAddToCart.setVisibility(View.VISIBLE);
                holder.layoutAddToCart.startAnimation(slideUp);

                addProductToCart(holder, product, String.valueOf(1), product.getId(), product.getVariantId());

            }
        });

        // These seven detail listeners report the position captured at bind time to the same
        // CustomItemClickListener.
        holder.imgProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, position);
            }
        });
        holder.txtProductName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, position);
            }
        });
        holder.txtNetAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, position);
            }
        });
        holder.txtDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, position);
            }
        });
        holder.txtAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, position);
            }
        });
        holder.txtNetAmount1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, position);
            }
        });
        holder.txtAmount1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, position);
            }
        });

        // Gift cards drop the cart controls, the variant row and the discount, after all of the
        // price rules above.
        if (product.isGiftCard()) {
            holder.layoutCart.setVisibility(View.GONE);
            holder.layoutVariantOne.setVisibility(View.GONE);
            holder.txtDiscount.setVisibility(View.GONE);
        }

        // The variant field is a clickable EditText that opens a searchable list instead of taking
        // typed input.
        holder.spinnerVariantOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVariantSpinner(product.getVariantList(), holder.spinnerVariantOne, position);
            }
        });

        // Runs last so it sees the session and gift-card decisions: the variant chooser only shows
        // together with the cart controls.
        if (holder.layoutCart.getVisibility() == View.GONE) {
            holder.layoutVariantOne.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // Reads the current list, so it follows replacements made by dataSetChanged.
        return productList.size();
    }

    /**
     * Replaces the list reference and redraws all rows; positions bound earlier then index the new
     * list.
     */
    public void dataSetChanged(List<Product> productList) {
        this.productList = productList;
        notifyDataSetChanged();
    }

    /**
     * Posts add_cart with the absolute quantity for the product and variant, not a change in
     * quantity. On success it stores the cart order id and count in the session, refreshes the
     * menu, writes the quantity to the row and the model, then logs the analytics event.
     */
    private void addProductToCart(final MyViewHolder holder, final Product product, final String quantity, final String productId, final String productVariantId) {

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Add to Cart Response: " + response);

                        try {
                            JSONObject jObj = new JSONObject(response);

                            // The first object of the "response" array carries status; only status
                            // "1" has a "data" array whose first object holds success and the
                            // cart. A missing key throws JSONException, which shows a warning
                            // toast.
                            JSONObject jObjResponse = jObj.getJSONArray("response").getJSONObject(0);
                            String status = jObjResponse.getString("status");

                            // Check the response status
                            if (status.equals("1")) {

                                JSONObject jObjData = jObj.getJSONArray("data").getJSONObject(0);
                                Boolean success = jObjData.getBoolean("success");
                                if (success) {
                                    JSONObject objCart = jObjData.getJSONObject("cart");

                                    // The saved order id is posted as order_id by later add and
                                    // delete requests.
                                    session.setCartOrderId(objCart.getString("order_id"));
                                    session.setCartCount(objCart.getString("total_products"));

                                    // refreshing the cart count
                                    ((Activity) mContext).invalidateOptionsMenu();

                                    // Set before googleAddtoCartEvent, because that method reads
                                    // the quantity from txtQty.
                                    holder.txtQty.setText(quantity);
                                    product.setQuantity(quantity);

                                    String message = jObjData.getString("message");

                                    googleAddtoCartEvent(holder);

                                } else {
                                    String message = jObjData.getString("message");
                                    // On a server-side refusal the message is shown, and the row
                                    // text and product quantity are left as they were.
                                    toastManager.showErrorMessage(message);
                                }

                            } else {

                                // Get the error message
                                String errorMsg = jObjResponse.getString("errormsg");
                                toastManager.showErrorMessage(errorMsg);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            toastManager.showWarningMessage("Json error: " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure lands here instead of in onResponse.
                Log.e(TAG, "Add to Cart Error: " + error.getMessage());
                // A first add that failed shows the add button again, as the product is not in
                // the cart.
                if (product.getQuantity() == null) {
                    holder.layoutAddToCart.setVisibility(View.GONE);
                    holder.btnAddToCart.setVisibility(View.VISIBLE);
                }
                toastManager.showErrorMessage(error.toString());
            }
        }) {

            // Volley calls this when it builds the request body, so session values are read then,
            // not when addProductToCart was called.
            @Override
            protected Map<String, String> getParams() {
                // Posting params to cart url
                Map<String, String> params = new HashMap<String, String>();

                params.put("controller", "cart");
                params.put("action", "add_cart");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);

                // The session id and order id tie this request to the current cart.
                params.put("session_id", session.getCartSessionId());
                params.put("customer_id", customerId);
                params.put("product_id", productId);
                params.put("product_variant_id", productVariantId);
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("currency_id", session.getCurrencyId());
                params.put("quantity", quantity);
                params.put("order_id", session.getCartOrderId());

                // Keep the app token out of the log
                Map<String, String> logParams = new HashMap<String, String>(params);
                logParams.remove("app_token");
                Log.d("params", logParams.toString());

                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        // Both cart requests are queued with the same tag on the app's shared request queue.
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }

    /**
     * Posts delete_cart for the product and variant. The position is used only to look up the
     * product for the removal analytics event.
     */
    private void removeCartItem(final int position, final String productId, final String productVariantId) {

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Remove Cart Response: " + response.toString());

                        try {
                            JSONObject jObj = new JSONObject(response);

                            JSONObject jObjResponse = jObj.getJSONArray("response").getJSONObject(0);
                            String status = jObjResponse.getString("status");

                            // Check the response status
                            if (status.equals("1")) {

                                JSONObject jObjData = jObj.getJSONArray("data").getJSONObject(0);
                                Boolean success = jObjData.getBoolean("success");
                                if (success) {
                                    // "delete" of "1" means the item was removed and the new count
                                    // is stored. Otherwise, an "is_confirmed" of "1" resets the
                                    // cart: count "0", order id "0" and a fresh random session id.
                                    // Any other value changes nothing.
                                    String delete = jObjData.getString("delete");

                                    if (delete.equals("1")) {
                                        JSONObject objCart = jObjData.getJSONObject("cart");
                                        session.setCartCount(objCart.getString("total_products"));
                                    } else {
                                        String isConfirmed = jObjData.getString("is_confirmed");
                                        if (isConfirmed.equals("1")) {
                                            session.setCartSessionId("");
                                            session.setCartCount("0");
                                            session.setCartOrderId("0");
                                            session.setCartSessionId(nextSessionId());
                                        }
                                    }

                                    // refreshing the cart count
                                    ((Activity) mContext).invalidateOptionsMenu();

                                    // Reads productList at response time, so it indexes whatever
                                    // list is current when the response arrives.
                                    googleRemoveCartEvent(position);

                                } else {
                                    String message = jObjData.getString("message");
                                    // Errors here use Toast with the application context instead
                                    // of toastManager.
                                    Toast toast = Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG);
                                    toast.show();
                                }

                            } else {

                                // Get the error message
                                String errorMsg = jObjResponse.getString("errormsg");
                                Toast toast = Toast.makeText(mContext.getApplicationContext(), errorMsg, Toast.LENGTH_LONG);
                                toast.show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast toast = Toast.makeText(mContext.getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Remove Cart Error: " + error.getMessage());
                Toast toast = Toast.makeText(mContext.getApplicationContext(), error.toString(), Toast.LENGTH_LONG);
                toast.show();
            }
        }) {

            // The same parameters as add_cart, without quantity.
            @Override
            protected Map<String, String> getParams() {
                // Posting params to cart url
                Map<String, String> params = new HashMap<String, String>();

                params.put("controller", "cart");
                params.put("action", "delete_cart");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);

                params.put("order_id", session.getCartOrderId());
                params.put("customer_id", customerId);
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("session_id", session.getCartSessionId());
                params.put("currency_id", session.getCurrencyId());
                params.put("product_variant_id", productVariantId);
                params.put("product_id", productId);

                // Keep the app token out of the log
                Map<String, String> logParams = new HashMap<String, String>(params);
                logParams.remove("app_token");
                Log.d("params", logParams.toString());

                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }

    public String nextSessionId() {
        // 160 random bits written in base 32 give up to 32 digits from 0–9 and a–v (160 / 5 = 32),
        // fewer when the leading bits are zero.
        return new BigInteger(160, random).toString(32);
    }


    /**
     * Shows a searchable dialog of variant names. On a pick, it copies that variant's id, prices
     * and name into the product at index, then rebinds so the price and discount texts are rebuilt
     * from the new values.
     */
    private void showVariantSpinner(ArrayList<Variant> arrayList, final EditText inputValue, final int index) {

        final ArrayList<String> lables = new ArrayList<>();
        for (int i = 0; i < arrayList.size(); i++) {
            lables.add(arrayList.get(i).getName());
        }
        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(lables);
        searchableListDialog.setTitle("Select Option Value");
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {

                // The field is an EditText, so the soft keyboard is hidden once a choice is made.
                InputMethodManager inputManager = (InputMethodManager)
                        mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputValue.getWindowToken(), 0);

                // Maps the clicked label back to its variant; with duplicate names indexOf returns
                // the first match.
                int pos = lables.indexOf(item);
                inputValue.setText(arrayList.get(pos).getName());

                //store the selected variant in productList
                productList.get(index).setVariantId(arrayList.get(pos).getId());
                productList.get(index).setNetprice(arrayList.get(pos).getNetprice());
                productList.get(index).setDiscount(arrayList.get(pos).getDiscount());
                productList.get(index).setDiscountPercent(arrayList.get(pos).getDiscountPercent());
                productList.get(index).setPrice(arrayList.get(pos).getPrice());
                productList.get(index).setSelectedVariantValue(arrayList.get(pos).getName());

                // Rebinds all rows; onBindViewHolder then formats the price text, discount line
                // and selected value from the updated product.
                notifyDataSetChanged();
            }
        });
        // Uses the platform fragment manager of the Activity, not the AndroidX one.
        searchableListDialog.show(((Activity) mContext).getFragmentManager(), TAG);
    }


    /**
     * Uses the displayed product name as both the item id and the item name, and the quantity text
     * just set by addProductToCart.
     */
    private void googleAddtoCartEvent(MyViewHolder holder) {
        Bundle item = new Bundle();
        item.putString(FirebaseAnalytics.Param.ITEM_ID, holder.txtProductName.getText().toString());
        item.putString(FirebaseAnalytics.Param.ITEM_NAME, holder.txtProductName.getText().toString());
        // The price is recovered from the displayed text by removing the "Starts At " prefix, the
        // currency code and the grouping commas; for example "INR 1,499.00" becomes " 1499.00",
        // which Double.valueOf accepts because it trims surrounding spaces.
        item.putDouble(FirebaseAnalytics.Param.PRICE, Double.valueOf(holder.txtNetAmount.getText().toString().replace("Starts At ", "").replace(session.getCurrencyCode(), "").replace(",", "")));
        item.putString(FirebaseAnalytics.Param.CURRENCY, session.getCurrencyCode());
        // Integer.valueOf parses the quantity text, which is widened to the long the parameter
        // takes.
        item.putLong(FirebaseAnalytics.Param.QUANTITY, Integer.valueOf(holder.txtQty.getText().toString()));

        Bundle bundle = new Bundle();
        // The single item bundle is stored under the ITEMS key.
        bundle.putBundle(FirebaseAnalytics.Param.ITEMS, item);

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
    }

    /**
     * Reads the id, name and net price from the model at the given position.
     */
    private void googleRemoveCartEvent(int position) {
        Bundle item = new Bundle();
        item.putString(FirebaseAnalytics.Param.ITEM_ID, productList.get(position).getId());
        item.putString(FirebaseAnalytics.Param.ITEM_NAME, productList.get(position).getName());
        // Unlike the add event, this parses the model's net price (grouping commas removed), not
        // the displayed text, and always reports a quantity of 1.
        item.putDouble(FirebaseAnalytics.Param.PRICE, Double.valueOf(productList.get(position).getNetprice().replace(session.getCurrencyCode(), "").replace(",", "")));
        item.putString(FirebaseAnalytics.Param.CURRENCY, session.getCurrencyCode());
        item.putLong(FirebaseAnalytics.Param.QUANTITY, 1);

        Bundle bundle = new Bundle();
        bundle.putBundle(FirebaseAnalytics.Param.ITEMS, item);

        // Logged only after a successful delete_cart response, never for quantity decreases, which
        // go through add_cart.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.REMOVE_FROM_CART, bundle);
    }
}
