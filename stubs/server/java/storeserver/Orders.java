/*
 * Part of the stand-in for the store's server: carts, checkout and orders. A cart is an order in
 * status "cart", found by order_id, session_id or customer; add_cart sets a line's quantity,
 * delete_cart removes it, get_cart lists it. Coupons, gift vouchers, reward points, shipping option,
 * delivery mode, address, delivery slot, note, document and payment mode are kept on the order and
 * the totals are computed from them. COD and bank transfer place the order; a Paytm or Paynimo order
 * is placed unpaid and is paid only by payment/gateway_response.json.
 */
package storeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.IntStream;

import static storeserver.StoreServer.*;

final class Orders {

    private final StoreServer srv;
    private final JsonObject data;
    private final Catalog cat;

    Orders(StoreServer srv) {
        this.srv = srv;
        this.data = srv.data;
        this.cat = srv.catalog;
    }

    // ---------------------------------------------------------------- finding the cart

    private JsonArray orders() {
        return a(data, "orders");
    }

    private static boolean open(JsonObject o) {
        return o != null && s(o, "status").equals("cart");
    }

    private JsonObject order(String id) {
        return id.isEmpty() || id.equals("0") ? null
                : objs(orders()).filter(o -> s(o, "id").equals(id) || s(o, "order_no").equalsIgnoreCase(id)).findFirst().orElse(null);
    }

    private JsonObject last(java.util.function.Predicate<JsonObject> p) {
        return objs(orders()).filter(o -> open(o) && p.test(o)).reduce((x, y) -> y).orElse(null);
    }

    /** The open cart of order_id, else of session_id, else of the customer; created when asked. */
    JsonObject cart(Req r, boolean create) {
        String sid = r.p("session_id"), cid = r.customer();
        JsonObject o = order(r.p("order_id"));
        if (!open(o)) o = sid.isEmpty() ? null : last(x -> s(x, "session_id").equals(sid));
        if (o == null && !cid.equals("0")) o = last(x -> s(x, "customer_id").equals(cid));
        if (o == null && create) {
            o = obj("id", srv.nextId("order"), "session_id", sid, "customer_id", cid,
                    "currency_id", s(srv.currency(r.p("currency_id")), "id"), "status", "cart",
                    "lines", new JsonArray(), "coupon_code", "", "gift_voucher_code", "", "reward_points", 0,
                    "shipping_option_id", "1", "delivery_mode_id", "1");
            orders().add(o);
        }
        if (o != null && !cid.equals("0") && s(o, "customer_id").equals("0")) o.addProperty("customer_id", cid);
        return o;
    }

    private JsonObject needCart(Req r) {
        JsonObject o = cart(r, false);
        if (o == null || a(o, "lines").size() == 0) throw fail("Your cart is empty");
        return o;
    }

    /** Gives the session's guest cart (else the customer's last open cart) to the customer; its id or "0". */
    String attach(Req r, String customerId) {
        JsonObject o = cart(r, false);
        if (o == null) o = last(x -> s(x, "customer_id").equals(customerId));
        if (o == null) return "0";
        o.addProperty("customer_id", customerId);
        if (!r.p("session_id").isEmpty()) o.addProperty("session_id", r.p("session_id"));
        return s(o, "id");
    }

    // ---------------------------------------------------------------- totals

    private JsonObject line(JsonObject o, String productId, String variantId) {
        return objs(a(o, "lines")).filter(l -> s(l, "product_id").equals(productId) && s(l, "variant_id").equals(variantId))
                .findFirst().orElse(null);
    }

    /** Price of one unit of the line: the variant's net price plus its add-ons. */
    private double unit(JsonObject l) {
        JsonObject p = cat.product(s(l, "product_id"));
        if (p == null) return 0;
        List<String> addons = strs(a(l, "addons"));
        return Catalog.net(cat.variant(p, s(l, "variant_id")))
                + objs(a(p, "addons")).filter(x -> addons.contains(s(x, "id"))).mapToDouble(x -> d(x, "price")).sum();
    }

    private boolean giftOnly(JsonObject o) {
        return a(o, "lines").size() > 0 && objs(a(o, "lines")).allMatch(l -> b(cat.product(s(l, "product_id")), "is_gift_card"));
    }

    private JsonObject coupon(String code) {
        return code.isEmpty() ? null : find(a(data, "coupons"), "code", code);
    }

    private JsonObject voucher(String code) {
        return code.isEmpty() ? null : find(a(data, "gift_vouchers"), "code", code);
    }

    private JsonObject shippingOption(String id) {
        JsonObject o = find(a(data, "shipping_options"), "id", id);
        return o != null ? o : objs(a(data, "shipping_options")).findFirst().orElse(new JsonObject());
    }

    private boolean pickup(JsonObject o) {
        return s(o, "delivery_mode_id").equals("2");
    }

    /** Why the coupon can't be used on this subtotal, or null. */
    private String couponProblem(JsonObject c, double sub, JsonObject o, JsonObject cur) {
        if (expired(s(c, "expiry_date"))) return "The coupon " + s(c, "code") + " has expired";
        if (giftOnly(o)) return "Coupons cannot be used on gift cards";
        if (sub < d(c, "min_order")) {
            return "The coupon " + s(c, "code") + " needs a minimum order of " + s(cur, "code") + " "
                    + Catalog.money(d(c, "min_order"), d(cur, "conversion_rate"));
        }
        return null;
    }

    /** The order's amounts in the store's base currency (frozen once the order is placed). */
    JsonObject totals(JsonObject o) {
        if (o.has("totals")) return o.getAsJsonObject("totals");
        double sub = round2(objs(a(o, "lines")).mapToDouble(l -> unit(l) * d(l, "quantity")).sum());
        JsonObject c = coupon(s(o, "coupon_code"));
        double cd = 0;
        if (c != null && couponProblem(c, sub, o, srv.currency("")) == null) {
            cd = s(c, "type").equals("percent") ? sub * d(c, "value") / 100 : d(c, "value");
            if (d(c, "max_discount") > 0) cd = Math.min(cd, d(c, "max_discount"));
            cd = round2(Math.min(cd, sub));
        }
        double ship = 0;
        if (a(o, "lines").size() > 0 && !pickup(o) && !giftOnly(o)) {
            JsonObject base = shippingOption("1"), sel = shippingOption(s(o, "shipping_option_id"));
            ship = (d(base, "free_above") > 0 && sub >= d(base, "free_above") ? 0 : d(base, "cost")) + (sel == base ? 0 : d(sel, "extra"));
        }
        double tax = round2((sub - cd) * d(obj(data, "checkout"), "tax_percent") / 100);
        double before = sub - cd + ship + tax;
        long points = (long) d(o, "reward_points");
        double rd = round2(Math.min(points * d(obj(data, "reward_points"), "point_value"), before));
        JsonObject gv = voucher(s(o, "gift_voucher_code"));
        double gd = gv == null ? 0 : round2(Math.max(0, Math.min(d(gv, "balance"), before - rd)));
        return obj("sub", sub, "coupon", cd, "shipping", ship, "tax", tax, "reward", rd, "points", points, "gift", gd,
                "total", round2(Math.max(0, before - rd - gd)), "gift_only", giftOnly(o));
    }

    /** The currency of the reply: the request's currency_id, else the order's. */
    private JsonObject currency(Req r, JsonObject o) {
        return srv.currency(!r.p("currency_id").isEmpty() || o == null ? r.p("currency_id") : s(o, "currency_id"));
    }

    private JsonObject mode(JsonObject o) {
        return find(a(data, "payment_modes"), "id", s(o, "store_payment_mode_id"));
    }

    private JsonObject modeOfType(String type) {
        return need(find(a(data, "payment_modes"), "type", type), "This payment method is not offered");
    }

    /** The order as the checkout screens read it, in the given currency. */
    JsonObject orderJson(JsonObject o, JsonObject cur) {
        JsonObject t = totals(o);
        double rate = d(cur, "conversion_rate");
        return obj("currency_code", s(cur, "code"),
                "total_payable_amount", Catalog.money(d(t, "total"), rate), "total_order_amount", Catalog.money(d(t, "sub"), rate),
                "total_discount", Catalog.money(d(t, "coupon"), rate), "total_gift_discount", Catalog.money(d(t, "gift"), rate),
                "total_spended_reward_points", String.valueOf((long) d(t, "points")),
                "total_reward_discount", Catalog.money(d(t, "reward"), rate), "total_shipping", Catalog.money(d(t, "shipping"), rate),
                "shipping_option_name", pickup(o) ? "Store Pickup" : s(shippingOption(s(o, "shipping_option_id")), "name"),
                "total_tax", Catalog.money(d(t, "tax"), rate), "is_gift_card", b(t, "gift_only"));
    }

    private JsonObject withOrder(Req r, JsonObject o, String message) {
        return obj("message", message, "order", orderJson(o, currency(r, o)));
    }

    // ---------------------------------------------------------------- cart

    JsonObject addCart(Req r) {
        JsonObject p = need(cat.product(r.p("product_id")), "Product not found");
        JsonObject v = need(cat.variant(p, r.p("product_variant_id")), "This product option is not available");
        long q = (long) num(r.p("quantity"), 1);
        String name = s(p, "name");
        if (q < 0) throw fail("Invalid quantity");
        if (q > 0 && d(v, "quantity") <= 0) throw fail(name + " is out of stock");
        if (q > d(v, "quantity")) throw fail("Only " + Catalog.qty(v) + " of " + name + " left in stock");
        JsonObject o = cart(r, true);
        JsonObject l = line(o, s(p, "id"), s(v, "id"));
        String msg;
        if (q == 0) {
            if (l != null) a(o, "lines").remove(l);
            msg = name + " removed from your cart";
        } else {
            msg = l == null ? name + " added to your cart" : "Quantity of " + name + " set to " + q;
            if (l == null) {
                l = obj("id", srv.nextId("line"), "product_id", s(p, "id"), "variant_id", s(v, "id"), "addons", new JsonArray());
                a(o, "lines").add(l);
            }
            l.addProperty("quantity", q);
            for (String k : new String[]{"recipient_name", "recipient_email", "gift_message", "delivery_date"}) {
                if (!r.p(k).isEmpty()) l.addProperty(k, r.p(k));
            }
        }
        return obj("message", msg, "cart", obj("order_id", s(o, "id"), "total_products", String.valueOf(a(o, "lines").size())));
    }

    JsonObject deleteCart(Req r) {
        JsonObject o = cart(r, false);
        if (o == null) {
            JsonObject placed = order(r.p("order_id"));
            if (placed == null) throw fail("Your cart is empty");
            return obj("delete", "0", "is_confirmed", "1", "message", "This order has already been placed",
                    "cart", obj("order_id", "0", "total_products", "0"));
        }
        JsonObject p = cat.product(r.p("product_id"));
        JsonObject v = p == null ? null : cat.variant(p, r.p("product_variant_id"));
        JsonObject l = line(o, r.p("product_id"), v == null ? r.p("product_variant_id") : s(v, "id"));
        if (l != null) a(o, "lines").remove(l);
        return obj("delete", "1", "is_confirmed", "0",
                "message", l == null ? "This product is not in your cart" : s(p, "name") + " removed from your cart",
                "cart", obj("order_id", s(o, "id"), "total_products", String.valueOf(a(o, "lines").size())));
    }

    JsonObject getCart(Req r) {
        JsonObject o = cart(r, false);
        if (o == null) o = obj("id", "0", "lines", new JsonArray());
        double rate = srv.rate(r);
        JsonArray products = new JsonArray();
        for (JsonObject l : objs(a(o, "lines")).toList()) {
            JsonObject p = cat.product(s(l, "product_id"));
            if (p == null) continue;
            JsonObject v = cat.variant(p, s(l, "variant_id"));
            products.add(obj("id", s(p, "id"), "product_name", s(p, "name"), "medium_image_url", cat.image(p),
                    "product_price", Catalog.money(d(v, "price"), rate), "discount_price", Catalog.money(d(v, "discount"), rate),
                    "net_price", Catalog.money(Catalog.net(v), rate), "product_variant_id", s(v, "id"),
                    "variant_name", cat.variantName(p, v), "quantity", String.valueOf((long) d(l, "quantity")),
                    "total_price", Catalog.money(unit(l) * d(l, "quantity"), rate)));
        }
        JsonObject t = totals(o), m = mode(o), ad = o.has("address") ? o.getAsJsonObject("address") : null;
        return obj("order_id", s(o, "id"), "products", products,
                "payment_mode_id", s(m, "payment_mode_id"), "payment_mode_name", s(m, "name"), "merchant_key", s(m, "merchant_key"),
                "customer_phone", s(ad, "shipping_phone"),
                "sub_total", Catalog.money(d(t, "sub"), rate), "coupon_discount", Catalog.money(d(t, "coupon"), rate),
                "reward_discount", Catalog.money(d(t, "reward"), rate), "gift_discount", Catalog.money(d(t, "gift"), rate),
                "shipping", Catalog.money(d(t, "shipping"), rate), "tax", Catalog.money(d(t, "tax"), rate),
                "total", Catalog.money(d(t, "total"), rate), "cart_count", String.valueOf(products.size()));
    }

    JsonObject addons(Req r) {
        JsonObject p = need(cat.product(r.p("product_id")), "Product not found");
        JsonObject o = cart(r, false);
        List<JsonObject> lines = o == null ? List.of()
                : objs(a(o, "lines")).filter(l -> s(l, "product_id").equals(s(p, "id"))).toList();
        if (lines.isEmpty()) throw fail("Please add " + s(p, "name") + " to your cart first");
        List<String> ids = r.params.entrySet().stream().filter(e -> e.getKey().startsWith("product_addon_value_id"))
                .map(e -> e.getValue().trim()).filter(x -> !x.isEmpty()).distinct().toList();
        for (String id : ids) need(find(a(p, "addons"), "id", id), "Unknown add-on " + id);
        lines.forEach(l -> l.add("addons", arr(ids.stream())));
        return obj("message", ids.isEmpty() ? "Add-ons removed" : ids.size() + " add-on(s) added to " + s(p, "name"));
    }

    JsonObject updateCurrency(Req r) {
        JsonObject c = need(find(a(data, "currencies"), "id", r.p("currency_id")), "Currency not found");
        JsonObject o = cart(r, false);
        if (o != null) o.addProperty("currency_id", s(c, "id"));
        return obj("message", "Currency changed to " + s(c, "code"), "currency", obj("conversion_rate", s(c, "conversion_rate"),
                "currency_code", s(c, "code"), "currency_id", s(c, "id"), "currency_symbol", s(c, "symbol"),
                "currency_value", s(c, "conversion_rate")));
    }

    // ---------------------------------------------------------------- checkout

    private String limitProblem(JsonObject o, JsonObject cur) {
        double min = d(obj(data, "checkout"), "min_order_amount");
        if (d(totals(o), "sub") < min) {
            return "The minimum order amount is " + s(cur, "code") + " " + Catalog.money(min, d(cur, "conversion_rate"));
        }
        return null;
    }

    JsonObject deliveryAddress(Req r) {
        JsonObject o = needCart(r), c = srv.customers.need(r), cur = currency(r, o);
        String problem = limitProblem(o, cur);
        if (problem != null) throw fail(problem);
        String mode = r.p("store_delivery_mode_id");
        if (mode.isEmpty() || mode.equals("0")) mode = s(o, "delivery_mode_id").isEmpty() ? "1" : s(o, "delivery_mode_id");
        o.addProperty("delivery_mode_id", mode);
        return obj("order", orderJson(o, cur), "allow_checkout", "1", "store_delivery_mode_id", mode,
                "customer_addresses", arr(objs(a(c, "addresses")).map(srv.customers::addressJson)));
    }

    JsonObject updateData(Req r) {
        JsonObject o = needCart(r), st = srv.store();
        srv.customers.need(r);
        JsonObject ad = new JsonObject();
        r.params.forEach((k, v) -> {
            if (k.startsWith("StoreOrder[") && k.endsWith("]")) ad.addProperty(k.substring(11, k.length() - 1), v.trim());
        });
        for (String f : new String[]{"shipping_first_name", "shipping_phone", "shipping_address", "shipping_zip"}) {
            if (s(ad, f).isEmpty()) throw fail("Please complete the delivery address (" + f.substring(9).replace('_', ' ') + ")");
        }
        String mode = s(ad, "store_delivery_mode_id");
        if (mode.isEmpty() || mode.equals("0")) mode = "1";
        if (!mode.equals("2")) {
            if (b(st, "is_servicable_area")) {
                JsonObject area = find(a(data, "serviceable_areas"), "id", s(ad, "shipping_serviceable_area_id"));
                if (area == null || !s(area, "city_id").equals(s(ad, "shipping_city_id"))) throw fail("Please select a serviceable area");
            } else if (b(st, "delivery_pincode_enable") && cat.area(s(ad, "shipping_zip")) == null) {
                throw fail("Sorry, we do not deliver to pincode " + s(ad, "shipping_zip") + " yet");
            }
        }
        o.add("address", ad);
        o.addProperty("delivery_mode_id", mode);
        return withOrder(r, o, "Delivery address saved");
    }

    /** Whether the payment mode can pay this order (COD needs a COD pincode and no gift card). */
    private boolean allowed(JsonObject o, JsonObject m) {
        if (!s(m, "type").equals("cod")) return true;
        if (giftOnly(o) || objs(a(o, "lines")).anyMatch(l -> b(cat.product(s(l, "product_id")), "is_gift_card"))) return false;
        if (pickup(o)) return true;
        JsonObject area = cat.area(s(obj(o, "address"), "shipping_zip"));
        return area != null && b(area, "cod");
    }

    private List<LocalDate> slotDates() {
        return IntStream.rangeClosed(1, (int) d(obj(data, "checkout"), "slot_days")).mapToObj(i -> LocalDate.now().plusDays(i)).toList();
    }

    JsonObject paymentOptions(Req r) {
        JsonObject o = needCart(r), cur = currency(r, o), ck = obj(data, "checkout"), rw = obj(data, "reward_points");
        JsonObject c = srv.customers.find(r.customer());
        String problem = limitProblem(o, cur);
        if (problem == null && !o.has("address") && !pickup(o)) problem = "Please select a delivery address first";
        double rate = d(cur, "conversion_rate");
        JsonObject res = obj("order", orderJson(o, cur), "allow_checkout", problem == null ? "1" : "0",
                "order_limit_message", obj("description", problem == null ? "" : problem),
                "store_payment_modes", arr(objs(a(data, "payment_modes")).filter(m -> allowed(o, m)).map(m -> obj("id", s(m, "id"),
                        "payment_mode_id", s(m, "payment_mode_id"), "payment_mode_name", s(m, "name"),
                        "description", s(m, "description"), "icons", arr(strs(a(m, "icons")).stream().map(i -> obj("icon_image", i)))))),
                "store_shipping_options", arr(objs(a(data, "shipping_options")).map(x -> obj("id", s(x, "id"),
                        "shipping_option_id", s(x, "shipping_option_id"), "shipping_option_name", s(x, "name"), "value5", s(x, "value5"),
                        "value1", Catalog.money(x.has("extra") ? d(x, "extra") : d(x, "cost"), rate)))),
                "show_reward_point_status", b(rw, "enabled") && c != null,
                "reward_balance_info", obj("balance_points", String.valueOf(c == null ? 0 : (long) d(c, "reward_points"))),
                "store_coupons", arr(objs(a(data, "coupons")).filter(x -> !expired(s(x, "expiry_date"))).map(x -> obj("coupon_code", s(x, "code"),
                        "expiry_date", s(x, "expiry_date"), "coupon_title", s(x, "title"), "short_description", s(x, "short_description"),
                        "terms_and_conditions", s(x, "terms_and_conditions")))));
        for (String k : new String[]{"show_additional_comment", "is_document_upload_enabled"}) res.addProperty(k, (int) d(ck, k));
        for (String k : new String[]{"additional_comment_title", "document_upload_title", "document_upload_option_1_title",
                "document_upload_option_1_description", "document_upload_option_2_title", "document_upload_option_2_description"}) {
            res.addProperty(k, s(ck, k));
        }
        int slots = (int) d(ck, "delivery_slots_enabled");
        res.addProperty("is_delivery_slots_enabled", slots);
        if (slots == 1) {
            res.add("delivery_slot_dates", arr(slotDates().stream().map(LocalDate::toString)));
            res.add("delivery_slots", arr(slotDates().stream().flatMap(day -> objs(a(ck, "slots")).map(x -> obj("id", (int) d(x, "id"),
                    "delivery_day", day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH), "delivery_date", day.toString(),
                    "order_time", s(x, "start_time"), "state_id", "0", "start_time", s(x, "start_time"), "end_time", s(x, "end_time"))))));
        }
        return res;
    }

    JsonObject applyCoupon(Req r) {
        JsonObject o = needCart(r), cur = currency(r, o);
        JsonObject c = need(coupon(r.p("coupon_code")), "The coupon code " + r.p("coupon_code") + " is not valid");
        String problem = couponProblem(c, d(totals(o), "sub"), o, cur);
        if (problem != null) throw fail(problem);
        o.addProperty("coupon_code", s(c, "code"));
        return obj("message", "Coupon " + s(c, "code") + " applied. You save " + s(cur, "code") + " "
                + Catalog.money(d(totals(o), "coupon"), d(cur, "conversion_rate")));
    }

    JsonObject removeCoupon(Req r) {
        JsonObject o = needCart(r);
        o.addProperty("coupon_code", "");
        return obj("message", "Coupon removed");
    }

    JsonObject redeemPoints(Req r) {
        JsonObject o = needCart(r), c = srv.customers.need(r);
        if (!b(obj(data, "reward_points"), "enabled")) throw fail("Reward points are not available");
        long pts = (long) num(r.p("total_spended_reward_points"), 0), bal = (long) d(c, "reward_points");
        if (pts <= 0) throw fail("Please enter the number of points to redeem");
        if (pts > bal) throw fail("You have only " + bal + " reward points");
        o.addProperty("reward_points", 0);
        JsonObject t = totals(o);
        double value = d(obj(data, "reward_points"), "point_value");
        long max = (long) Math.floor((d(t, "total") + d(t, "gift")) / Math.max(0.01, value));
        if (pts > max) throw fail("You can redeem at most " + max + " points on this order");
        o.addProperty("reward_points", pts);
        return withOrder(r, o, pts + " reward points redeemed");
    }

    JsonObject deletePoints(Req r) {
        JsonObject o = needCart(r);
        o.addProperty("reward_points", 0);
        return withOrder(r, o, "Reward points removed");
    }

    JsonObject applyGift(Req r) {
        JsonObject o = needCart(r);
        JsonObject v = need(voucher(r.p("gift_voucher_code")), "The gift voucher " + r.p("gift_voucher_code") + " is not valid");
        if (d(v, "balance") <= 0) throw fail("The gift voucher " + s(v, "code") + " has no balance left");
        if (giftOnly(o)) throw fail("Gift vouchers cannot be used to buy gift cards");
        o.addProperty("gift_voucher_code", s(v, "code"));
        return withOrder(r, o, "Gift voucher " + s(v, "code") + " applied");
    }

    JsonObject removeGift(Req r) {
        JsonObject o = needCart(r);
        o.addProperty("gift_voucher_code", "");
        return withOrder(r, o, "Gift voucher removed");
    }

    /** checkout/apply_payment.json (multipart): payment mode, shipping option, slot, note and document. */
    JsonObject applyPayment(Req r) {
        JsonObject o = needCart(r), ck = obj(data, "checkout"), cur = currency(r, o);
        JsonObject m = need(find(a(data, "payment_modes"), "id", r.p("store_payment_mode_id")), "Please select a payment method");
        if (!allowed(o, m)) throw fail(s(m, "name") + " is not available for this order");
        JsonObject sh = need(find(a(data, "shipping_options"), "id", r.p("store_shipping_option_id")), "Please select a shipping option");
        if (!o.has("address") && !pickup(o)) throw fail("Please select a delivery address first");
        String problem = limitProblem(o, cur);
        if (problem != null) throw fail(problem);
        String slot = r.p("store_delivery_slot_id"), date = r.p("tentative_delivery_date");
        if (d(ck, "delivery_slots_enabled") == 1 && !(slot + date).isEmpty()) {
            if (find(a(ck, "slots"), "id", slot) == null || !slotDates().stream().map(LocalDate::toString).toList().contains(date)) {
                throw fail("Please select a valid delivery date and slot");
            }
        }
        String option = r.p("document_upload_option");
        String[] doc = r.files.stream().filter(f -> f[0].equals("additional_document")).findFirst().orElse(null);
        if (d(ck, "is_document_upload_enabled") == 1 && option.equals("1") && doc == null) throw fail("Please upload the document");
        o.addProperty("store_payment_mode_id", s(m, "id"));
        o.addProperty("shipping_option_id", s(sh, "id"));
        o.addProperty("delivery_slot_id", slot);
        o.addProperty("delivery_date", date);
        o.addProperty("comment", r.p("additional_comment"));
        o.addProperty("document_upload_option", option);
        if (doc != null) o.add("document", obj("name", doc[1], "size", Long.parseLong(doc[2])));
        return obj("message", s(m, "name") + " selected");
    }

    // ---------------------------------------------------------------- placing and paying

    /** Places the cart: checks stock, takes the stock, points and voucher balance, issues bought gift cards. */
    private void place(Req r, JsonObject o, JsonObject mode, String paymentStatus) {
        if (!allowed(o, mode)) throw fail(s(mode, "name") + " is not available for this order");
        if (!o.has("address") && !pickup(o)) throw fail("Please select a delivery address first");
        String problem = limitProblem(o, currency(r, o));
        if (problem != null) throw fail(problem);
        List<JsonObject> lines = objs(a(o, "lines")).toList();
        for (JsonObject l : lines) {
            JsonObject p = need(cat.product(s(l, "product_id")), "A product in your cart is no longer sold");
            if (d(cat.variant(p, s(l, "variant_id")), "quantity") < d(l, "quantity")) throw fail(s(p, "name") + " is out of stock");
        }
        o.addProperty("store_payment_mode_id", s(mode, "id"));
        if (!r.p("currency_id").isEmpty()) o.addProperty("currency_id", s(srv.currency(r.p("currency_id")), "id"));
        JsonObject t = totals(o);
        for (JsonObject l : lines) {
            JsonObject p = cat.product(s(l, "product_id")), v = cat.variant(p, s(l, "variant_id"));
            v.addProperty("quantity", (long) (d(v, "quantity") - d(l, "quantity")));
            if (b(p, "is_gift_card")) {
                for (int i = 0; i < d(l, "quantity"); i++) {
                    a(data, "gift_vouchers").add(obj("code", "GV" + s(o, "id") + srv.nextId("voucher"), "balance", unit(l),
                            "recipient_name", s(l, "recipient_name"), "recipient_email", s(l, "recipient_email"), "order_id", s(o, "id")));
                }
            }
        }
        JsonObject c = srv.customers.find(s(o, "customer_id"));
        if (c != null) {
            long earned = (long) (d(t, "sub") * d(obj(data, "reward_points"), "earn_percent") / 100);
            c.addProperty("reward_points", (long) d(c, "reward_points") - (long) d(t, "points") + earned);
        }
        JsonObject gv = voucher(s(o, "gift_voucher_code"));
        if (gv != null) gv.addProperty("balance", round2(d(gv, "balance") - d(t, "gift")));
        o.add("totals", t);
        o.addProperty("status", "placed");
        o.addProperty("order_no", s(srv.store(), "order_prefix") + s(o, "id"));
        o.addProperty("payment_status", paymentStatus);
    }

    /** payment/cod.json and payment/bank_transfer.json: place the cart with that mode (a repeat answers the same). */
    JsonObject placeOffline(Req r, String type) {
        JsonObject m = modeOfType(type);
        JsonObject o = order(r.p("order_id"));
        if (o == null || open(o) || !s(o, "store_payment_mode_id").equals(s(m, "id"))) {
            o = needCart(r);
            place(r, o, m, "Pending");
        }
        JsonObject cur = srv.currency(s(o, "currency_id"));
        return obj("message", "Thank you! Your order " + s(o, "order_no") + " has been placed",
                "order", obj("order_no", s(o, "order_no"),
                        "total_payable_amount", Catalog.money(d(totals(o), "total"), d(cur, "conversion_rate")),
                        "payment_mode_name", s(m, "name")),
                "payment_mode_info", type.equals("bank") ? arr(obj("value1", s(m, "value1"))) : new JsonArray());
    }

    /** payment/paytm/rest_payment_request_v2.json: places the cart unpaid with Paytm and answers from that order. */
    JsonObject paytm(Req r) {
        JsonObject m = modeOfType("paytm");
        JsonObject o = order(r.p("order_id"));
        if (o == null || open(o)) {
            o = needCart(r);
            place(r, o, m, "Unpaid");
        } else if (!s(o, "store_payment_mode_id").equals(s(m, "id"))) {
            throw fail("The order " + s(o, "order_no") + " was not placed with Paytm");
        } else if (s(o, "payment_status").equals("Paid")) {
            throw fail("The order " + s(o, "order_no") + " is already paid");
        }
        if (s(o, "txn_token").isEmpty()) o.addProperty("txn_token", UUID.randomUUID().toString().replace("-", ""));
        JsonObject cur = srv.currency(s(o, "currency_id"));
        return obj("ORDER_ID", s(o, "order_no"), "MID", s(srv.store(), "paytm_mid"), "TXN_TOKEN", s(o, "txn_token"),
                "TXN_AMOUNT", Catalog.money(d(totals(o), "total"), d(cur, "conversion_rate")),
                "CALLBACK_URL", r.base + "payment/paytm/callback?ORDER_ID=" + s(o, "order_no"));
    }

    /** payment/gateway_response.json: records the gateway's payment on the order (placing an open cart first). */
    JsonObject gatewayResponse(Req r) {
        JsonObject o = need(order(r.p("order_id")), "Order " + r.p("order_id") + " not found");
        String gw = r.p("mode").toLowerCase(Locale.ROOT);
        if (open(o)) {
            String type = gw.contains("paytm") ? "paytm" : gw.contains("paynimo") ? "paynimo" : "";
            if (type.isEmpty()) throw fail("Unknown payment mode " + r.p("mode"));
            place(r, o, modeOfType(type), "Unpaid");
        }
        JsonObject cur = srv.currency(s(o, "currency_id"));
        String amount = Catalog.money(d(totals(o), "total"), d(cur, "conversion_rate")), txn = r.p("transaction_id");
        if (s(o, "payment_status").equals("Paid") && !s(o, "transaction_id").equals(txn)) {
            throw fail("The order " + s(o, "order_no") + " is already paid");
        }
        if (txn.isEmpty()) throw fail("The transaction id is missing");
        if (!r.p("amount").isEmpty() && Math.abs(num(r.p("amount"), -1) - Double.parseDouble(amount)) > 0.005) {
            throw fail("The amount paid (" + r.p("amount") + ") does not match the order total (" + amount + ")");
        }
        o.addProperty("payment_status", "Paid");
        o.addProperty("transaction_id", txn);
        o.addProperty("payment_desc", r.p("desc"));
        return obj("message", "Payment received for order " + s(o, "order_no"), "order_no", s(o, "order_no"),
                "amount", amount, "payment_status", "Paid");
    }
}
