/*
 * Boots the app under Robolectric as a device would and prints a text summary of the home screen.
 * It registers the two content providers the manifest would normally start and runs the splash
 * activity until it starts the home activity. It then builds the home activity from the captured
 * intent and waits until both the home fragment and the drawer have filled from the server.
 * waitUntil drives the main looper between polls because network answers arrive off the main
 * thread, and any toast or a 30-second limit ends the wait with an AssertionError.
 */
package com.pelnodex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.almebex.app.lib.fragment.HomeFragment;
import com.almebex.app.lib.model.Category;
import com.almebex.app.lib.model.Masters;
import com.almebex.app.lib.model.Product;
import com.facebook.internal.FacebookInitProvider;
import com.pelnodex.activity.HomeActivity;
import com.pelnodex.activity.SplashActivity;
import com.pelnodex.app.AppConfig;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user would, against the store server at the store.url setting (default
 * http://localhost:8080/): SplashActivity loads the store's settings and goes on to HomeActivity,
 * which loads the drawer and the home page; then it prints what the home screen shows. Not one of
 * the tests (its name keeps it out of `mvn test`): the README's command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        // On a device the manifest's providers start the Facebook SDK and Picasso; Robolectric
        // starts no providers by itself.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.pelnodex.FacebookInitProvider");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pelnodex.com.squareup.picasso");
        // Printed before any waiting, so the server address is already on screen when a wait times
        // out.
        System.out.println("Store server: " + AppConfig.WEB_URL);

        // setup() runs create, start and resume and makes the first layout, so the splash has
        // already posted its delayed work when the looper is advanced below.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash waits 2 s before it asks the server for the store's settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A one-element array, because the lambda can only capture effectively final locals; it
        // carries the started intent out of the wait.
        final Intent[] next = new Intent[1];
        waitUntil("the splash screen to open the home screen", () -> {
            // getNextStartedActivity removes the intent it returns, so the intent is stored as
            // soon as one appears; a second call would give null.
            next[0] = shadowOf(splash).getNextStartedActivity();
            return next[0] != null;
        });

        // Building HomeActivity from the captured intent passes on whatever extras the splash put
        // into it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
        HomeFragment page = home.homeFragment;
        // The home page is considered loaded once its dataLayout is shown, and the drawer once
        // categoryList is non-empty. getView() is checked for null first because the fragment may
        // not have created its view yet.
        waitUntil("the home page and the drawer", () -> page.getView() != null
                && page.getView().findViewById(R.id.dataLayout).isShown() && !home.categoryList.isEmpty());

        // The action bar title heads the summary. Each later section prints its list size in
        // parentheses, then one line or one entry per item.
        StringBuilder out = new StringBuilder("\n=== " + home.getSupportActionBar().getTitle() + " ===\n");
        out.append("Drawer header: ").append(text(home.navHeader, R.id.txtStoreName))
                .append(" | ").append(home.btnSignIn.getText()).append('\n');
        out.append("Slider (").append(page.imagesList.size()).append("):\n");
        for (Masters slide : page.imagesList) {
            out.append("  ").append(slide.getImgUrl()).append(" -> ").append(target(slide)).append('\n');
        }
        out.append("Banners (").append(page.bannerList.size()).append("):\n");
        for (Masters banner : page.bannerList) {
            // Banners of type "2" print their link URL, marked as video; every other type prints
            // its image URL.
            out.append("  ").append(banner.getType().equals("2") ? "video " + banner.getLinkUrl() : banner.getImgUrl())
                    .append(" -> ").append(target(banner)).append('\n');
        }
        out.append("Categories (").append(page.categoryList.size()).append("):");
        for (Category category : page.categoryList) {
            out.append(' ').append(category.getName()).append(',');
        }
        out.append("\nFeatured products (").append(text(page.getView(), R.id.txtProductHeading)).append(", ")
                .append(page.productList.size()).append("):\n");
        for (Product product : page.productList) {
            // Each featured product shows the session's currency code and its net price, and its
            // label in brackets only when the label is non-empty.
            out.append("  ").append(product.getName()).append("  ").append(home.session.getCurrencyCode()).append(' ')
                    .append(product.getNetprice()).append(product.getLabel().isEmpty() ? "" : "  [" + product.getLabel() + "]")
                    .append('\n');
        }
        // The per-category product rows follow the featured list without a heading of their own;
        // each prints only the category name and how many products it holds.
        for (Category category : page.categoryProductList) {
            out.append("  ").append(category.getName()).append(": ").append(category.getProductsList().size()).append(" products\n");
        }
        out.append("Drawer categories:");
        for (Category category : home.categoryList) {
            // Categories that have children are marked with (+).
            out.append(' ').append(category.getName()).append(category.isHasChild() ? " (+)," : ",");
        }
        out.append("\nDrawer pages:");
        for (Masters pageItem : home.pagesList) {
            out.append(' ').append(pageItem.getName()).append(',');
        }
        out.append("\nCurrencies:");
        for (Masters currency : home.currencyList) {
            out.append(' ').append(currency.getName()).append(',');
        }
        // The currency the drawer spinner actually shows is printed, so any mismatch with the list
        // above is visible.
        out.append(" (shown: ").append(home.spinnerCurrency.getText()).append(")\n");
        System.out.println(out);
    }

    /**
     * Picks what a slide or banner opens, in fixed priority: product id, then category id, then
     * page slug. Ids that are empty or "0" count as unset, so productId "0" with categoryId "12"
     * gives "category 12", and all three unset gives "-".
     */
    private static String target(Masters item) {
        if (!item.getProductId().isEmpty() && !item.getProductId().equals("0")) {
            return "product " + item.getProductId();
        } else if (!item.getCategoryId().isEmpty() && !item.getCategoryId().equals("0")) {
            return "category " + item.getCategoryId();
        } else if (!item.getPageSlug().isEmpty()) {
            return "page " + item.getPageSlug();
        }
        return "-";
    }

    /**
     * Reads the text of the TextView with that id under root; the cast fails if the id belongs to
     * any other kind of view.
     */
    private static String text(android.view.View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Runs the main looper until the condition holds (Volley answers on its own threads); a toast
     * shown meanwhile (the server's error) ends the wait.
     */
    private static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is 30 seconds of wall-clock time, because the server answers in real time
        // rather than on Robolectric's paused clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // This check runs before the deadline check, so a server error shown as a toast fails
            // at once with its text instead of after the full timeout. Any toast counts, whatever
            // its text.
            if (ShadowToast.getTextOfLatestToast() != null) {
                throw new AssertionError("while waiting for " + what + ": " + ShadowToast.getTextOfLatestToast());
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (is the store server running at "
                        + AppConfig.WEB_URL + "?)");
            }
            // idle() runs whatever other threads have posted to the main looper so far; the 10 ms
            // sleep lets them post more without a busy spin.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure rather than being ignored.
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds, so work posted together with the last answer
        // has run before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
