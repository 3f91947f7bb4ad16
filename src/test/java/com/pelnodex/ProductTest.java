/*
 * Opens ProductDetailsActivity on product ids from the server's catalogue and checks what its
 * fragments show and send. That covers variant prices, the image slider and gallery, cart and
 * wishlist changes written into the server's data, related products, reviews and the review form.
 * open builds the activity for a product id and waits until the details fragment shows a name, so
 * every test starts from a loaded product. Each test gets a fresh cart session in INR, and tests
 * that change the server's data undo the change in finally blocks.
 */
package com.pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.almebex.app.lib.activity.PhotoGalleryActivity;
import com.almebex.app.lib.adapter.GridRelatedProductAdapter;
import com.almebex.app.lib.fragment.product.DetailsFragment;
import com.almebex.app.lib.fragment.product.RelatedFragment;
import com.almebex.app.lib.helper.ImagePopup;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Product;
import com.almebex.app.lib.model.Review;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnodex.activity.AddProductReviewActivity;
import com.pelnodex.activity.ProductDetailsActivity;
import com.pelnodex.app.AppConfig;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The product screen on the store stand-in's catalogue: details, variant price, cart, wishlist,
 * related products and reviews, and the review form.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductTest extends AppTestSupport {

    /**
     * Uses the app's preferences file, so the cart session, login and currency set here are what
     * the product screens read.
     */
    private SessionManager session;

    @Before
    public void freshCartSession() {
        session = new SessionManager(RuntimeEnvironment.getApplication(), AppConfig.PREF_NAME);
        // A new cart session id per test, so each test's cart order can be found by this id and
        // removed afterwards.
        session.setCartSessionId("product-test-" + System.nanoTime());
        session.setCurrencyCode("INR");
        session.setCurrencyId("1");
    }

    /**
     * After setup() the details fragment requests the product; a non-empty product name shows that
     * the answer has been applied.
     */
    private ActivityController<ProductDetailsActivity> open(String productId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class);
        intent.putExtra("productId", productId);
        ActivityController<ProductDetailsActivity> controller = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup();
        DetailsFragment details = controller.get().detailsFragment;
        waitUntil("the product", () -> details.txtProductName.getText().length() > 0);
        return controller;
    }

    /**
     * Linear search that returns the first object whose key field equals value, or null when none
     * does. Every element must have that key, or reading it throws.
     */
    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void detailsShowTheStandInsProduct() {
        DetailsFragment details = open("1").get().detailsFragment;

        assertEquals("Assam Black Tea 250g", details.txtProductName.getText().toString());
        // The net price carries the currency prefix, while the list price shows only the number.
        assertEquals("INR 225.00", details.txtNetAmount.getText().toString());
        assertEquals("250.00", details.txtAmount.getText().toString());
        assertEquals("2 reviews", details.txtReviews.getText().toString());
        assertEquals("Add to Cart", details.btnAddToCart.getText().toString());
    }

    @Test
    public void tappingAnImageOpensTheGalleryOnTheProductsImages() {
        ProductDetailsActivity activity = open("1").get();
        ViewPager slider = activity.findViewById(R.id.sliderViewPager);
        // Clicking the first slide must open the gallery at position 0 with both of product 1's
        // image URLs.
        slider.getChildAt(0).performClick();

        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(List.of("http://localhost/images/products/assam-1.jpg", "http://localhost/images/products/assam-2.jpg"),
                gallery.getStringArrayListExtra("imageList"));
        PhotoGalleryActivity photos = Robolectric.buildActivity(PhotoGalleryActivity.class, gallery).setup().get();
        assertEquals(0, gallery.getIntExtra("position", -1));
        assertEquals(2, photos.galleryViewPager.getAdapter().getCount());
    }

    @Test
    public void pickingAVariantShowsItsPrice() {
        ProductDetailsActivity activity = open("2").get();
        DetailsFragment details = activity.detailsFragment;
        assertEquals("INR 180.00", details.txtNetAmount.getText().toString());

        // The variant chooser is an EditText that opens a dialog list when clicked; the looper is
        // idled so the dialog exists before its ListView is searched for.
        EditText spinner = details.getView().findViewById(R.id.spinnerVariantOne);
        assertEquals("100g", spinner.getText().toString());
        spinner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Position 1 is the second option, 250g. Its price is waited for rather than read at once.
        options.performItemClick(null, 1, 1);

        // For 250g the net price is INR 360.00 against a list price of 400.00.
        waitUntil("the 250g price", () -> details.txtNetAmount.getText().toString().equals("INR 360.00"));
        assertEquals("250g", spinner.getText().toString());
        assertEquals("400.00", details.txtAmount.getText().toString());
    }

    @Test
    public void aSingleVariantProductIsPickedFromItsRow() {
        // Product 6 has one option, Size, so its choices show as a row of options instead of a
        // spinner.
        DetailsFragment details = open("6").get().detailsFragment;
        TextView stock = details.getView().findViewById(R.id.txtStockCount);
        assertEquals(View.VISIBLE, details.singleVariantLayout.getVisibility());
        assertEquals("Size", details.txtSingleOption.getText().toString());
        assertEquals(List.of("M", "L"), texts(details.singleRecyclerView, R.id.txtOptionName));
        assertEquals("4 in Stock", stock.getText().toString());

        // Tapping the second option, L, changes the stock line from M's 4 to L's 3.
        tap(details.singleRecyclerView, details.singleRecyclerView.getChildAt(1));
        waitUntil("the L stock", () -> stock.getText().toString().equals("3 in Stock"));
    }

    @Test
    public void addToCartPutsTheChosenQuantityInTheSessionsCart() {
        ProductDetailsActivity activity = open("1").get();
        DetailsFragment details = activity.detailsFragment;
        // One tap on plus raises the quantity from 1 to 2 before the product is added.
        details.getView().findViewById(R.id.imgAdd).performClick();
        details.btnAddToCart.performClick();

        // The session's cart order id leaves "0" once the server has created the cart order.
        waitUntil("the cart order", () -> !session.getCartOrderId().equals("0"));
        JsonArray orders = server.getData().getAsJsonArray("orders");
        JsonObject cart = find(orders, "session_id", session.getCartSessionId());
        // The finally block removes the cart order even when an assertion fails, so later tests do
        // not find it in the shared orders.
        try {
            assertNotNull(cart);
            assertEquals(session.getCartOrderId(), cart.get("id").getAsString());
            JsonObject line = find(cart.getAsJsonArray("lines"), "product_id", "1");
            assertEquals(2, line.get("quantity").getAsInt());
            // The cart count counts lines, not units: one line with quantity 2 gives "1".
            assertEquals("1", session.getCartCount());
            TextView confirmation = activity.findViewById(R.id.txtHeader);
            assertEquals("Assam Black Tea 250g added to your cart", confirmation.getText().toString());
        } finally {
            orders.remove(cart);
        }
    }

    @Test
    public void theHeartAddsToAndRemovesFromTheCustomersWishlist() {
        // The heart is tested for a logged-in customer, so login is set in the session and
        // customer 1 is added to the local user database.
        session.setLogin(true);
        new SQLiteHandler(RuntimeEnvironment.getApplication(), AppConfig.DB_NAME).addUser("1", "Demo Customer", "demo@example.com");
        DetailsFragment details = open("3").get().detailsFragment;
        // The live wishlist array of customer 1 in the server's data, so its contents can be
        // checked after each tap without reloading.
        JsonArray wishlist = find(server.getData().getAsJsonArray("customers"), "id", "1").getAsJsonArray("wishlist");
        assertFalse(details.isWishList);

        details.fabFavourite.performClick();
        waitUntil("added to the wishlist", () -> details.isWishList);
        // The product id is looked for as the quoted string "3" in the array's JSON text.
        assertTrue(wishlist.toString().contains("\"3\""));

        details.fabFavourite.performClick();
        waitUntil("removed from the wishlist", () -> !details.isWishList);
        assertFalse(wishlist.toString().contains("\"3\""));
    }

    @Test
    public void relatedProductsAndReviewsAreTheStandInsOnes() {
        ProductDetailsActivity activity = open("5").get();
        // RelatedFragment.productList is static, so it is polled until it reaches this product's
        // two related items.
        waitUntil("related products", () -> RelatedFragment.productList.size() == 2);
        waitUntil("reviews", () -> activity.reviewFragment.reviewList.size() == 1);

        List<String> names = new ArrayList<>();
        for (Product p : RelatedFragment.productList) names.add(p.getName());
        assertEquals(List.of("Linen Kurta", "Silk Scarf - Red"), names);
        assertEquals(2, RelatedFragment.productAdapter.getItemCount());

        Review review = activity.reviewFragment.reviewList.get(0);
        assertEquals("Vikram S.", review.getCustomerName());
        assertEquals("Good fabric, true to size.", review.getComment());
        assertEquals("1 Reviews", activity.reviewFragment.txtAverageReview.getText().toString());
        assertEquals(View.VISIBLE, activity.reviewFragment.contentLayout.getVisibility());
    }

    /** The card of the details screen's related product at that position. */
    private static View relatedCard(DetailsFragment details, int position) {
        // Idles first so the RecyclerView has laid out its cards; findViewHolderForAdapterPosition
        // returns null for a position that is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return details.mSimilarProductsRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aRelatedCardAddsToTheCartWithTheStoresPricePrefix() {
        session.setDisplayAddInList(true);
        DetailsFragment details = open("5").get().detailsFragment;
        JsonObject store = server.getData().getAsJsonObject("store");
        JsonArray orders = server.getData().getAsJsonArray("orders");
        // The store id is changed both in the server's data and on the adapter, so the two agree;
        // the finally block puts the server's id back to 1.
        store.addProperty("id", "27");
        details.mRelatedProductAdapter.storeId = "27";
        try {
            // Rebinds the cards so the new storeId is in effect before the first card is read.
            details.mRelatedProductAdapter.notifyDataSetChanged();
            View card = relatedCard(details, 0);
            assertEquals("Starts At INR 1349.00", ((TextView) card.findViewById(R.id.txtNetAmount)).getText().toString());

            card.findViewById(R.id.btnAddToCart).performClick();
            waitUntil("the cart count", () -> "1".equals(session.getCartCount()));
            // After the add, the card's own quantity reads 1.
            assertEquals("1", ((TextView) card.findViewById(R.id.txtQty)).getText().toString());
        } finally {
            store.addProperty("id", "1");
            orders.remove(find(orders, "session_id", session.getCartSessionId()));
        }
    }

    @Test
    public void aRelatedCardShowsItsOwnProductsCartStateAfterARebind() {
        session.setDisplayAddInList(true);
        DetailsFragment details = open("5").get().detailsFragment;
        JsonArray orders = server.getData().getAsJsonArray("orders");
        try {
            View card = relatedCard(details, 0);
            TextView qty = card.findViewById(R.id.txtQty);
            card.findViewById(R.id.btnAddToCart).performClick();
            waitUntil("the cart count", () -> "1".equals(session.getCartCount()));
            card.findViewById(R.id.imgAdd).performClick();
            waitUntil("a quantity of 2", () -> qty.getText().toString().equals("2"));

            // What the list does when it recycles the card for another product, and back.
            GridRelatedProductAdapter.MyViewHolder holder =
                    (GridRelatedProductAdapter.MyViewHolder) details.mSimilarProductsRecyclerView.getChildViewHolder(card);
            // Binding position 1 into the same holder imitates recycling. The card must show the
            // Silk Scarf's state, quantity 1 with the add button, and not the kurta's quantity 2
            // left in its views.
            details.mRelatedProductAdapter.bindViewHolder(holder, 1);
            assertEquals("Silk Scarf - Red", ((TextView) card.findViewById(R.id.txtProductName)).getText().toString());
            assertEquals("1", qty.getText().toString());
            assertEquals(View.VISIBLE, card.findViewById(R.id.btnAddToCart).getVisibility());
            assertEquals(View.GONE, card.findViewById(R.id.layoutAddToCart).getVisibility());
            // Binding position 0 again must bring back the kurta's quantity 2 and its quantity
            // controls.
            details.mRelatedProductAdapter.bindViewHolder(holder, 0);
            assertEquals("2", qty.getText().toString());
            assertEquals(View.VISIBLE, card.findViewById(R.id.layoutAddToCart).getVisibility());
        } finally {
            orders.remove(find(orders, "session_id", session.getCartSessionId()));
        }
    }

    @Test
    public void aZeroPricedVariantHasNoDiscountPercent() {
        // Sets variant 602's price to 0 in the server's data; the finally block puts 1499 back.
        JsonObject large = find(find(server.getData().getAsJsonArray("products"), "id", "6").getAsJsonArray("variants"), "id", "602");
        large.addProperty("price", 0);
        // The static list is cleared first, so the wait below cannot be met by products left over
        // from an earlier test.
        RelatedFragment.productList.clear();
        try {
            DetailsFragment details = open("5").get().detailsFragment;
            waitUntil("related products", () -> RelatedFragment.productList.size() == 2);

            // Both the fragment's list and the adapter's item are checked for the Linen Kurta. Its
            // first variant shows a 10 percent discount, while the zero-priced second variant
            // gives an empty string instead of a number.
            for (Product kurta : List.of(RelatedFragment.productList.get(0), details.mRelatedProductAdapter.getItem(0))) {
                assertEquals("Linen Kurta", kurta.getName());
                assertEquals("10", kurta.getVariantList().get(0).getDiscountPercent());
                assertEquals("", kurta.getVariantList().get(1).getDiscountPercent());
            }
        } finally {
            large.addProperty("price", 1499);
        }
    }

    @Test
    public void aFailedReloadKeepsTheProductsImages() {
        DetailsFragment details = open("1").get().detailsFragment;
        // An unknown id makes the reload fail with a "Product not found" toast; the earlier images
        // and name must survive that failure.
        details.proId = "999";
        details.getProductDetails();
        waitUntil("the refusal", () -> "Product not found".equals(ShadowToast.getTextOfLatestToast()));

        // requestLayout followed by idle makes the slider lay out again before its adapter count
        // is read.
        details.sliderViewPager.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, details.sliderViewPager.getAdapter().getCount());
        assertEquals("Assam Black Tea 250g", details.txtProductName.getText().toString());
    }

    @Test
    public void aPostedReviewIsListedForTheProduct() throws IOException {
        ActivityController<ProductDetailsActivity> controller = open("3");
        ProductDetailsActivity activity = controller.get();
        // Product 3 starts with no reviews, so the empty layout shows.
        waitUntil("no reviews yet", () -> activity.reviewFragment.emptyLayout.getVisibility() == View.VISIBLE);

        activity.reviewFragment.btnWriteReview.performClick();
        Intent form = shadowOf(activity).getNextStartedActivity();
        AddProductReviewActivity review = Robolectric.buildActivity(AddProductReviewActivity.class, form).setup().get();
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) review.findViewById(R.id.inputReviewTitle)).setText("Smooth");
        ((EditText) review.findViewById(R.id.inputReviewText)).setText("A mild, smooth coffee.");
        // Records the start position of each insertion into the review's image adapter; a single
        // insert at 0 means the picked photo was added exactly once.
        List<Integer> inserted = new ArrayList<>();
        review.reviewImageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        review.findViewById(R.id.btnAddPhoto).performClick();
        // The photo picker request is answered with a result whose data is the file URI of the PNG
        // written by photo().
        shadowOf(review).receiveResult(shadowOf(review).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        assertEquals(List.of(0), inserted);
        JsonArray reviews = server.getData().getAsJsonArray("reviews");
        // The count is taken before submitting, so the finally block removes only the reviews this
        // test added, from the end of the array.
        int before = reviews.size();
        review.findViewById(R.id.btnSubmitReview).performClick();
        waitUntil("the review is sent", review::isFinishing);

        try {
            // Pausing and resuming imitates returning from the form; the test then waits for the
            // review list to hold the new review.
            controller.pause().resume();
            waitUntil("the review listed", () -> activity.reviewFragment.reviewList.size() == 1);
            Review listed = activity.reviewFragment.reviewList.get(0);
            assertEquals("Smooth", listed.getSubject());
            assertEquals("A mild, smooth coffee.", listed.getComment());
            assertEquals("4", listed.getRating());
            // The review is listed under the name Guest, with its single uploaded image stored as
            // review_1.jpg.
            assertEquals("Guest", listed.getCustomerName());
            assertEquals(1, listed.getImageList().size());
            assertTrue(listed.getImageList().get(0).endsWith("/review_1.jpg"));
        } finally {
            while (reviews.size() > before) reviews.remove(reviews.size() - 1);
        }
    }

    /**
     * Writes an 8x8 black PNG to a temporary file that is deleted when the JVM exits.
     */
    private static File photo() throws IOException {
        File file = File.createTempFile("review", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The image of the popup the activity shows last. */
    private static View popupImage(Activity activity) {
        // The shadow window manager lists the views added to the activity's window manager in
        // order, so the last one is the popup just shown.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return windows.get(windows.size() - 1).findViewById(R.id.imageView);
    }

    @Test
    public void anImagePopupWithoutALinkIsShown() {
        ProductDetailsActivity activity = open("1").get();
        ImagePopup popup = new ImagePopup(activity);
        // No popup link is set, so clicking the image must start nothing.
        popup.initiatePopupWithPicasso("http://localhost/images/products/assam-1.jpg");
        popup.viewPopup();

        View image = popupImage(activity);
        assertNotNull(image);
        image.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anImagePopupsLinkOpensItsProductWithoutAWebUrl() {
        ProductDetailsActivity activity = open("1").get();
        ImagePopup popup = new ImagePopup(activity);
        // The link products/filter-coffee must open ProductDetailsActivity with pageSlug
        // filter-coffee, even though no web URL is set on the popup.
        popup.setmContext(activity);
        popup.setPopupLink("products/filter-coffee");
        popup.initiatePopupWithPicasso("http://localhost/images/products/coffee.jpg");
        popup.viewPopup();

        popupImage(activity).performClick();
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("filter-coffee", product.getStringExtra("pageSlug"));
    }

    @Test
    public void aReviewWithoutARatingIsRefused() {
        // The form gets its extras directly, with customerId 0. No rating is set before
        // submitting.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddProductReviewActivity.class);
        intent.putExtra("productId", "3");
        intent.putExtra("customerId", "0");
        intent.putExtra("sessionId", session.getCartSessionId());
        intent.putExtra("currencyId", "1");
        intent.putExtra("webUrl", AppConfig.WEB_URL);
        AddProductReviewActivity review = Robolectric.buildActivity(AddProductReviewActivity.class, intent).setup().get();
        ((EditText) review.findViewById(R.id.inputReviewText)).setText("No stars given.");
        int before = server.getData().getAsJsonArray("reviews").size();

        review.findViewById(R.id.btnSubmitReview).performClick();
        // Nothing changes on screen that could be polled, so a fixed 500 ms wait gives any request
        // that was sent time to reach the reviews array.
        idleFor(500);

        assertEquals("Please give a rating", ShadowToast.getTextOfLatestToast());
        assertFalse(review.isFinishing());
        assertEquals(before, server.getData().getAsJsonArray("reviews").size());
    }
}
