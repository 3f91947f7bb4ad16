/*
 * Shows a list of products as cards in a RecyclerView and lets the user change each product's cart
 * quantity and chosen variant right from the card. onBindViewHolder fills a card from the Product
 * at that position and from SessionManager display flags, then wires up the card's click handlers.
 * The add, remove and stepper buttons call addProductToCart or removeCartItem. These post form
 * requests through the shared Volley queue and write the returned cart order id and item count
 * back into SessionManager. A successful change updates the card's quantity label, refreshes the
 * Activity's options menu and logs a Firebase Analytics cart event.
 */
package com.almebex.app.lib.adapter;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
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
import com.squareup.picasso.Picasso;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * productList starts as null and is only set by dataSetChanged, so that must be called before the
 * RecyclerView asks for the item count or binds a row.
 */
public class GridRelatedProductAdapter extends RecyclerView.Adapter<GridRelatedProductAdapter.MyViewHolder> {

    /**
     * Used as the log tag and as the fragment tag of the variant picker dialog.
     */
    public static final String TAG = GridProductAdapter.class.getSimpleName();
    public List<Product> productList;
    public Context mContext;
    /**
     * Chooses between cards a third of the screen wide that fill the row height (horizontal) and
     * cards that fill the row width (grid).
     */
    private boolean isHorizontal = false;
    private final CustomItemClickListener listener;
    private final SessionManager session;
    /**
     * mainUrl is the endpoint that both cart requests post to; the other values are sent unchanged
     * as form parameters.
     */
    public String mainUrl, domain, webUrl, storeId, token, customerId;
    private final ToastManager toastManager;
    private final FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Source of the random bits for nextSessionId.
     */
    private final SecureRandom random;

    /**
     * mContext must be an Activity: binding, the cart responses and the variant dialog all cast it
     * to Activity.
     */
    public GridRelatedProductAdapter(Context mContext, SessionManager session, String mainUrl, String domain,
                                     String webUrl, String storeId, String token, String customerId,
                                     CustomItemClickListener listener, boolean isHorizontal) {
        this.mContext = mContext;
        this.session = session;
        this.listener = listener;
        this.isHorizontal = isHorizontal;
        this.mainUrl = mainUrl;
        this.domain = domain;
        this.webUrl = webUrl;
        this.storeId = storeId;
        this.token = token;
        this.customerId = customerId;
        toastManager = new ToastManager(mContext);
        random = new SecureRandom();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Log.d("HomeFragment", customerId);
    }

    /**
     * Returns null only when the list is null or empty; otherwise an out-of-range position still
     * throws from List.get.
     */
    public Product getItem(int position) {
        return (productList != null && !productList.isEmpty()) ? productList.get(position) : null;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because the RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_grid_product, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final @SuppressLint("RecyclerView") int position) {

        // In horizontal mode the card width is a third of the screen width in pixels, so a 1080 px
        // wide display gives 360 px cards.
        if (isHorizontal) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels / 3;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = width;
            holder.cardView.setLayoutParams(lp);
        } else {
            // Grid mode sets the card to fill the row width and take the height of its content.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.cardView.setLayoutParams(lp);
        }

        final Product product = productList.get(position);

        // The variant selector row shows only for products with at least one variant; further down
        // it is hidden again for gift cards and whenever the cart row is hidden.
        if (product.getVariantList().size() > 0) {
            holder.layoutVariantOne.setVisibility(View.VISIBLE);
            holder.txtVariantOneName.setText(product.getVariantName());
            holder.spinnerVariantOne.setText(product.getSelectedVariantValue());
        } else {
            holder.layoutVariantOne.setVisibility(View.GONE);
        }
        holder.txtProductName.setText(product.getName());

        if (product.getLabel().isEmpty()) {
            holder.txtLabel.setVisibility(View.GONE);
        } else {
            holder.txtLabel.setText(product.getLabel());
            holder.txtLabel.setVisibility(View.VISIBLE);
        }

        // The variant count line needs both the session flag and a non-empty variant info string.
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

        // Only for store id "27" do both price labels get a "Starts At " prefix, and the product
        // name is shown in capitals; googleAddtoCartEvent strips this prefix again.
        if (storeId.equals("27")) {
            holder.txtNetAmount.setText("Starts At " + session.getCurrencyCode() + " " + product.getNetprice());
            holder.txtNetAmount1.setText("Starts At " + session.getCurrencyCode() + " " + product.getNetprice());
            holder.txtProductName.setAllCaps(true);
        } else {
            holder.txtNetAmount.setText(session.getCurrencyCode() + " " + product.getNetprice());
            holder.txtNetAmount1.setText(session.getCurrencyCode() + " " + product.getNetprice());
        }

        // The progress bar is hidden whether the image loads or fails, so it never spins on a
        // broken URL.
        Picasso.get().load(product.getImgUrl()).into(holder.imgProduct, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                holder.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                holder.progressBar.setVisibility(View.GONE);
            }
        });

        // The length check must come after txtNetAmount has been set above. Text longer than 13
        // characters always uses the stacked layout; for example "Starts At INR 100" (17
        // characters) goes vertical. "INR 1250.00" (11 characters) goes vertical only in
        // horizontal mode and side by side in grid mode.
        if (holder.txtNetAmount.getText().toString().length() > 13) {
            holder.priceLayoutVertical.setVisibility(View.VISIBLE);
            holder.priceLayoutHorizontal.setVisibility(View.GONE);
        } else {
            if (isHorizontal) {
                holder.priceLayoutVertical.setVisibility(View.VISIBLE);
                holder.priceLayoutHorizontal.setVisibility(View.GONE);
            } else {
                holder.priceLayoutVertical.setVisibility(View.GONE);
                holder.priceLayoutHorizontal.setVisibility(View.VISIBLE);
            }
        }

        // Three cases: prices hidden for everyone, prices shown only to logged-in users, or prices
        // always shown. The hidden cases also hide the cart controls and the discount line.
        if (session.isHidePrice()) {
            holder.priceLayoutVertical.setVisibility(View.GONE);
            holder.priceLayoutHorizontal.setVisibility(View.GONE);
            holder.layoutCart.setVisibility(View.GONE);
            holder.txtDiscount.setVisibility(View.GONE);
        } else if (session.isShowPriceAfterLogin()) {
            if (session.isLoggedIn()) {
                holder.txtNetAmount.setVisibility(View.VISIBLE);
                holder.txtNetAmount1.setVisibility(View.VISIBLE);
                // The original price is struck through and shown only when the product has a
                // discount percent; the struck text goes into both price layouts.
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
                    // For example, a discount of 50 at 10 percent shows as "Save INR 50 (10%
                    // Off)".
                    holder.txtDiscount.setText("Save " + session.getCurrencyCode() + " " + product.getDiscount() + " (" + product.getDiscountPercent() + "% Off)");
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
            // Same display as the logged-in branch above, for stores that show prices to all
            // users.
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
                holder.txtDiscount.setText("Save " + session.getCurrencyCode() + " " + product.getDiscount() + " (" + product.getDiscountPercent() + "% Off)");
            } else {
                holder.txtDiscount.setVisibility(View.GONE);
            }
        }

        // A recycled card shows this product's own cart quantity and stepper, not those of the
        // product it showed before; a product not added from this list shows the add button.
        holder.txtQty.setText(product.getQuantity() != null ? product.getQuantity() : "1");
        holder.btnAddToCart.setVisibility(product.getQuantity() != null ? View.GONE : View.VISIBLE);
        holder.layoutAddToCart.setVisibility(product.getQuantity() != null ? View.VISIBLE : View.GONE);

        // Loaded on every bind so the click handlers below can animate the add button and stepper
        // as they swap.
        final Animation slideUp = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
        final Animation slideDown = AnimationUtils.loadAnimation(mContext, R.anim.slide_down);

        // Reads the displayed quantity, adds one and sends the new total. The label changes only
        // when the server accepts, so "2" sends "3" and keeps showing "2" until the response
        // arrives.
        holder.imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = Integer.parseInt(holder.txtQty.getText().toString().trim()) + 1;
                addProductToCart(holder, product, String.valueOf(count), product.getId(), product.getVariantId());
            }
        });

        holder.imgRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At a quantity of 1 the whole line is deleted and the product's quantity is
                // cleared, so the next bind shows the add button again. A larger count is lowered
                // by one and sent as the new total, so "3" sends "2".
                int count = Integer.parseInt(holder.txtQty.getText().toString().trim());
                if (count < 2) {
                    holder.layoutAddToCart.setVisibility(View.GONE);
                    holder.layoutAddToCart.startAnimation(slideDown);
                    holder.btnAddToCart.setVisibility(View.VISIBLE);
                    holder.btnAddToCart.startAnimation(slideUp);
                    product.setQuantity(null);
                    removeCartItem(position, product.getId(), product.getVariantId());
                } else {
                    count--;
                    addProductToCart(holder, product, String.valueOf(count), product.getId(), product.getVariantId());
                }
            }
        });

        // The stepper is shown before the server answers. If the request fails while the product
        // still has no quantity, the error handler swaps back to the add button.
        holder.btnAddToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.btnAddToCart.setVisibility(View.GONE);
                holder.btnAddToCart.startAnimation(slideDown);
                holder.layoutAddToCart.setVisibility(View.VISIBLE);
                holder.layoutAddToCart.startAnimation(slideUp);
                addProductToCart(holder, product, "1", product.getId(), product.getVariantId());
            }
        });

        // These text and image clicks all pass the position captured at bind time to the listener,
        // which opens the product.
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

        // Runs after the price and cart settings above so that it overrides them for gift cards.
        if (product.isGiftCard()) {
            holder.layoutCart.setVisibility(View.GONE);
            holder.layoutVariantOne.setVisibility(View.GONE);
            holder.txtDiscount.setVisibility(View.GONE);
        }

        // Opens the picker with this product's variants; picking one rewrites the product at this
        // position.
        holder.spinnerVariantOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVariantSpinner(product.getVariantList(), holder.spinnerVariantOne, position);
            }
        });

        // Because this check comes last, the variant selector is shown only on cards that also
        // offer add to cart.
        if (holder.layoutCart.getVisibility() == View.GONE) {
            holder.layoutVariantOne.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * Replaces the list reference, not its contents, and rebinds every row.
     */
    public void dataSetChanged(List<Product> productList) {
        this.productList = productList;
        notifyDataSetChanged();
    }

    /**
     * Sends quantity as the product's new total in the cart, not as an amount to add. A response
     * is accepted only when response[0].status is "1" and data[0].success is true. In that case
     * the returned cart order id and product count go into the session, and then the label and the
     * Product are set to the sent quantity.
     */
    private void addProductToCart(final MyViewHolder holder, final Product product, final String quantity, final String productId, final String productVariantId) {

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Add to Cart Response: " + response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            JSONArray arr1 = jObj.getJSONArray("response");
                            JSONObject status = arr1.getJSONObject(0);
                            // A status other than "1" shows the server's errormsg, and success
                            // false shows its message. In both cases the label and the Product
                            // keep their old quantity.
                            if (status.getString("status").equals("1")) {
                                JSONArray arr2 = jObj.getJSONArray("data");
                                JSONObject object = arr2.getJSONObject(0);
                                boolean success = object.getBoolean("success");
                                if (success) {
                                    JSONObject cartObject = object.getJSONObject("cart");
                                    session.setCartOrderId(cartObject.getString("order_id"));
                                    session.setCartCount(cartObject.getString("total_products"));
                                    ((Activity) mContext).invalidateOptionsMenu();
                                    holder.txtQty.setText(quantity);
                                    product.setQuantity(quantity);
                                    object.getString("message");
                                    // Called after txtQty is updated, because the event reads the
                                    // quantity and price from the card's labels.
                                    googleAddtoCartEvent(holder);
                                } else {
                                    String message = object.getString("message");
                                    toastManager.showErrorMessage(message);
                                }
                            } else {
                                String errormsg = status.getString("errormsg");
                                toastManager.showErrorMessage(errormsg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            toastManager.showWarningMessage("Json error: " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            // On a network failure the quantity label keeps its old value. A first add that
            // failed shows the add button again, as the product is not in the cart.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Add to Cart Error: " + error.getMessage());
                // A null quantity means this was the first add, as no earlier success has set it.
                if (product.getQuantity() == null) {
                    holder.layoutAddToCart.setVisibility(View.GONE);
                    holder.btnAddToCart.setVisibility(View.VISIBLE);
                }
                toastManager.showErrorMessage(error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to add to cart url
                Map<String, String> params = new HashMap<>();
                // Volley calls this when it builds the request body, so the session's order id and
                // session id are read at send time, not when the button was clicked.
                params.put("controller", "cart");
                params.put("action", "add_cart");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("session_id", session.getCartSessionId());
                params.put("customer_id", customerId);
                params.put("product_id", productId);
                params.put("product_variant_id", productVariantId);
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("currency_id", session.getCurrencyId());
                params.put("quantity", quantity);
                params.put("order_id", session.getCartOrderId());
                Log.d("params", params.toString());
                return params;
            }
        };

        // disable caching of requests
        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * The card has already switched to the add button before this request is sent. The response
     * only updates the session cart data, the menu and analytics; a failure shows a toast and
     * leaves the card as it is.
     */
    private void removeCartItem(final int position, final String productId, final String productVariantId) {

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Remove Cart Response: " + response.toString());
                        try {
                            JSONObject jObj = new JSONObject(response);
                            JSONArray arr = jObj.getJSONArray("response");
                            JSONObject status = arr.getJSONObject(0);
                            if (status.getString("status").equals("1")) {
                                JSONArray arr2 = jObj.getJSONArray("data");
                                JSONObject object = arr2.getJSONObject(0);
                                boolean success = object.getBoolean("success");
                                if (success) {
                                    // With delete "1" only the cart count is refreshed. With
                                    // is_confirmed "1" the cart is reset instead: count "0", order
                                    // id "0" and a freshly generated session id, so later adds
                                    // start a new cart session.
                                    if (object.getString("delete").equals("1")) {
                                        JSONObject cartObject = object.getJSONObject("cart");
                                        session.setCartCount(cartObject.getString("total_products"));
                                    } else if (object.getString("is_confirmed").equals("1")) {
                                        session.setCartSessionId("");
                                        session.setCartCount("0");
                                        session.setCartOrderId("0");
                                        session.setCartSessionId(nextSessionId());
                                    }
                                    ((Activity) mContext).invalidateOptionsMenu();
                                    // Looks the product up in productList by the position bound
                                    // earlier, so the list must not have been replaced in between.
                                    googleRemoveCartEvent(position);
                                } else {
                                    String message = object.getString("message");
                                    Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String errormsg = status.getString("errormsg");
                                Toast.makeText(mContext.getApplicationContext(), errormsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext.getApplicationContext(),
                                    "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Remove Cart Error: " + error.getMessage());
                Toast.makeText(mContext.getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to remove from cart url
                Map<String, String> params = new HashMap<>();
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
                Log.d("params", params.toString());
                return params;
            }
        };
        // disable caching of requests
        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * Turns 160 random bits into a base-32 string of digits 0-9 and a-v. That is at most 32
     * characters (160 / 5), and fewer when the leading bits are zero.
     */
    public String nextSessionId() {
        return new BigInteger(160, random).toString(32);
    }

    /**
     * Shows the variant names in a searchable dialog. The picked name is mapped back with indexOf,
     * so when two variants share a name the first one wins. The chosen variant's id, prices and
     * discounts are copied onto the product, and the full rebind then shows the new values.
     */
    private void showVariantSpinner(final ArrayList<Variant> variants, final EditText inputValue, final int index) {

        final ArrayList<String> lables = new ArrayList<>();
        for (int i = 0; i < variants.size(); i++) {
            lables.add(variants.get(i).getName());
        }
        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(lables);
        searchableListDialog.setTitle("Select Option Value");

        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            public void onSearchableItemClicked(Object item, int position) {
                // Hides the soft keyboard attached to the variant field's window before the field
                // is updated.
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputValue.getWindowToken(), 0);
                int tmpPosition = lables.indexOf(item);
                inputValue.setText(variants.get(tmpPosition).getName());
                productList.get(index).setVariantId(variants.get(tmpPosition).getId());
                productList.get(index).setNetprice(variants.get(tmpPosition).getNetprice());
                productList.get(index).setDiscount(variants.get(tmpPosition).getDiscount());
                productList.get(index).setDiscountPercent(variants.get(tmpPosition).getDiscountPercent());
                productList.get(index).setPrice(variants.get(tmpPosition).getPrice());
                productList.get(index).setSelectedVariantValue(variants.get(tmpPosition).getName());
                notifyDataSetChanged();
            }
        });
        // Uses the Activity's framework fragment manager to show the dialog.
        searchableListDialog.show(((Activity) mContext).getFragmentManager(), TAG);
    }

    /**
     * Builds the add-to-cart event from the card's current labels; the product name text serves as
     * both item id and item name.
     */
    private void googleAddtoCartEvent(MyViewHolder holder) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, holder.txtProductName.getText().toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, holder.txtProductName.getText().toString());
        // The price is parsed from the displayed text after the "Starts At " prefix, the currency
        // code and any grouping commas are removed. For "INR 1,250" this leaves " 1250", which
        // Double.valueOf accepts because surrounding whitespace is trimmed.
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, Double.valueOf(holder.txtNetAmount.getText().toString().replace("Starts At ", "").replace(session.getCurrencyCode(), "").replace(",", "")));
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, session.getCurrencyCode());
        // txtQty already holds the accepted quantity because the caller sets it first; a
        // non-numeric label would throw here.
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, Integer.valueOf(holder.txtQty.getText().toString()));

        Bundle params = new Bundle();
        // The item details are nested under the items parameter of the standard add_to_cart event.
        params.putBundle(FirebaseAnalytics.Param.ITEMS, bundle);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, params);
    }

    private void googleRemoveCartEvent(int position) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productList.get(position).getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, productList.get(position).getName());
        // The price comes from the product's net price string with the currency code and commas
        // removed. The quantity is always logged as 1, because the delete request removes the
        // whole line.
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, Double.valueOf(productList.get(position).getNetprice().replace(session.getCurrencyCode(), "").replace(",", "")));
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, session.getCurrencyCode());
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);

        Bundle params = new Bundle();
        params.putBundle(FirebaseAnalytics.Param.ITEMS, bundle);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.REMOVE_FROM_CART, params);
    }

    /**
     * Finds each card view once per holder, so binding only changes text, visibility and
     * listeners.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtProductName;
        public ImageView imgProduct;
        private final ProgressBar progressBar;
        /**
         * The names ending in 1 belong to the second price layout; binding fills both copies, so
         * the price looks the same in whichever layout is visible.
         */
        private final TextView txtNetAmount, txtAmount, txtDiscount, txtNetAmount1, txtAmount1,txtVariantOneName;
        private final LinearLayout btnAddToCart, layoutAddToCart, layoutCart,layoutVariantOne;
        private final LinearLayout priceLayoutVertical, priceLayoutHorizontal;
        private final ImageView imgRemove, imgAdd;
        private final TextView txtQty, txtVariantCount;
        private final CardView cardView;
        private final TextView txtLabel;
        private final EditText spinnerVariantOne;

        public MyViewHolder(View view) {
            super(view);
            txtProductName = view.findViewById(R.id.txtProductName);
            imgProduct = view.findViewById(R.id.imgProduct);
            progressBar = view.findViewById(R.id.progressBar);
            txtNetAmount = view.findViewById(R.id.txtNetAmount);
            txtAmount = view.findViewById(R.id.txtAmount);
            txtDiscount = view.findViewById(R.id.txtDiscount);
            txtNetAmount1 = view.findViewById(R.id.txtNetAmount1);
            txtAmount1 = view.findViewById(R.id.txtAmount1);
            btnAddToCart = view.findViewById(R.id.btnAddToCart);
            layoutAddToCart = view.findViewById(R.id.layoutAddToCart);
            layoutCart = view.findViewById(R.id.layoutCart);
            imgRemove = view.findViewById(R.id.imgRemove);
            imgAdd = view.findViewById(R.id.imgAdd);
            txtQty = view.findViewById(R.id.txtQty);
            priceLayoutVertical = view.findViewById(R.id.priceLayoutVertical);
            priceLayoutHorizontal = view.findViewById(R.id.priceLayoutHorizontal);
            txtVariantCount = view.findViewById(R.id.txtVariantCount);
            txtLabel = view.findViewById(R.id.txtLabel);
            cardView = view.findViewById(R.id.cardView);
            layoutVariantOne = view.findViewById(R.id.layoutVariantOne);
            txtVariantOneName = view.findViewById(R.id.txtVariantOneName);
            spinnerVariantOne = view.findViewById(R.id.spinnerVariantOne);
        }
    }

}
