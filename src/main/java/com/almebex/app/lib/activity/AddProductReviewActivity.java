/*
 * Collects a star rating, an optional title, the review text and any picked photos, then posts
 * them as one multipart request and closes the screen on success. onCreate reads the intent extras
 * into public fields. It wires the photo button to the pickImage launcher, whose callback appends
 * each chosen image to reviewImageAdapter, and the submit button to submitReview. submitReview
 * checks the input, shows the progress dialog and queues the request. The request's getParams and
 * getByteData read the form fields and the adapter's image list, and either listener dismisses the
 * dialog and shows a message.
 */
package com.almebex.app.lib.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.ReviewImageAdapter;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.ToastManager;
import com.almebex.app.lib.model.ReviewImageGridModel;
import com.almebex.app.lib.utils.StoreFrontImageUtils;
import com.almebex.app.lib.utils.StoreFrontMultipartRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The review form: a star rating, a title, the review text and photos, posted as multipart to
 * webUrl + "products/add_review.json". Extras: customerId, sessionId, currencyId, webUrl and, from
 * a product's review list, productId. The reviewer's name and email are a guest's until a subclass
 * sets mCustomerName and mCustomerEmail after onCreate; they are read only on submit.
 */
public class AddProductReviewActivity extends AppCompatActivity {

    private static final String TAG = AddProductReviewActivity.class.getSimpleName();
    /**
     * A relative path appended to webUrl, so webUrl must end with a slash: a webUrl ending in
     * "/api/" gives ".../api/products/add_review.json".
     */
    public static final String ADD_REVIEW = "products/add_review.json";

    public Context mContext;
    /**
     * Sent as customer_name and customer_email, so an unset email goes out as an empty string
     * rather than being left out.
     */
    public String mCustomerName = "Guest", mCustomerEmail = "";
    public String customerId, sessionId, currencyId, webUrl, productId;
    public RatingBar ratingBar;
    public EditText inputReviewTitle, inputReviewText;
    public ReviewImageAdapter reviewImageAdapter;
    private ProgressDialog pDialog;
    private ToastManager toastManager;

    // Registered before the activity starts, as the activity result API requires.
    private final ActivityResultLauncher<String> pickImage = registerForActivityResult(
            new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    // GetContent delivers null when the picker is closed without a choice, so
                    // nothing is added then.
                    if (uri != null) {
                        ReviewImageGridModel model = new ReviewImageGridModel();
                        model.setImageURi(uri);
                        // Both the content URI and a resolved file path are kept, because
                        // getByteData later passes both to getImageDataFromURI to read the image
                        // bytes.
                        model.setAbsoluteFilePath(StoreFrontImageUtils.getRealPathFromURI(uri, mContext));
                        reviewImageAdapter.updateItem(model);
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product_review);
        // Set first, because the dialog, the toast helper and the pickImage callback all use
        // mContext.
        mContext = this;
        pDialog = new ProgressDialog(mContext);
        toastManager = new ToastManager(mContext);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.review_add_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        customerId = getIntent().getStringExtra("customerId");
        sessionId = getIntent().getStringExtra("sessionId");
        currencyId = getIntent().getStringExtra("currencyId");
        webUrl = getIntent().getStringExtra("webUrl");
        // Without the extra, the review is sent with product_id "0".
        productId = getIntent().hasExtra("productId") ? getIntent().getStringExtra("productId") : "0";

        ratingBar = findViewById(R.id.ratingBar);
        inputReviewTitle = findViewById(R.id.inputReviewTitle);
        inputReviewText = findViewById(R.id.inputReviewText);

        RecyclerView reviewImagesRecyclerView = findViewById(R.id.reviewImagesRecyclerView);
        reviewImageAdapter = new ReviewImageAdapter();
        // A horizontal strip showing the photos picked so far, in the order they were added.
        reviewImagesRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        reviewImagesRecyclerView.setAdapter(reviewImageAdapter);

        Button btnAddPhoto = findViewById(R.id.btnAddPhoto);
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage.launch("image/*");
            }
        });

        Button btnSubmitReview = findViewById(R.id.btnSubmitReview);
        btnSubmitReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReview();
            }
        });
    }

    /**
     * A rating and the review text are required; the first one missing is named and nothing is
     * sent.
     */
    private void submitReview() {
        // An untouched bar reads 0 and fails this check. The title is never checked, so it may be
        // sent empty.
        if (ratingBar.getRating() < 1) {
            toastManager.showInfoMessage(getString(R.string.review_err_rating));
            return;
        }
        // trim makes whitespace-only text count as empty. Focus moves to the field so the user can
        // type straight away.
        if (inputReviewText.getText().toString().trim().isEmpty()) {
            toastManager.showInfoMessage(getString(R.string.review_err_text));
            inputReviewText.requestFocus();
            return;
        }

        // Shown before the request is queued and dismissed in both the response and the error
        // listener.
        pDialog.setMessage("Please Wait");
        pDialog.show();

        StoreFrontMultipartRequest request = new StoreFrontMultipartRequest(Request.Method.POST, webUrl + ADD_REVIEW,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        if (pDialog.isShowing()) pDialog.dismiss();
                        try {
                            // Decodes the raw bytes with the charset from the Content-Type header,
                            // falling back to UTF-8 when the header names none.
                            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                            Log.d(TAG, "Add Review Response: " + body);
                            // Expects {"response": {"message": ..., "success": ...}}; a missing
                            // key throws JSONException, which the catch below reports as a
                            // warning.
                            JSONObject responseObject = new JSONObject(body).getJSONObject("response");
                            String message = responseObject.getString("message");
                            toastManager.showInfoMessage(message);
                            // The server's message is shown either way. Only success closes the
                            // form, so a rejected review keeps the user's input for another
                            // attempt.
                            if (responseObject.getBoolean("success")) {
                                finish();
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                            toastManager.showWarningMessage("Json error: " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pDialog.isShowing()) pDialog.dismiss();
                Log.e(TAG, "Add Review Error: " + error.getMessage());
                toastManager.showErrorMessage(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("product_id", productId);
                params.put("customer_id", customerId);
                params.put("customer_name", mCustomerName);
                params.put("customer_email", mCustomerEmail);
                params.put("session_id", sessionId);
                params.put("currency_id", currencyId);
                // The float rating is truncated, so 3.5 stars is sent as "3".
                params.put("rating", String.valueOf((int) ratingBar.getRating()));
                params.put("title", inputReviewTitle.getText().toString().trim());
                params.put("review", inputReviewText.getText().toString().trim());
                return params;
            }

            @Override
            protected Map<String, StoreFrontMultipartRequest.DataPart> getByteData() {
                Map<String, StoreFrontMultipartRequest.DataPart> files = new HashMap<>();
                // Keys are zero-based and file names one-based: the second photo is sent as
                // review_images[1] named review_2.jpg. Every part is labelled image/jpeg.
                for (int i = 0; i < reviewImageAdapter.getImagesList().size(); i++) {
                    ReviewImageGridModel model = reviewImageAdapter.getImagesList().get(i);
                    byte[] bytes = StoreFrontImageUtils.getImageDataFromURI(mContext, model.getImageURi(), model.getAbsoluteFilePath());
                    files.put("review_images[" + i + "]", new StoreFrontMultipartRequest.DataPart("review_" + (i + 1) + ".jpg", bytes, "image/jpeg"));
                }
                return files;
            }
        };
        request.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(request, "req_add_review");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Goes through the finish override below, so the slide-down animation plays.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs for both the home arrow and a successful submit, so the screen slides down whenever
        // it is finished.
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
    }
}
