/*
 * Part of the stand-in for the store's server: the customers. It registers customers (a duplicate
 * email fails) and logs them in (email + password), attaching the guest cart of the session either
 * way; it keeps each customer's address book (add, update, get one, get all, delete) and wishlist
 * (add, delete, get), and serves the address master data (address types, countries, states, cities).
 */
package storeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import static storeserver.StoreServer.*;

final class Customers {

    /** Address fields kept as sent; each is returned (as "" when unknown). */
    private static final List<String> FIELDS = List.of("shipping_address_type_id", "shipping_first_name", "shipping_last_name",
            "shipping_company_name", "shipping_gstin", "shipping_phone", "shipping_address", "shipping_country_id",
            "shipping_state_id", "shipping_state", "shipping_city_id", "shipping_city", "shipping_postal_code",
            "payment_first_name", "payment_last_name", "payment_phone", "payment_address", "payment_country_id",
            "payment_state_id", "payment_state", "payment_city_id", "payment_city", "payment_postal_code",
            "is_default", "latitude", "longitude");

    private final StoreServer srv;
    private final JsonObject data;

    Customers(StoreServer srv) {
        this.srv = srv;
        this.data = srv.data;
    }

    JsonObject find(String id) {
        return id.equals("0") ? null : StoreServer.find(a(data, "customers"), "id", id);
    }

    /** The request's customer; a guest or unknown id fails. */
    JsonObject need(Req r) {
        if (r.customer().equals("0")) throw fail("Please login to continue");
        return StoreServer.need(find(r.customer()), "Customer not found");
    }

    // ---------------------------------------------------------------- register and login

    JsonObject register(Req r) {
        String email = r.p("email");
        if (r.p("first_name").isEmpty()) throw fail("Please enter your first name");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail("Please enter a valid email address");
        if (r.p("password").length() < 6) throw fail("The password needs at least 6 characters");
        if (StoreServer.find(a(data, "customers"), "email", email) != null) throw fail("An account with this email already exists");
        String id = srv.nextId("customer");
        JsonObject c = obj("id", id, "first_name", r.p("first_name"), "last_name", r.p("last_name"), "email", email,
                "password", r.p("password"), "phone", r.p("phone"), "gender", r.p("gender"), "company_name", r.p("company_name"),
                "gstin", r.p("gstin"), "is_wholesaler", r.p("is_wholesaler").equals("1") ? "1" : "0",
                "device_id", r.p("google_device_id"), "reward_points", 0, "wishlist", new JsonArray(), "addresses", new JsonArray());
        a(data, "customers").add(c);
        if (!r.p("address").isEmpty()) {
            JsonObject ad = obj("id", srv.nextId("address"), "shipping_address_type_id", "1", "is_default", "1");
            String[][] map = {{"first_name", "first_name"}, {"last_name", "last_name"}, {"company_name", "company_name"},
                    {"gstin", "gstin"}, {"phone", "phone"}, {"address", "address"}, {"country_id", "country_id"},
                    {"state_id", "state_id"}, {"state", "state_name"}, {"city_id", "city_id"}, {"city", "city_name"},
                    {"postal_code", "zip"}};
            for (String[] m : map) {
                ad.addProperty("shipping_" + m[0], r.p(m[1]));
                if (!m[0].equals("company_name") && !m[0].equals("gstin")) ad.addProperty("payment_" + m[0], r.p(m[1]));
            }
            fillNames(ad);
            a(c, "addresses").add(ad);
        }
        String order = srv.orders.attach(r, id);
        return obj("message", "Registration successful. Welcome, " + r.p("first_name") + "!",
                "customer", obj("customer_id", id, "first_name", s(c, "first_name"), "last_name", s(c, "last_name"), "email", email),
                "order", obj("id", order));
    }

    JsonObject login(Req r) {
        JsonObject c = StoreServer.find(a(data, "customers"), "email", r.p("email"));
        if (c == null || r.p("email").isEmpty() || !s(c, "password").equals(r.p("password"))) {
            throw fail("Invalid email or password");
        }
        return obj("message", "Login successful", "customer_id", s(c, "id"), "first_name", s(c, "first_name"),
                "last_name", s(c, "last_name"), "email", s(c, "email"), "order_id", srv.orders.attach(r, s(c, "id")));
    }

    // ---------------------------------------------------------------- addresses

    JsonObject shippingData(Req r) {
        return obj("shipping_address_type", arr(objs(a(data, "address_types")).map(t -> obj("id", s(t, "id"), "value", s(t, "value")))),
                "shipping_country_states", arr(objs(a(data, "countries")).filter(c -> b(c, "shipping")).map(this::tree)),
                "country_states", arr(objs(a(data, "countries")).map(this::tree)));
    }

    private JsonObject tree(JsonObject c) {
        return obj("id", s(c, "id"), "country_name", s(c, "name"), "states", arr(objs(a(c, "states")).map(st -> obj("id", s(st, "id"),
                "state_name", s(st, "name"), "cities", arr(objs(a(st, "cities")).map(ci -> obj("id", s(ci, "id"), "city_name", s(ci, "name"))))))));
    }

    private JsonObject country(String id) {
        return StoreServer.find(a(data, "countries"), "id", id);
    }

    /** Fills empty state/city names from their ids, and unknown ids ("0") from the names. */
    private void fillNames(JsonObject ad) {
        for (String side : new String[]{"shipping_", "payment_"}) {
            JsonObject st = null;
            JsonObject co = country(s(ad, side + "country_id"));
            if (co != null) {
                st = StoreServer.find(a(co, "states"), "id", s(ad, side + "state_id"));
                if (st == null) st = StoreServer.find(a(co, "states"), "name", s(ad, side + "state"));
            }
            if (st == null) continue;
            ad.addProperty(side + "state_id", s(st, "id"));
            if (s(ad, side + "state").isEmpty()) ad.addProperty(side + "state", s(st, "name"));
            JsonObject ci = StoreServer.find(a(st, "cities"), "id", s(ad, side + "city_id"));
            if (ci == null) ci = StoreServer.find(a(st, "cities"), "name", s(ad, side + "city"));
            if (ci != null) {
                ad.addProperty(side + "city_id", s(ci, "id"));
                if (s(ad, side + "city").isEmpty()) ad.addProperty(side + "city", s(ci, "name"));
            }
        }
    }

    /** The address as the app reads it: every field, plus the type and country names. */
    JsonObject addressJson(JsonObject ad) {
        JsonObject o = obj("id", s(ad, "id"));
        for (String f : FIELDS) o.addProperty(f, s(ad, f));
        if (s(ad, "is_default").isEmpty()) o.addProperty("is_default", "0");
        o.addProperty("shipping_address_type_name", s(StoreServer.find(a(data, "address_types"), "id", s(ad, "shipping_address_type_id")), "value"));
        o.addProperty("shipping_country", s(country(s(ad, "shipping_country_id")), "name"));
        o.addProperty("payment_country", s(country(s(ad, "payment_country_id")), "name"));
        return o;
    }

    JsonObject addresses(Req r) {
        return obj("customer_addresses", arr(objs(a(need(r), "addresses")).map(this::addressJson)));
    }

    private JsonObject address(JsonObject c, String id) {
        return StoreServer.need(StoreServer.find(a(c, "addresses"), "id", id), "Address not found");
    }

    JsonObject addressInfo(Req r) {
        return obj("customer_address", addressJson(address(need(r), r.p("customer_address_id"))));
    }

    JsonObject addAddress(Req r) {
        JsonObject c = need(r);
        JsonObject ad = obj("id", srv.nextId("address"));
        save(c, ad, r);
        a(c, "addresses").add(ad);
        defaults(c, ad);
        return obj("message", "Address added successfully");
    }

    JsonObject updateAddress(Req r) {
        JsonObject c = need(r);
        JsonObject ad = address(c, r.p("customer_address_id"));
        save(c, ad, r);
        defaults(c, ad);
        return obj("message", "Address updated successfully");
    }

    private void save(JsonObject c, JsonObject ad, Req r) {
        for (String f : new String[]{"shipping_first_name", "shipping_address", "shipping_postal_code", "shipping_phone"}) {
            if (r.p(f).isEmpty()) throw fail("Please fill in " + f.substring(9).replace('_', ' '));
        }
        for (String f : FIELDS) if (r.params.containsKey(f)) ad.addProperty(f, r.p(f));
        if (s(ad, "payment_phone").isEmpty()) ad.addProperty("payment_phone", s(ad, "shipping_phone"));
        if (s(ad, "shipping_address_type_id").isEmpty()) ad.addProperty("shipping_address_type_id", "1");
        fillNames(ad);
    }

    /** Keeps exactly one default address: the one just marked, else the first. */
    private void defaults(JsonObject c, JsonObject marked) {
        List<JsonObject> all = objs(a(c, "addresses")).toList();
        JsonObject def = marked != null && s(marked, "is_default").equals("1") ? marked
                : all.stream().filter(x -> s(x, "is_default").equals("1")).findFirst().orElse(all.isEmpty() ? null : all.get(0));
        all.forEach(x -> x.addProperty("is_default", x == def ? "1" : "0"));
    }

    JsonObject deleteAddress(Req r) {
        JsonObject c = need(r);
        String id = r.p("address_id").isEmpty() ? r.p("customer_address_id") : r.p("address_id");
        a(c, "addresses").remove(address(c, id));
        defaults(c, null);
        return obj("message", "Address deleted");
    }

    // ---------------------------------------------------------------- wishlist

    JsonObject addWishlist(Req r) {
        JsonObject c = need(r);
        JsonObject p = StoreServer.need(srv.catalog.product(r.p("product_id")), "Product not found");
        JsonArray w = a(c, "wishlist");
        boolean had = strs(w).contains(s(p, "id"));
        if (!had) w.add(s(p, "id"));
        return obj("status", "1", "message", had ? s(p, "name") + " is already in your wishlist" : s(p, "name") + " added to your wishlist");
    }

    JsonObject deleteWishlist(Req r) {
        JsonObject c = need(r);
        JsonArray w = a(c, "wishlist");
        List<String> ids = strs(w);
        int i = ids.indexOf(r.p("product_id"));
        if (i >= 0) w.remove(i);
        return obj("status", "1", "message", i >= 0 ? "Removed from your wishlist" : "This product is not in your wishlist");
    }

    JsonObject wishlist(Req r) {
        JsonObject c = need(r);
        double rate = srv.rate(r);
        Catalog cat = srv.catalog;
        return obj("wishlists", arr(strs(a(c, "wishlist")).stream().map(cat::product).filter(java.util.Objects::nonNull).map(p -> {
            JsonObject v = cat.mainVariant(p);
            return obj("product_id", s(p, "id"), "product_name", s(p, "name"), "medium_image_url", cat.image(p),
                    "product_price", Catalog.money(d(v, "price"), rate), "discount_price", Catalog.money(d(v, "discount"), rate),
                    "net_price", Catalog.money(Catalog.net(v), rate));
        })));
    }
}
