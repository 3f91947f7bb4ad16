/*
 * Shows one store product and lets the user pick its options, add it to the cart, toggle a
 * wishlist entry and check delivery by pincode, all through form POSTs queued on the app's Volley
 * queue. The host fills the public session, store, token, URL and id fields; session must be set
 * before onCreateView, which binds every view. getProductDetails then fetches the product and
 * fills the views, the option lists and the state that later calls read. Picking an option value
 * updates variantOneId, variantTwoId or variantThreeId and calls getVariantInfo, which replaces
 * variantId, isAvailable, stock, SKU and price from the server's first match. Add to cart sends
 * proId, variantId, the quantity and, per store, gift or measurement fields, then opens a confirm
 * or add-on dialog whose buttons lead to cartListActivity.
 */
package com.almebex.app.lib.fragment.product;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.almebex.app.lib.R;
import com.almebex.app.lib.activity.PhotoGalleryActivity;
import com.almebex.app.lib.activity.ProductDetailsActivity;
import com.almebex.app.lib.activity.WebViewActivity;
import com.almebex.app.lib.adapter.ColorsAdapter;
import com.almebex.app.lib.adapter.GridRelatedProductAdapter;
import com.almebex.app.lib.adapter.ImageViewPagerAdapter;
import com.almebex.app.lib.adapter.SingleVariantAdapter;
import com.almebex.app.lib.adapter.SwatchesAttributeAdapter;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.CustomItemClickListener;
import com.almebex.app.lib.helper.GridSpacingItemDecoration;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.RecyclerTouchListener;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.helper.ToastManager;
import com.almebex.app.lib.model.Masters;
import com.almebex.app.lib.model.Product;
import com.almebex.app.lib.model.Swatches;
import com.almebex.app.lib.model.SwatchesAttribute;
import com.almebex.app.lib.model.Variant;
import com.almebex.app.lib.multispinner.KeyPairBoolData;
import com.almebex.app.lib.multispinner.MultiSpinnerSearch;
import com.almebex.app.lib.multispinner.SpinnerListener;
import com.almebex.app.lib.utils.SearchableListDialog;
import com.almebex.app.lib.view.WrapContentHeightViewPager;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import im.delight.android.webview.AdvancedWebView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for most buttons and picker fields, and onClick
 * dispatches on the clicked view's id. The delivery-date fields and the single-variant row use
 * their own listeners instead. Many fields are public so the host activity can supply store
 * settings. Several fields hold state shared between the product load, option picks and add to
 * cart.
 */
public class DetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * Used as the log tag and as the fragment tag when the searchable option dialogs are shown.
     */
    private static final String TAG = DetailsFragment.class.getSimpleName();
    public ToastManager toastManager;
    public RelativeLayout btnShare;
    public FloatingActionButton fabFavourite;
    /**
     * Set to the host activity in onCreate and used for every toast, dialog, adapter and drawable
     * lookup, so it is null before onCreate.
     */
    public Context mContext;
    public WrapContentHeightViewPager sliderViewPager;
    /**
     * txtNetAmount is written as the currency code, a space and the net price. Both analytics
     * events parse the number back out of this text, so they depend on that exact form.
     */
    public TextView txtOption, txtAmount, txtNetAmount, txtProductName, txtRating, txtReviews, txtCategoryName;
    public WormDotsIndicator wormDotsIndicator;
    public Button btnAddToCart;
    /**
     * Not used directly here; it is only handed to the swatches adapter.
     */
    public SQLiteHandler db;
    /**
     * Read in onCreateView for layout choices and in every request for currency, language and cart
     * values, yet never assigned in this class, so the host must set it before the view is
     * created.
     */
    public SessionManager session;
    /**
     * One progress dialog, reused by the product load and the pincode check through showDialog and
     * hideDialog.
     */
    public ProgressDialog pDialog;
    /**
     * Store and request settings supplied by the host. mainUrl is the POST endpoint for the
     * product, variant, cart and wishlist calls. webUrl is the base for the add-on and pincode
     * calls and the web views' permitted host. proId is replaced by the id in each product
     * response, and customerId defaults to "0" and is sent as is.
     */
    public String storeId, token, domain, proId, webUrl, mainUrl, customerId = "0";
    /**
     * isAvailable decides whether add to cart sends a request; it is set from the product, then
     * from the main variant, then from each variant lookup. isWishList picks whether the heart
     * button adds or removes, and it changes only when the server confirms.
     */
    public boolean isAvailable = false, isWishList = false;
    public ImageViewPagerAdapter imageViewPagerAdapter, videoViewPagerAdapter;
    /**
     * Shared with the image pager adapter built in getProductDetails; each entry is tagged type
     * "1" for an image.
     */
    public ArrayList<Masters> imagesList = new ArrayList<>();
    /**
     * Holds the same URLs as imagesList in the same order, for the full-screen gallery.
     */
    public ArrayList<String> gallaryList = new ArrayList<>();
    public RecyclerView colorsRecyclerView;
    private ColorsAdapter colorsAdapter;
    /**
     * The same list object is given to colorsAdapter in onCreateView, so it is cleared and
     * refilled in place and the adapter notified rather than replaced.
     */
    public ArrayList<Masters> colorsList = new ArrayList<>();
    public WrapContentHeightViewPager videoViewPager;
    public WormDotsIndicator videowormDotsIndicator;
    public AdvancedWebView txtSummaryBelowQty, txtDescription;
    private TextView txtVariantCount, txtSKU;
    /**
     * Product link shared as plain text; the share button does nothing while it is empty.
     */
    public String productUrl = "";
    /**
     * Add-on values of the current product. A non-empty list makes a successful add to cart open
     * the add-on dialog instead of the plain confirmation.
     */
    public ArrayList<Masters> addOnList = new ArrayList<>();
    public String categoryId = "0";
    /**
     * Gift-card delivery date in month/day/year form, sent with add to cart. It stays empty until
     * a date is picked, and the gift-card check blocks add to cart while it is empty.
     */
    private String deliveryDate = "";
    public Button btnCheckPinCode;
    /**
     * Kept as the server string; "0" hides the shipping row, and the value is also sent with the
     * pincode check.
     */
    public String estimatedShippingDays = "0";
    public ImageView btnWhatsAppShare, imgWhatsApp;
    private EditText inputRecipientName, inputRecipientEmail, inputGiftMessage, inputDeliveryDate;
    public EditText inputPincode;
    private EditText inputOrderRefNumber, inputOnayaDeliveryDate, inputBlouseLength, inputUpperChest, inputCrossFront, inputCrossBack, inputChest, inputBelowChest, inputNavelRound, inputShoulder, inputArmHole;
    private EditText inputSleeveLengthCap, inputSleeveLengthElbow, inputSleeveLengthThreeFourth, inputSleeveLengthFull, inputSleeveRoundCap, inputSleeveRoundElbow, inputSleeveRoundThreeFourth, inputSleeveRoundFull, inputPadPoint, inputFrontNeck;
    private EditText inputBackNeck, inputCollar, inputShoulderToFloorLength, inputWaist, inputHip, inputThigh, inputKnee, inputCalf, inputMori, inputCrotch, inputWaistFloorLength, inputWaistFloorAnkle, inputRemarks;
    /**
     * Date state shared by both date pickers; each picker resets it to now before use.
     */
    Calendar currentDate;
    int mYear, mMonth, mDay;
    /**
     * Attributes with at least one value, rebuilt on each product load and handed to a new
     * swatches adapter.
     */
    private final List<SwatchesAttribute> swatchesAttributeList = new ArrayList<>();
    public SwatchesAttributeAdapter swtachesAttributeAdapter;
    public RecyclerView swatchesRecyclerView;
    public LinearLayout checkDeliveryLayout, swatchesLayout, shareLayout;
    public TextView txtPincodeResult;
    private LinearLayout layoutRatingReview, layoutAvailability, layoutQty, layoutAvailabilityQty, layoutShippingDays, layoutGiftInfo, pointsLayout, spendLayout, earnedLayout, descriptionLayout, layoutVariant, layoutVariantOne, layoutVariantTwo, layoutVariantThree, colorsLayout,
            layoutSizeRatingReview, layoutOnayaForm, layoutVideo;
    private ImageView imgRemove, imgAdd;
    private TextView txtQty, txtPricePoints, txtEarnedPoints, txtVariantOneName, txtVariantTwoName, txtVariantThreeName, txtSummary, txtStockCount;
    public TextView txtShippingDays;
    private EditText spinnerVariantOne, spinnerVariantTwo, spinnerVariantThree, spinnerFittingType;
    /**
     * Id of the variant that add to cart sends. "0" means none. It stays so until a main variant
     * is found or a lookup returns one, and a lookup with no match sets it back to "0".
     */
    private String variantId = "0";
    /**
     * Selected value ids for options one to three, sent to the variant lookup. "0" means nothing
     * chosen, and the single-variant path resets option one to "0" so the user must pick.
     */
    private String variantOneId = "0";
    private String variantTwoId = "0";
    private String variantThreeId = "0";
    private LinearLayout mSimilarProductsSectionLayout;
    public LinearLayout layoutSKUVariantCount;
    public RecyclerView mSimilarProductsRecyclerView;
    /**
     * Not created in this class; the host must set it before a product with related items loads.
     */
    public GridRelatedProductAdapter mRelatedProductAdapter;
    /**
     * Values offered for options one, two and three, in server order; the picker dialogs and the
     * single-variant row index into these lists.
     */
    private ArrayList<Masters> optionValueList1 = new ArrayList<>();
    private ArrayList<Masters> optionValueList2 = new ArrayList<>();
    private ArrayList<Masters> optionValueList3 = new ArrayList<>();
    AppEventsLogger logger;
    /**
     * Activity the confirmation dialogs open for the cart. It is static and must be set before a
     * Go to Cart button is pressed.
     */
    public static Class cartListActivity;
    /**
     * Ids of the add-ons ticked in the add-on dialog, refilled on each selection change and sent
     * by addAddonToProduct.
     */
    private final ArrayList<String> addons = new ArrayList<>();
    private LinearLayout layoutSizeChart;
    /**
     * Title and content of the first size chart, null until a product with a chart has loaded; the
     * size chart row is only visible in that case.
     */
    private String sizeTitle, sizeContent;
    private CardView bottomLayout;
    /**
     * When true, add to cart requires the four gift fields and always sends quantity 1.
     */
    private boolean isGiftCard = false;
    /**
     * Choices for the fitting type picker, filled in onCreate.
     */
    private final ArrayList<String> fittingTypeList = new ArrayList<>();
    private FirebaseAnalytics mFirebaseAnalytics;
    public SingleVariantAdapter singleAdapter;
    public LinearLayout singleVariantLayout;
    public TextView txtSingleOption;
    public RecyclerView singleRecyclerView;
    public ArrayList<Masters> videosList = new ArrayList<>();
    public String description = "";
    /**
     * isDisplayQuantity decides whether stock counts are shown at all; isSingleVariant swaps the
     * option pickers for the horizontal single-option row.
     */
    private boolean isDisplayQuantity = false, isSingleVariant = false;
    /**
     * Mirror of optionValueList1 with a selected flag, shared with singleAdapter and rebuilt by
     * updateSingleVarinat.
     */
    private ArrayList<Masters> singleValueList = new ArrayList<>();

    /**
     * Creates the context-bound helpers before any view exists, because onCreateView and every
     * later call read mContext, toastManager and pDialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        toastManager = new ToastManager(mContext);
        pDialog = new ProgressDialog(mContext);
        // add fitting type list items
        fittingTypeList.clear();
        // The picker shows these three strings, and the chosen one is sent verbatim as
        // fitting_type for the measurement stores.
        fittingTypeList.add("Body Fit");
        fittingTypeList.add("Comfort Fit");
        fittingTypeList.add("Loose Fit");
        // Both analytics clients are created here so they exist before any product or cart event
        // is logged.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        logger = AppEventsLogger.newLogger(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds views and wires listeners; nothing is filled with product data until
        // getProductDetails is called and its response arrives.
        View view = inflater.inflate(R.layout.fragment_product_details, container, false);

        txtOption = view.findViewById(R.id.txtOption);
        // session must already be set here. The same setting chooses this label and, below, the
        // width of each color cell.
        if (session.getProductColorVariantSettings()) {
            txtOption.setText("Options");
        } else {
            txtOption.setText("Color");
        }

        imgWhatsApp = view.findViewById(R.id.imgWhatsApp);
        imgWhatsApp.setVisibility(View.GONE);

        // product images slider
        sliderViewPager = view.findViewById(R.id.sliderViewPager);
        wormDotsIndicator = view.findViewById(R.id.wormDotsIndicator);

        //product videos slider
        layoutVideo = view.findViewById(R.id.layoutVideo);
        videoViewPager = view.findViewById(R.id.videoViewPager);
        videowormDotsIndicator = view.findViewById(R.id.videowormDotsIndicator);

        // Share product
        btnShare = view.findViewById(R.id.btnShare);
        // Handled in onClick, which shares productUrl only when it is non-empty.
        btnShare.setOnClickListener(this);

        fabFavourite = view.findViewById(R.id.fabFavourite);
        fabFavourite.setOnClickListener(this);

        btnAddToCart = view.findViewById(R.id.btnAddToCart);
        btnAddToCart.setOnClickListener(this);
        txtNetAmount = view.findViewById(R.id.txtNetAmount);
        txtAmount = view.findViewById(R.id.txtAmount);
        txtProductName = view.findViewById(R.id.txtProductName);

        // product estimated shipping days
        layoutShippingDays = view.findViewById(R.id.layoutShippingDays);
        txtShippingDays = view.findViewById(R.id.txtShippingDays);
        // product availability
        layoutAvailability = view.findViewById(R.id.layoutAvailability);
        txtStockCount = view.findViewById(R.id.txtStockCount);
        layoutSizeChart = view.findViewById(R.id.layoutSizeChart);
        // A tap opens WebViewActivity with sizeTitle and sizeContent from the last product load.
        layoutSizeChart.setOnClickListener(this);

        imgRemove = view.findViewById(R.id.imgRemove);
        imgRemove.setOnClickListener(this);
        imgAdd = view.findViewById(R.id.imgAdd);
        imgAdd.setOnClickListener(this);
        // Quantity lives only as this text. onClick and the add-to-cart event parse it as an int,
        // so its initial layout text must be a whole number.
        txtQty = view.findViewById(R.id.txtQty);

        // Color variants

        colorsLayout = view.findViewById(R.id.colorsLayout);
        // Column count is how many fixed-width cells fit across the screen: 75 dp cells when
        // options are shown, 50 dp otherwise.
        int mNoOfColumns;
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        if (session.getProductColorVariantSettings()) {
            // The 32 is subtracted in raw pixels. For example, a 1080 px wide screen at density
            // 2.75 gives dpToPx(75) = 206, so (1080 - 32) / 206 = 5 columns; with dpToPx(50) = 138
            // it gives 1048 / 138 = 7. GridLayoutManager needs at least one column, so a cell must
            // not be wider than the screen less 32 px.
            mNoOfColumns = (screenWidth - 32) / dpToPx(75);
        } else {
            mNoOfColumns = (screenWidth - 32) / dpToPx(50);
        }

        colorsRecyclerView = view.findViewById(R.id.colorsRecyclerView);
        colorsAdapter = new ColorsAdapter(mContext, colorsList, session);
        // Not fixed size, since the number of colors differs per product.
        colorsRecyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(mContext, mNoOfColumns);
        colorsRecyclerView.setLayoutManager(mLayoutManager);
        // Spacing between cells is 8 dp converted to pixels; the decoration gets the same column
        // count as the layout manager so gaps line up.
        colorsRecyclerView.addItemDecoration(new GridSpacingItemDecoration(mNoOfColumns, dpToPx(8), false));
        colorsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        colorsRecyclerView.setAdapter(colorsAdapter);
        // Nested scrolling is off so the grid does not scroll by itself and the page around it
        // scrolls instead.
        colorsRecyclerView.setNestedScrollingEnabled(false);

        layoutVariant = view.findViewById(R.id.layoutVariant);
        layoutVariantOne = view.findViewById(R.id.layoutVariantOne);
        layoutVariantTwo = view.findViewById(R.id.layoutVariantTwo);
        layoutVariantThree = view.findViewById(R.id.layoutVariantThree);
        txtVariantOneName = view.findViewById(R.id.txtVariantOneName);
        txtVariantTwoName = view.findViewById(R.id.txtVariantTwoName);
        txtVariantThreeName = view.findViewById(R.id.txtVariantThreeName);

        // These EditTexts act as pickers: a click, handled in onClick, opens a searchable list of
        // the matching option's values.
        spinnerVariantOne = view.findViewById(R.id.spinnerVariantOne);
        spinnerVariantTwo = view.findViewById(R.id.spinnerVariantTwo);
        spinnerVariantThree = view.findViewById(R.id.spinnerVariantThree);
        spinnerVariantOne.setOnClickListener(this);
        spinnerVariantTwo.setOnClickListener(this);
        spinnerVariantThree.setOnClickListener(this);

        // reward points
        pointsLayout = view.findViewById(R.id.pointsLayout);
        spendLayout = view.findViewById(R.id.spendLayout);
        earnedLayout = view.findViewById(R.id.earnedLayout);
        txtEarnedPoints = view.findViewById(R.id.txtEarnedPoints);
        txtPricePoints = view.findViewById(R.id.txtPricePoints);

        // product description
        descriptionLayout = view.findViewById(R.id.descriptionLayout);
        txtDescription = view.findViewById(R.id.txtDescription);

        bottomLayout = view.findViewById(R.id.bottomLayout);
        // rating and reviews
        layoutRatingReview = view.findViewById(R.id.layoutRatingReview);
        // size chart and rating
        layoutSizeRatingReview = view.findViewById(R.id.layoutSizeRatingReview);
        txtRating = view.findViewById(R.id.txtRating);
        txtReviews = view.findViewById(R.id.txtReviews);

        // check delivery pincode
        checkDeliveryLayout = view.findViewById(R.id.checkDeliveryLayout);
        inputPincode = view.findViewById(R.id.inputPincode);
        txtPincodeResult = view.findViewById(R.id.txtPincodeResult);
        btnCheckPinCode = view.findViewById(R.id.btnCheckPinCode);
        btnCheckPinCode.setOnClickListener(this);

        // product attribute / swatches
        swatchesLayout = view.findViewById(R.id.swatchesLayout);
        swatchesRecyclerView = view.findViewById(R.id.swatches_recycler_view);
        // category name
        txtCategoryName = view.findViewById(R.id.txtCategoryName);
        txtCategoryName.setOnClickListener(this);

        //Gift Card
        layoutQty = view.findViewById(R.id.layoutQty);
        layoutAvailabilityQty = view.findViewById(R.id.layoutAvailabilityQty);
        layoutGiftInfo = view.findViewById(R.id.layoutGiftInfo);
        inputRecipientName = view.findViewById(R.id.inputRecipientName);
        inputRecipientEmail = view.findViewById(R.id.inputRecipientEmail);
        inputGiftMessage = view.findViewById(R.id.inputGiftMessage);
        inputDeliveryDate = view.findViewById(R.id.inputDeliveryDate);

        // Opens the gift-card date picker, which also clears any earlier date.
        inputDeliveryDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(inputDeliveryDate);
            }
        });

        layoutSKUVariantCount = view.findViewById(R.id.layoutSKUVariantCount);
        txtVariantCount = view.findViewById(R.id.txtVariantCount);
        txtSKU = view.findViewById(R.id.txtSKU);
        txtSummary = view.findViewById(R.id.txtSummary);
        txtSummaryBelowQty = view.findViewById(R.id.txtSummaryBelowQty);

        // Tailor's measurement form
        layoutOnayaForm = view.findViewById(R.id.layoutOnayaForm);
        inputOrderRefNumber = view.findViewById(R.id.inputOrderRefNumber);
        inputOnayaDeliveryDate = view.findViewById(R.id.inputOnayaDeliveryDate);
        inputBlouseLength = view.findViewById(R.id.inputBlouseLength);
        inputUpperChest = view.findViewById(R.id.inputUpperChest);
        inputCrossFront = view.findViewById(R.id.inputCrossFront);
        inputCrossBack = view.findViewById(R.id.inputCrossBack);
        inputChest = view.findViewById(R.id.inputChest);
        inputBelowChest = view.findViewById(R.id.inputBelowChest);
        inputNavelRound = view.findViewById(R.id.inputNavelRound);
        inputShoulder = view.findViewById(R.id.inputShoulder);
        inputArmHole = view.findViewById(R.id.inputArmHole);
        inputSleeveLengthCap = view.findViewById(R.id.inputSleeveLengthCap);
        inputSleeveLengthElbow = view.findViewById(R.id.inputSleeveLengthElbow);
        inputSleeveLengthThreeFourth = view.findViewById(R.id.inputSleeveLengthThreeFourth);
        inputSleeveLengthFull = view.findViewById(R.id.inputSleeveLengthFull);
        inputSleeveRoundCap = view.findViewById(R.id.inputSleeveRoundCap);
        inputSleeveRoundElbow = view.findViewById(R.id.inputSleeveRoundElbow);
        inputSleeveRoundThreeFourth = view.findViewById(R.id.inputSleeveRoundThreeFourth);
        inputSleeveRoundFull = view.findViewById(R.id.inputSleeveRoundFull);
        inputPadPoint = view.findViewById(R.id.inputPadPoint);
        inputFrontNeck = view.findViewById(R.id.inputFrontNeck);
        inputBackNeck = view.findViewById(R.id.inputBackNeck);
        inputCollar = view.findViewById(R.id.inputCollar);
        inputShoulderToFloorLength = view.findViewById(R.id.inputShoulderToFloorLength);
        inputWaist = view.findViewById(R.id.inputWaist);
        inputHip = view.findViewById(R.id.inputHip);
        inputThigh = view.findViewById(R.id.inputThigh);
        inputKnee = view.findViewById(R.id.inputKnee);
        inputCalf = view.findViewById(R.id.inputCalf);
        inputMori = view.findViewById(R.id.inputMori);
        inputCrotch = view.findViewById(R.id.inputCrotch);
        inputWaistFloorLength = view.findViewById(R.id.inputWaistFloorLength);
        inputWaistFloorAnkle = view.findViewById(R.id.inputWaistFloorAnkle);
        spinnerFittingType = view.findViewById(R.id.spinnerFittingType);
        inputRemarks = view.findViewById(R.id.inputRemarks);

        // Opens the measurement-form date picker; its date is read from the field text at add to
        // cart.
        inputOnayaDeliveryDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnayaDeliveryDate(inputOnayaDeliveryDate);
            }
        });

        // Handled in onClick, which opens the three fitting types.
        spinnerFittingType.setOnClickListener(this);

        shareLayout = view.findViewById(R.id.shareLayout);
        btnWhatsAppShare = view.findViewById(R.id.btnWhatsAppShare);

        singleVariantLayout = view.findViewById(R.id.singleVariantLayout);
        txtSingleOption = view.findViewById(R.id.txtSingleOption);
        singleRecyclerView = view.findViewById(R.id.singleRecyclerView);
        // The adapter shares singleValueList, so updateSingleVarinat refills that list and
        // notifies instead of creating a new adapter.
        singleAdapter = new SingleVariantAdapter(mContext, singleValueList, session);
        singleRecyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        singleRecyclerView.setLayoutManager(layoutManager);
        singleRecyclerView.setItemAnimator(new DefaultItemAnimator());
        singleRecyclerView.setAdapter(singleAdapter);
        singleRecyclerView.setNestedScrollingEnabled(false);
        // Taps on the single-option row go through this touch listener rather than onClick; long
        // presses do nothing.
        singleRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mContext, singleRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {

                // position indexes singleValueList, which holds the values of optionValueList1 in
                // the same order, so its id is an option-one value id.
                variantOneId = singleValueList.get(position).getId();
                // The row is rebuilt first so the tapped value shows as selected before the lookup
                // returns.
                updateSingleVarinat();
                // Looks up the variant for the new option-one id together with the current option
                // two and three ids.
                getVariantInfo();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        mSimilarProductsSectionLayout = view.findViewById(R.id.similar_products_layout);
        mSimilarProductsRecyclerView = view.findViewById(R.id.similar_products_recycler_view);
        // The related products row scrolls sideways; its adapter is attached only when related
        // products arrive.
        mSimilarProductsRecyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mSimilarProductsRecyclerView.setLayoutManager(linearLayoutManager);
        mSimilarProductsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mSimilarProductsRecyclerView.setNestedScrollingEnabled(false);

        return view;
    }

    /**
     * Loads the product and rebuilds the whole page from it. The request names the product by
     * proId or by ProductDetailsActivity.pageSlug. On success the response sets proId, the option
     * lists, isAvailable, the main variant, prices and the visibility of each section. It must run
     * after onCreateView, because the response handler writes to the views bound there.
     */
    public void getProductDetails() {
        pDialog.setMessage("Please Wait");
        showDialog();
        // The measurement form stays hidden unless the main variant found below has a value named
        // custom.
        layoutOnayaForm.setVisibility(View.GONE);

        // Tag used to cancel the request
        String tag_string_req = "req_login";

        // POSTs form fields to mainUrl; the overridden getParams at the end supplies them.
        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Response: " + response.toString());
                // The progress dialog is closed before parsing, so it also closes when the JSON
                // turns out to be malformed.
                hideDialog();

                try {
                    // The reply is an envelope: response[0].status must be "1", then
                    // data[0].success must be true, before data[0].product is read. Any missing
                    // key throws JSONException and lands in the catch at the end.
                    JSONObject jObj = new JSONObject(response);
                    JSONArray responseArray = jObj.getJSONArray("response");
                    JSONObject responseObject = responseArray.getJSONObject(0);
                    String status = responseObject.getString("status");
                    if (status.equals("1")) {
                        JSONArray dataArray = jObj.getJSONArray("data");
                        JSONObject dataObject = dataArray.getJSONObject(0);
                        boolean success = dataObject.getBoolean("success");

                        if (success) {
                            // Every list is cleared only on success, so a success=false reply
                            // keeps the images, colors, add-ons and swatches the adapters show.
                            imagesList.clear();
                            colorsList.clear();
                            addOnList.clear();
                            gallaryList.clear();
                            swatchesAttributeList.clear();
                            videosList.clear();
                            singleValueList.clear();

                            // Parse Response
                            JSONObject productObject = dataObject.getJSONObject("product");
                            // get product addon values
                            JSONArray productAddonValueArray = productObject.getJSONArray("product_addon_values");
                            // Each add-on becomes an entry whose id is later parsed as a long in
                            // the add-on dialog.
                            for (int k = 0; k < productAddonValueArray.length(); k++) {
                                JSONObject productAddonValueObject = productAddonValueArray.getJSONObject(k);

                                Masters masters = new Masters();
                                masters.setId(productAddonValueObject.getString("id"));

                                // The label joins value and price; for example a value Box with
                                // price 20 shows as "Box @ 20".
                                masters.setName(productAddonValueObject.getString("addon_value") + " @ " + productAddonValueObject.getString("addon_price"));
                                addOnList.add(masters);
                            }

                            // proId is overwritten with the server's id. When the page was opened
                            // by seo_url with product_id "0", this gives the later variant, cart
                            // and wishlist requests a real product id.
                            proId = productObject.getString("id");
                            productUrl = productObject.getString("product_link_url");
                            // Read before the views below, and used later by add to cart and the
                            // gift section.
                            isGiftCard = productObject.getBoolean("is_gift_card");
                            // category name
                            txtCategoryName.setText(Html.fromHtml(productObject.getString("category_name")));
                            categoryId = productObject.getString("category_id");

                            // Product-level availability; when a main variant exists, its own
                            // value replaces this one below.
                            isAvailable = productObject.getBoolean("available");
                            if (isAvailable) {
                                btnAddToCart.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_rounded_accent));
                                btnAddToCart.setText("Add to Cart");
                            } else {
                                btnAddToCart.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_rounded_red));
                                btnAddToCart.setText("Sold Out");
                            }
                            // The server sends the string "1" for a wishlisted product; any other
                            // value counts as not wishlisted.
                            isWishList = productObject.getString("is_wishlist").equals("1");
                            if (isWishList) {
                                fabFavourite.setImageDrawable(getResources().getDrawable(R.drawable.baseline_favorite_black_18));
                            } else {
                                fabFavourite.setImageDrawable(getResources().getDrawable(R.drawable.baseline_favorite_border_black_18));
                            }

                            // Display Quantity
                            isDisplayQuantity = productObject.getBoolean("display_quantity");
                            // Any value other than the string "1" keeps the option pickers in use.
                            isSingleVariant = productObject.getString("is_single_variant").equals("1");
                            if (isDisplayQuantity) {
                                // Stock shows only when display is on and the quantity is above
                                // zero. For example quantity 5 shows "5 in Stock", while 0 or a
                                // negative value hides the row.
                                double quantity = productObject.getDouble("quantity");
                                if (quantity > 0) {
                                    txtStockCount.setText(productObject.getString("quantity") + " in Stock");
                                    layoutAvailability.setVisibility(View.VISIBLE);
                                } else {
                                    // INVISIBLE rather than GONE keeps the row's space, so the
                                    // layout does not shift.
                                    layoutAvailability.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                layoutAvailability.setVisibility(View.INVISIBLE);
                            }

                            // Only the first chart is used; its title and content are kept for the
                            // size chart tap.
                            JSONArray sizeChartArray = productObject.getJSONArray("product_size_charts");
                            if (sizeChartArray.length() > 0) {
                                JSONObject sizeChartObject = sizeChartArray.getJSONObject(0);
                                sizeTitle = sizeChartObject.getString("size_chart_name");
                                sizeContent = sizeChartObject.getString("size_chart_description");
                                layoutSizeChart.setVisibility(View.VISIBLE);
                            } else {
                                layoutSizeChart.setVisibility(View.INVISIBLE);
                            }

                            // reviews
                            JSONArray reviewArray = productObject.getJSONArray("product_review");
                            // The first review object holds the totals: the average rating and the
                            // review count.
                            if (reviewArray.length() > 0) {
                                layoutRatingReview.setVisibility(View.VISIBLE);
                                JSONObject reviewObject = reviewArray.getJSONObject(0);
                                txtRating.setText(reviewObject.getString("average_rating"));
                                txtReviews.setText(reviewObject.getString("total_review") + " reviews");
                            } else {
                                layoutRatingReview.setVisibility(View.INVISIBLE);
                            }

                            // The shared row is removed only when there is neither a chart nor a
                            // review; otherwise each empty part stays invisible in place.
                            if (reviewArray.length() < 1 && sizeChartArray.length() < 1) {
                                layoutSizeRatingReview.setVisibility(View.GONE);
                            }

                            // Product Images
                            JSONArray imagesArray = productObject.getJSONArray("product_images");
                            // Both lists grow in the same order, so a pager position is also the
                            // right index into the gallery list.
                            if (imagesArray.length() > 0) {
                                for (int i = 0; i < imagesArray.length(); i++) {
                                    JSONObject imagesObject = imagesArray.getJSONObject(i);
                                    Masters masters = new Masters();
                                    masters.setType("1");
                                    masters.setImgUrl(imagesObject.getString("big_image_url"));
                                    imagesList.add(masters);

                                    gallaryList.add(imagesObject.getString("big_image_url"));
                                }
                            }

                            // A new adapter is built on each load, since the lists were cleared
                            // and refilled above.
                            imageViewPagerAdapter = new ImageViewPagerAdapter(mContext, imagesList, false, true, true, new CustomItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // A tap opens the full-screen gallery with every image URL and
                                    // the tapped position as the starting page.
                                    Intent intent = new Intent(mContext, PhotoGalleryActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putStringArrayList("imageList", gallaryList);
                                    intent.putExtras(bundle);
                                    intent.putExtra("position", position);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                }
                            });

                            sliderViewPager.setAdapter(imageViewPagerAdapter);
                            // The indicator is bound after the adapter is set, so it sees the
                            // current page count.
                            wormDotsIndicator.setViewPager(sliderViewPager);

                            // Dots show only with more than one image; one image or none hides
                            // them.
                            if (imagesList.size() > 1) {
                                wormDotsIndicator.setVisibility(View.VISIBLE);
                            } else {
                                wormDotsIndicator.setVisibility(View.GONE);
                            }

                            // get product videos
                            String video_code = productObject.getString("video_code");
                            String video_code_1 = productObject.getString("video_code_1");
                            String video_code_2 = productObject.getString("video_code_2");
                            String video_code_3 = productObject.getString("video_code_3");

                            // The extra codes are only considered when the first code is present;
                            // with an empty first code the whole video section is hidden.
                            if (!video_code.isEmpty()) {
                                // Show Product Video
                                if (productObject.getString("video_type").equals("0")) {
                                    if (!video_code.isEmpty()) {
                                        Masters masters = new Masters();
                                        masters.setType("2");
                                        masters.setImgUrl(video_code);
                                        videosList.add(masters);
                                    }
                                    if (!video_code_1.isEmpty()) {
                                        Masters masters = new Masters();
                                        masters.setType("2");
                                        masters.setImgUrl(video_code_1);
                                        videosList.add(masters);
                                    }
                                    if (!video_code_2.isEmpty()) {
                                        Masters masters = new Masters();
                                        masters.setType("2");
                                        masters.setImgUrl(video_code_2);
                                        videosList.add(masters);
                                    }
                                    if (!video_code_3.isEmpty()) {
                                        Masters masters = new Masters();
                                        masters.setType("2");
                                        masters.setImgUrl(video_code_3);
                                        videosList.add(masters);
                                    }
                                } else if (productObject.getString("video_type").equals("1")) {
                                    if (!video_code.isEmpty()) {
                                        Masters masters = new Masters();
                                        masters.setType("3");
                                        masters.setImgUrl(video_code);
                                        videosList.add(masters);
                                    }
                                    if (!video_code_1.isEmpty()) {
                                        Masters masters = new Masters();
                                        masters.setType("3");
                                        masters.setImgUrl(video_code_1);
                                        videosList.add(masters);
                                    }
                                    if (!video_code_2.isEmpty()) {
                                        Masters masters = new Masters();
                                        masters.setType("3");
                                        masters.setImgUrl(video_code_2);
                                        videosList.add(masters);
                                    }
                                    if (!video_code_3.isEmpty()) {
                                        Masters masters = new Masters();
                                        masters.setType("3");
                                        masters.setImgUrl(video_code_3);
                                        videosList.add(masters);
                                    }
                                }

                                layoutVideo.setVisibility(View.VISIBLE);

                                // Video pages ignore taps; only image pages open the gallery.
                                videoViewPagerAdapter = new ImageViewPagerAdapter(mContext, videosList, false, true, true, new CustomItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {

                                    }
                                });

                                videoViewPager.setAdapter(videoViewPagerAdapter);
                                videowormDotsIndicator.setViewPager(videoViewPager);

                                if (videosList.size() > 1) {
                                    videowormDotsIndicator.setVisibility(View.VISIBLE);
                                } else {
                                    videowormDotsIndicator.setVisibility(View.GONE);
                                }

                            } else {
                                // Hide Product Video
                                layoutVideo.setVisibility(View.GONE);
                            }

                            // product name
                            txtProductName.setText(productObject.getString("product_name"));

                            // Store 27 never shows the SKU and variant count row; other stores
                            // show it when at least one of the two is present.
                            if (storeId.equals("27")) {
                                layoutSKUVariantCount.setVisibility(View.GONE);
                            } else {
                                String variantCount = productObject.getString("variant_count_text");
                                String sku = productObject.getString("sku");
                                // For example an empty count with SKU "A1" shows only "SKU: A1",
                                // and both empty removes the row.
                                if (variantCount.isEmpty() && sku.isEmpty()) {
                                    layoutSKUVariantCount.setVisibility(View.GONE);
                                } else {
                                    layoutSKUVariantCount.setVisibility(View.VISIBLE);

                                    if (sku.isEmpty()) {
                                        txtSKU.setVisibility(View.GONE);
                                    } else {
                                        txtSKU.setText("SKU: " + sku);
                                        txtSKU.setVisibility(View.VISIBLE);
                                    }

                                    if (variantCount.isEmpty()) {
                                        txtVariantCount.setVisibility(View.GONE);
                                    } else {
                                        txtVariantCount.setText(variantCount);
                                        txtVariantCount.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // product summary
                            String productsummary = productObject.getString("product_summary");

                            // An empty summary removes the text view rather than showing a blank
                            // line.
                            if (productsummary.isEmpty()) {
                                txtSummary.setVisibility(View.GONE);
                            } else {
                                txtSummary.setVisibility(View.VISIBLE);
                                // The summary goes through Html.fromHtml twice. The first pass
                                // turns entities such as &lt;p&gt; into markup, and the second
                                // renders that markup as styled text.
                                String data = String.valueOf(Html.fromHtml(productsummary));
                                txtSummary.setText(Html.fromHtml(data));
                            }

                            String productSummaryAppend = productObject.getString("product_summary_append");
                            if (productSummaryAppend.isEmpty()) {
                                txtSummaryBelowQty.setVisibility(View.GONE);
                            } else {
                                txtSummaryBelowQty.setVisibility(View.VISIBLE);
                                try {
                                    // Reinterprets the text: its chars are turned back into
                                    // Latin-1 bytes and those bytes are decoded as UTF-8. This
                                    // repairs UTF-8 text that was read as Latin-1, so "cafÃ©"
                                    // becomes "café"; any char outside Latin-1 turns into '?' on
                                    // the way.
                                    productSummaryAppend = new String(productSummaryAppend.getBytes("ISO-8859-1"), "UTF-8");
                                    // The wrapper sets a small grey font, lets images shrink to
                                    // the view width and hides links before the web view renders
                                    // it.
                                    String htmlString = "<style>body { padding: 0 !important; margin: 0 !important; font-size: 12px; font-family: 'Futura'; color:#757575;}img{display: inline;height: auto;max-width: 100%;}a{display:none !important}</style><body>" + productSummaryAppend + "</body>";
                                    loadWebView(txtSummaryBelowQty, htmlString);
                                } catch (UnsupportedEncodingException e) {
                                    // ISO-8859-1 and UTF-8 are charsets every Java platform must
                                    // support, so this branch is not reached in practice.
                                    e.printStackTrace();
                                }
                            }

                            // product shipping days
                            estimatedShippingDays = productObject.getString("estimated_shipping_days");
                            // "0" hides the row; any other string is shown as is, for example "3"
                            // gives "Ships in 3 business days".
                            if (estimatedShippingDays.equals("0")) {
                                layoutShippingDays.setVisibility(View.GONE);
                            } else {
                                layoutShippingDays.setVisibility(View.VISIBLE);
                                txtShippingDays.setText("Ships in " + estimatedShippingDays + " business days");
                            }

                            // product price
                            if (Float.parseFloat(productObject.getString("discount_price")) > 0) {
                                txtAmount.setVisibility(View.VISIBLE);
                                txtAmount.setText(productObject.getString("product_price"));
                                // The strike flag is added to the existing paint flags with a
                                // bitwise OR, so the other flags on the text stay.
                                txtAmount.setPaintFlags(txtAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            } else {
                                txtAmount.setVisibility(View.GONE);
                            }

                            // For example currency code USD and net price 12.50 show "USD 12.50";
                            // the analytics events parse this exact form.
                            txtNetAmount.setText(session.getCurrencyCode() + " " + productObject.getString("net_price"));

                            // product color variants
                            JSONArray productColorVariantsArray = productObject.getJSONArray("product_color_variants");
                            // Each color variant is a separate product id; its thumbnail, name and
                            // color code go to the color grid.
                            if (productColorVariantsArray.length() > 0) {
                                colorsLayout.setVisibility(View.VISIBLE);
                                for (int j = 0; j < productColorVariantsArray.length(); j++) {
                                    JSONObject productColorVariantsObject = productColorVariantsArray.getJSONObject(j);
                                    Masters masters = new Masters();
                                    masters.setId(productColorVariantsObject.getString("id"));
                                    masters.setName(productColorVariantsObject.getString("product_name"));
                                    masters.setColorCode(productColorVariantsObject.getString("color_code"));
                                    masters.setImgUrl(productColorVariantsObject.getString("thumb_image_url"));

                                    // The entry whose id equals the just-loaded proId is the
                                    // current product and is marked selected.
                                    if (proId.equals(productColorVariantsObject.getString("id"))) {
                                        masters.setSelected(true);
                                    } else {
                                        masters.setSelected(false);
                                    }
                                    colorsList.add(masters);
                                }
                                // The adapter holds colorsList itself, so a notify is enough to
                                // redraw it.
                                colorsAdapter.notifyDataSetChanged();
                            } else {
                                colorsLayout.setVisibility(View.GONE);
                            }

                            // Option names are set even for options with no values; those rows are
                            // hidden below.
                            txtVariantOneName.setText(Html.fromHtml(productObject.getString("option_name_1")));
                            txtVariantTwoName.setText(Html.fromHtml(productObject.getString("option_name_2")));
                            txtVariantThreeName.setText(Html.fromHtml(productObject.getString("option_name_3")));

                            // product option values 1
                            optionValueList1.clear();
                            // Each option list is cleared and refilled. Value names are decoded
                            // from HTML into plain strings, because the picker shows them and
                            // matches picks by name.
                            JSONArray optionValuesArray1 = productObject.getJSONArray("option_values_1");
                            if (optionValuesArray1.length() > 0) {
                                for (int j = 0; j < optionValuesArray1.length(); j++) {
                                    JSONObject optionValueObject = optionValuesArray1.getJSONObject(j);
                                    Masters masters = new Masters();
                                    masters.setId(optionValueObject.getString("id"));
                                    masters.setName(String.valueOf(Html.fromHtml(optionValueObject.getString("option_value_name"))));
                                    optionValueList1.add(masters);
                                }
                                layoutVariantOne.setVisibility(View.VISIBLE);
                            } else {
                                layoutVariantOne.setVisibility(View.GONE);
                            }

                            // product option values 2
                            optionValueList2.clear();
                            JSONArray optionValuesArray2 = productObject.getJSONArray("option_values_2");
                            if (optionValuesArray2.length() > 0) {
                                for (int j = 0; j < optionValuesArray2.length(); j++) {
                                    JSONObject optionValueObject = optionValuesArray2.getJSONObject(j);
                                    Masters masters = new Masters();
                                    masters.setId(optionValueObject.getString("id"));
                                    masters.setName(String.valueOf(Html.fromHtml(optionValueObject.getString("option_value_name"))));
                                    optionValueList2.add(masters);
                                }
                                layoutVariantTwo.setVisibility(View.VISIBLE);
                            } else {
                                layoutVariantTwo.setVisibility(View.GONE);
                            }

                            // product option values 3
                            optionValueList3.clear();
                            JSONArray optionValuesArray3 = productObject.getJSONArray("option_values_3");
                            if (optionValuesArray3.length() > 0) {
                                for (int j = 0; j < optionValuesArray3.length(); j++) {
                                    JSONObject optionValueObject = optionValuesArray3.getJSONObject(j);
                                    Masters masters = new Masters();
                                    masters.setId(optionValueObject.getString("id"));
                                    masters.setName(String.valueOf(Html.fromHtml(optionValueObject.getString("option_value_name"))));
                                    optionValueList3.add(masters);
                                }
                                layoutVariantThree.setVisibility(View.VISIBLE);
                            } else {
                                layoutVariantThree.setVisibility(View.GONE);
                            }

                            // The picker block shows when any of the three options has values;
                            // each option row was already shown or hidden on its own above.
                            if (optionValueList1.size() > 0 || optionValueList2.size() > 0 || optionValueList3.size() > 0) {
                                layoutVariant.setVisibility(View.VISIBLE);

                                // product option values
                                JSONArray optionValuesArray = productObject.getJSONArray("product_option_values");
                                // Each entry is one variant, a combination of up to three option
                                // value ids.
                                if (optionValuesArray.length() > 0) {
                                    // Select the variant marked as main
                                    for (int a = 0; a < optionValuesArray.length(); a++) {
                                        JSONObject optionValueObject = optionValuesArray.getJSONObject(a);
                                        // Store 27 never preselects. Every pass clears the three
                                        // picker fields and greys the button with a prompt for
                                        // option one, for example "Select Size" when option one is
                                        // named Size. isAvailable keeps the product-level value
                                        // here.
                                        if (storeId.equals("27")) {
                                            spinnerVariantOne.setText("");
                                            spinnerVariantTwo.setText("");
                                            spinnerVariantThree.setText("");

                                            btnAddToCart.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_rounded_grey));
                                            btnAddToCart.setText("Select " + txtVariantOneName.getText().toString());
                                        } else {
                                            // Only variants flagged show_as_main are applied. If
                                            // several are flagged, the last one in the array wins,
                                            // since each overwrites the ids, texts and
                                            // availability.
                                            if (optionValueObject.getString("show_as_main").equals("1")) {
                                                isAvailable = optionValueObject.getBoolean("available");
                                                variantId = optionValueObject.getString("id");
                                                variantOneId = optionValueObject.getString("option_value_id_1");
                                                variantTwoId = optionValueObject.getString("option_value_id_2");
                                                variantThreeId = optionValueObject.getString("option_value_id_3");

                                                spinnerVariantOne.setText(Html.fromHtml(optionValueObject.getString("option_value_name_1")));
                                                spinnerVariantTwo.setText(Html.fromHtml(optionValueObject.getString("option_value_name_2")));
                                                spinnerVariantThree.setText(Html.fromHtml(optionValueObject.getString("option_value_name_3")));

                                                // Stock follows the main variant's quantity under
                                                // the same rules as the product quantity above.
                                                if (isDisplayQuantity) {
                                                    double quantity = optionValueObject.getDouble("quantity");
                                                    if (quantity > 0) {
                                                        txtStockCount.setText(optionValueObject.getString("quantity") + " in Stock");
                                                        layoutAvailability.setVisibility(View.VISIBLE);
                                                    } else {
                                                        layoutAvailability.setVisibility(View.INVISIBLE);
                                                    }
                                                } else {
                                                    layoutAvailability.setVisibility(View.INVISIBLE);
                                                }
                                                // The SKU text is replaced with the variant's SKU
                                                // even when the SKU row was hidden above.
                                                txtSKU.setText("SKU: " + optionValueObject.getString("sku"));
                                                if (isAvailable) {
                                                    btnAddToCart.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_rounded_accent));
                                                    btnAddToCart.setText("Add to Cart");
                                                } else {
                                                    btnAddToCart.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_rounded_red));
                                                    btnAddToCart.setText("Sold Out");
                                                }

                                                // For stores 3386 and 4, a main variant with an
                                                // option value reading custom, ignoring case and
                                                // surrounding spaces, opens the measurement form.
                                                // For example " Custom " matches.
                                                if (storeId.equals("3386") || storeId.equals("4")) {
                                                    if (spinnerVariantOne.getText().toString().trim().equalsIgnoreCase("custom") || spinnerVariantTwo.getText().toString().trim().equalsIgnoreCase("custom") || spinnerVariantThree.getText().toString().trim().equalsIgnoreCase("custom")) {
                                                        layoutOnayaForm.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                layoutVariant.setVisibility(View.GONE);
                            }

                            // Single Variant
                            if (isSingleVariant) {
                                layoutVariant.setVisibility(View.GONE);
                                if (optionValueList1.size() > 0) {
                                    txtSingleOption.setText(txtVariantOneName.getText().toString());
                                    // variantOneId is reset to "0" after the main variant set it,
                                    // so no value starts selected and add to cart asks for a pick
                                    // first. variantId keeps the main variant's id until a lookup
                                    // replaces it.
                                    variantOneId = "0";
                                    updateSingleVarinat();
                                    singleVariantLayout.setVisibility(View.VISIBLE);
                                } else {
                                    // Without option-one values the row has nothing to offer and
                                    // stays hidden.
                                    singleVariantLayout.setVisibility(View.GONE);
                                }
                            } else {
                                singleVariantLayout.setVisibility(View.GONE);
                            }

                            String spendPoints = productObject.getString("spend_reward_points");
                            String earnedPoints = productObject.getString("earn_reward_points");
                            // Points are compared as strings, so only the exact text "0" means
                            // none. Both "0" hides the block; a single "0" leaves its half
                            // invisible so the other half keeps its place.
                            if (spendPoints.equals("0") && earnedPoints.equals("0")) {
                                pointsLayout.setVisibility(View.GONE);
                            } else {
                                pointsLayout.setVisibility(View.VISIBLE);
                                if (spendPoints.equals("0")) {
                                    spendLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    spendLayout.setVisibility(View.VISIBLE);
                                    txtPricePoints.setText(spendPoints);
                                }

                                if (earnedPoints.equals("0")) {
                                    earnedLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    earnedLayout.setVisibility(View.VISIBLE);
                                    txtEarnedPoints.setText(earnedPoints);
                                }
                            }

                            // product description
                            if (productObject.getString("product_description").isEmpty() && productObject.getString("product_description_append").isEmpty()) {
                                descriptionLayout.setVisibility(View.GONE);
                            } else {
                                descriptionLayout.setVisibility(View.VISIBLE);
                                // description is a public field and keeps the repaired text after
                                // this block.
                                description = "";
                                String description_append;
                                try {
                                    // Same Latin-1 to UTF-8 repair as the summary, applied to both
                                    // parts.
                                    description = new String(productObject.getString("product_description").getBytes("ISO-8859-1"), "UTF-8");
                                    description_append = new String(productObject.getString("product_description_append").getBytes("ISO-8859-1"), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    description_append = "";
                                }
                                // Base style: the same body rules as the summary plus a bordered
                                // two-column layout for div-based spec tables, whose first cell is
                                // bold, shaded and half the row wide.
                                String style = "<style>body { padding: 0 !important; margin: 0 !important; font-size: 12px !important; font-family: 'Futura'; color:#757575;} img{display: inline;height: auto;max-width: 100%;} a{display:none !important }\n" +
                                        ".desc-table { border-left:solid 1px #ccc; border-top:solid 1px #ccc; display: table;width: 100%;}\n" +
                                        ".tab-row { display: table-row;}\n" +
                                        ".tab-row .tab-cell { display: table-cell;border-bottom:solid 1px #ccc; border-right: solid 1px #ccc; padding:0.4em;}\n" +
                                        ".tab-row div.tab-cell:first-child.tab-cell {width:50%;}\n" +
                                        ".tab-row div.tab-cell:first-child { font-weight: bold;background-color: #f8f8f8;}</style>";

                                // Store 2881 gets the base rules followed by more table rules and
                                // a third block. Later style blocks win over earlier ones with
                                // equal selector strength, so the last block's colors and spacing
                                // apply.
                                if (storeId.equals("2881")) {
                                    String style1 = "<style>.desc-table { display: table;}" +
                                            "        .tab-heading, .tab-row { display: table-row;}" +
                                            "        .tab-heading { display: table-row-group;}" +
                                            "        .tab-row .tab-cell, .tab-heading .tab-cell { display: table-cell;padding:0.4em;}" +
                                            "        .tab-heading div.tab-cell:first-child, .tab-row div.tab-cell:first-child.tab-cell { width: 200px;}" +
                                            "        .tab-heading .tab-cell, .tab-row div.tab-cell:first-child { font-weight: bold;background-color: #f8f8f8;}" +
                                            "        @media only screen and (max-width:480px){" +
                                            "            .desc-table,.tab-heading, .tab-row, .tab-row .tab-cell, .tab-heading .tab-cell { display: block; width: 100%;}" +
                                            "            .tab-row div.tab-cell:first-child.tab-cell, .tab-row .tab-cell {width:auto; border-bottom: none;}" +
                                            "            .tab-heading .tab-cell, .tab-heading div.tab-cell:first-child, .tab-row div.tab-cell { padding:0.5em; width:auto;}" +
                                            "            .tab-heading, .tab-heading .tab-cell, .tab-heading div.tab-cell:first-child {display:flex; width:100%;}" +
                                            "        }</style>";
                                    style = "<style>body { padding: 0 !important; margin: 0 !important; font-size: 12px !important; font-family: 'Futura'; color:#757575;} img{display: inline;height: auto;max-width: 100%;} a{display:none !important }\n" +
                                            ".desc-table { border-left:solid 1px #ccc; border-top:solid 1px #ccc; display: table;width: 100%;}\n" +
                                            ".tab-row { display: table-row;}\n" +
                                            ".tab-row .tab-cell { display: table-cell;border-bottom:solid 1px #ccc; border-right: solid 1px #ccc; padding:0.4em;}\n" +
                                            ".tab-row div.tab-cell:first-child.tab-cell {width:50%;}\n" +
                                            ".tab-row div.tab-cell:first-child { font-weight: bold;background-color: #f8f8f8;}</style>" + style1;

                                    // This block drops the first-cell shading and colors the
                                    // cells; below 767 px wide it makes each cell an inline block
                                    // half the row wide.
                                    style = style + "<style>\n" +
                                            ".desc-table {width: 100%;font-size: 12px;}\n" +
                                            ".desc-table .tab-heading {line-height: 2.5; font-weight:bold;letter-spacing: 2px;}\n" +
                                            ".tab-row .tab-cell, .tab-heading .tab-cell {\n" +
                                            "color: #4476b2;\n" +
                                            "padding: .2em;\n" +
                                            "}\n" +
                                            ".tab-heading .tab-cell, .tab-row div.tab-cell:first-child {background:none; font-weight: normal;}\n" +
                                            ".tab-row div.tab-cell:first-child {padding-left: 0;}\n" +
                                            "\n" +
                                            "@media (max-width: 767px) { \n" +
                                            "\n" +
                                            ".tab-row div.tab-cell:first-child.tab-cell, .tab-row .tab-cell {\n" +
                                            "display: inline-block;\n" +
                                            "width: 50%;\n" +
                                            "}\n" +
                                            "}\n" +
                                            "</style>";
                                }

                                // Store 2868 only adds a table font size on top of whichever style
                                // was built.
                                if (storeId.equals("2868")) {
                                    style = style + "<style>table { font-size: 12px;}</style>";
                                }
                                // The repaired description and its appended part are joined inside
                                // one body, after all style blocks.
                                String htmlString = style + "<body>" + description + description_append + "</body>";
                                loadWebView(txtDescription, htmlString);
                            }

                            // Price visibility in order: a hide-price setting removes the prices
                            // and the bottom bar; with show-after-login only logged-in users see
                            // them; otherwise they show.
                            if (session.isHidePrice()) { // Hide Price if set
                                bottomLayout.setVisibility(View.GONE);
                                txtNetAmount.setVisibility(View.GONE);
                                txtAmount.setVisibility(View.GONE);
                            } else {
                                if (session.isShowPriceAfterLogin()) {
                                    if (session.isLoggedIn()) {
                                        bottomLayout.setVisibility(View.VISIBLE);
                                        txtNetAmount.setVisibility(View.VISIBLE);
                                        // txtAmount keeps what the discount check set, so a
                                        // product without a discount still shows no struck price.
                                        if (txtAmount.getVisibility() == View.VISIBLE) {
                                            txtAmount.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        bottomLayout.setVisibility(View.GONE);
                                        txtNetAmount.setVisibility(View.GONE);
                                        txtAmount.setVisibility(View.GONE);
                                    }
                                } else {
                                    bottomLayout.setVisibility(View.VISIBLE);
                                    txtNetAmount.setVisibility(View.VISIBLE);
                                    if (txtAmount.getVisibility() == View.VISIBLE) {
                                        txtAmount.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // Gift cards hide the quantity and stock row, the pincode check and
                            // the points, and show the recipient fields that add to cart checks.
                            if (isGiftCard) { // If Product is Gift Card
                                layoutAvailabilityQty.setVisibility(View.GONE);
                                checkDeliveryLayout.setVisibility(View.GONE);
                                pointsLayout.setVisibility(View.GONE);
                                layoutGiftInfo.setVisibility(View.VISIBLE);
                            } else {
                                layoutGiftInfo.setVisibility(View.GONE);
                            }

                            // Attributes become swatch groups; the adapter is created fresh on
                            // each load with the rebuilt list.
                            JSONArray swatchesArray = productObject.getJSONArray("product_attributes");
                            if (swatchesArray.length() > 0) {
                                swatchesLayout.setVisibility(View.VISIBLE);

                                for (int i = 0; i < swatchesArray.length(); i++) {
                                    JSONObject swatchesColorObject = swatchesArray.getJSONObject(i);
                                    SwatchesAttribute swatchesAttribute = new SwatchesAttribute();
                                    swatchesAttribute.setId(swatchesColorObject.getString("attribute_id"));
                                    swatchesAttribute.setTitle(swatchesColorObject.getString("attribute_name"));
                                    swatchesAttribute.setDescription(swatchesColorObject.getString("attribute_description"));
                                    ArrayList<Swatches> swatchesList = new ArrayList<>();

                                    JSONArray AttributeValues = swatchesColorObject.getJSONArray("product_attribute_values");
                                    // An attribute without values is not added, so no empty group
                                    // is shown.
                                    if (AttributeValues.length() > 0) {
                                        for (int j = 0; j < AttributeValues.length(); j++) {
                                            JSONObject swtachObject = AttributeValues.getJSONObject(j);
                                            Swatches swatches = new Swatches();
                                            swatches.setId(swtachObject.getString("attribute_value_id"));
                                            swatches.setImgUrl(swtachObject.getString("attribute_thumb_image"));
                                            swatches.setBigImgUrl(swtachObject.getString("attribute_big_image"));
                                            swatches.setName(swtachObject.getString("attribute_value_name"));
                                            // Every swatch starts unchecked on each load.
                                            swatches.setChecked(false);
                                            swatches.setDescription(swtachObject.getString("attribute_value_description"));
                                            swatches.setDisplayCheckbox(swtachObject.getBoolean("is_checkbox"));
                                            swatches.setProductId(swtachObject.getString("product_id"));
                                            swatchesList.add(swatches);
                                        }
                                        swatchesAttribute.setSwatchesList(swatchesList);
                                        swatchesAttributeList.add(swatchesAttribute);
                                    }
                                }

                                // The adapter receives the endpoint, store values, token, db and
                                // session along with the list.
                                swtachesAttributeAdapter = new SwatchesAttributeAdapter(mContext, swatchesAttributeList, mainUrl, domain, webUrl, storeId, token, db, session);

                                RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(mContext.getApplicationContext());
                                swatchesRecyclerView.setLayoutManager(linearLayoutManager);
                                swatchesRecyclerView.setItemAnimator(new DefaultItemAnimator());
                                swatchesRecyclerView.setAdapter(swtachesAttributeAdapter);
                                swatchesRecyclerView.setNestedScrollingEnabled(false);
                                swatchesLayout.setVisibility(View.VISIBLE);
                            } else {
                                swatchesLayout.setVisibility(View.GONE);
                            }

                            // Google Analytics
                            googleProductDetailEvent();

                            // The product-view event just above reads SKU, name, category and net
                            // price back from the views, so it runs only after they are all set.
                            // Related products are parsed last, so a JSONException there leaves
                            // the page filled and only shows the error toast.
                            JSONArray relatedProductArray = productObject.getJSONArray("related_products");
                            parseAndUpdateRelatedProducts(relatedProductArray);
                        } else {
                            // success false shows the server message, and the earlier page content
                            // stays because the lists were not cleared.
                            String message = dataObject.getString("message");
                            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // An envelope status other than "1" carries its text in errormsg.
                        String message = responseObject.getString("errormsg");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A missing or mistyped key stops parsing at that point; views set before it
                    // keep their new values.
                    e.printStackTrace();
                    Toast.makeText(mContext, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure the dialog closes and Volley's error text is shown.
                hideDialog();
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Built when Volley sends the request, so it reads proId, pageSlug and the session
                // values at that moment.
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "product");
                params.put("action", "get_by_id");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                // An empty pageSlug means the page is opened by id. Otherwise it is opened by SEO
                // slug with product_id "0", and the response supplies the real id.
                if (ProductDetailsActivity.pageSlug.isEmpty()) {
                    params.put("seo_url", "");
                    params.put("product_id", proId);
                } else {
                    params.put("seo_url", ProductDetailsActivity.pageSlug);
                    params.put("product_id", "0");
                }
                params.put("language_id", session.getLanguageId());
                params.put("customer_id", customerId);
                params.put("currency_id", session.getCurrencyId());
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                // Log without credentials
                Map<String, String> logParams = new HashMap<String, String>(params);
                // The logged copy drops app_token, so the token never reaches the log.
                logParams.remove("app_token");
                Log.d(TAG, logParams.toString());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Builds Product entries with their variants from the related products array and hands them to
     * mRelatedProductAdapter.
     */
    private void parseAndUpdateRelatedProducts(JSONArray jsonArray) throws JSONException {
        // null or empty hides the whole related section and leaves the adapter untouched.
        if (jsonArray == null || jsonArray.length() <= 0) {
            mSimilarProductsSectionLayout.setVisibility(View.GONE);
            return;
        }

        ArrayList<Product> productArrayList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject gmObj = jsonArray.getJSONObject(i);
            Product p = new Product();
            p.setId(gmObj.getString("id"));
            p.setName(gmObj.getString("product_name"));
            p.setImgUrl(gmObj.getString("medium_image_url"));
            p.setPrice(gmObj.getString("product_price"));
            p.setDiscount(gmObj.getString("discount_price"));
            p.setVariantInfo(gmObj.getString("variant_count_text"));
            Log.d(TAG + "pp", gmObj.getString("product_price"));
            Log.d(TAG + "pi", gmObj.getString("id"));
            // The percent is discount times 100 over price, to two decimals in the default locale.
            // For example discount 150 on price 600 gives "25.00", or "25,00" where the locale
            // uses a decimal comma.
            if (gmObj.getDouble("discount_price") > 0) {
                p.setDiscountPercent(String.format(Locale.getDefault(), "%.2f", (gmObj.getDouble("discount_price") * 100) / gmObj.getDouble("product_price")));
            } else {
                p.setDiscountPercent("");
            }
            p.setNetprice(gmObj.getString("net_price"));
            // The label is overwritten in order, so the last true flag wins: sold out, then
            // popular, then new, then the custom tag. For example a product both sold out and new
            // is labelled "New".
            p.setLabel("");
            if (gmObj.getString("is_out_of_stock").equals("1")) {
                p.setLabel("Sold Out");
            }
            if (gmObj.getString("is_popular").equals("1")) {
                p.setLabel("Popular");
            }
            if (gmObj.getString("is_new").equals("1")) {
                p.setLabel("New");
            }
            if (gmObj.getString("is_custom_field_enabled").equals("1")) {
                p.setLabel(gmObj.getString("custom_tag"));
            }
            p.setVariantId(gmObj.getString("product_varient_id"));
            p.setGiftCard(gmObj.getBoolean("is_gift_card"));

            ArrayList<Variant> variants = new ArrayList<>();
            // Each option value is a variant of the related product with its own prices.
            JSONArray optionValuesArray = gmObj.getJSONArray("option_value");
            for (int j = 0; j < optionValuesArray.length(); j++) {
                JSONObject optionValueObject = optionValuesArray.getJSONObject(j);

                Variant variant = new Variant();
                variant.setId(optionValueObject.getString("id"));
                variant.setName(optionValueObject.getString("name"));
                variant.setPrice(optionValueObject.getString("product_price"));
                variant.setDiscount(optionValueObject.getString("discount_price"));
                // getInt applies integer division here, so the percent is truncated, unlike the
                // two-decimal value for the product above. For example, discount 333 on price 1000
                // gives 33300 / 1000 = "33". A price below 1 gives no percent, as there is nothing
                // to divide by.
                if (optionValueObject.getInt("discount_price") > 0 && optionValueObject.getInt("product_price") > 0) {
                    variant.setDiscountPercent(String.valueOf((optionValueObject.getInt("discount_price") * 100) / optionValueObject.getInt("product_price")));
                } else {
                    variant.setDiscountPercent("");
                }
                variant.setNetprice(optionValueObject.getString("net_price"));
                if (optionValueObject.getString("show_as_main").equals("1")) {
                    variant.setMain(true);
                } else {
                    variant.setMain(false);
                }
                // The main variant's name becomes the product's selected value; if several are
                // main, the last one is kept.
                if (variant.isMain()) {
                    p.setSelectedVariantValue(optionValueObject.getString("name"));
                }
                variants.add(variant);
            }
            p.setVariantName(gmObj.getString("option_name"));
            p.setVariantList(variants);
            productArrayList.add(p);
        }

        // The list is handed over first and the adapter attached after, so the row shows the new
        // items.
        mSimilarProductsSectionLayout.setVisibility(View.VISIBLE);
        mRelatedProductAdapter.dataSetChanged(productArrayList);
        mSimilarProductsRecyclerView.setAdapter(mRelatedProductAdapter);
    }

    /**
     * Rebuilds singleValueList from optionValueList1, marking the value whose id equals
     * variantOneId. With variantOneId "0" no value is marked, unless a value's id is itself "0".
     */
    private void updateSingleVarinat() {
        singleValueList.clear();
        for (int j = 0; j < optionValueList1.size(); j++) {
            Masters masters = new Masters();
            Masters optionValueObject = optionValueList1.get(j);
            masters.setId(optionValueObject.getId());
            masters.setName(optionValueObject.getName());
            if (variantOneId.equals(optionValueObject.getId())) {
                masters.setSelected(true);
            } else {
                masters.setSelected(false);
            }
            singleValueList.add(masters);
        }
        // The adapter shares this list, so a notify redraws the new selection.
        singleAdapter.notifyDataSetChanged();
    }

    /**
     * Dispatches every click registered with this fragment by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgAdd) {
            // No upper bound is applied; each tap adds one, so "3" becomes "4".
            int qty = Integer.parseInt(txtQty.getText().toString().trim());
            ++qty;
            txtQty.setText(String.valueOf(qty));
        } else if (id == R.id.imgRemove) {
            int qty = Integer.parseInt(txtQty.getText().toString().trim());
            // Quantity never drops below 1: at "1" the tap is ignored, while "3" becomes "2".
            if (qty < 2) {
                return;
            }
            --qty;
            txtQty.setText(String.valueOf(qty));
        } else if (id == R.id.layoutSizeChart) {
            Intent intentSize = new Intent(mContext, WebViewActivity.class);
            intentSize.putExtra("title", sizeTitle);
            intentSize.putExtra("content", sizeContent);
            startActivity(intentSize);
            getActivity().overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
        } else if (id == R.id.spinnerVariantOne) {
            // Each picker passes its own value list, field and option number; the number decides
            // which variant id the pick updates.
            showVariantSpinner(optionValueList1, spinnerVariantOne, 1);
        } else if (id == R.id.spinnerVariantTwo) {
            showVariantSpinner(optionValueList2, spinnerVariantTwo, 2);
        } else if (id == R.id.spinnerVariantThree) {
            showVariantSpinner(optionValueList3, spinnerVariantThree, 3);
        } else if (id == R.id.btnShare) {
            // Sends the URL through a plain text send intent; an empty productUrl makes the tap do
            // nothing.
            if (!productUrl.isEmpty()) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, productUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        } else if (id == R.id.btnAddToCart) {
            // Availability comes from the last product load or variant lookup; while it is false
            // no cart request is sent.
            if (isAvailable) {
                if (isGiftCard) {
                    String recipientName = inputRecipientName.getText().toString().trim();
                    String recipientEmail = inputRecipientEmail.getText().toString().trim();
                    String giftMessage = inputGiftMessage.getText().toString().trim();

                    // Gift fields are checked in order, and the first empty one gets focus and a
                    // message. The request is sent only when all four are set.
                    if (recipientName.isEmpty()) {
                        toastManager.showInfoMessage("Please enter Recipient's Full Name");
                        inputRecipientName.requestFocus();
                        return;
                    } else if (recipientEmail.isEmpty()) {
                        toastManager.showInfoMessage("Please enter Recipient's Email Address");
                        inputRecipientEmail.requestFocus();
                        return;
                    } else if (giftMessage.isEmpty()) {
                        toastManager.showInfoMessage("Please enter Gift Message");
                        inputGiftMessage.requestFocus();
                        return;
                    } else if (deliveryDate.isEmpty()) {
                        toastManager.showInfoMessage("Please select Delivery Date");
                        inputDeliveryDate.requestFocus();
                        return;
                    } else {
                        // Gift cards always go to the cart as quantity 1, whatever txtQty shows.
                        addProductToCart("1");
                    }
                } else {
                    // With single-variant values present and none picked, add to cart stops and
                    // names the option to pick, for example "Please select a Size".
                    if (singleValueList.size() > 0 && variantOneId.equals("0")) {
                        Toast.makeText(mContext, "Please select a " + txtSingleOption.getText().toString(), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        addProductToCart(txtQty.getText().toString().trim());
                    }
                }

                // Logged once the request is queued, before the server answers; the returns above
                // skip it.
                logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART);
            } else {
                // Store 27 first names the first option whose list has values but whose field is
                // still empty; only when all are filled does it report the product as unavailable.
                if (storeId.equals("27")) {
                    if (optionValueList1.size() > 0 && spinnerVariantOne.getText().toString().isEmpty()) {
                        Toast.makeText(mContext, "Select " + txtVariantOneName.getText().toString(), Toast.LENGTH_LONG).show();
                        return;
                    } else if (optionValueList2.size() > 0 && spinnerVariantTwo.getText().toString().isEmpty()) {
                        Toast.makeText(mContext, "Select " + txtVariantTwoName.getText().toString(), Toast.LENGTH_LONG).show();
                        return;
                    } else if (optionValueList3.size() > 0 && spinnerVariantThree.getText().toString().isEmpty()) {
                        Toast.makeText(mContext, "Select " + txtVariantThreeName.getText().toString(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(mContext, "Product is not available right now, Please try later", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, "Product is not available right now, Please try later", Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.fabFavourite) {
            // The current wishlist flag decides the call; the flag itself only flips when the
            // server confirms.
            if (isWishList) {
                removeFavourite();
            } else {
                addFavourite();
            }
        } else if (id == R.id.btnCheckPinCode) {
            // The previous result is hidden before a new check, so an old answer is not shown
            // beside a new pincode.
            txtPincodeResult.setVisibility(View.GONE);
            // Only emptiness is checked here; the server decides whether the pincode is served.
            if (inputPincode.getText().toString().isEmpty()) {
                toastManager.showInfoMessage("Please enter a valid pincode");
            } else {
                checkDeliveryPincode();
            }
        } else if (id == R.id.spinnerFittingType) {
            showFittingTypeSpinner(fittingTypeList, spinnerFittingType);
        }
    }

    /**
     * Opens a searchable list of the given option's value names. A pick writes the name into the
     * field, stores its id in the option slot given by type, shows or hides the measurement form,
     * then asks the server for the matching variant.
     */
    private void showVariantSpinner(final ArrayList<Masters> arrayList, final EditText inputValue, final int type) {
        final ArrayList<String> lables = new ArrayList<>();
        for (int i = 0; i < arrayList.size(); i++) {
            lables.add(arrayList.get(i).getName());
        }
        final SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(lables);
        searchableListDialog.setTitle("Select Option Value");
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {

                // The keyboard is closed, since the pick field may have taken focus.
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputValue.getWindowToken(), 0);

                // The item is matched back by name with indexOf, so if two values share a name,
                // the first one's id is used.
                int index = lables.indexOf(item);
                inputValue.setText(arrayList.get(index).getName());

                // type 1, 2 or 3 selects which option id changes; any other value changes none.
                switch (type) {
                    case 1:
                        variantOneId = arrayList.get(index).getId();
                        break;
                    case 2:
                        variantTwoId = arrayList.get(index).getId();
                        break;
                    case 3:
                        variantThreeId = arrayList.get(index).getId();
                        break;
                    default:
                        break;
                }

                // The form follows all three fields, so choosing a non-custom value after a custom
                // one hides it again; stores other than 3386 and 4 never show it here.
                if (storeId.equals("3386") || storeId.equals("4")) {
                    if (spinnerVariantOne.getText().toString().trim().equalsIgnoreCase("custom") || spinnerVariantTwo.getText().toString().trim().equalsIgnoreCase("custom") || spinnerVariantThree.getText().toString().trim().equalsIgnoreCase("custom")) {
                        layoutOnayaForm.setVisibility(View.VISIBLE);
                    } else {
                        layoutOnayaForm.setVisibility(View.GONE);
                    }
                } else {
                    layoutOnayaForm.setVisibility(View.GONE);
                }
                // Sends all three current option ids, so earlier picks on other options stay part
                // of the lookup.
                getVariantInfo();
            }
        });
        // Shown through the activity's platform fragment manager, tagged with TAG.
        searchableListDialog.show(getActivity().getFragmentManager(), TAG);
    }

    /**
     * Same searchable list for the fitting types. A pick only sets the field text, which add to
     * cart sends as fitting_type.
     */
    private void showFittingTypeSpinner(final ArrayList<String> arrayList, final EditText inputValue) {
        final SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(arrayList);
        searchableListDialog.setTitle("Select Fitting Type");
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {

                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputValue.getWindowToken(), 0);

                // indexOf on the same list the dialog shows returns the picked string's first
                // position.
                int index = arrayList.indexOf(item);
                inputValue.setText(arrayList.get(index));
            }
        });
        searchableListDialog.show(getActivity().getFragmentManager(), TAG);
    }

    /**
     * Asks the server for the variant matching the three selected option ids and applies the first
     * match to availability, variantId, stock, SKU and price. No progress dialog is shown, so the
     * old values stay visible until the reply arrives.
     */
    private void getVariantInfo() {
        // Tag used to cancel the request
        String tag_string_req = "req_login";

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Variant Info Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray responseArray = jObj.getJSONArray("response");
                    JSONObject responseObject = responseArray.getJSONObject(0);
                    String status = responseObject.getString("status");
                    if (status.equals("1")) {
                        JSONArray dataArray = jObj.getJSONArray("data");
                        JSONObject dataObject = dataArray.getJSONObject(0);
                        boolean success = dataObject.getBoolean("success");
                        if (success) {
                            // product option values
                            JSONArray optionValuesArray = dataObject.getJSONArray("product_option_values");
                            if (optionValuesArray.length() > 0) {
                                // Get First Value
                                JSONObject optionValueObject = optionValuesArray.getJSONObject(0);
                                isAvailable = optionValueObject.getBoolean("available");
                                variantId = optionValueObject.getString("id");
                                if (isAvailable) {
                                    btnAddToCart.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_rounded_accent));
                                    btnAddToCart.setText("Add to Cart");
                                } else {
                                    btnAddToCart.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_rounded_red));
                                    btnAddToCart.setText("Sold Out");
                                }

                                // Stock only changes when quantities are displayed. A zero or
                                // negative quantity hides the count text but leaves its row as it
                                // was.
                                if (isDisplayQuantity) {
                                    double quantity = optionValueObject.getDouble("quantity");
                                    if (quantity > 0) {
                                        layoutAvailability.setVisibility(View.VISIBLE);
                                        txtStockCount.setVisibility(View.VISIBLE);
                                        txtStockCount.setText(optionValueObject.getString("quantity") + " in Stock");
                                    } else {
                                        txtStockCount.setVisibility(View.INVISIBLE);
                                    }
                                }
                                txtSKU.setText("SKU: " + optionValueObject.getString("sku"));
                                // Same price display as the product load: a positive discount
                                // shows the struck original price.
                                if (Float.parseFloat(optionValueObject.getString("discount_price")) > 0) {
                                    txtAmount.setVisibility(View.VISIBLE);
                                    txtAmount.setText(optionValueObject.getString("product_price"));
                                    txtAmount.setPaintFlags(txtAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                } else {
                                    txtAmount.setVisibility(View.GONE);
                                }
                                txtNetAmount.setText(session.getCurrencyCode() + " " + optionValueObject.getString("net_price"));
                            } else {
                                // No match: variantId "0" and isAvailable false, so add to cart
                                // sends no request for this combination.
                                variantId = "0";
                                isAvailable = false;
                                txtStockCount.setVisibility(View.INVISIBLE);
                                txtSKU.setText("");
                                // Store 27 turns the button grey and names the first empty field;
                                // for example an empty option two gives "Select" followed by
                                // option two's name. With no field empty only the background
                                // changes. Other stores show Sold Out and the net price reads
                                // "Unavailable".
                                if (storeId.equals("27")) {
                                    btnAddToCart.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_rounded_grey));
                                    if (spinnerVariantOne.getText().toString().isEmpty()) {
                                        btnAddToCart.setText("Select " + txtVariantOneName.getText().toString());
                                    } else if (spinnerVariantTwo.getText().toString().isEmpty()) {
                                        btnAddToCart.setText("Select " + txtVariantTwoName.getText().toString());
                                    } else if (spinnerVariantThree.getText().toString().isEmpty()) {
                                        btnAddToCart.setText("Select " + txtVariantThreeName.getText().toString());
                                    }
                                } else {
                                    btnAddToCart.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_rounded_red));
                                    btnAddToCart.setText("Sold Out");
                                    txtAmount.setVisibility(View.GONE);
                                    txtNetAmount.setText("Unavailable");
                                }
                            }
                        } else {
                            String message = dataObject.getString("message");
                            Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = responseObject.getString("errormsg");
                        Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext.getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Variant Info Error: " + error.getMessage());
                Toast.makeText(mContext.getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "product");
                params.put("action", "get_product_variant_info_by_option_values");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("product_id", proId);
                params.put("customer_id", customerId);
                params.put("language_id", session.getLanguageId());
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                // option_value_id_1 to 3 carry the current picks, "0" where nothing is chosen.
                params.put("option_value_id_1", variantOneId);
                params.put("option_value_id_2", variantTwoId);
                params.put("option_value_id_3", variantThreeId);
                params.put("currency_id", session.getCurrencyId());
                // Log without credentials
                Map<String, String> logParams = new HashMap<String, String>(params);
                logParams.remove("app_token");
                // The logged copy drops app_token.
                Log.d("params", logParams.toString());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Sends proId, variantId and the given quantity to the cart along with the gift fields and,
     * for stores 3386 and 4, every measurement field. On success the returned order id and product
     * count go into session and the options menu is rebuilt.
     */
    private void addProductToCart(final String quantity) {
        // Tag used to cancel the request
        String tag_string_req = "req_login";

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Add to Cart Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray responseArray = jObj.getJSONArray("response");
                    JSONObject responseObject = responseArray.getJSONObject(0);
                    String status = responseObject.getString("status");
                    if (status.equals("1")) {
                        JSONArray dataArray = jObj.getJSONArray("data");
                        JSONObject dataObject = dataArray.getJSONObject(0);
                        boolean success = dataObject.getBoolean("success");
                        if (success) {
                            JSONObject cartObject = dataObject.getJSONObject("cart");
                            // session's getCartOrderId later supplies order_id for the next cart
                            // and add-on requests.
                            session.setCartOrderId(cartObject.getString("order_id"));
                            session.setCartCount(cartObject.getString("total_products"));
                            // Makes the activity rebuild its options menu after the cart count has
                            // changed.
                            getActivity().invalidateOptionsMenu();
                            // Show Message
                            String message = dataObject.getString("message");
                            // Store 3386 gets no dialog after adding. Other stores get the add-on
                            // dialog when the product has add-ons, otherwise the plain
                            // confirmation.
                            if (!storeId.equals("3386")) {
                                if (addOnList.size() > 0) {
                                    displayAddOnDialog(message);
                                } else {
                                    displayConfirmDialog(message);
                                }
                            }
                            // The add-to-cart event reads SKU, name, category, price and quantity
                            // from the views.
                            googleAddtoCartEvent();
                        } else {
                            String message = dataObject.getString("message");
                            // success false is shown as an info message; envelope failures below
                            // are shown as errors.
                            toastManager.showInfoMessage(message);
                        }
                    } else {
                        String message = responseObject.getString("errormsg");
                        toastManager.showErrorMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    toastManager.showWarningMessage("Json error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Add to Cart Error: " + error.getMessage());
                toastManager.showErrorMessage(error.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Built at send time, so the gift fields and measurements are read as they are
                // when the request leaves.
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "cart");
                params.put("action", "add_cart");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("session_id", session.getCartSessionId());
                params.put("customer_id", customerId);
                params.put("product_id", proId);
                params.put("product_variant_id", variantId);
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("currency_id", session.getCurrencyId());
                params.put("quantity", quantity);
                params.put("order_id", session.getCartOrderId());
                // Gift fields are sent for every product, holding whatever text the fields contain
                // even when they are hidden.
                params.put("recipient_name", inputRecipientName.getText().toString().trim());
                params.put("recipient_email", inputRecipientEmail.getText().toString().trim());
                params.put("gift_message", inputGiftMessage.getText().toString().trim());
                params.put("delivery_date", deliveryDate);

                // Measurements are sent trimmed and unchecked, even while the form is hidden.
                if (storeId.equals("3386") || storeId.equals("4")) {
                    params.put("order_reference_no", inputOrderRefNumber.getText().toString().trim());
                    params.put("expected_delivery_date", inputOnayaDeliveryDate.getText().toString().trim());
                    params.put("blouse_length", inputBlouseLength.getText().toString().trim());
                    params.put("upper_chest", inputUpperChest.getText().toString().trim());
                    params.put("cross_front", inputCrossFront.getText().toString().trim());
                    params.put("cross_back", inputCrossBack.getText().toString().trim());
                    params.put("chest", inputChest.getText().toString().trim());
                    params.put("below_chest", inputBelowChest.getText().toString().trim());
                    params.put("navel_round", inputNavelRound.getText().toString().trim());
                    params.put("shoulder", inputShoulder.getText().toString().trim());
                    params.put("arm_hole", inputArmHole.getText().toString().trim());
                    params.put("sleeve_length_cap", inputSleeveLengthCap.getText().toString().trim());
                    params.put("sleeve_length_elbow", inputSleeveLengthElbow.getText().toString().trim());
                    params.put("sleeve_length_3_4", inputSleeveLengthThreeFourth.getText().toString().trim());
                    params.put("sleeve_length_full", inputSleeveLengthFull.getText().toString().trim());
                    params.put("sleeve_round_cap", inputSleeveRoundCap.getText().toString().trim());
                    params.put("sleeve_round_elbow", inputSleeveRoundElbow.getText().toString().trim());
                    params.put("sleeve_round_3_4", inputSleeveRoundThreeFourth.getText().toString().trim());
                    params.put("sleeve_round_full", inputSleeveRoundFull.getText().toString().trim());
                    params.put("pad_point", inputPadPoint.getText().toString().trim());
                    params.put("front_neck", inputFrontNeck.getText().toString().trim());
                    params.put("back_neck", inputBackNeck.getText().toString().trim());
                    params.put("collar", inputCollar.getText().toString().trim());
                    params.put("shoulder_to_floor_length", inputShoulderToFloorLength.getText().toString().trim());
                    params.put("waist", inputWaist.getText().toString().trim());
                    params.put("hip", inputHip.getText().toString().trim());
                    params.put("thigh", inputThigh.getText().toString().trim());
                    params.put("knee", inputKnee.getText().toString().trim());
                    params.put("calf", inputCalf.getText().toString().trim());
                    params.put("mori", inputMori.getText().toString().trim());
                    params.put("crotch", inputCrotch.getText().toString().trim());
                    params.put("waist_to_floor_length", inputWaistFloorLength.getText().toString().trim());
                    params.put("waist_to_floor_ankle", inputWaistFloorAnkle.getText().toString().trim());
                    params.put("fitting_type", spinnerFittingType.getText().toString().trim());
                    params.put("remarks", inputRemarks.getText().toString().trim());
                }

                // Log without credentials
                Map<String, String> logParams = new HashMap<String, String>(params);
                // The logged copy drops both app_token and session_id.
                logParams.remove("app_token");
                logParams.remove("session_id");
                Log.d("addToCartparams", logParams.toString());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Removes the product from the customer's wishlist. Only success together with data status "1"
     * clears isWishList and changes the icon; every other outcome just shows the server message.
     */
    private void removeFavourite() {
        // Tag used to cancel the request
        String tag_string_req = "req_login";

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Remove Wishlist Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray responseArray = jObj.getJSONArray("response");
                    JSONObject responseObject = responseArray.getJSONObject(0);
                    String status = responseObject.getString("status");
                    if (status.equals("1")) {
                        JSONArray dataArray = jObj.getJSONArray("data");
                        JSONObject dataObject = dataArray.getJSONObject(0);
                        boolean success = dataObject.getBoolean("success");
                        if (success) {
                            // A second status inside data tells whether the removal happened,
                            // separate from the envelope status.
                            if (dataObject.getString("status").equals("1")) {
                                isWishList = false;
                                fabFavourite.setImageDrawable(getResources().getDrawable(R.drawable.baseline_favorite_border_white_18));
                                String message = dataObject.getString("message");
                                Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            } else {
                                String message = dataObject.getString("message");
                                Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String message = dataObject.getString("message");
                            Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String message = responseObject.getString("errormsg");
                        Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext.getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Remove Wishlist Error: " + error.getMessage());
                Toast.makeText(mContext.getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "product");
                params.put("action", "delete_wishlist");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("product_id", proId);
                params.put("customer_id", customerId);
                return params;
            }
        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Adds the product to the wishlist. On confirmed success it sets isWishList, fills the heart
     * icon and logs an added-to-wishlist event; otherwise it only shows the server message.
     */
    private void addFavourite() {
        // Tag used to cancel the request
        String tag_string_req = "req_login";

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Add Wishlist Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray responseArray = jObj.getJSONArray("response");
                    JSONObject responseObject = responseArray.getJSONObject(0);
                    String status = responseObject.getString("status");
                    if (status.equals("1")) {
                        JSONArray dataArray = jObj.getJSONArray("data");
                        JSONObject dataObject = dataArray.getJSONObject(0);
                        boolean success = dataObject.getBoolean("success");
                        if (success) {
                            if (dataObject.getString("status").equals("1")) {
                                isWishList = true;
                                fabFavourite.setImageDrawable(getResources().getDrawable(R.drawable.baseline_favorite_black_18));
                                String message = dataObject.getString("message");
                                Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                // The wishlist event is logged only after the server confirms.
                                logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST);
                            } else {
                                String message = dataObject.getString("message");
                                Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = dataObject.getString("message");
                            Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = responseObject.getString("errormsg");
                        Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext.getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Add Wishlist Error: " + error.getMessage());
                Toast.makeText(mContext.getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "product");
                params.put("action", "add_wishlist");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("product_id", proId);
                params.put("customer_id", customerId);
                return params;
            }
        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    // Product added to cart
    private void displayConfirmDialog(String header) {
        // Shows a centered confirmation with the server message as header. The dialog cannot be
        // cancelled by back or outside taps, so one of its two buttons must close it.
        View v = getLayoutInflater().inflate(R.layout.dialog_product_confirm, null);
        TextView txtDesc = v.findViewById(R.id.txtHeader);
        txtDesc.setText(header);
        final Button btnGoToCart = v.findViewById(R.id.btnGoToCart);
        final Button btnContinueShopping = v.findViewById(R.id.btnContinueShopping);

        // Create Dialog
        final DialogPlus dialog = DialogPlus.newDialog(mContext)
                .setGravity(Gravity.CENTER)
                .setCancelable(false)
                .setContentHolder(new ViewHolder(v))
                .setExpanded(false)
                .create();
        dialog.show();

        btnContinueShopping.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnGoToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // cartListActivity is the static class set by the host; the dialog is dismissed
                // before the cart opens.
                Intent cartIntent = new Intent(mContext, cartListActivity);
                startActivity(cartIntent);
                getActivity().overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
            }
        });
    }

    /**
     * Shows a bottom dialog with the server message, a multi-select of the product's add-ons, and
     * buttons to continue, go to the cart or add the ticked add-ons.
     */
    private void displayAddOnDialog(String header) {
        View v = getLayoutInflater().inflate(R.layout.dialog_addon, null);
        TextView txtDesc = v.findViewById(R.id.txtHeader);
        txtDesc.setText(header);
        final Button btnGoToCart = v.findViewById(R.id.btnGoToCart);
        final Button btnContinueShopping = v.findViewById(R.id.btnContinueShopping);
        MultiSpinnerSearch spinnerAddOn = v.findViewById(R.id.spinnerAddOn);
        Button btnAdd = v.findViewById(R.id.btnAdd);

        List<KeyPairBoolData> listArray5 = new ArrayList<>();
        for (int i = 0; i < addOnList.size(); i++) {
            KeyPairBoolData h = new KeyPairBoolData();
            // Add-on ids are parsed as longs, so a non-numeric id throws NumberFormatException
            // here.
            h.setId(Long.parseLong(addOnList.get(i).getId()));
            h.setName(addOnList.get(i).getName());
            // Every add-on starts unticked.
            h.setSelected(false);
            listArray5.add(h);
        }

        spinnerAddOn.setItems(listArray5, -1, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> items) {
                // addons is rebuilt from the reported items on each selection change, keeping only
                // ticked ids as strings. It is cleared only here, so ticks from an earlier dialog
                // stay until the selection changes.
                addons.clear();

                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        addons.add(String.valueOf(items.get(i).getId()));
                    }
                }
            }
        });

        // Create Dialog
        final DialogPlus dialog = DialogPlus.newDialog(mContext)
                .setGravity(Gravity.BOTTOM)
                .setCancelable(false)
                .setContentHolder(new ViewHolder(v))
                .setExpanded(false)
                .create();
        dialog.show();

        btnContinueShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnGoToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent cartIntent = new Intent(mContext, cartListActivity);
                startActivity(cartIntent);
                getActivity().overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one ticked add-on is needed; otherwise the dialog stays open with a
                // hint.
                if (addons.isEmpty()) {
                    Toast.makeText(mContext, "Please select an Addon.", Toast.LENGTH_SHORT).show();
                } else {
                    // The request is queued before the dialog closes; its success opens the plain
                    // confirmation.
                    addAddonToProduct();
                    dialog.dismiss();

                }
            }
        });
    }

    /**
     * Attaches the ticked add-ons to the current cart order. It uses another endpoint and a
     * flatter reply than the mainUrl calls: response is an object carrying success and message.
     */
    private void addAddonToProduct() {
        // Tag used to cancel the request
        String tag_string_req = "req_change_password";

        // The URL is webUrl plus the configured add-on path, not mainUrl.
        StringRequest strReq = new StringRequest(Request.Method.POST, webUrl  + AppConfig.ADDONURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Page Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject responseObject = jObj.getJSONObject("response");

                    boolean success = responseObject.getBoolean("success");
                    if (success) {
                        getActivity().invalidateOptionsMenu();
                        // Show Message
                        String message = responseObject.getString("message");
                        // On success the plain confirmation opens with the server message,
                        // offering the cart.
                        displayConfirmDialog(message);
                    } else {
                        String message = responseObject.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Page Error: " + error.getMessage());
                Toast.makeText(mContext, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("session_id", session.getCartSessionId());
                params.put("customer_id", customerId);
                params.put("product_id", proId);
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("currency_id", session.getCurrencyId());
                params.put("order_id", session.getCartOrderId());

                // Ids go in as indexed keys; for example ticked ids 7 and 9 give
                // product_addon_value_id[0]=7 and product_addon_value_id[1]=9, in the order the
                // spinner reported them.
                for (int i = 0; i < addons.size(); i++) {
                    params.put("product_addon_value_id[" + i + "]", addons.get(i));
                }

                // Log without credentials
                Map<String, String> logParams = new HashMap<String, String>(params);
                logParams.remove("app_token");
                // The logged copy drops both app_token and session_id.
                logParams.remove("session_id");
                Log.d("addOnparams", logParams.toString());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Converts density-independent pixels to whole pixels with the screen's metrics and rounds to
     * the nearest; for example 8 dp at density 2.75 is 22 px.
     */
    private int dpToPx(int dp) {
        Resources r = mContext.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Asks the delivery check endpoint about the typed pincode, sending the product's shipping
     * days with it. A positive answer shows the server's message under the field; a negative one
     * keeps it hidden and shows the message as an error.
     */
    public void checkDeliveryPincode() {
        pDialog.setMessage("Please Wait");
        showDialog();
        // Tag used to cancel the request
        String tag_string_req = "req_login";

        // The reply has the same shape as the add-on call: response is an object with success and
        // message.
        StringRequest strReq = new StringRequest(Request.Method.POST, webUrl + AppConfig.CHECK_DELIVERY_COD, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject responseObject = jObj.getJSONObject("response");
                    boolean success = responseObject.getBoolean("success");
                    if (success) {
                        String message = responseObject.getString("message");
                        txtPincodeResult.setText(message);
                        txtPincodeResult.setVisibility(View.VISIBLE);
                    } else {
                        txtPincodeResult.setVisibility(View.GONE);
                        String message = responseObject.getString("message");
                        toastManager.showErrorMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    toastManager.showWarningMessage("Json error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                toastManager.showErrorMessage(error.toString());
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("session_id", session.getCartSessionId());
                params.put("currency_id", session.getCurrencyId());
                params.put("language_id", session.getLanguageId());
                params.put("customer_id", customerId);
                params.put("store_id", storeId);
                params.put("estimated_shipping_days", estimatedShippingDays);
                // The pincode is read and trimmed when the request is sent.
                params.put("shipping_pincode", inputPincode.getText().toString().trim());

                // Log without the cart session
                Map<String, String> logParams = new HashMap<String, String>(params);
                // The logged copy drops session_id.
                logParams.remove("session_id");
                Log.d(TAG + "checkpincode", logParams.toString());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        // A 30000 ms first timeout with one retry and backoff 1.0: after a timeout Volley grows
        // the timeout by 30000 x 1.0 to 60000 ms for the retry, so the error listener may run
        // about 90 s after the first try.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Shows only when hidden, so a second call while a request is running does not show it again.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Dismisses only a showing dialog, so both the success and error paths may call it.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    private void showDatePickerDialog(final EditText input) {
        currentDate = Calendar.getInstance();
        // The previous selection is cleared, in the field too, before the picker opens. If the
        // dialog is dismissed without a pick, the field is empty and the gift-card check in
        // onClick blocks add to cart until a date is picked.
        deliveryDate = "";
        input.setText("");
        // The picker opens on today's date.
        mDay = currentDate.get(Calendar.DAY_OF_MONTH);
        mMonth = currentDate.get(Calendar.MONTH);
        mYear = currentDate.get(Calendar.YEAR);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // Shown day first but stored month first: picking month index 2 and day 5 of year
                // Y shows "5/3/Y" and stores "3/5/Y", since DatePicker months start at 0.
                input.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                deliveryDate = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
            }
        }, mYear, mMonth, mDay);
        // The earliest pick is now; this must be read before currentDate moves forward on the next
        // line.
        datePickerDialog.getDatePicker().setMinDate(currentDate.getTimeInMillis());
        // The latest pick is 90 days after now.
        currentDate.add(Calendar.DATE, 90);
        datePickerDialog.getDatePicker().setMaxDate(currentDate.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Date picker for the measurement form: today at the earliest, no latest date, and the chosen
     * date is written month first into the field only.
     */
    private void showOnayaDeliveryDate(final EditText input) {
        currentDate = Calendar.getInstance();
        mDay = currentDate.get(Calendar.DAY_OF_MONTH);
        mMonth = currentDate.get(Calendar.MONTH);
        mYear = currentDate.get(Calendar.YEAR);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // For example month index 2 and day 5 of year Y give "3/5/Y"; this text is sent as
                // expected_delivery_date.
                input.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
            }
        }, mYear, mMonth, mDay);
        datePickerDialog.getDatePicker().setMinDate(currentDate.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Renders an HTML string in the given web view. Link taps are swallowed, zoom is off,
     * JavaScript is on and relative URLs resolve against the app's assets folder. Any exception
     * during setup is printed and the view keeps its previous content.
     */
    private void loadWebView(AdvancedWebView webView, String htmlString) {
        try {
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning true tells the web view not to load the URL itself, and nothing
                    // else handles it, so link taps go nowhere.
                    return true;
                }
            };

            // A wide viewport with overview mode fits the page to the view width.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            // Zoom is off while the built-in controls are on but not displayed, so no zoom buttons
            // appear.
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.setWebViewClient(webViewClient);
            webView.addPermittedHostname(webUrl);
            webView.setDesktopMode(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs an added-to-cart event with the given value as price and the content, id, type and
     * currency as parameters.
     */
    public void logAddToCartEvent(String contentData, String contentId, String contentType, final String currency, final double price) {

        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART,
                price,
                params
        );
    }

    /**
     * Logs a view-item event. Every value is read back from the views, so this must run after
     * getProductDetails has filled SKU, name, category and net price.
     */
    private void googleProductDetailEvent() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, txtSKU.getText().toString());
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, txtProductName.getText().toString());
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, txtCategoryName.getText().toString());
        // The price is the net amount text minus the currency code: "USD 12.50" becomes " 12.50",
        // and Double.valueOf ignores the leading space to give 12.5. Text that is not a plain
        // number after removing the code throws NumberFormatException.
        params.putDouble(FirebaseAnalytics.Param.PRICE, Double.valueOf(txtNetAmount.getText().toString().replace(session.getCurrencyCode(), "")));
        params.putString(FirebaseAnalytics.Param.CURRENCY, session.getCurrencyCode());

        Bundle bundle = new Bundle();
        // The item parameters are nested as one bundle under the items key.
        bundle.putBundle(FirebaseAnalytics.Param.ITEMS, params);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * Logs an add-to-cart event built like the view event, plus the quantity read from txtQty.
     */
    private void googleAddtoCartEvent() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, txtSKU.getText().toString());
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, txtProductName.getText().toString());
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, txtCategoryName.getText().toString());
        params.putDouble(FirebaseAnalytics.Param.PRICE, Double.valueOf(txtNetAmount.getText().toString().replace(session.getCurrencyCode(), "")));
        params.putString(FirebaseAnalytics.Param.CURRENCY, session.getCurrencyCode());
        // txtQty is parsed as an int and stored as a long.
        params.putLong(FirebaseAnalytics.Param.QUANTITY, Integer.valueOf(txtQty.getText().toString()));

        Bundle bundle = new Bundle();
        bundle.putBundle(FirebaseAnalytics.Param.ITEMS, params);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
    }
}
