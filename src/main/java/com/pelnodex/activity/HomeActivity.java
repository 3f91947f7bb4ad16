package com.pelnodex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.pelnodex.R;
import com.pelnodex.app.AppConfig;
import com.almebex.app.lib.activity.DrawerActivity;
import com.almebex.app.lib.activity.WebViewActivity;
import com.almebex.app.lib.adapter.CartAdapter;
import com.almebex.app.lib.adapter.CategoryProductAdapter;
import com.almebex.app.lib.adapter.GridProductAdapter;
import com.almebex.app.lib.adapter.LinearCategoryAdapter;
import com.almebex.app.lib.fragment.CategoriesFragment;
import com.almebex.app.lib.fragment.HomeFragment;
import com.almebex.app.lib.fragment.ShortlistFragment;
import com.almebex.app.lib.helper.CustomItemClickListener;
import com.almebex.app.lib.helper.RecyclerTouchListener;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Category;
import com.almebex.app.lib.model.Masters;
import com.almebex.app.lib.utils.SearchableListDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's main screen: the navigation drawer of DrawerActivity over one section at a time,
 * chosen by the int extra "navItemIndex": 0 home (HomeFragment), 1 categories, 2 wishlist, 3 the
 * account. It fills the session, the database and the customer before the drawer and the home page
 * are loaded with this app's AppConfig values.
 */
public class HomeActivity extends DrawerActivity {

    private static final String TAG = HomeActivity.class.getSimpleName();

    public int navItemIndex = 0;
    public HomeFragment homeFragment;
    public CategoriesFragment categoriesFragment;
    public ShortlistFragment wishlistFragment;

    private View accountLayout;
    private LinearLayout accountUserLayout, accountGuestLayout;
    private TextView txtAccountName, txtAccountEmail;
    private Button btnAddresses, btnLogout, btnAccountSignIn;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_home;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session and the database exist before readCustomer(), which reads both.
        session = new SessionManager(mContext, AppConfig.PREF_NAME);
        db = new SQLiteHandler(mContext, AppConfig.DB_NAME);
        // readCustomer() writes to btnSignIn, so it runs after super.onCreate().
        readCustomer();

        getSupportActionBar().setTitle(R.string.app_name);

        // The header's sign-in line; DrawerActivity wires the drawer's other views.
        btnSignIn.setOnClickListener(this);
        btnLoginAccount.setOnClickListener(this);
        findViewById(R.id.btnCategories).setOnClickListener(this);

        accountLayout = findViewById(R.id.accountLayout);
        accountUserLayout = findViewById(R.id.accountUserLayout);
        accountGuestLayout = findViewById(R.id.accountGuestLayout);
        txtAccountName = findViewById(R.id.txtAccountName);
        txtAccountEmail = findViewById(R.id.txtAccountEmail);
        btnAddresses = findViewById(R.id.btnAddresses);
        btnLogout = findViewById(R.id.btnLogout);
        btnAccountSignIn = findViewById(R.id.btnAccountSignIn);
        btnAddresses.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnAccountSignIn.setOnClickListener(this);

        // HomeFragment builds its lists in onCreateView; its adapters are attached and the page is
        // loaded once that view exists.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // Compared by identity, so only the fragment instance currently held in its field
                // is loaded; one already replaced does nothing.
                if (f == homeFragment) {
                    loadHome();
                } else if (f == categoriesFragment) {
                    categoriesFragment.getDrawerCategory(AppConfig.URL_MAIN, AppConfig.DOMAIN, AppConfig.WEB_URL,
                            AppConfig.STORE_ID, AppConfig.TOKEN);
                } else if (f == wishlistFragment) {
                    loadWishlist();
                }
            }
        }, false);

        getDrawerCategory(AppConfig.URL_MAIN, AppConfig.DOMAIN, AppConfig.WEB_URL, AppConfig.STORE_ID, AppConfig.TOKEN);

        // Without the extra, the home section is shown.
        displaySection(getIntent().getIntExtra("navItemIndex", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the login screen the customer may have changed.
        readCustomer();
        if (navItemIndex == 3) {
            // The account panel is drawn again for the customer just read, signed in or guest.
            showAccount();
        }
    }

    /**
     * Reads the signed-in customer from the database (a guest has none) and shows the name in the
     * drawer header.
     */
    private void readCustomer() {
        if (session.isLoggedIn()) {
            HashMap<String, String> user = db.getUserDetails();
            customerId = user.get("customerId");
            customerName = user.get("customerName");
            customerEmail = user.get("customerEmail");
            btnSignIn.setText(getString(R.string.home_hello, customerName));
        } else {
            // A guest gets empty strings rather than nulls, so the adapters and extras that take
            // these values always get a string.
            customerId = "";
            customerName = "";
            customerEmail = "";
            btnSignIn.setText(R.string.home_sign_in);
        }
    }

    /**
     * Shows the section of the given drawer index.
     */
    public void displaySection(int index) {
        // Any other index shows home but is still stored as given, so onResume redraws the account
        // only for a real 3.
        navItemIndex = index;
        switch (index) {
            case 1:
                showCategories();
                break;
            case 2:
                showWishlist();
                break;
            case 0:
            default:
                showHome();
                break;
            case 3:
                showAccount();
                break;
        }
    }

    /**
     * Puts a new HomeFragment in the frame with what it needs from its host: session, db,
     * customer, the slider's click listener and the two product adapters on its own lists.
     */
    private void showHome() {
        accountLayout.setVisibility(View.GONE);
        getSupportActionBar().setTitle(R.string.app_name);

        homeFragment = new HomeFragment();
        homeFragment.session = session;
        homeFragment.db = db;
        if (session.isLoggedIn()) {
            // A guest leaves the fragment's own customerId as it is. This comes before the
            // adapters below, which take homeFragment.customerId when built.
            homeFragment.customerId = customerId;
        }

        homeFragment.listener = new CustomItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                openTarget(homeFragment.imagesList.get(position));
            }
        };

        // The grid starts on the fragment's productList; each load hands it the list to show.
        homeFragment.productAdapter = new GridProductAdapter(mContext, homeFragment.productList, session, AppConfig.URL_MAIN,
                AppConfig.DOMAIN, AppConfig.WEB_URL, AppConfig.STORE_ID, AppConfig.TOKEN, homeFragment.customerId,
                new CustomItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        openProduct(homeFragment.productList.get(position).getId());
                    }
                }, false);

        homeFragment.categoryProductAdapter = new CategoryProductAdapter(mContext, homeFragment.categoryProductList, session,
                AppConfig.URL_MAIN, AppConfig.DOMAIN, AppConfig.WEB_URL, AppConfig.STORE_ID, AppConfig.TOKEN,
                homeFragment.customerId);

        // Each call builds a new fragment; replace removes the one shown before it.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, homeFragment).commit();
    }

    /**
     * The wishlist section: a new ShortlistFragment with the session, db and customer it reads, its
     * rows a CartAdapter on the fragment's own list.
     */
    private void showWishlist() {
        accountLayout.setVisibility(View.GONE);
        getSupportActionBar().setTitle(R.string.home_my_wishlist);

        wishlistFragment = new ShortlistFragment();
        wishlistFragment.session = session;
        wishlistFragment.db = db;
        wishlistFragment.customerId = customerId;
        wishlistFragment.cartAdapter = new CartAdapter(mContext, wishlistFragment.productList, session, AppConfig.URL_MAIN,
                AppConfig.DOMAIN, AppConfig.WEB_URL, AppConfig.STORE_ID, AppConfig.TOKEN, customerId, HomeActivity.class);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, wishlistFragment).commit();
    }

    /**
     * Runs when the wishlist's view exists: attaches its adapter and loads the wishlist.
     */
    private void loadWishlist() {
        wishlistFragment.productRecyclerView.setAdapter(wishlistFragment.cartAdapter);
        wishlistFragment.getWishlist(AppConfig.URL_MAIN, AppConfig.DOMAIN, AppConfig.WEB_URL, AppConfig.STORE_ID, AppConfig.TOKEN);
    }

    /**
     * The categories section: the store's top categories (lib CategoriesFragment), loaded once the
     * fragment's view exists.
     */
    private void showCategories() {
        accountLayout.setVisibility(View.GONE);
        getSupportActionBar().setTitle(R.string.home_categories);
        homeFragment = null;
        categoriesFragment = new CategoriesFragment();
        categoriesFragment.session = session;
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, categoriesFragment).commit();
    }

    /**
     * Runs when the home fragment's view exists: attaches what the fragment leaves to its host
     * (the two product adapters, the category grid's layout and taps) and loads the page.
     */
    private void loadHome() {
        homeFragment.productRecyclerView.setAdapter(homeFragment.productAdapter);
        homeFragment.categoryProductRecyclerView.setAdapter(homeFragment.categoryProductAdapter);

        // GridLayoutManager throws for a span count below 1, so session.getCategoryItemRow() must
        // return at least 1.
        homeFragment.categoryRecyclerView.setLayoutManager(new GridLayoutManager(mContext, session.getCategoryItemRow()));
        homeFragment.categoryRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mContext,
                homeFragment.categoryRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                openCategory(homeFragment.categoryList.get(position));
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // An image banner opens its target as a slide does; a video banner (type 2) plays where it is.
        homeFragment.bannerRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mContext,
                homeFragment.bannerRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                Masters banner = homeFragment.bannerList.get(position);
                // Only type "2" is treated as video; any other type, including an unknown one,
                // goes to openTarget().
                if (!banner.getType().equals("2")) {
                    openTarget(banner);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        homeFragment.getHomeData(AppConfig.URL_MAIN, AppConfig.DOMAIN, AppConfig.WEB_URL, AppConfig.STORE_ID, AppConfig.TOKEN);
    }

    /**
     * The account section: the signed-in customer's name and e-mail with addresses and logout, or
     * a sign-in button for a guest.
     */
    private void showAccount() {
        // The account panel is part of this layout, not a fragment, so whatever the frame shows is
        // removed to reveal it.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frame);
        if (shown != null) {
            getSupportFragmentManager().beginTransaction().remove(shown).commit();
            // Cleared so a fragment that has been removed no longer matches the lifecycle
            // callback.
            homeFragment = null;
            wishlistFragment = null;
        }
        getSupportActionBar().setTitle(R.string.home_my_account);
        accountLayout.setVisibility(View.VISIBLE);

        if (session.isLoggedIn()) {
            txtAccountName.setText(customerName);
            txtAccountEmail.setText(customerEmail);
            accountUserLayout.setVisibility(View.VISIBLE);
            accountGuestLayout.setVisibility(View.GONE);
        } else {
            accountUserLayout.setVisibility(View.GONE);
            accountGuestLayout.setVisibility(View.VISIBLE);
        }
    }

    private void logout() {
        // The login flag goes off and the user rows go before readCustomer(), so it finds a guest
        // and clears the name, e-mail and id.
        session.setLogin(false);
        db.deleteUsers();
        readCustomer();
        displaySection(0);
    }

    private static boolean isSet(String value) {
        // Null, empty and "0" all mean the field is not set. Example: a slide with product "0" and
        // category "12" opens category 12.
        return value != null && !value.isEmpty() && !value.equals("0");
    }

    /**
     * Opens the app screen of that name (the other screens' classes are the app's own).
     */
    private Intent appIntent(String screen) {
        // getPackageName() is the application id, so this finds the screens only while that id is
        // also the Java package holding the activity classes. Example: id "a.b" gives
        // "a.b.activity.LoginActivity".
        return new Intent().setClassName(mContext, getPackageName() + ".activity." + screen);
    }

    /**
     * A slider image or a banner opens its product, its category or its page, whichever it names.
     */
    private void openTarget(Masters slide) {
        // Product comes first, then category, then page; a slide with none of the three does
        // nothing when tapped.
        if (isSet(slide.getProductId())) {
            openProduct(slide.getProductId());
        } else if (isSet(slide.getCategoryId())) {
            Category category = new Category();
            category.setId(slide.getCategoryId());
            // Only the id is known from the slide, so the next screen gets an empty name.
            category.setName("");
            category.setHasChild(slide.isHasChild());
            openCategory(category);
        } else if (isSet(slide.getPageSlug())) {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("pageSlug", slide.getPageSlug());
            intent.putExtra("webUrl", AppConfig.WEB_URL);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
        }
    }

    private void openProduct(String productId) {
        Intent intent = appIntent("ProductDetailsActivity");
        intent.putExtra("productId", productId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * A category with children opens its sub-categories (the screen the drawer's categories open),
     * any other its products.
     */
    private void openCategory(Category category) {
        Intent intent;
        if (category.isHasChild()) {
            intent = new Intent().setClassName(mContext, LinearCategoryAdapter.subCategoryScreen(mContext));
        } else {
            intent = appIntent("ProductListActivity");
        }
        intent.putExtra("catId", category.getId());
        intent.putExtra("catName", category.getName());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void showCurrencyDialog() {
        final ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < currencyList.size(); i++) {
            names.add(currencyList.get(i).getName());
        }
        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(names);
        searchableListDialog.setTitle(getString(R.string.home_select_currency));
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                // The position may be in a filtered list, so the name is looked up again.
                Masters currency = currencyList.get(names.indexOf(item));
                setNewCurrency(currency.getId(), AppConfig.WEB_URL, AppConfig.DOMAIN, AppConfig.STORE_ID, AppConfig.TOKEN,
                        HomeActivity.this);
            }
        });
        searchableListDialog.show(getFragmentManager(), TAG);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every tap here closes the drawer first, including taps on the account panel's buttons.
        drawer.closeDrawers();

        if (id == R.id.inputSearch) {
            Intent intent = appIntent("SearchActivity");
            intent.putExtra("webUrl", AppConfig.WEB_URL);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (id == R.id.txtRateApp) {
            try {
                // The market: link needs a store app; without one, startActivity throws
                // ActivityNotFoundException and the store's web page opens instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        } else if (id == R.id.btnMyAccount || id == R.id.btnMyOrder) {
            // There is no orders screen: the account section stands in for it.
            displaySection(3);
        } else if (id == R.id.btnCategories) {
            displaySection(1);
        } else if (id == R.id.btnMyWishlist) {
            displaySection(2);
        } else if (id == R.id.btnMyCart) {
            startActivity(appIntent("CartListActivity"));
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
        } else if (id == R.id.btnMyNotifications) {
            Toast.makeText(getApplicationContext(), R.string.home_no_notifications, Toast.LENGTH_LONG).show();
        } else if (id == R.id.spinnerCurrency) {
            showCurrencyDialog();
        } else if (id == R.id.btnLegal) {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("pageSlug", getString(R.string.home_legal_slug));
            intent.putExtra("webUrl", AppConfig.WEB_URL);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
        } else if (id == R.id.btnSignIn || id == R.id.btnLoginAccount) {
            // A signed-in customer tapping the header goes to the account section instead of the
            // login screen.
            if (session.isLoggedIn()) {
                displaySection(3);
            } else {
                startActivity(appIntent("LoginActivity"));
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
            }
        } else if (id == R.id.btnAccountSignIn) {
            startActivity(appIntent("LoginActivity"));
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
        } else if (id == R.id.btnAddresses) {
            Intent intent = appIntent("AddressesActivity");
            intent.putExtra("customerId", customerId);
            intent.putExtra("customerEmail", customerEmail);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        } else if (id == R.id.btnLogout) {
            logout();
        }
    }

    @Override
    public void onBackPressed() {
        // A first back press only closes an open drawer; the next one leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }
}
