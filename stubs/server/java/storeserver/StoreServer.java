/*
 * Stand-in for the store's server (the real backend can't be had). It serves, on localhost only,
 * every request the app sends: POST /api (form fields controller/action, envelope A), POST
 * /<suffix> for the web endpoints (envelope B) and GET of the store's HTML pages. It keeps its data
 * in memory, loaded from /store-data.json, and does each action for real on that data. This class
 * holds the HTTP server, the request parsing (form and multipart bodies), the dispatch, the two
 * envelopes, the HTML pages and the small JSON helpers that Catalog, Customers and Orders use.
 */
package storeserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StoreServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final JsonObject data;
    final Catalog catalog;
    final Customers customers;
    final Orders orders;
    private final Map<String, Function<Req, JsonObject>> api = new HashMap<>();
    private final Map<String, Function<Req, JsonObject>> web = new HashMap<>();
    private final HttpServer http;

    /** Starts a server on localhost at the port (0 = a free one), with the data of /store-data.json. */
    public static StoreServer start(int port) {
        try {
            return new StoreServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StoreServer(int port) throws IOException {
        try (InputStream in = StoreServer.class.getResourceAsStream("/store-data.json")) {
            if (in == null) throw new FileNotFoundException("/store-data.json is not on the classpath");
            data = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
        }
        catalog = new Catalog(this);
        customers = new Customers(this);
        orders = new Orders(this);
        routes();
        // Replies go out at once (no 40 ms Nagle/delayed-ACK stall per request); read when the JDK's
        // server config first loads.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "store-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The live in-memory data tree; changes show in the next replies. */
    public JsonObject getData() {
        return data;
    }

    public static void main(String[] args) throws InterruptedException {
        StoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Store server stand-in running at http://localhost:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    private void routes() {
        Catalog c = catalog;
        Customers u = customers;
        Orders o = orders;
        api.put("store/start", c::start);
        api.put("store/get_drawer_list", c::drawer);
        api.put("store/home", c::home);
        api.put("category/get_parent_category", c::parents);
        api.put("category/get_category_children", c::children);
        api.put("category/get_product_category_wise", c::byCategory);
        api.put("category/get_product_tag_wise", c::byTag);
        api.put("product/get_by_id", c::product);
        api.put("product/get_product_variant_info_by_option_values", c::variantInfo);
        api.put("product/get_product_reviews", c::reviews);
        api.put("product/search", c::search);
        api.put("country/get_serviceable_areas", c::areas);
        api.put("product/add_wishlist", u::addWishlist);
        api.put("product/delete_wishlist", u::deleteWishlist);
        api.put("product/get_wishlist", u::wishlist);
        api.put("customer/get_customer_shipping_data", u::shippingData);
        api.put("customer/get_customer_addresses", u::addresses);
        api.put("customer/get_customer_address_info", u::addressInfo);
        api.put("customer/add_customer_address", u::addAddress);
        api.put("customer/update_customer_address", u::updateAddress);
        api.put("customer/delete_customer_address", u::deleteAddress);
        api.put("customer/login", u::login);
        api.put("cart/add_cart", o::addCart);
        api.put("cart/delete_cart", o::deleteCart);
        api.put("cart/get_cart", o::getCart);

        web.put("customers/app_register.json", u::register);
        web.put("stores/update_currency.json", o::updateCurrency);
        web.put("products/related_products.json", c::related);
        web.put("products/addons.json", o::addons);
        web.put("products/check_delivery_cod.json", c::checkDeliveryCod);
        web.put("products/add_review.json", c::addReview);
        web.put("checkout/pincode_check.json", c::pincodeCheck);
        web.put("checkout/delivery_address.json", o::deliveryAddress);
        web.put("checkout/update_data.json", o::updateData);
        web.put("checkout/payment_options.json", o::paymentOptions);
        web.put("checkout/coupon_check.json", o::applyCoupon);
        web.put("checkout/remove_coupon.json", o::removeCoupon);
        web.put("checkout/redeem_points.json", o::redeemPoints);
        web.put("checkout/delete_points.json", o::deletePoints);
        web.put("checkout/apply_gift.json", o::applyGift);
        web.put("checkout/remove_gift.json", o::removeGift);
        web.put("checkout/apply_payment.json", o::applyPayment);
        web.put("payment/cod.json", r -> o.placeOffline(r, "cod"));
        web.put("payment/bank_transfer.json", r -> o.placeOffline(r, "bank"));
        web.put("payment/paytm/rest_payment_request_v2.json", o::paytm);
        web.put("payment/gateway_response.json", o::gatewayResponse);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Req r = new Req(ex);
            String body;
            String type = "application/json; charset=UTF-8";
            int code = 200;
            synchronized (this) {
                Function<Req, JsonObject> h = web.get(path);
                if (path.equals("api")) {
                    body = json(apiCall(r));
                } else if (h != null) {
                    body = json(webCall(r, h));
                } else {
                    body = page(path);
                    type = "text/html; charset=UTF-8";
                    if (body == null) {
                        code = 404;
                        body = html("Not found", "<p>There is no page at /" + esc(path) + ".</p>");
                    }
                }
            }
            byte[] out = body.getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
    }

    /** Envelope A: {"response":[{status,errormsg}],"data":[{success,message,...}]}. */
    private JsonObject apiCall(Req r) {
        String key = r.p("controller") + "/" + r.p("action");
        Function<Req, JsonObject> h = api.get(key);
        JsonObject st = store();
        String err = h == null ? "Unknown request " + key
                : !r.p("store_id").equals(s(st, "id")) ? "Invalid store id"
                : !r.p("app_token").equals(s(st, "token")) ? "Invalid app token"
                : !r.p("store_domain_name").isEmpty() && !r.p("store_domain_name").equalsIgnoreCase(s(st, "domain"))
                ? "Invalid store domain" : null;
        if (err != null) {
            return obj("errormsg", err, "response", arr(obj("status", "0", "errormsg", err)),
                    "data", arr(obj("success", false, "message", err)));
        }
        JsonObject d = obj("success", true, "message", "");
        try {
            h.apply(r).entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        } catch (Fail f) {
            d.addProperty("success", false);
            d.addProperty("message", f.getMessage());
        }
        return obj("response", arr(obj("status", "1", "errormsg", "")), "data", arr(d));
    }

    /** Envelope B: {"response":{success,message,data}}. */
    private JsonObject webCall(Req r, Function<Req, JsonObject> h) {
        JsonObject st = store();
        try {
            if (!r.p("store_id").isEmpty() && !r.p("store_id").equals(s(st, "id"))) throw new Fail("Invalid store id");
            if (!r.p("app_token").isEmpty() && !r.p("app_token").equals(s(st, "token"))) throw new Fail("Invalid app token");
            JsonObject d = h.apply(r);
            JsonElement msg = d.remove("message");
            return obj("response", obj("success", true, "message", msg == null ? "" : msg.getAsString(), "data", d));
        } catch (Fail f) {
            return obj("response", obj("success", false, "message", f.getMessage(), "data", new JsonObject()));
        }
    }

    /** Gson output with every non-ASCII character escaped, so any charset reads it the same. */
    static String json(JsonElement e) {
        String s = GSON.toJson(e);
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            if (ch < 0x80) b.append(ch);
            else b.append(String.format("\\u%04x", (int) ch));
        }
        return b.toString();
    }

    /** One request: its form or multipart fields (UTF-8), its file parts and the server's base URL. */
    static final class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final List<String[]> files = new ArrayList<>(); // {field, file name, size}
        final String base;

        Req(HttpExchange ex) throws IOException {
            base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            form(ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                multipart(new String(body, ISO_8859_1), ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else {
                form(new String(body, ISO_8859_1));
            }
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (kv.isEmpty()) continue;
                params.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }

        private void multipart(String body, String boundary) {
            Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\""), file = Pattern.compile("filename=\"([^\"]*)\"");
            for (String part : body.split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), value = part.substring(h + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                Matcher n = name.matcher(head), f = file.matcher(head);
                if (!n.find()) continue;
                if (f.find()) files.add(new String[]{utf8(n.group(1)), utf8(f.group(1)), String.valueOf(value.length())});
                else params.put(utf8(n.group(1)), utf8(value));
            }
        }

        private static String utf8(String latin1) {
            return new String(latin1.getBytes(ISO_8859_1), UTF_8);
        }

        /** The trimmed field, "" when absent. */
        String p(String k) {
            String v = params.get(k);
            return v == null ? "" : v.trim();
        }

        /** The customer id, "0" for a guest ("" and "null" included). */
        String customer() {
            String v = p("customer_id");
            return v.isEmpty() || v.equals("null") ? "0" : v;
        }
    }

    /** A business failure: HTTP 200 with the failure flag and this message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message, null, false, false);
        }
    }

    // ---------------------------------------------------------------- HTML pages

    private String page(String path) {
        String p = path.replaceAll("/+$", "");
        if (p.startsWith("pages/")) {
            JsonObject pg = find(a(data, "pages"), "slug", p.substring(6));
            return pg == null ? null : html(s(pg, "title"), s(pg, "content"));
        }
        switch (p) {
            case "blog":
                return blog("Blog", null);
            case "blog/category/recipes":
                return blog("Recipes", "recipes");
            case "testimonials":
                return html("Testimonials", objs(a(data, "testimonials")).map(t -> "<blockquote><p>" + esc(s(t, "text"))
                        + "</p><cite>" + esc(s(t, "name")) + "</cite></blockquote>").collect(Collectors.joining()));
            default:
                return null;
        }
    }

    private String blog(String title, String category) {
        return html(title, objs(a(data, "blog_posts")).filter(b -> category == null || category.equals(s(b, "category")))
                .map(b -> "<article><h2>" + esc(s(b, "title")) + "</h2><p><small>" + esc(s(b, "date")) + "</small></p>"
                        + s(b, "content") + "</article>").collect(Collectors.joining()));
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- data helpers

    JsonObject store() {
        return obj(data, "store");
    }

    /** The currency of that id, else the default one. */
    JsonObject currency(String id) {
        JsonObject c = find(a(data, "currencies"), "id", id);
        return c != null ? c : objs(a(data, "currencies")).filter(x -> b(x, "is_default")).findFirst().orElse(null);
    }

    /** The request's conversion rate (CUR), else that of its currency_id. */
    double rate(Req r) {
        try {
            double v = Double.parseDouble(r.p("conversion_rate"));
            if (v > 0) return v;
        } catch (NumberFormatException ignored) {
            // falls back to the currency
        }
        double v = d(currency(r.p("currency_id")), "conversion_rate");
        return v > 0 ? v : 1;
    }

    /** Next id of a kind (order, customer, address, ...), kept in data.next_ids. */
    String nextId(String kind) {
        JsonObject n = obj(data, "next_ids");
        long v = Math.max(1, (long) d(n, kind));
        n.addProperty(kind, v + 1);
        return String.valueOf(v);
    }

    static boolean expired(String date) {
        try {
            return LocalDate.parse(date).isBefore(LocalDate.now());
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- JSON helpers

    /** An object from key/value pairs (strings, numbers, booleans or JSON elements). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Number n) return new JsonPrimitive(n);
        return new JsonPrimitive(v.toString());
    }

    static JsonArray arr(Object... vs) {
        JsonArray a = new JsonArray();
        for (Object v : vs) a.add(el(v));
        return a;
    }

    static JsonArray arr(Stream<?> vs) {
        JsonArray a = new JsonArray();
        vs.forEach(v -> a.add(el(v)));
        return a;
    }

    /** The child object o[k], created when absent. */
    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonObject()) o.add(k, e = new JsonObject());
        return e.getAsJsonObject();
    }

    /** The child array o[k], created when absent. */
    static JsonArray a(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) o.add(k, e = new JsonArray());
        return e.getAsJsonArray();
    }

    /** o[k] as text; "" when absent or null. */
    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String k) {
        return num(s(o, k), 0);
    }

    static boolean b(JsonObject o, String k) {
        String v = s(o, k);
        return v.equals("true") || v.equals("1");
    }

    static double num(String s, double dflt) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static Stream<JsonObject> objs(JsonArray a) {
        return StreamSupport.stream(a.spliterator(), false).filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject);
    }

    static List<String> strs(JsonArray a) {
        return StreamSupport.stream(a.spliterator(), false).map(JsonElement::getAsString).collect(Collectors.toList());
    }

    static JsonObject find(JsonArray a, String k, String v) {
        return objs(a).filter(o -> s(o, k).equalsIgnoreCase(v)).findFirst().orElse(null);
    }

    static <T> T need(T v, String message) {
        if (v == null) throw new Fail(message);
        return v;
    }

    static Fail fail(String message) {
        return new Fail(message);
    }

    static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", Math.round(v * 100) / 100.0 + 0.0);
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
