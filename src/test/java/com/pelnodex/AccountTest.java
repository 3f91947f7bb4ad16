/*
 * Robolectric tests of registration, login, the address list, the add, edit and remove address
 * forms, and the map picker, driven through the real screens against the test server's JSON data.
 * setUp gives each test a new cart session id plus the app's preferences and database. After each
 * test, removeCustomer takes out of the server data the customer and any countries that test
 * added, so records do not leak between tests. Helpers create a logged-in customer, fill pick-list
 * fields through their search dialogs, build each next screen from the intent the previous one
 * started, and wait on visible state with waitUntil. Some tests hold the server object's lock to
 * delay its replies.
 */
package com.pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almebex.app.lib.activity.MapActivity;
import com.almebex.app.lib.activity.RegisterActivity;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.android.volley.RequestQueue;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnodex.activity.AddAddressActivity;
import com.pelnodex.activity.AddressesActivity;
import com.pelnodex.activity.LoginActivity;
import com.pelnodex.activity.UpdateAddressActivity;
import com.pelnodex.app.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, the address book and the location picker, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

    private Application app;
    private SessionManager session;
    private SQLiteHandler db;
    private JsonObject customer;
    /**
     * These are the countries one test adds; removeCustomer takes them out again, so later tests
     * see only the base list.
     */
    private final JsonArray addedCountries = new JsonArray();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        session = new SessionManager(app, AppConfig.PREF_NAME);
        // The nanosecond clock makes the cart session id unique per test, so no cart carries over.
        session.setCartSessionId("acct" + System.nanoTime());
        db = new SQLiteHandler(app, AppConfig.DB_NAME);
    }

    @After
    public void removeCustomer() {
        if (customer != null) {
            // This removes the same JsonObject this test added or found, so customers from other
            // tests stay in place.
            server.getData().getAsJsonArray("customers").remove(customer);
        }
        for (JsonElement c : addedCountries) server.getData().getAsJsonArray("countries").remove(c);
    }

    /** Two shipping countries, for this test only: Nepal has no states, Bhutan's one state has no cities. */
    private void countriesWithoutStatesOrCities() {
        // These ids are the ones savedAddress uses in the edit test: country 64 and state 90.
        addedCountries.add(JsonParser.parseString("{\"id\":\"524\",\"name\":\"Nepal\",\"shipping\":true,\"states\":[]}"));
        addedCountries.add(JsonParser.parseString("{\"id\":\"64\",\"name\":\"Bhutan\",\"shipping\":true,"
                + "\"states\":[{\"id\":\"90\",\"name\":\"Thimphu\",\"cities\":[]}]}"));
        server.getData().getAsJsonArray("countries").addAll(addedCountries);
    }

    /** A field the user types into: text input, not a picker. */
    private static void assertTyped(EditText field) {
        // Masking keeps only the input class, so a text field with flags, for example
        // TYPE_CLASS_TEXT with a capitalisation flag, still counts as typed.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        // Focusability is what tells a typed field apart from a pick field that only opens a
        // dialog.
        assertTrue(field.isFocusable());
    }

    /** A fresh customer in the server's data, logged in on the device. */
    private void loggedInCustomer(JsonObject... addresses) {
        customer = new JsonObject();
        // The nanosecond id is reused to build the email, so both stay unique across tests and
        // runs.
        customer.addProperty("id", "acct" + System.nanoTime());
        customer.addProperty("email", customer.get("id").getAsString() + "@example.com");
        customer.addProperty("first_name", "Asha");
        customer.addProperty("last_name", "Rao");
        customer.add("wishlist", new JsonArray());
        JsonArray list = new JsonArray();
        for (JsonObject a : addresses) list.add(a);
        customer.add("addresses", list);
        server.getData().getAsJsonArray("customers").add(customer);
        // The device copy of the login: the stored user gives the screens the customer id, and
        // setLogin marks the session as logged in.
        db.addUser(customer.get("id").getAsString(), "Asha Rao", customer.get("email").getAsString());
        session.setLogin(true);
    }

    /**
     * This reads the very JsonObject added to the server data, so it reflects saves and removals
     * made through the screens.
     */
    private int serverAddressCount() {
        return customer.getAsJsonArray("addresses").size();
    }

    /**
     * Taps a pick-from-list field, types part of the label in the SearchableListDialog it opens
     * (which then lists only the items holding it, whatever their case) and picks the label.
     */
    private static void pick(View field, String label) {
        field.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Dropping the first letter and upper-casing the rest makes the filter match inside the
        // word and ignore case; for example, "Pune" is typed as "UNE".
        String typed = label.substring(1).toUpperCase();
        findView(dialog, EditText.class).setText(typed);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = findView(dialog, ListView.class);
        // Every row left must contain the typed text, which checks that the filter hid everything
        // else.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(list.getAdapter().getItem(i).toString().toUpperCase().contains(typed));
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                // The index comes from the filtered adapter, so it is the position shown in the
                // dialog.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // This is reached when the filter hid the label or the list never offered it.
        throw new AssertionError(label + " not offered");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void registeringCreatesACustomerWhoIsThenLoggedIn() {
        ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = loginController.get();
        login.findViewById(R.id.btnCreateAccount).performClick();
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        // pick can find India only after the country list has loaded.
        waitUntil("the countries", () -> !r.countryList.isEmpty());

        String email = "reg" + System.nanoTime() + "@example.com";
        r.inputEmail.setText(email);
        r.inputPassword.setText("secret1");
        r.inputFname.setText("Ravi");
        r.inputLname.setText("Kumar");
        r.inputMobile.setText("9000000001");
        pick(r.inputGender, "Female");
        r.inputAddress.setText("4 MG Road");
        pick(r.inputCountry, "India");
        pick(r.inputState, "Karnataka");
        pick(r.inputCity, "Bengaluru");
        r.inputPostalCode.setText("560001");
        r.findViewById(R.id.btnRegister).performClick();
        // The register screen finishes only after the server accepts the form.
        waitUntil("the registration", r::isFinishing);

        // The new customer is found by its unique email and kept in customer, so removeCustomer
        // deletes it afterwards.
        for (JsonElement c : server.getData().getAsJsonArray("customers")) {
            if (c.getAsJsonObject().get("email").getAsString().equals(email)) customer = c.getAsJsonObject();
        }
        assertEquals("Ravi", customer.get("first_name").getAsString());
        assertEquals("Female", customer.get("gender").getAsString());
        assertTrue(session.isLoggedIn());
        HashMap<String, String> user = db.getUserDetails();
        assertEquals(customer.get("id").getAsString(), user.get("customerId"));
        assertEquals("Ravi Kumar", user.get("customerName"));
        // Back on the login screen, which has nothing left to do.
        loginController.pause().resume();
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginWithAnEmptyFieldOrAWrongPasswordIsRefused() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.inputEmail.setText("demo@example.com");
        a.btnLogin.performClick();
        // With the password empty the check stops before any request: the error is set and no
        // progress dialog appears.
        assertEquals(app.getString(R.string.err_msg_rpass), a.inputLayoutPassword.getError().toString());
        assertFalse(a.pDialog.isShowing());

        a.inputPassword.setText("wrong-password");
        a.btnLogin.performClick();
        // The dialog closing marks the server's answer; after a wrong password, the session and
        // stored user remain empty.
        waitUntil("the answer", () -> !a.pDialog.isShowing());
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertFalse(session.isLoggedIn());
        assertTrue(db.getUserDetails().isEmpty());
    }

    @Test
    public void loginWithTheRightPasswordLogsIn() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.inputEmail.setText("demo@example.com");
        // The demo customer with id 1 is in the server's base data, so this test adds no customer
        // to remove.
        a.inputPassword.setText("secret");
        a.btnLogin.performClick();
        waitUntil("the login", a::isFinishing);

        assertTrue(session.isLoggedIn());
        HashMap<String, String> user = db.getUserDetails();
        assertEquals("1", user.get("customerId"));
        assertEquals("Demo Customer", user.get("customerName"));
        assertEquals("demo@example.com", user.get("customerEmail"));
    }

    private ActivityController<AddressesActivity> addresses() {
        Intent intent = new Intent(app, AddressesActivity.class);
        // The list screen receives the customer's id and email as extras.
        intent.putExtra("customerId", customer.get("id").getAsString());
        intent.putExtra("customerEmail", customer.get("email").getAsString());
        return Robolectric.buildActivity(AddressesActivity.class, intent).setup();
    }

    private static void waitForCount(AddressesActivity list, int n) {
        // The count label shows that the list load has finished; for example, n = 1 waits for "1
        // Saved Address".
        waitUntil(n + " addresses", () -> (n + " Saved Address").equals(list.txtAddresCount.getText().toString()));
    }

    private AddAddressActivity addAddressForm(AddressesActivity list) {
        list.btnAddAddress.performClick();
        AddAddressActivity a = Robolectric.buildActivity(AddAddressActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // pick needs the countries loaded before the country dialog can offer India.
        waitUntil("the master data", () -> !a.countryList.isEmpty());
        a.inputFname.setText("Asha");
        a.inputLname.setText("Rao");
        a.inputMobile.setText("9000000002");
        pick(a.inputAddressType, "Office");
        a.inputAddress.setText("7 Park Street");
        pick(a.inputCountry, "India");
        pick(a.inputState, "Maharashtra");
        pick(a.inputCity, "Pune");
        a.inputPostalCode.setText("411001");
        // The form comes back unsaved, so each test decides whether and when to press save.
        return a;
    }

    @Test
    public void anAddressAddedIsListedWithThePointSetOnTheMap() {
        // The store's settings, loaded by the splash screen, turn the map on.
        loadStoreSettings();
        loggedInCustomer();
        ActivityController<AddressesActivity> controller = addresses();
        AddressesActivity list = controller.get();
        waitForCount(list, 0);

        AddAddressActivity a = addAddressForm(list);
        // With no address saved yet, the form starts with default checked.
        assertTrue(a.checkDefault.isChecked());
        assertEquals(View.VISIBLE, a.btnSetLocation.getVisibility());

        // With no location known the map offers nothing, and going back leaves the form's point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity m = openMap(a);
        assertFalse(m.btnUseLocation.isEnabled());
        m.onBackPressed();
        returnToForm(a, m);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.52);
        fix.setLongitude(73.85);
        // The map's Use Location takes this last known GPS location, and it is saved below as the
        // strings "18.52" and "73.85".
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        m = openMap(a);
        m.btnUseLocation.performClick();
        returnToForm(a, m);
        a.btnSaveAddress.performClick();
        waitUntil("the save", a::isFinishing);
        // get(0) is the customer's only address, read from the object the server holds.
        JsonObject saved = customer.getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals("18.52", saved.get("latitude").getAsString());
        assertEquals("73.85", saved.get("longitude").getAsString());

        // Resuming the list reloads it, so the new address appears.
        controller.pause().resume();
        waitForCount(list, 1);
        View row = list.mRecyclerView.getChildAt(0);
        assertEquals("Office", text(row, R.id.txtAddressType));
        assertEquals("Asha Rao", text(row, R.id.txtName));
        // The row joins address, city, state and country with commas, then adds " - " and the
        // postal code.
        assertEquals("7 Park Street, Pune, Maharashtra, India - 411001", text(row, R.id.txtAddress));
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtDefault).getVisibility());
    }

    /** Set Location on the form: the map screen it starts for its result. */
    private static MapActivity openMap(AddAddressActivity form) {
        form.btnSetLocation.performClick();
        // The map is built from the intent the form started, so its result can be handed back with
        // returnToForm.
        return Robolectric.buildActivity(MapActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
    }

    /** Hands the map's result back to the form, as the system does when the map finishes. */
    private static void returnToForm(AddAddressActivity form, MapActivity map) {
        assertTrue(map.isFinishing());
        // The map's own starting intent is passed so the form matches the result to the request it
        // made.
        shadowOf(form).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    @Test
    public void aMissingRequiredFieldStopsTheSaveThere() {
        loggedInCustomer();
        AddressesActivity list = addresses().get();
        waitForCount(list, 0);
        AddAddressActivity a = addAddressForm(list);
        a.inputMobile.setText("");
        a.btnSaveAddress.performClick();

        assertEquals(app.getString(R.string.err_msg_mobile), a.inputLayoutMobile.getError().toString());
        // Address is filled in, so only the failing mobile field carries an error.
        assertNull(a.inputLayoutAddress.getError());
        assertFalse(a.pDialog.isShowing());
        // Half a second gives any request time to reach the server; none should, so nothing is
        // saved and the form stays open.
        idleFor(500);
        assertFalse(a.isFinishing());
        assertEquals(0, serverAddressCount());
    }

    @Test
    public void aSaveAnsweredSlowlyAddsTheAddressOnce() throws InterruptedException {
        loggedInCustomer();
        AddressesActivity list = addresses().get();
        waitForCount(list, 0);
        AddAddressActivity a = addAddressForm(list);
        // The server answers the save after three seconds, past the app's timeout.
        synchronized (server) {
            // The click happens while the server's lock is held, so its reply waits until the
            // sleep ends three seconds later.
            a.btnSaveAddress.performClick();
            Thread.sleep(3000);
        }
        waitUntil("the reply", () -> !a.pDialog.isShowing());
        // One more second gives a repeated request time to reach the server; the count must still
        // be one.
        Thread.sleep(1000);
        assertEquals(1, serverAddressCount());
        // The toast shows the Volley error's class name.
        assertEquals("com.android.volley.TimeoutError", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCountryWithoutStatesOrAStateWithoutCitiesTakesTypedNames() {
        countriesWithoutStatesOrCities();
        loggedInCustomer();
        AddressesActivity list = addresses().get();
        waitForCount(list, 0);
        AddAddressActivity a = addAddressForm(list);
        // Thimphu has no cities, so after it is picked the city field takes typed input.
        pick(a.inputCountry, "Bhutan");
        pick(a.inputState, "Thimphu");
        assertTyped(a.inputCity);
        // Nepal has no states, so switching to it makes both state and city typed fields.
        pick(a.inputCountry, "Nepal");
        assertTyped(a.inputState);
        assertTyped(a.inputCity);
    }

    /** A saved address, id acct1, in the country, state and city given. */
    private static JsonObject savedAddress(String countryId, String stateId, String state, String cityId, String city) {
        JsonObject address = new JsonObject();
        String[][] fields = {{"id", "acct1"}, {"shipping_address_type_id", "1"}, {"shipping_first_name", "Asha"},
                {"shipping_last_name", "Rao"}, {"shipping_phone", "9000000003"}, {"shipping_address", "1 Hill Road"},
                {"shipping_country_id", countryId}, {"shipping_state_id", stateId}, {"shipping_state", state},
                {"shipping_city_id", cityId}, {"shipping_city", city}, {"shipping_postal_code", "400050"},
                {"is_default", "1"}, {"latitude", ""}, {"longitude", ""}};
        for (String[] f : fields) address.addProperty(f[0], f[1]);
        return address;
    }

    /**
     * Opens the edit form of the list's first address; the form's background task runs on a
     * thread of its own once the form is on screen.
     */
    private static UpdateAddressActivity openEditForm(AddressesActivity list) throws InterruptedException {
        // Tasks sent to the AsyncTask executor are collected here instead of run, so the test
        // decides when and on which thread the form's task runs.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        list.mRecyclerView.getChildAt(0).performClick();
        UpdateAddressActivity u = Robolectric.buildActivity(UpdateAddressActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Only the first collected task is run, and join waits for it to end before the form is
        // returned.
        Thread task = new Thread(background.get(0));
        task.start();
        task.join();
        return u;
    }

    private static UpdateAddressActivity editForm(AddressesActivity list) throws InterruptedException {
        UpdateAddressActivity u = openEditForm(list);
        // A filled first name signals that the address has loaded into the form.
        waitUntil("the address", () -> u.inputFname.getText().length() > 0);
        return u;
    }

    @Test
    public void anUpdatedAddressIsReadBackAndCanBeRemoved() throws InterruptedException {
        loggedInCustomer(savedAddress("99", "1", "Maharashtra", "1", "Mumbai"));
        ActivityController<AddressesActivity> controller = addresses();
        AddressesActivity list = controller.get();
        waitForCount(list, 1);

        AtomicInteger queued = new AtomicInteger();
        // This counts every request queued on the shared Volley queue from here on, to show how
        // many the form sends while the server is held.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.incrementAndGet();
        });
        UpdateAddressActivity u;
        // The master lists come back after more than two seconds; till then the form asks for
        // nothing else.
        synchronized (server) {
            // With the lock held the server's replies wait; three idle seconds show the form
            // queued exactly one request in that time.
            u = openEditForm(list);
            idleFor(3000);
            assertEquals(1, queued.get());
        }
        assertEquals("acct1", u.addressId);
        waitUntil("the address", () -> u.inputFname.getText().length() > 0);
        // The ids come from the saved address passed to loggedInCustomer: country 99, state 1,
        // city 1.
        assertEquals("99", u.shippingCountryId);
        assertEquals("1", u.shippingStateId);
        assertEquals("1", u.shippingCityId);
        // The saved address type id "1" appears as Home.
        assertEquals("Home", u.inputAddressType.getText().toString());
        assertEquals("1 Hill Road", u.inputAddress.getText().toString());
        assertEquals("Mumbai", u.inputCity.getText().toString());

        u.inputAddress.setText("2 Hill Road");
        // Another city in the same state is picked, so the reloaded row must start with "2 Hill
        // Road, Pune,".
        pick(u.inputCity, "Pune");
        u.btnSaveAddress.performClick();
        waitUntil("the update", u::isFinishing);
        controller.pause().resume();
        waitUntil("the new address", () -> text(list.mRecyclerView.getChildAt(0), R.id.txtAddress).startsWith("2 Hill Road, Pune,"));

        list.mRecyclerView.getChildAt(0).findViewById(R.id.btnRemoveAddress).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitForCount(list, 0);
        assertEquals(0, serverAddressCount());
    }

    @Test
    public void theEditFormHidesSetLocationWhenTheStoreHasNoMap() throws InterruptedException {
        loggedInCustomer(savedAddress("99", "1", "Maharashtra", "1", "Mumbai"));
        AddressesActivity list = addresses().get();
        waitForCount(list, 1);
        // Unlike the add test, this one does not call loadStoreSettings, and the button stays
        // hidden.
        assertEquals(View.GONE, editForm(list).btnSetLocation.getVisibility());
    }

    @Test
    public void anAddressWithoutAStateOrCityListIsEditedWithTypedNames() throws InterruptedException {
        countriesWithoutStatesOrCities();
        // City id "0" with a city name describes an address whose city was typed, since Thimphu
        // has no cities.
        loggedInCustomer(savedAddress("64", "90", "Thimphu", "0", "Paro"));
        AddressesActivity list = addresses().get();
        waitForCount(list, 1);
        UpdateAddressActivity u = editForm(list);
        assertEquals("Paro", u.inputCity.getText().toString());
        assertTyped(u.inputCity);
        // Switching to Nepal, which has no states, makes the state field typed as well.
        pick(u.inputCountry, "Nepal");
        assertTyped(u.inputState);
        assertTyped(u.inputCity);
    }
}
