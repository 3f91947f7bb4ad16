/*
 * Shows a product's reviews with an average rating, and opens a screen for writing one.
 * onCreateView inflates the layout and binds reviewList to a one-column adapter.
 * getProductReviewData, called by the owner after the fields are set, posts to mainUrl and fills
 * the list and header from the reply. The reply decides which of contentLayout and emptyLayout is
 * visible. The write-review button and the add-review text both start the same activity, which is
 * found by class name at run time.
 */
package com.almebex.app.lib.fragment.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.ReviewAdapter;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.GridSpacingItemDecoration;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Review;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewFragment extends Fragment {

    private static final String TAG = ReviewFragment.class.getSimpleName();

    /**
     * Unlike in RelatedFragment, these fields are per instance. The owner must assign them before
     * getProductReviewData or a click, because they are read when the request is built and when
     * the review screen starts.
     */
    public String domain, webUrl, storeId, token, proId, mainUrl, customerId = "0";
    public SessionManager session;
    public Context mContext;
    public ReviewAdapter reviewAdapter;
    public ArrayList<Review> reviewList = new ArrayList<>();
    public LinearLayout contentLayout;
    public RelativeLayout emptyLayout;
    public RecyclerView reviewRecyclerView;
    public SQLiteHandler db;
    public Button btnWriteReview;
    public TextView txtAverageRating, txtAverageReview, btnAddReview;
    private Button btnWriteAReview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reviews, container, false);
        txtAverageRating = (TextView) v.findViewById(R.id.txtAverageRating);
        txtAverageReview = (TextView) v.findViewById(R.id.txtAverageReview);
        btnAddReview = (TextView) v.findViewById(R.id.btnAddReview);
        reviewRecyclerView = (RecyclerView) v.findViewById(R.id.reviewRecyclerView);
        // The adapter wraps reviewList itself, so later clear and add calls on the list appear
        // after notifyDataSetChanged without a new adapter.
        reviewAdapter = new ReviewAdapter(mContext, reviewList);
        reviewRecyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(mContext, 1);
        reviewRecyclerView.setLayoutManager(mLayoutManager);
        // Uses one span and a 1dp gap. The last argument is false here, where RelatedFragment
        // passes true.
        reviewRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(1), false));
        reviewRecyclerView.setItemAnimator(new DefaultItemAnimator());
        reviewRecyclerView.setAdapter(reviewAdapter);
        emptyLayout = (RelativeLayout)v.findViewById(R.id.emptyLayout);
        contentLayout = (LinearLayout)v.findViewById(R.id.contentLayout);

        btnWriteReview = (Button)v.findViewById(R.id.btnWriteReview);
        // Both controls share one listener, so they behave the same.
        btnWriteReview.setOnClickListener(mAddReviewClickListener);
        btnAddReview.setOnClickListener(mAddReviewClickListener);

        return v;
    }

    private final View.OnClickListener mAddReviewClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                // The activity class is looked up from the app's package name at run time. If it
                // is absent, the exception is only printed and nothing opens.
                Class c = Class.forName(mContext.getPackageName()+".activity.AddProductReviewActivity");
                Intent i = new Intent(mContext, c);
                i.putExtra("productId", proId);
                i.putExtra("customerId", customerId);
                // session must be set before a click, since its cart session and currency ids go
                // into the intent.
                i.putExtra("sessionId", session.getCartSessionId());
                i.putExtra("currencyId", session.getCurrencyId());
                i.putExtra("webUrl", webUrl);
                // mContext is cast to Activity for the slide transition, so it must be the
                // activity that onCreate stored.
                mContext.startActivity(i);
                ((Activity)mContext).overridePendingTransition( R.anim.slide_from_bottom, R.anim.slide_to_bottom);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    };

    // Request a string response
    public void getProductReviewData() {
        // The reply is nested. response[0].status must be "1", and then data[0].success chooses
        // between filling the list and showing the empty layout. Any other status shows the
        // server's errormsg and leaves the list and layouts unchanged.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                mainUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Response: " + response.toString());
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jResponse = jsonObject.getJSONArray("response");
                    JSONObject jStatus = jResponse.getJSONObject(0);
                    if (jStatus.getString("status").equals("1")){
                        JSONArray jData = jsonObject.getJSONArray("data");
                        JSONObject jObject = jData.getJSONObject(0);
                        boolean success = jObject.getBoolean("success");
                        // The list is cleared before success is checked, so a false success also
                        // empties it.
                        reviewList.clear();
                        if (success){
                            JSONArray jArray = jObject.getJSONArray("avarage_rating");
                            // An empty average array shows zeros. Otherwise, for example,
                            // average_rating "4.5" and total_review "12" show "4.5" and "12
                            // Reviews".
                            if (jArray.length() > 0){
                                JSONObject jAverage = jArray.getJSONObject(0);
                                txtAverageRating.setText(jAverage.getString("average_rating"));
                                txtAverageReview.setText(jAverage.getString("total_review")+" Reviews");
                            }else {
                                txtAverageRating.setText("0");
                                txtAverageReview.setText("0 Reviews");
                            }
                            JSONArray rArray = jObject.getJSONArray("product_reviews");
                            if (rArray.length() > 0){
                                for (int i=0; i<rArray.length(); i++){
                                    JSONObject jo = rArray.getJSONObject(i);
                                    Review review = new Review();
                                    review.setId(jo.getString("id"));
                                    review.setComment(jo.getString("comment"));
                                    review.setCustomerName(jo.getString("full_name"));
                                    review.setDate(jo.getString("created"));
                                    review.setRating(jo.getString("rating"));
                                    review.setSubject(jo.getString("subject"));
                                    review.setVerified(jo.getString("is_verified_customer").equals("1"));
                                    // Five image keys are read, and each must be present or
                                    // getString throws. Empty ones are skipped and the rest keep
                                    // their order, so filled slots 1 and 3 give a two-item list.
                                    ArrayList<String> imageList = new ArrayList<>();
                                    if (!jo.getString("medium_image_1").isEmpty())
                                        imageList.add(jo.getString("medium_image_1"));
                                    if (!jo.getString("medium_image_2").isEmpty())
                                        imageList.add(jo.getString("medium_image_2"));
                                    if (!jo.getString("medium_image_3").isEmpty())
                                        imageList.add(jo.getString("medium_image_3"));
                                    if (!jo.getString("medium_image_4").isEmpty())
                                        imageList.add(jo.getString("medium_image_4"));
                                    if (!jo.getString("medium_image_5").isEmpty())
                                        imageList.add(jo.getString("medium_image_5"));

                                    review.setImageList(imageList);
                                    reviewList.add(review);
                                }
                            }
                            // This runs even with zero reviews, so the content layout shows an
                            // empty list with the current average.
                            reviewAdapter.notifyDataSetChanged();
                            contentLayout.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                        }else {
                            // When success is false, the empty layout replaces the content.
                            contentLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }else {
                        String errorMsg = jStatus.getString("errormsg");
                        Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply is reported in a toast with the parser's message. Anything
                    // set before the error stays on screen.
                    Toast.makeText(mContext, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                // A network error is logged and shown in a toast, and the list keeps its earlier
                // contents.
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The controller and action pair names the operation in the body. Unlike
                // RelatedFragment's request, no customer, currency or session values are sent.
                params.put("controller","product");
                params.put("action","get_product_reviews");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("product_id", proId);

                Log.d(TAG, params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    //Convert dp to px
    public int dpToPx(int dp) {
        // Uses the same density scaling as RelatedFragment, so 1dp gives 3px at density 3.0. It
        // needs mContext, so it works only after onCreate.
        Resources r = mContext.getResources();
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return px;
    }

}
