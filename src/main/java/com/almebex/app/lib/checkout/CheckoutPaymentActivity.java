/*
 * Runs the payment step of checkout. It loads the order's totals, payment modes, shipping options,
 * coupons, reward point and gift voucher state, delivery slots and document upload settings from
 * the server and shows them, then posts the user's choices as a multipart request and opens
 * CheckoutReviewActivity. getPaymentMethod is the central reload: it runs when the activity
 * resumes and again after each successful coupon, reward point or gift voucher change. Choices
 * made by touch are kept in fields that the reload and applyPayment both read, so a reload keeps
 * the user's picks by adapter position. Server settings such as webUrl live in static fields
 * filled from the launching intent.
 */
package com.almebex.app.lib.checkout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.CouponsPagerAdapter;
import com.almebex.app.lib.adapter.DeliveryTimeSlotAdapter;
import com.almebex.app.lib.adapter.PaymentAdapter;
import com.almebex.app.lib.adapter.PrescriptionUploadOptionAdapter;
import com.almebex.app.lib.adapter.ShippingAdapter;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ConnectivityReceiver;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.RecyclerTouchListener;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Coupon;
import com.almebex.app.lib.model.DeliverySlot;
import com.almebex.app.lib.model.Payment;
import com.almebex.app.lib.model.PrescriptionUploadOptionDetails;
import com.almebex.app.lib.model.Shipping;
import com.almebex.app.lib.utils.StoreFrontFileUtils;
import com.almebex.app.lib.utils.StoreFrontImageUtils;
import com.almebex.app.lib.utils.StoreFrontMultipartRequest;
import com.almebex.app.lib.view.WrapContentHeightViewPager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for three things: clicks on the order summary, price details
 * and Continue views, confirmation in the delivery date picker, and the upload option adapter's
 * request to browse for a document.
 */
public class CheckoutPaymentActivity extends AppCompatActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, PrescriptionUploadOptionAdapter.BrowseDocumentListener {

    private static final String TAG = CheckoutPaymentActivity.class.getSimpleName();
    /**
     * Size in MB that is quoted in the message shown when a chosen document is too large.
     */
    private static final float PRESCRIPTION_DOCUMENT_MAX_SIZE = 10.0f;
    /**
     * Store and connection settings copied from the launching intent when it carries a
     * homeActivity extra. Because they are static they outlive this instance, so a launch without
     * that extra reuses the values from an earlier launch; applyPayment forwards them to
     * CheckoutReviewActivity.
     */
    public static String prefName;
    public static String dbName;
    public static String mainUrl;
    public static String domain;
    public static String webUrl;
    /**
     * "1" lets Continue submit the payment; any other value makes Continue show errorMessage
     * instead. It is overwritten by each successful getPaymentMethod response, and stays "0" until
     * the first one arrives.
     */
    public static String allowCheckout = "0";
    public static String storeId;
    public static String token;
    /**
     * One dialog serves every request: each request shows it before queuing and each response or
     * error listener hides it.
     */
    private ProgressDialog pDialog;
    private SessionManager session;
    private SQLiteHandler db;
    private Toolbar mToolbar;
    private RecyclerView mPaymentrecyclerView;
    private RecyclerView mShippingrecyclerView;
    private PaymentAdapter mPaymentAdapter;
    private ShippingAdapter mShippingAdapter;
    private TextView txtAmount, txtSubTotal, txtTax, txtShipping, txtBundleDiscount, txtRewardDiscount,
            txtTotalAmount, btnPriceDetails, btnCoupon, btnPoints, txtPoints, txtRewardPoint, txtShippingName,deliveryDateTv,changeDeliveryDateBtn, txtAppliedCouponCode, txtGiftDiscount;
    private Button btnApply, btnRemove, btnRedeem, btnDelete, btnContinue, btnApplyGift, btnRemoveGift, btnRemoveCoupon;
    private TextView btnGiftVoucher;
    private EditText inputCoupon, inputPoints, inputGiftVoucher;
    private LinearLayout pointsLayout, couponLayout, redeemPointsLayout, couponsLayout, giftvoucherLayout, inputGiftLayout, layoutCouponsList, removeCouponsLayout;
    private RelativeLayout btnOrderSummary, viewDiscount, viewTax, viewShipping, viewRewardDiscount, viewGiftDiscount;
    private LinearLayout layoutOrderSummary, deliverySlotsLayoutStub;
    /**
     * payment_mode_id values that may be listed; getPaymentMethod drops every server payment mode
     * whose id is not in this list.
     */
    private ArrayList<String> availablePayments = new ArrayList<>();
    private ArrayList<Coupon> couponList = new ArrayList<>();
    private ArrayList<Payment> paymentList = new ArrayList<>();
    private ArrayList<Shipping> shippingList = new ArrayList<>();
    /**
     * Empty means nothing chosen yet, and Continue refuses to proceed. Both are set by a row tap
     * or by getPaymentMethod from the adapter's selected position, and are sent as
     * store_payment_mode_id and store_shipping_option_id.
     */
    private String shippingId = "", paymentId = "";
    /**
     * Set from the order on each successful reload; when true the coupon, reward point and gift
     * voucher sections are hidden.
     */
    private boolean isGiftCard = false;
    /**
     * Text shown by Continue when allowCheckout is not "1"; taken from the order_limit_message
     * description of the last successful reload.
     */
    private String errorMessage = "";
    private Context mContext;
    /**
     * Null until a reload returns at least one coupon; a new adapter is built on every reload that
     * has coupons, so the null check before notifying is needed only before the first.
     */
    private CouponsPagerAdapter couponsPagerAdapter;
    private RecyclerView deliveryTimeSlotRecyclerView;
    private DeliveryTimeSlotAdapter deliverySlotAdapter;
    /**
     * Days the date picker lets the user choose, parsed from delivery_slot_dates on each reload.
     */
    private ArrayList<Calendar> selectableDatesList = new ArrayList<>();
    /**
     * Every delivery slot from the last reload, for all dates; the slots for one date are filtered
     * out of it by getTimeSlotsArrayForSelectedDate.
     */
    private ArrayList<DeliverySlot> overallDeliverySlotList = new ArrayList<>();
    /**
     * Id of the chosen delivery slot, or -1 when none; only sent when it is not -1.
     */
    private int deliverySlotID = -1;
    /**
     * 1 when the server enables delivery slots, -1 when the response lacks the flag, otherwise
     * whatever integer the server sent; only 1 turns the slot section and its request fields on.
     */
    private int isDeliverySlotsEnabled;
    /**
     * Chosen delivery date as a yyyy-MM-dd string, the same form as the server's dates; null until
     * slots are first shown.
     */
    private String selectedDeliveryDate = null;
    /**
     * Adapter position of the chosen slot, kept so a reload can highlight the same slot again if
     * the date is still offered.
     */
    private int deliverySlotClickPosition = -1;
    /**
     * Code of the coupon last applied successfully; the remove button beside the applied-coupon
     * message sends this instead of the text in the coupon field.
     */
    private String appliedCoupon = "";
    /**
     * Read once from the local user table in onCreate; customerId is sent with every request.
     */
    private String customerEmail, customerId;
    private LinearLayout mAdditionalNoteLayout;
    /**
     * Both flags come from the last reload; a missing key counts as false.
     */
    private boolean mIsShowAdditionalNotes = false;
    private LinearLayout mPrescriptionUploadLayout;
    private boolean mIsPrescriptionUploadEnabled = false;
    private PrescriptionUploadOptionAdapter mPrescriptionUploadOptionAdapter;
    /**
     * Option id chosen in the upload list, 1 or 2 as set in populateUploadPrescriptionUI; with
     * uploads enabled, option 1 requires a document before submitting.
     */
    private int mPrescriptionUploadOptionId = 1;
    private EditText mAdditionalNoteET;
    private TextView mAdditionalNoteTitleTV;
    private TextView mUploadPrescriptionSectionTitleTV;
    /**
     * True between launching the document chooser and the next onResume, so that resume can skip
     * its reload once.
     */
    private boolean mIsDocumentChooserRunning = false;
    /**
     * Position tapped in the upload option list, or -1 before any tap; re-applied after each
     * reload.
     */
    private int mSelectedUploadDocumentPosition = -1;
    private WrapContentHeightViewPager couponsViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_payment);
        mContext = this;
        // Filled before onResume triggers the first reload, since the payment filter in
        // getPaymentMethod reads this list.
        availablePayments.add("1");
        availablePayments.add("3");
        availablePayments.add("4");
        availablePayments.add("7");
        availablePayments.add("8");
        availablePayments.add("13");
        availablePayments.add("26");
        availablePayments.add("29");
        availablePayments.add("33");
        // Settings are taken only when the homeActivity extra is present; otherwise the static
        // values from a previous launch stay in use.
        if(getIntent().hasExtra("homeActivity")) {
            prefName = getIntent().getStringExtra("prefName");
            dbName = getIntent().getStringExtra("dbName");
            mainUrl = getIntent().getStringExtra("mainUrl");
            domain = getIntent().getStringExtra("domain");
            webUrl = getIntent().getStringExtra("webUrl");
            storeId = getIntent().getStringExtra("storeId");
            token = getIntent().getStringExtra("token");
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        // setSupportActionBar was just called with the toolbar, so the action bar exists here.
        getSupportActionBar().setTitle("Payment");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pDialog = new ProgressDialog(mContext);
        // SessionManager and SQLiteHandler are built with prefName and dbName, so they must come
        // after the intent values are read.
        session = new SessionManager(mContext,prefName);

        db = new SQLiteHandler(mContext,dbName);

        // customerId and customerEmail are looked up by key in the returned map.
        HashMap<String, String> user = db.getUserDetails();
        customerId = user.get("customerId");
        customerEmail = user.get("customerEmail");
        // Must run before the gift voucher check below, because giftvoucherLayout is only found
        // inside bindActivity.
        bindActivity();

        // Initial visibility from the session flag; a later reload still hides the section for
        // gift card orders.
        if(session.isGiftVoucherEnable())
            giftvoucherLayout.setVisibility(View.VISIBLE);
        else
            giftvoucherLayout.setVisibility(View.GONE);
    }

    /**
     * Finds every view, wires click and touch listeners, and attaches the four RecyclerViews to
     * their adapters. The adapters for payments and shipping are given the same list fields that
     * getPaymentMethod clears and refills before notifying them.
     */
    private void bindActivity() {
        btnOrderSummary = (RelativeLayout) findViewById(R.id.btnOrderSummary);
        btnOrderSummary.setOnClickListener(this);
        layoutOrderSummary = (LinearLayout) findViewById(R.id.layoutOrderSummary);
        txtSubTotal = (TextView) findViewById(R.id.txtSubTotal);
        txtBundleDiscount = (TextView) findViewById(R.id.txtBundleDiscount);
        txtTax = (TextView) findViewById(R.id.txtTax);
        txtShipping = (TextView) findViewById(R.id.txtShipping);
        txtAmount = (TextView) findViewById(R.id.txtAmount);
        txtShippingName = (TextView) findViewById(R.id.txtShippingName);
        viewDiscount = (RelativeLayout) findViewById(R.id.viewDiscount);
        viewTax = (RelativeLayout) findViewById(R.id.viewTax);
        viewShipping = (RelativeLayout) findViewById(R.id.viewShipping);
        txtTotalAmount = (TextView) findViewById(R.id.txtTotalAmount);
        btnPriceDetails = (TextView) findViewById(R.id.btnPriceDetails);
        btnPriceDetails.setOnClickListener(this);
        btnCoupon = (TextView) findViewById(R.id.btnCoupon);
        btnPoints = (TextView) findViewById(R.id.btnPoints);
        couponLayout = (LinearLayout) findViewById(R.id.couponLayout);
        pointsLayout = (LinearLayout) findViewById(R.id.pointsLayout);
        btnApply = (Button) findViewById(R.id.btnApply);
        btnRemove = (Button) findViewById(R.id.btnRemove);
        inputCoupon = (EditText) findViewById(R.id.inputCoupon);
        txtPoints = (TextView) findViewById(R.id.txtPoints);
        redeemPointsLayout = (LinearLayout) findViewById(R.id.redeemPointsLayout);
        inputPoints = (EditText) findViewById(R.id.inputPoints);
        btnRedeem = (Button) findViewById(R.id.btnRedeem);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        mAdditionalNoteLayout = (LinearLayout) findViewById(R.id.additional_note_layout);
        mPrescriptionUploadLayout = (LinearLayout) findViewById(R.id.prescription_layout);
        deliverySlotsLayoutStub = (LinearLayout) findViewById(R.id.delivery_slots_layout);
        deliveryDateTv = (TextView) findViewById(R.id.delivery_date_tv);
        // Adds the underline flag while keeping the paint flags already set on the view.
        deliveryDateTv.setPaintFlags(deliveryDateTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        changeDeliveryDateBtn = (TextView) findViewById(R.id.change_date_tv);

        // Tapping the coupon heading toggles the coupon entry area open or closed.
        btnCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (couponLayout.getVisibility() == View.VISIBLE) {
                    couponLayout.setVisibility(View.GONE);
                } else {
                    couponLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Tapping the points heading toggles the reward point area open or closed.
        btnPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pointsLayout.getVisibility() == View.VISIBLE) {
                    pointsLayout.setVisibility(View.GONE);
                } else {
                    pointsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Blank or whitespace-only input is refused with a toast; otherwise the trimmed code is
        // sent only when ConnectivityReceiver reports a connection.
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputCoupon.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter coupon code to apply", Toast.LENGTH_SHORT).show();
                } else {
                    if (ConnectivityReceiver.isConnected()) {
                        String couponCode = inputCoupon.getText().toString().trim();
                        updateCoupon(couponCode);
                    } else {
                        Toast.makeText(getApplicationContext(), "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Removes the coupon typed in the field, with the same blank and connectivity checks as
        // applying; btnRemoveCoupon below removes appliedCoupon instead.
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputCoupon.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter coupon code to apply", Toast.LENGTH_SHORT).show();
                } else {
                    if (ConnectivityReceiver.isConnected()) {
                        String couponCode = inputCoupon.getText().toString().trim();
                        removeCoupon(couponCode);
                    } else {
                        Toast.makeText(getApplicationContext(), "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputPoints.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter reward points to apply", Toast.LENGTH_SHORT).show();
                } else {
                    // The field takes digits only; read as a double, a number too large for an
                    // int is still read (and the server checks it against the balance). Zero is
                    // rejected with a toast.
                    if (Double.parseDouble(inputPoints.getText().toString()) > 0) {
                        addRewardPoints();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please enter valid reward points", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Opens the picker limited to the dates the last reload offered.
        changeDeliveryDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDeliverySlotDatePicker();
            }
        });

        // Sends the removal with no input checks; the server response decides the resulting
        // buttons.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeRewardPoints();
            }
        });

        // Payment modes list; its rows come from paymentList, which only getPaymentMethod fills.
        mPaymentrecyclerView = (RecyclerView) findViewById(R.id.recycler_view_payment);
        mPaymentAdapter = new PaymentAdapter(mContext, paymentList);
        mPaymentrecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager paymentLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        mPaymentrecyclerView.setLayoutManager(paymentLayoutManager);
        mPaymentrecyclerView.setItemAnimator(new DefaultItemAnimator());
        mPaymentrecyclerView.setAdapter(mPaymentAdapter);
        mPaymentrecyclerView.setNestedScrollingEnabled(false);
        // A tap only records the id of the payment at that position; getPaymentMethod later
        // re-derives paymentId from mPaymentAdapter.mSelectedItem on each reload.
        mPaymentrecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), mPaymentrecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                paymentId = paymentList.get(position).getId();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        mShippingrecyclerView = (RecyclerView) findViewById(R.id.recycler_view_shipping);
        mShippingAdapter = new ShippingAdapter(mContext, shippingList);
        mShippingrecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager shippingLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        mShippingrecyclerView.setLayoutManager(shippingLayoutManager);
        mShippingrecyclerView.setItemAnimator(new DefaultItemAnimator());
        mShippingrecyclerView.setAdapter(mShippingAdapter);
        // A tap only records the shipping option id; the reload re-derives shippingId from
        // mShippingAdapter.mSelectedItem.
        mShippingrecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), mShippingrecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                shippingId = shippingList.get(position).getId();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        /*
        Initialize and add delivery slots
         */
        deliveryTimeSlotRecyclerView = findViewById(R.id.delivery_time_slots_list);
        // Delivery slots for the chosen date; filled by displayDeliveryDateAndSlotsInitially and
        // onDateSet.
        deliverySlotAdapter = new DeliveryTimeSlotAdapter(mContext);
        deliveryTimeSlotRecyclerView.setHasFixedSize(true);
        LinearLayoutManager deliveryTimeSlotLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL,
                false);
        deliveryTimeSlotRecyclerView.setLayoutManager(deliveryTimeSlotLayoutManager);
        deliveryTimeSlotRecyclerView.setItemAnimator(new DefaultItemAnimator());
        deliveryTimeSlotRecyclerView.setAdapter(deliverySlotAdapter);
        deliveryTimeSlotRecyclerView.setNestedScrollingEnabled(false);

        // Stores both the slot id, sent on submit, and its position, which
        // displayDeliveryDateAndSlotsInitially uses to restore the highlight after a reload.
        deliveryTimeSlotRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(),
                deliveryTimeSlotRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {

                deliverySlotID = deliverySlotAdapter.getItem(position).getId();
                deliverySlotClickPosition = position;
                Log.d(TAG, "Selected delivery slot ID : " + deliverySlotID);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Passing this as the listener lets the adapter call browseDocument when the user asks to
        // attach a file.
        mPrescriptionUploadOptionAdapter = new PrescriptionUploadOptionAdapter(mContext,this);

        RecyclerView mUploadOptionRecyclerView = findViewById(R.id.upload_document_options_list);

        mAdditionalNoteET = findViewById(R.id.additional_note_field);
        mAdditionalNoteTitleTV = findViewById(R.id.additional_note_section_title);
        mUploadPrescriptionSectionTitleTV = findViewById(R.id.prescription_upload_section_title);

        mUploadOptionRecyclerView.setHasFixedSize(true);

        LinearLayoutManager presUploadOptionsLAyoutManager = new LinearLayoutManager(getApplicationContext(),
                RecyclerView.VERTICAL,
                false);

        mUploadOptionRecyclerView.setLayoutManager(presUploadOptionsLAyoutManager);
        mUploadOptionRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mUploadOptionRecyclerView.setAdapter(mPrescriptionUploadOptionAdapter);
        mUploadOptionRecyclerView.setNestedScrollingEnabled(false);

        // The tapped option's id string ("1" or "2") is parsed to an int; the position is also
        // kept so a reload can highlight the same option.
        mUploadOptionRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(),
                mUploadOptionRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {

                mSelectedUploadDocumentPosition = position;
                mPrescriptionUploadOptionId = Integer.parseInt(mPrescriptionUploadOptionAdapter.getItem(position).getOptionID());
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Continue is handled in onClick, which checks the selections before calling applyPayment.
        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);
        viewRewardDiscount = (RelativeLayout) findViewById(R.id.viewRewardDiscount);
        txtRewardDiscount = (TextView) findViewById(R.id.txtRewardDiscount);
        txtRewardPoint = (TextView) findViewById(R.id.txtRewardPoint);
        couponsLayout = (LinearLayout) findViewById(R.id.couponsLayout);
        giftvoucherLayout = (LinearLayout) findViewById(R.id.giftvoucherLayout);
        inputGiftLayout = (LinearLayout) findViewById(R.id.inputGiftLayout);
        btnGiftVoucher = (TextView) findViewById(R.id.btnGiftVoucher);
        inputGiftVoucher = (EditText) findViewById(R.id.inputGiftVoucher);
        btnApplyGift = (Button) findViewById(R.id.btnApplyGift);
        btnRemoveGift = (Button) findViewById(R.id.btnRemoveGift);
        // Tapping the gift voucher heading toggles its entry area.
        btnGiftVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputGiftLayout.getVisibility() == View.VISIBLE) {
                    inputGiftLayout.setVisibility(View.GONE);
                } else {
                    inputGiftLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // The empty check looks at the untrimmed text, so spaces alone pass it and are trimmed to
        // an empty code before sending.
        btnApplyGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputGiftVoucher.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter gift voucher code", Toast.LENGTH_SHORT).show();
                } else {
                    applyGiftVoucher(inputGiftVoucher.getText().toString().trim());
                }
            }
        });
        // Sends the trimmed field text without an empty check.
        btnRemoveGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeGift(inputGiftVoucher.getText().toString().trim());
            }
        });
        viewGiftDiscount = (RelativeLayout) findViewById(R.id.viewGiftDiscount);
        txtGiftDiscount = (TextView) findViewById(R.id.txtGiftDiscount);
        layoutCouponsList = (LinearLayout) findViewById(R.id.layoutCouponsList);
        // With clipToPadding off, pages can draw into the pager's padding, which getPaymentMethod
        // widens on the right when there is more than one coupon.
        couponsViewPager = (WrapContentHeightViewPager) findViewById(R.id.couponsViewPager);
        couponsViewPager.setClipToPadding(false);
        removeCouponsLayout = (LinearLayout) findViewById(R.id.removeCouponsLayout);
        txtAppliedCouponCode = (TextView) findViewById(R.id.txtAppliedCouponCode);
        btnRemoveCoupon = (Button) findViewById(R.id.btnRemoveCoupon);
        // Sends appliedCoupon, the code recorded by the last successful apply; nothing is sent
        // while it is empty.
        btnRemoveCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!appliedCoupon.isEmpty())
                {
                    removeCoupon(appliedCoupon);
                }
            }
        });
    }

    /**
     * Displays the date picker dialog from the MaterialDateTimePicker library
     */
    private void displayDeliverySlotDatePicker() {

        // The minimum date is the current moment, so earlier days cannot be picked even if the
        // server lists them.
        Calendar currentCalendar = Calendar.getInstance();
        final DatePickerDialog mDatePicker = DatePickerDialog.newInstance(this);
        mDatePicker.setMinDate(currentCalendar);
        // The array is sized to the list so toArray fills it rather than allocating another.
        Calendar[] selectableDatesArray = new Calendar[selectableDatesList.size()];
        mDatePicker.setSelectableDays(selectableDatesList.toArray(selectableDatesArray));
        // With auto dismiss off, tapping a day does not close the dialog; onDateSet runs when the
        // user confirms.
        mDatePicker.autoDismiss(false);
        mDatePicker.show(getSupportFragmentManager(), "Datepickerdialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with request code 1 and RESULT_OK carries a couponCode extra; the code is put
        // in the field and applied at once.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_OK) {

            String couponCode = data.getStringExtra("couponCode");
            inputCoupon.setText(couponCode);
            updateCoupon(couponCode);
        }
    }

    /**
     * Posts the coupon code for the current cart. On success the code is recorded in
     * appliedCoupon, the entry area is swapped for the applied-coupon message, and
     * getPaymentMethod reloads so totals reflect the discount. On failure the entry area stays
     * visible and the server message is shown.
     */
    public void updateCoupon(final String couponCode) {
        pDialog.setMessage("Please Wait");
        showDialog();

        // Every endpoint URL is webUrl plus an AppConfig path, so webUrl must be set from the
        // intent before any request.
        StringRequest strReq = new StringRequest(Request.Method.POST, webUrl + AppConfig.COUPON_CHECK, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Coupon Response: " + response.toString());
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject responseObj = jObj.getJSONObject("response");
                    boolean success = responseObj.getBoolean("success");
                    // Success is read from response.success; a body without that shape falls into
                    // the JSONException handler and shows its message.
                    if (success) {
                        String success_message = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), success_message, Toast.LENGTH_LONG).show();
                        appliedCoupon = couponCode;
                        txtAppliedCouponCode.setText("Promo code "+appliedCoupon+" applied");
                        couponsLayout.setVisibility(View.GONE);
                        removeCouponsLayout.setVisibility(View.VISIBLE);
                        getPaymentMethod();
                    } else {
                        String error_message = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG).show();
                        couponsLayout.setVisibility(View.VISIBLE);
                        removeCouponsLayout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Coupon Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            // Volley sends these as form fields; the session values are read when the request is
            // sent, not when it is built.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                params.put("coupon_code", couponCode);
                Log.d("params", params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        // Volley delivers the listeners on the main thread, so the callbacks above update views
        // directly.
        AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
    }


    /**
     * Posts a coupon removal. On success the entry area comes back and the page reloads; on
     * failure the applied-coupon message stays, as the coupon is still on the order.
     */
    private void removeCoupon(final String couponCode) {
        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST, webUrl + AppConfig.REMOVE_COUPON, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Coupon Response: " + response.toString());
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject responseObj = jObj.getJSONObject("response");
                    boolean success = responseObj.getBoolean("success");
                    // appliedCoupon keeps its value here; only a later successful apply replaces
                    // it.
                    if (success) {
                        String success_message = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), success_message, Toast.LENGTH_LONG).show();
                        couponsLayout.setVisibility(View.VISIBLE);
                        removeCouponsLayout.setVisibility(View.GONE);
                        getPaymentMethod();
                    } else {
                        String error_message = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG).show();
                        couponsLayout.setVisibility(View.GONE);
                        removeCouponsLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Coupon Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                params.put("coupon_code", couponCode);
                Log.d("params", params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
    }

    /**
     * Handles the three views registered with this activity as click listener; the other buttons
     * have their own listeners.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The price details link only opens the summary, while the summary header toggles it.
        if (id == R.id.btnPriceDetails) {
            layoutOrderSummary.setVisibility(View.VISIBLE);
        } else if (id == R.id.btnOrderSummary) {
            if (layoutOrderSummary.getVisibility() == View.GONE) {
                layoutOrderSummary.setVisibility(View.VISIBLE);
            } else {
                layoutOrderSummary.setVisibility(View.GONE);
            }
        } else if (id == R.id.btnContinue) {
            if (paymentId.isEmpty()) {
                Toast.makeText(mContext, "Please select a payment option to continue", Toast.LENGTH_SHORT).show();
            } else if (shippingId.isEmpty()) {
                Toast.makeText(mContext, "Please select a shipping option to continue", Toast.LENGTH_SHORT).show();
            } else {
                if (allowCheckout.equals("1")) {
                    applyPayment();
                } else {
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The guards make show and dismiss idempotent, since several requests may overlap and each
     * calls both.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * The toolbar up arrow goes through onBackPressed so it gets the same slide animation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after super so it applies to the finish started by the back
        // press.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's interceptors act on views as layouts inflate.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each return to this screen reloads the order, for example when coming back from
        // CheckoutReviewActivity. The one resume that follows the document chooser is skipped and
        // the flag reset, so picking a file does not trigger a reload.
        if (!mIsDocumentChooserRunning) {
            getPaymentMethod();
        } else {
            mIsDocumentChooserRunning = false;
        }
    }

    /**
     * Reloads everything the page shows for the current cart: totals, payment and shipping lists,
     * reward points, coupons, gift card restrictions, delivery slots and document upload settings.
     * Selections survive because the adapters' selected positions are read back while the lists
     * are rebuilt.
     */
    private void getPaymentMethod() {
        pDialog.setMessage("Please Wait");
        showDialog();
        // Posts customer, cart session, order and currency ids; the response's data object holds
        // the order and every option list.
        StringRequest strReq = new StringRequest(Request.Method.POST, webUrl + AppConfig.PAYMENT_OPTIONS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Payment Response: " + response);
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject responseObj = jObj.getJSONObject("response");
                    boolean success = responseObj.getBoolean("success");
                    // Lists are cleared before the success check, so a response with success false
                    // leaves the payment, shipping and coupon lists empty; their adapters are told
                    // here, and again once the lists are filled.
                    paymentList.clear();
                    shippingList.clear();
                    couponList.clear();
                    mPaymentAdapter.notifyDataSetChanged();
                    mShippingAdapter.notifyDataSetChanged();
                    if (couponsPagerAdapter != null) {
                        couponsPagerAdapter.notifyDataSetChanged();
                    }
                    if (success) {

                        JSONObject dataObj = responseObj.getJSONObject("data");
                        JSONObject orderObj = dataObj.getJSONObject("order");

                        // Every amount label is the currency code, a space and the server's amount
                        // string as sent, without reformatting.
                        String currencyCode = orderObj.getString("currency_code");
                        txtAmount.setText(currencyCode + " " + orderObj.getString("total_payable_amount"));
                        txtTotalAmount.setText(currencyCode + " " + orderObj.getString("total_payable_amount"));
                        txtSubTotal.setText(currencyCode + " " + orderObj.getString("total_order_amount"));

                        // Amounts are parsed as floats only to decide visibility; for example
                        // "0.00" parses to 0 and hides the discount row, while "5.50" shows it.
                        if (Float.parseFloat(orderObj.getString("total_discount")) > 0) {
                            viewDiscount.setVisibility(View.VISIBLE);
                            txtBundleDiscount.setText(currencyCode + " " + orderObj.getString("total_discount"));
                        } else {
                            viewDiscount.setVisibility(View.GONE);
                        }

                        if (Float.parseFloat(orderObj.getString("total_gift_discount")) > 0) {
                            viewGiftDiscount.setVisibility(View.VISIBLE);
                            txtGiftDiscount.setText(currencyCode + " " + orderObj.getString("total_gift_discount"));
                        } else {
                            viewGiftDiscount.setVisibility(View.GONE);
                        }

                        // Compared as text, so only the exact string "0" hides the row; the label
                        // shows the points count and the amount row shows total_reward_discount.
                        String rewardPoints = orderObj.getString("total_spended_reward_points");
                        if (!rewardPoints.equals("0")) {
                            viewRewardDiscount.setVisibility(View.VISIBLE);
                            txtRewardPoint.setText("Reward Point Discount (" + rewardPoints + ")");
                            txtRewardDiscount.setText(currencyCode + " " + orderObj.getString("total_reward_discount"));
                        } else {
                            viewRewardDiscount.setVisibility(View.GONE);
                        }

                        // The shipping row is shown either way; a total of 0 displays "FREE"
                        // instead of an amount.
                        float shipping = Float.parseFloat(orderObj.getString("total_shipping"));
                        txtShippingName.setText(orderObj.getString("shipping_option_name"));
                        if (shipping > 0) {
                            viewShipping.setVisibility(View.VISIBLE);
                            txtShipping.setText(currencyCode + " " + orderObj.getString("total_shipping"));
                        } else {
                            viewShipping.setVisibility(View.VISIBLE);
                            txtShipping.setText("FREE");
                        }

                        if (Float.parseFloat(orderObj.getString("total_tax")) > 0) {
                            viewTax.setVisibility(View.VISIBLE);
                            txtTax.setText(currencyCode + " " + orderObj.getString("total_tax"));
                        } else {
                            viewTax.setVisibility(View.GONE);
                        }

                        // allowCheckout and errorMessage are read together so that Continue always
                        // has the message that matches the current flag.
                        allowCheckout = dataObj.getString("allow_checkout");
                        JSONObject messageObj = dataObj.getJSONObject("order_limit_message");
                        errorMessage = messageObj.getString("description");
                        isGiftCard = orderObj.getBoolean("is_gift_card");

                        // Each kept mode gets its id, mode id, name, description and the icon
                        // image URLs from its icons array.
                        JSONArray paymentOptions = dataObj.getJSONArray("store_payment_modes");
                        if (paymentOptions.length() > 0) {
                            // i counts only the modes that pass the filter, so it matches their
                            // positions in the adapter. For example, if only the second and third
                            // server entries pass, they get positions 0 and 1, and with
                            // mSelectedItem 1 the third entry's id becomes paymentId.
                            int i = 0;
                            for (int j = 0; j < paymentOptions.length(); j++) {
                                JSONObject pmtObj = paymentOptions.getJSONObject(j);

                                Payment payment = new Payment();
                                // Only payment modes whose payment_mode_id is in availablePayments
                                // are listed. paymentId is the listed mode whose radio is checked:
                                // the first one that passes this filter, until another is picked.
                                if (availablePayments.contains(pmtObj.getString("payment_mode_id"))) {
                                    if (i == mPaymentAdapter.mSelectedItem) {
                                        paymentId = pmtObj.getString("id");
                                    }
                                    i++;
                                    payment.setId(pmtObj.getString("id"));
                                    payment.setModeId(pmtObj.getString("payment_mode_id"));
                                    payment.setName(pmtObj.getString("payment_mode_name"));
                                    payment.setTitle2(pmtObj.getString("description"));

                                    ArrayList<String> imageList = new ArrayList<String>();
                                    JSONArray iconListArray = pmtObj.getJSONArray("icons");
                                    for (int l = 0; l < iconListArray.length(); l++) {
                                        JSONObject iconObj = iconListArray.getJSONObject(l);
                                        imageList.add(iconObj.getString("icon_image"));
                                        Log.d(TAG, iconObj.getString("icon_image"));
                                    }
                                    payment.setImageList(imageList);
                                    paymentList.add(payment);
                                }
                            }
                        }

                        // paymentId is not cleared before the loop, so if no kept position matches
                        // mSelectedItem the previous value remains.
                        mPaymentAdapter.notifyDataSetChanged();

                        // Unlike payments, shipping options are not filtered, so k is also the
                        // adapter position.
                        JSONArray shippingOptions = dataObj.getJSONArray("store_shipping_options");
                        if (shippingOptions.length() > 0) {
                            String name = null;
                            // The base option's name is found first, as options listed before it
                            // show it too.
                            for (int k = 0; k < shippingOptions.length(); k++) {
                                if (shippingOptions.getJSONObject(k).getString("shipping_option_id").equals("1")) {
                                    name = shippingOptions.getJSONObject(k).getString("shipping_option_name");
                                }
                            }
                            for (int k = 0; k < shippingOptions.length(); k++) {
                                JSONObject shipObj = shippingOptions.getJSONObject(k);

                                Shipping shippingOption = new Shipping();
                                shippingOption.setId(shipObj.getString("id"));
                                shippingOption.setOptionId(shipObj.getString("shipping_option_id"));

                                // shippingId is the option whose radio is checked. Shipping option
                                // id "1" is taken as the base option. Other options show the base
                                // option's name plus their extra cost in value1.
                                if (k == mShippingAdapter.mSelectedItem) {
                                    shippingId = shipObj.getString("id");
                                }
                                // Example: if the base option is named N, the currency code is C
                                // and another option has value1 "20", that option's title is its
                                // own name followed by " (N + C 20) ". If no option has id "1",
                                // name stays null and the text contains "null". value5 is the
                                // subtitle for every option.
                                if (shipObj.getString("shipping_option_id").equals("1")) {
                                    name = shipObj.getString("shipping_option_name");
                                    shippingOption.setTitle1(shipObj.getString("shipping_option_name"));
                                    shippingOption.setTitle2(shipObj.getString("value5"));
                                } else {
                                    // The currency here comes from the session, while the totals
                                    // use the order's currency_code.
                                    shippingOption.setTitle1(shipObj.getString("shipping_option_name") + " (" + name + " + " + session.getCurrencyCode() + " " + shipObj.getString("value1") + ") ");
                                    shippingOption.setTitle2(shipObj.getString("value5"));
                                }
                                shippingList.add(shippingOption);

                            }
                        }

                        mShippingAdapter.notifyDataSetChanged();

                        // When reward points are shown and some are already spent on this order,
                        // the layout shows the balance with the delete button, hides redeem and
                        // locks the input. Otherwise the layout is hidden for a balance of exactly
                        // "0" and shown with the balance text for any other value.
                        boolean isRewardPoints = dataObj.getBoolean("show_reward_point_status");
                        if (isRewardPoints) {
                            JSONObject pointsObj = dataObj.getJSONObject("reward_balance_info");
                            if (!orderObj.getString("total_spended_reward_points").equals("0")) {
                                redeemPointsLayout.setVisibility(View.VISIBLE);
                                txtPoints.setText(Html.fromHtml("You can redeem your reward points. Your reward points balance is <b>" + pointsObj.getString("balance_points") + "</b>"));
                                btnDelete.setVisibility(View.VISIBLE);
                                btnRedeem.setVisibility(View.GONE);
                                inputPoints.setEnabled(false);
                            } else {
                                if (pointsObj.getString("balance_points").equals("0")) {
                                    redeemPointsLayout.setVisibility(View.GONE);
                                } else {
                                    redeemPointsLayout.setVisibility(View.VISIBLE);
                                    txtPoints.setText(Html.fromHtml("You can redeem your reward points. Your reward points balance is <b>" + pointsObj.getString("balance_points") + "</b>"));
                                }
                            }
                        } else {
                            redeemPointsLayout.setVisibility(View.GONE);
                        }

                        // Coupons are rebuilt from store_coupons into couponList; an empty array
                        // hides the coupon carousel.
                        JSONArray couponsArray = dataObj.getJSONArray("store_coupons");
                        if (couponsArray.length() > 0) {
                            for (int i = 0; i < couponsArray.length(); i++) {
                                JSONObject couponObj = couponsArray.getJSONObject(i);
                                Coupon coupon = new Coupon();
                                coupon.setCouponCode(couponObj.getString("coupon_code"));
                                coupon.setExpiryDate(couponObj.getString("expiry_date"));
                                coupon.setCouponTitle(couponObj.getString("coupon_title"));
                                coupon.setShortDesc(couponObj.getString("short_description"));
                                coupon.setTermsCondition(couponObj.getString("terms_and_conditions"));
                                couponList.add(coupon);
                            }
                            // A new pager adapter is made on each reload that returns coupons.
                            couponsPagerAdapter = new CouponsPagerAdapter(mContext, couponList);
                            // With two or more coupons the 100dp right padding leaves room for the
                            // next card to show beside the current one, with a 16dp gap between
                            // pages; a single coupon gets even padding.
                            if(couponList.size() > 1) {
                                couponsViewPager.setPageMargin(dpToPx(16));
                                couponsViewPager.setPadding(dpToPx(16), dpToPx(16), dpToPx(100), dpToPx(16));
                            } else {
                                couponsViewPager.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
                            }
                            couponsViewPager.setAdapter(couponsPagerAdapter);
                            layoutCouponsList.setVisibility(View.VISIBLE);
                        } else {
                            layoutCouponsList.setVisibility(View.GONE);
                        }

                        // Runs after the reward point block, so for gift card orders it overrides
                        // the visibility set there.
                        if (isGiftCard) {
                            couponsLayout.setVisibility(View.GONE);
                            redeemPointsLayout.setVisibility(View.GONE);
                            giftvoucherLayout.setVisibility(View.GONE);
                        }

                        // Both helpers only run on success and throw JSONException on malformed
                        // fields, which the catch below turns into a toast.
                        handleDeliverySlotsResponse(dataObj);

                        handlePrescriptionRelatedResponse(dataObj);

                    } else {
                        // The lists were already cleared above, so after this toast the payment
                        // and shipping lists are empty.
                        String errorMsg = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Payment Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            // The same identifying fields as the other requests, without any coupon or voucher
            // code.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                Log.d("paramsget", params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        // 30-second initial timeout with one retry; with a backoff multiplier of 1 the retry's
        // timeout grows to 60 seconds. The other requests keep Volley's default policy.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
    }

    /**
     * Reads the additional note and document upload flags and titles from the data object. A flag
     * counts as on only when its key is present and equals 1; absent keys turn the section off.
     */
    private void handlePrescriptionRelatedResponse(JSONObject responseJSONObject) throws JSONException {

        mIsShowAdditionalNotes = responseJSONObject.has("show_additional_comment") &&
                responseJSONObject.getInt("show_additional_comment") == 1;

        mIsPrescriptionUploadEnabled = responseJSONObject.has("is_document_upload_enabled") &&
                responseJSONObject.getInt("is_document_upload_enabled") == 1;

        mAdditionalNoteLayout.setVisibility(mIsShowAdditionalNotes ? View.VISIBLE : View.GONE);
        mPrescriptionUploadLayout.setVisibility(mIsPrescriptionUploadEnabled ? View.VISIBLE : View.GONE);

        // A missing title key leaves the text from the layout or from an earlier reload.
        if (responseJSONObject.has("additional_comment_title")) {
            mAdditionalNoteTitleTV.setText(responseJSONObject.getString("additional_comment_title"));
        }

        if (responseJSONObject.has("document_upload_title")) {
            mUploadPrescriptionSectionTitleTV.setText(responseJSONObject.getString("document_upload_title"));
        }

        // The upload options are only built when uploads are on; when off, the adapter keeps
        // whatever it held before.
        if (mIsPrescriptionUploadEnabled) {
            populateUploadPrescriptionUI(responseJSONObject);
        }
    }

    /**
     * Builds the two upload options from the option_1 and option_2 title and description keys and
     * hands them to the adapter. Once filled, the adapter holds these two items, so later reloads
     * read items 0 and 1 back and update those same objects rather than new ones; this method
     * never resets their chosen file.
     */
    private void populateUploadPrescriptionUI(JSONObject responseJSONObject) throws JSONException {

        PrescriptionUploadOptionDetails opt1Details, opt2Details;
        ArrayList<PrescriptionUploadOptionDetails> mPrescriptionUploadOptionDetailsList = new ArrayList<>();

        if (mPrescriptionUploadOptionAdapter.getItemCount() > 0) {
            opt1Details = mPrescriptionUploadOptionAdapter.getItem(0);
            opt2Details = mPrescriptionUploadOptionAdapter.getItem(1);
        } else {
            opt1Details = new PrescriptionUploadOptionDetails();
            opt2Details = new PrescriptionUploadOptionDetails();
        }

        // Ids are fixed as "1" for the first option and "2" for the second; the tap listener
        // parses them into mPrescriptionUploadOptionId.
        opt1Details.setOptionHeadingText(responseJSONObject.getString("document_upload_option_1_title"));
        opt1Details.setOptionID(String.valueOf(1));
        opt1Details.setOptionDescText(responseJSONObject.getString("document_upload_option_1_description"));
        mPrescriptionUploadOptionDetailsList.add(opt1Details);

        opt2Details.setOptionHeadingText(responseJSONObject.getString("document_upload_option_2_title"));
        opt2Details.setOptionDescText(responseJSONObject.getString("document_upload_option_2_description"));
        opt2Details.setOptionID(String.valueOf(2));
        mPrescriptionUploadOptionDetailsList.add(opt2Details);

        mPrescriptionUploadOptionAdapter.updatePrescriptionUploadOptionData(mPrescriptionUploadOptionDetailsList);

        // Re-applies the user's last tapped option after the data is replaced.
        if (mSelectedUploadDocumentPosition != -1) {
            mPrescriptionUploadOptionAdapter.updateOptionSelectedPosition(mSelectedUploadDocumentPosition);
        }
    }

    /**
     * Shows delivery dates and slots only when the flag is 1 and both delivery_slot_dates and
     * delivery_slots are present and non-empty; each other case is logged. The section is made
     * visible here but not hidden, so it keeps its earlier state when later data is missing.
     */
    private void handleDeliverySlotsResponse(JSONObject responseJSONData) throws JSONException {

        // A missing flag stores -1, which also keeps applyPayment from sending slot fields.
        if (responseJSONData.has("is_delivery_slots_enabled")) {
            isDeliverySlotsEnabled = responseJSONData.getInt("is_delivery_slots_enabled");
        } else {
            isDeliverySlotsEnabled = -1;
        }

        if (isDeliverySlotsEnabled == 1) {

            JSONArray deliverySlotDatesArray;
            JSONArray deliverySlotsArray;

            if (responseJSONData.has("delivery_slot_dates")) {
                deliverySlotDatesArray = responseJSONData.getJSONArray("delivery_slot_dates");

                if (responseJSONData.has("delivery_slots")) {
                    deliverySlotsArray = responseJSONData.getJSONArray("delivery_slots");

                    // Order matters: the selectable dates and the full slot list must be built
                    // before displayDeliveryDateAndSlotsInitially filters slots for the shown
                    // date.
                    if (deliverySlotDatesArray.length() > 0 && deliverySlotsArray.length() > 0) {
                        prepareSelectableDatesFromDeliverySlotDates(deliverySlotDatesArray);
                        prepareOverallDeliverySlotsArray(deliverySlotsArray);
                        displayDeliveryDateAndSlotsInitially(deliverySlotDatesArray);
                        deliverySlotsLayoutStub.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.i(TAG, "Overall delivery slots not found.");
                }
            } else {
                Log.i(TAG, "Delivery dates are not found.");
            }
        } else {
            Log.i(TAG, "Delivery slots are not enabled.");
        }
    }

    /**
     * Picks the date to show: the previously chosen date if the server still offers it, else the
     * first offered date. The saved slot position is reused only in the first case; otherwise it
     * resets to 0. It then shows that date, loads its slots, highlights the chosen one and records
     * its id.
     */
    private void displayDeliveryDateAndSlotsInitially(JSONArray deliverySlotDatesArray) throws JSONException {

        String dateStr = deliverySlotDatesArray.getString(0);
        int clickedSlotPosition = 0;

        if (!TextUtils.isEmpty(selectedDeliveryDate)) {

            // The check is a substring search on the array's JSON text, for example a
            // selectedDeliveryDate present in the array's text keeps that date and the saved slot
            // position.
            if (deliverySlotDatesArray.toString().contains(selectedDeliveryDate)) {
                dateStr = selectedDeliveryDate;
                clickedSlotPosition = deliverySlotClickPosition;
            } else {
                selectedDeliveryDate = dateStr;
                deliverySlotClickPosition = 0;
            }
        } else {
            selectedDeliveryDate = dateStr;
            deliverySlotClickPosition = 0;
        }

        // The label uses the display format; if parsing fails the helper returns null.
        String displayDeliverDate = getDisplayDeliveryDate(dateStr);
        deliveryDateTv.setText(displayDeliverDate);

        ArrayList<DeliverySlot> deliverySlotsArrayForTheSelectedDate = getTimeSlotsArrayForSelectedDate(dateStr);

        // A reload that offers fewer slots for the chosen date than the saved position falls back
        // to the first slot.
        if (clickedSlotPosition >= deliverySlotsArrayForTheSelectedDate.size()) {
            clickedSlotPosition = deliverySlotClickPosition = 0;
        }
        // The adapter's data is replaced before its selected position is set, and getItem is read
        // after both so the id belongs to the highlighted slot.
        deliverySlotAdapter.updateDeliverySlotData(deliverySlotsArrayForTheSelectedDate);
        deliverySlotAdapter.updateDeliverySlotSelectedPosition(clickedSlotPosition);
        deliverySlotID = deliverySlotAdapter.getItem(clickedSlotPosition).getId();
    }

    /**
     * Rebuilds overallDeliverySlotList from the delivery_slots array, copying the id and each of
     * the day, date, order time, state and start and end time fields.
     */
    private void prepareOverallDeliverySlotsArray(JSONArray deliverySlotsJsonArray) throws JSONException {

        if (overallDeliverySlotList.size() > 0) {
            overallDeliverySlotList.clear();
        }

        for (int i = 0; i < deliverySlotsJsonArray.length(); i++) {

            DeliverySlot deliverySlot = new DeliverySlot();

            JSONObject deliverySlotJSONObj = deliverySlotsJsonArray.getJSONObject(i);
            deliverySlot.setId(deliverySlotJSONObj.getInt("id"));
            deliverySlot.setDeliveryDay(deliverySlotJSONObj.getString("delivery_day"));
            deliverySlot.setDeliveryDate(deliverySlotJSONObj.getString("delivery_date"));
            deliverySlot.setOrderTime(deliverySlotJSONObj.getString("order_time"));
            deliverySlot.setStateId(deliverySlotJSONObj.getString("state_id"));
            deliverySlot.setStartTime(deliverySlotJSONObj.getString("start_time"));
            deliverySlot.setEndTime(deliverySlotJSONObj.getString("end_time"));

            overallDeliverySlotList.add(deliverySlot);
        }
    }

    /**
     * Rebuilds the picker's selectable days from the yyyy-MM-dd strings; a string that fails to
     * parse adds null.
     */
    private void prepareSelectableDatesFromDeliverySlotDates(JSONArray deliverySlotDatesJsonArray) throws JSONException {

        if (selectableDatesList.size() > 0) {
            selectableDatesList.clear();
        }

        for (int i = 0; i < deliverySlotDatesJsonArray.length(); i++) {

            String dateFromJSONArray = deliverySlotDatesJsonArray.getString(i);

            selectableDatesList.add(getCalendarFromStringDate(dateFromJSONArray));
        }
    }

    /**
     * Posts the number of reward points to spend. On success the totals are updated from the
     * returned order, the delete button replaces redeem, the field is locked, and a full reload
     * follows. On failure the field is cleared and redeem stays available.
     */
    private void addRewardPoints() {
        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST, webUrl + AppConfig.REDEEM_POINTS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Coupon Response: " + response.toString());
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject responseObj = jObj.getJSONObject("response");
                    boolean success = responseObj.getBoolean("success");
                    if (success) {
                        String success_message = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), success_message, Toast.LENGTH_LONG).show();
                        JSONObject dataObj = responseObj.getJSONObject("data");
                        JSONObject orderObj = dataObj.getJSONObject("order");
                        String totalAmount = orderObj.getString("currency_code") + " " + orderObj.getString("total_payable_amount");
                        txtAmount.setText(totalAmount);
                        txtTotalAmount.setText(totalAmount);
                        btnDelete.setVisibility(View.VISIBLE);
                        btnRedeem.setVisibility(View.GONE);
                        inputPoints.setEnabled(false);
                        getPaymentMethod();
                    } else {
                        btnDelete.setVisibility(View.GONE);
                        btnRedeem.setVisibility(View.VISIBLE);
                        inputPoints.setText("");
                        String error_message = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Reward Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                // The trimmed field text is sent as typed; the server decides whether the amount
                // is allowed.
                params.put("total_spended_reward_points", inputPoints.getText().toString().trim());
                Log.d("params", params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
    }

    /**
     * Posts a request to take the spent reward points off the order. On success the totals update,
     * the field is cleared and unlocked, redeem returns and the page reloads; on failure the
     * delete button stays.
     */
    private void removeRewardPoints() {
        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST, webUrl + AppConfig.DELETE_POINTS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Reward Response: " + response.toString());
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject responseObj = jObj.getJSONObject("response");
                    boolean success = responseObj.getBoolean("success");
                    if (success) {
                        String success_message = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), success_message, Toast.LENGTH_LONG).show();
                        JSONObject dataObj = responseObj.getJSONObject("data");
                        JSONObject orderObj = dataObj.getJSONObject("order");
                        String totalAmount = orderObj.getString("currency_code") + " " + orderObj.getString("total_payable_amount");
                        txtAmount.setText(totalAmount);
                        txtTotalAmount.setText(totalAmount);
                        btnDelete.setVisibility(View.GONE);
                        btnRedeem.setVisibility(View.VISIBLE);
                        inputPoints.setText("");
                        inputPoints.setEnabled(true);
                        getPaymentMethod();
                    } else {
                        btnDelete.setVisibility(View.VISIBLE);
                        btnRedeem.setVisibility(View.GONE);
                        String error_message = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Reward Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                Log.d("params", params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
    }

    /**
     * Submits the chosen payment, shipping and optional extras as a multipart POST. When document
     * upload is on with option 1 chosen, a file must already be attached or the submit stops with
     * a toast. On success CheckoutReviewActivity is opened with the same settings; this activity
     * stays in the back stack, so returning to it triggers a reload in onResume.
     */
    private void applyPayment() {

        if (mIsPrescriptionUploadEnabled) {

            if (mPrescriptionUploadOptionId == 1) {

                PrescriptionUploadOptionDetails opt1Details = mPrescriptionUploadOptionAdapter.getItem(0);
                if (opt1Details.getSelectedFileURI() == null) {
                    Toast.makeText(this,
                            "Please select prescription document.",
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
        }

        pDialog.setMessage("Please Wait");
        showDialog();
        // StoreFrontMultipartRequest sends the text fields from getParams together with the file
        // parts from getByteData.
        StoreFrontMultipartRequest strReq = new StoreFrontMultipartRequest(Request.Method.POST,
                webUrl + AppConfig.APPLY_PAYMENT,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {

                        try {

                            // The raw bytes are decoded with the charset named in the response
                            // headers, falling back to Volley's default when none is given.
                            String jsonStringBack = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers));

                            Log.d(TAG, "Submit Payment Response: " + jsonStringBack);
                            hideDialog();
                            JSONObject jObj = new JSONObject(jsonStringBack);
                            JSONObject responseObj = jObj.getJSONObject("response");
                            boolean success = responseObj.getBoolean("success");
                            if (success) {
                                // The homeActivity extra is forwarded as received, along with the
                                // static settings, so the next screen can read them the same way
                                // onCreate does here.
                                Intent intent = new Intent(mContext, CheckoutReviewActivity.class);
                                intent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                intent.putExtra("prefName", prefName);
                                intent.putExtra("dbName", dbName);
                                intent.putExtra("webUrl", webUrl);
                                intent.putExtra("mainUrl", mainUrl);
                                intent.putExtra("domain", domain);
                                intent.putExtra("storeId", storeId);
                                intent.putExtra("token", token);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            } else {
                                String error_message = responseObj.getString("message");
                                Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Submit Payment Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_SHORT).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                params.put("store_payment_mode_id", paymentId);
                params.put("store_shipping_option_id", shippingId);

                // Slot fields go only when slots are enabled, and each only when set: no slot id
                // while deliverySlotID is -1, and no date while selectedDeliveryDate is empty.
                if(isDeliverySlotsEnabled == 1) {
                    if (-1 != deliverySlotID) {
                        params.put("store_delivery_slot_id", String.valueOf(deliverySlotID));
                    }

                    if (!TextUtils.isEmpty(selectedDeliveryDate)) {
                        params.put("tentative_delivery_date", selectedDeliveryDate);
                    }
                }

                // The note is sent only when its section is on and the field is not empty.
                if(mIsShowAdditionalNotes && !TextUtils.isEmpty(mAdditionalNoteET.getText().toString())) {
                    params.put("additional_comment", mAdditionalNoteET.getText().toString());
                }

                // Sends the chosen option, 1 or 2, whenever uploads are enabled, even when option
                // 2 needs no file.
                if (mIsPrescriptionUploadEnabled) {
                    params.put("document_upload_option", String.valueOf(mPrescriptionUploadOptionId));
                }

                Log.d("paramspush", params.toString());
                return params;
            }

            // Adds the document as the additional_document part only for option 1 with uploads
            // enabled; otherwise an empty map is returned and no file is attached.
            @Override
            protected Map<String, StoreFrontMultipartRequest.DataPart> getByteData() {

                Map<String, StoreFrontMultipartRequest.DataPart> params = new HashMap<>();

                if (mIsPrescriptionUploadEnabled && mPrescriptionUploadOptionId == 1) {

                    PrescriptionUploadOptionDetails opt1Details = mPrescriptionUploadOptionAdapter.getItem(0);

                    Uri fileURI = opt1Details.getSelectedFileURI();
                    byte[] fileBytes;

                    // Images are read through StoreFrontImageUtils with the preview path saved
                    // when the document was chosen; other files are read as raw bytes from the
                    // URI.
                    if (opt1Details.isImage()) {
                        String docPath = opt1Details.getPreviewPath();
                        fileBytes = StoreFrontImageUtils.getImageDataFromURI(CheckoutPaymentActivity.this,
                                fileURI, docPath);
                    } else {
                        fileBytes = StoreFrontFileUtils.getBytes(CheckoutPaymentActivity.this,
                                fileURI);
                    }

                    // The part's file name is taken from the document's URI.
                    String fileName = StoreFrontFileUtils.getFileNameFromURI(mContext, fileURI);

                    params.put("additional_document",
                            new StoreFrontMultipartRequest.DataPart(fileName, fileBytes));
                }

                return params;
            }
        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
    }

    /**
     * Posts a gift voucher code. On success totals update, the remove button replaces apply, the
     * field is locked and the page reloads; on failure the field is cleared and apply stays
     * visible.
     */
    private void applyGiftVoucher(final String giftVoucherCode) {

        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST, webUrl + AppConfig.APPLY_GIFT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Coupon Response: " + response.toString());
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject responseObj = jObj.getJSONObject("response");
                    boolean success = responseObj.getBoolean("success");
                    if (success) {
                        String success_message = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), success_message, Toast.LENGTH_LONG).show();
                        JSONObject dataObj = responseObj.getJSONObject("data");
                        JSONObject orderObj = dataObj.getJSONObject("order");
                        String totalAmount = orderObj.getString("currency_code") + " " + orderObj.getString("total_payable_amount");
                        txtAmount.setText(totalAmount);
                        txtTotalAmount.setText(totalAmount);
                        btnRemoveGift.setVisibility(View.VISIBLE);
                        btnApplyGift.setVisibility(View.GONE);
                        inputGiftVoucher.setEnabled(false);
                        getPaymentMethod();
                    } else {
                        btnRemoveGift.setVisibility(View.GONE);
                        btnApplyGift.setVisibility(View.VISIBLE);
                        inputGiftVoucher.setText("");
                        String error_message = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Coupon Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                params.put("gift_voucher_code", giftVoucherCode);
                Log.d("params", params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
    }


    /**
     * Posts the removal of the voucher in the field. On success the field is cleared and unlocked
     * and apply returns before a reload; on failure the remove button stays.
     */
    private void removeGift(final String giftVoucherCode) {

        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST, webUrl + AppConfig.REMOVE_GIFT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Coupon Response: " + response.toString());
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject responseObj = jObj.getJSONObject("response");
                    boolean success = responseObj.getBoolean("success");
                    if (success) {
                        String success_message = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), success_message, Toast.LENGTH_LONG).show();
                        JSONObject dataObj = responseObj.getJSONObject("data");
                        JSONObject orderObj = dataObj.getJSONObject("order");
                        String totalAmount = orderObj.getString("currency_code") + " " + orderObj.getString("total_payable_amount");
                        txtAmount.setText(totalAmount);
                        txtTotalAmount.setText(totalAmount);
                        btnRemoveGift.setVisibility(View.GONE);
                        btnApplyGift.setVisibility(View.VISIBLE);
                        inputGiftVoucher.setText("");
                        inputGiftVoucher.setEnabled(true);
                        getPaymentMethod();
                    } else {
                        btnRemoveGift.setVisibility(View.VISIBLE);
                        btnApplyGift.setVisibility(View.GONE);
                        String error_message = responseObj.getString("message");
                        Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Coupon Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                params.put("gift_voucher_code", giftVoucherCode);
                Log.d("params", params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
    }

    /**
     * Converts density-independent pixels to pixels for the current screen and rounds to the
     * nearest int; for example 16dp on a screen with density 2.0 gives 32px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
        return px;
    }

    /**
     * Returns the slots whose delivery_date string equals the given date exactly, in their
     * original order; an empty master list gives an empty result.
     */
    private ArrayList<DeliverySlot> getTimeSlotsArrayForSelectedDate(String selectedDateString) {

        ArrayList<DeliverySlot> timeSlotsListForSelectedDate = new ArrayList<>();

        if (overallDeliverySlotList != null && !overallDeliverySlotList.isEmpty()) {

            for (DeliverySlot deliverySlotObj : overallDeliverySlotList) {

                if (selectedDateString.equals(deliverySlotObj.getDeliveryDate())) {
                    timeSlotsListForSelectedDate.add(deliverySlotObj);
                }
            }
        }

        return timeSlotsListForSelectedDate;
    }

    /**
     * Builds a yyyy-MM-dd string from the picked day so it matches the slots' delivery_date
     * strings, then shows that date, loads its slots and selects the first one. monthOfYear is
     * zero-based, so 1 is added.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        String month = String.valueOf((monthOfYear + 1));
        String day = String.valueOf(dayOfMonth);

        // Single-digit values get a leading zero; for example monthOfYear 2 and dayOfMonth 5
        // become "03" and "05".
        if (monthOfYear < 9 && !month.startsWith("0")) {
            month = "0" + month;
        }

        if (dayOfMonth < 10 && !day.startsWith("0")) {
            day = "0" + day;
        }

        String finalDateStr = year + "-" + month + "-" + day;

        String displayDateFormat = getDisplayDeliveryDate(finalDateStr);
        deliveryDateTv.setText(displayDateFormat);

        // Stored before loading slots so applyPayment sends this date as tentative_delivery_date.
        selectedDeliveryDate = finalDateStr;

        ArrayList<DeliverySlot> deliverySlotsArrayForSelectedDeliveryDate =
                getTimeSlotsArrayForSelectedDate(finalDateStr);

        // The new date's slots replace the list, and the first slot becomes the selection with
        // position 0, so the earlier selection from another date is dropped.
        deliverySlotAdapter.updateDeliverySlotData(deliverySlotsArrayForSelectedDeliveryDate);
        deliverySlotID = deliverySlotAdapter.getItem(0).getId();
        deliverySlotClickPosition = 0;
    }

    /**
     * Parses a yyyy-MM-dd string in the default locale into a Calendar; unparseable text is logged
     * and gives null.
     */
    private Calendar getCalendarFromStringDate(String strDate) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        try {
            Date date = simpleDateFormat.parse(strDate);

            Calendar calendarInstance = Calendar.getInstance();
            calendarInstance.setTime(date);
            return calendarInstance;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns a yyyy-MM-dd string into a label such as a short weekday, day, short month and year in
     * the default locale. Returns null for an empty or null input and for text that fails to
     * parse.
     */
    private String getDisplayDeliveryDate(String date) {

        if (!TextUtils.isEmpty(date)) {

            SimpleDateFormat strDateFormat = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault());
            DateFormat displayDateFormat = new SimpleDateFormat("E, dd MMM yyyy",
                    Locale.getDefault());

            try {
                Date d = strDateFormat.parse(date);
                return displayDateFormat.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void browseDocument() {

        // The chooser offers images of any type and PDF files.
        String[] filetypes = {"image/*", "application/pdf"};

        // The flag is set right after launching so it is already true when the chooser closes and
        // onResume runs.
        Objects.requireNonNull(mGetFromStorageLauncher).launch(filetypes);

        mIsDocumentChooserRunning = true;
    }

    /**
     * Registered as a field initializer so registration happens before the activity reaches
     * STARTED, which the activity result API requires. Only option 0 receives the chosen document.
     * A document over the size check, or none, leaves the previous selection as it was.
     */
    private final ActivityResultLauncher<String[]> mGetFromStorageLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                    new ActivityResultCallback<Uri>() {
                        @Override
                        public void onActivityResult(Uri selectedDocumentUri) {

                            // Backing out of the chooser gives no document; the choice made
                            // before stays.
                            if (selectedDocumentUri == null) {
                                return;
                            }

                            // The size is measured before the document is attached so a document
                            // over the limit never reaches option 0.
                            float fileSize = StoreFrontFileUtils.getFileSize(
                                    CheckoutPaymentActivity.this,
                                    selectedDocumentUri);

                            // Size limit in KB
                            if (fileSize > 10000.0f) {

                                Toast.makeText(mContext, "Please selected document upto" +
                                                PRESCRIPTION_DOCUMENT_MAX_SIZE + " MB",
                                        Toast.LENGTH_SHORT)
                                        .show();
                            } else {

                                // The chosen document is stored on option 0's details, which
                                // applyPayment later checks and reads for the upload.
                                PrescriptionUploadOptionDetails opt1Data =
                                        mPrescriptionUploadOptionAdapter.getItem(0);
                                opt1Data.setSelectedFileURI(selectedDocumentUri);

                                String fileType = StoreFrontFileUtils.getMIMETypeFromURI(CheckoutPaymentActivity.this,
                                        selectedDocumentUri);
                                // For images, a file path is saved for the preview and for
                                // StoreFrontImageUtils at upload time, and the image flag tells
                                // getByteData which reader to use.
                                if (StoreFrontFileUtils.isImage(fileType)) {
                                    opt1Data.setPreviewPath(StoreFrontImageUtils.getRealPathFromURI(
                                            selectedDocumentUri,
                                            getApplicationContext()));

                                    opt1Data.setImage(true);
                                } else {
                                    opt1Data.setImage(false);
                                }

                                // Replaces item 0 in the adapter with the updated details.
                                mPrescriptionUploadOptionAdapter.updatePrescriptionUploadOptionItem(opt1Data, 0);
                            }
                        }
                    });
}
