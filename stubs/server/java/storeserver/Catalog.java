/*
 * Part of the stand-in for the store's server: the store and its catalogue. It answers store/start,
 * the drawer and home pages, the category tree, product lists (by category with sort, filters and
 * paging, by tag, by search keyword), the product detail and its variants, reviews (list and add),
 * related products, and the delivery checks by pincode and serviceable area. Prices are the data's,
 * multiplied by the request's conversion rate.
 */
package storeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static storeserver.StoreServer.*;

/**
 * Every query here reads the shared data object afresh, so a review added through addReview is
 * seen by the next request; nothing is cached between calls.
 */
final class Catalog {

    /**
     * Products per page in page(): page 1 shows items 0 to 5, page 3 skips 12 and shows items 12
     * to 17.
     */
    static final int PAGE_SIZE = 6;

    private final StoreServer srv;
    /**
     * The same object as srv.data, not a copy, so the review that addReview appends lands in the
     * server's data.
     */
    private final JsonObject data;

    Catalog(StoreServer srv) {
        this.srv = srv;
        this.data = srv.data;
    }

    // ---------------------------------------------------------------- lookups

    Stream<JsonObject> products() {
        return objs(a(data, "products"));
    }

    JsonObject product(String id) {
        // Callers treat a null result as not found, through need or an explicit check such as the
        // one in unrated and the nonNull filter in related.
        return find(a(data, "products"), "id", id);
    }

    Stream<JsonObject> categories() {
        return objs(a(data, "categories"));
    }

    JsonObject category(String id) {
        return find(a(data, "categories"), "id", id);
    }

    Stream<JsonObject> childrenOf(String id) {
        // Top-level categories are those whose parent_id is "0", which is why parentList and home
        // ask for childrenOf("0").
        return categories().filter(c -> s(c, "parent_id").equals(id));
    }

    boolean hasChildren(String id) {
        // Answers false for "" and "0" without scanning, so sliders and banners with no
        // category_id, and the root itself, report no children.
        return !id.isEmpty() && !id.equals("0") && childrenOf(id).findAny().isPresent();
    }

    /** The category and all below it. */
    Set<String> subtree(String id) {
        // The set must be mutable because Set.of gives an immutable one and the children are added
        // to it. The walk is depth-first: for 1 with children 2 and 3, and 3 with child 4,
        // subtree("1") is {1, 2, 3, 4}. The data must have no parent_id cycle, or the recursion
        // never ends.
        Set<String> ids = new java.util.HashSet<>(Set.of(id));
        childrenOf(id).forEach(c -> ids.addAll(subtree(s(c, "id"))));
        return ids;
    }

    List<JsonObject> variants(JsonObject p) {
        return objs(a(p, "variants")).collect(Collectors.toList());
    }

    JsonObject mainVariant(JsonObject p) {
        List<JsonObject> vs = variants(p);
        // Prefers the first variant flagged main, then the first variant, then an empty object, so
        // callers reading price or id from a product with no variants still get an object rather
        // than null.
        return vs.stream().filter(v -> b(v, "main")).findFirst().orElse(vs.isEmpty() ? new JsonObject() : vs.get(0));
    }

    /** The product's variant of that id; the main one for "0" or "". */
    JsonObject variant(JsonObject p, String id) {
        return id.isEmpty() || id.equals("0") ? mainVariant(p) : find(a(p, "variants"), "id", id);
    }

    static double net(JsonObject v) {
        // The discount is an absolute amount, not a percentage: price 500 and discount 50 give
        // 450. The result is in base currency; money() converts it.
        return d(v, "price") - d(v, "discount");
    }

    static String qty(JsonObject v) {
        // The long cast truncates toward zero, so a stored 3.9 prints "3" and -0.5 prints "0".
        return String.valueOf((long) d(v, "quantity"));
    }

    String image(JsonObject p) {
        JsonArray im = a(p, "images");
        // The first image serves as the product's picture in cards, orders and colour variants; an
        // empty images array gives "" instead of failing on get(0).
        return im.size() == 0 ? "" : im.get(0).getAsString();
    }

    String optionValueName(JsonObject p, String id) {
        // Searches the values of all of the product's options, so a value id must be unique within
        // a product; an unknown id gives "".
        return objs(a(p, "options")).flatMap(o -> objs(a(o, "values"))).filter(v -> s(v, "id").equals(id))
                .map(v -> s(v, "name")).findFirst().orElse("");
    }

    String variantName(JsonObject p, JsonObject v) {
        // Joins the names of the variant's option value ids in their stored order, so values named
        // Red and XL give "Red / XL".
        return strs(a(v, "options")).stream().map(id -> optionValueName(p, id)).collect(Collectors.joining(" / "));
    }

    String categoryName(JsonObject p) {
        return s(category(primaryCategory(p)), "name");
    }

    String primaryCategory(JsonObject p) {
        List<String> c = strs(a(p, "category_ids"));
        // The first category id counts as primary; a product with no categories gets "0", and
        // related() then looks for other products listing "0".
        return c.isEmpty() ? "0" : c.get(0);
    }

    static String money(double base, double rate) {
        // Prices stay in base currency in the data and are multiplied by the request's rate only
        // here at output: base 200 at rate 0.5 gives fmt(100.0).
        return fmt(base * rate);
    }

    static String flag(boolean v) {
        // Used for fields sent as the strings "1" and "0"; other fields in the same responses are
        // sent as JSON booleans, and related(Req) converts is_gift_card from one form to the
        // other.
        return v ? "1" : "0";
    }

    List<JsonObject> reviewsOf(String productId) {
        // Matches product_id exactly; an unknown product gives an empty list.
        return objs(a(data, "reviews")).filter(r -> s(r, "product_id").equals(productId)).collect(Collectors.toList());
    }

    /** The product card used by every product list. */
    JsonObject card(JsonObject p, double rate) {
        // The card's prices and variant id come from the main variant. Out of stock means every
        // variant has quantity 0 or less, and allMatch over no variants is true, so a product with
        // no variants shows as out of stock.
        JsonObject main = mainVariant(p);
        List<JsonObject> vs = variants(p);
        // option_value lists the variants only when the product has options; the filter on this
        // flag empties the list otherwise, and variant_count_text is set only for two or more
        // variants, as in "3 variants".
        boolean options = a(p, "options").size() > 0;
        String tag = s(p, "custom_tag");
        return obj("id", s(p, "id"), "product_name", s(p, "name"), "medium_image_url", image(p),
                "product_price", money(d(main, "price"), rate), "discount_price", money(d(main, "discount"), rate),
                "net_price", money(net(main), rate), "variant_count_text", vs.size() > 1 ? vs.size() + " variants" : "",
                "is_out_of_stock", flag(vs.stream().allMatch(v -> d(v, "quantity") <= 0)),
                "is_popular", flag(b(p, "is_popular")), "is_new", flag(b(p, "is_new")),
                "is_custom_field_enabled", flag(!tag.isEmpty()), "custom_tag", tag,
                "product_varient_id", s(main, "id"), "is_gift_card", b(p, "is_gift_card"),
                "option_name", objs(a(p, "options")).map(o -> s(o, "name")).collect(Collectors.joining(" / ")),
                "option_value", arr(vs.stream().filter(v -> options).map(v -> obj("id", s(v, "id"), "name", variantName(p, v),
                        "product_price", money(d(v, "price"), rate), "discount_price", money(d(v, "discount"), rate),
                        "net_price", money(net(v), rate), "show_as_main", flag(v == main)))));
    }

    JsonArray cards(Stream<JsonObject> ps, double rate) {
        return arr(ps.map(p -> card(p, rate)));
    }

    // ---------------------------------------------------------------- store

    JsonObject start(Req r) {
        JsonObject st = srv.store(), c = srv.currency("");
        JsonObject stores = obj("phone", s(st, "phone"),
                "currency_id", s(c, "id"), "currency_code", s(c, "code"), "currency_symbol", s(c, "symbol"),
                "conversion_rate", s(c, "conversion_rate"), "currency_value", s(c, "conversion_rate"),
                "currency_value_format", s(c, "value_format"), "language_id", s(st, "language_id"),
                "is_servicable_area", b(st, "is_servicable_area"), "reward_point", b(obj(data, "reward_points"), "enabled"),
                "delivery_pincode_enable", b(st, "delivery_pincode_enable"), "gift_card_voucher", s(st, "gift_card_voucher"),
                "is_expired", expired(s(st, "expiry_date")), "password_protected", !s(st, "password").isEmpty(),
                "is_major", b(st, "is_major"));
        // deepCopy keeps the response from sharing the stored template_settings object, since
        // adding a JsonElement to an array does not copy it.
        return obj("stores", stores, "template_settings", arr(obj(data, "template_settings").deepCopy()));
    }

    JsonObject drawer(Req r) {
        // Only top-level categories go to the drawer; is_children tells the caller whether
        // children() has more to show.
        return obj("zopim_api_key", s(srv.store(), "zopim_api_key"),
                "currencies", arr(objs(a(data, "currencies")).map(c -> obj("currency_code", s(c, "code"), "currency_id", s(c, "id")))),
                "categories", parentList(),
                "pages", arr(objs(a(data, "pages")).map(p -> obj("page_name", s(p, "title"), "slug_url", s(p, "slug")))));
    }

    private JsonArray parentList() {
        // is_children is sent as the int 1 or 0 here, while home() sends it as a JSON boolean for
        // its category entries.
        return arr(childrenOf("0").map(c -> obj("category_name", s(c, "name"), "id", s(c, "id"),
                "is_children", hasChildren(s(c, "id")) ? 1 : 0)));
    }

    JsonObject home(Req r) {
        // The rate is read once and applied to every card built below, including the featured and
        // per-category products.
        double rate = srv.rate(r);
        JsonObject st = srv.store();
        // is_children for sliders and banners is computed from their category_id, so an entry
        // without one answers false at once.
        JsonArray sliders = arr(objs(a(data, "sliders")).map(x -> obj("medium_image_url", s(x, "image"), "id", s(x, "id"),
                "category_id", s(x, "category_id"), "product_id", s(x, "product_id"), "page_slug", s(x, "page_slug"),
                "is_children", hasChildren(s(x, "category_id")))));
        JsonArray banners = arr(objs(a(data, "banners")).map(x -> obj("medium_image_url", s(x, "image"), "id", s(x, "id"),
                "category_id", s(x, "category_id"), "product_id", s(x, "product_id"), "banner_type", s(x, "banner_type"),
                "is_autoplay_video", b(x, "autoplay"), "link_url", s(x, "link_url"), "page_slug", s(x, "page_slug"),
                "is_children", hasChildren(s(x, "category_id")))));
        JsonArray cats = arr(childrenOf("0").map(c -> obj("thumb_image_url", s(c, "image"), "id", s(c, "id"),
                "category_name", s(c, "name"), "is_children", hasChildren(s(c, "id")))));
        // One section per top-level category, holding up to 10 products from anywhere in its
        // subtree in data order; sections left with no products are dropped by the filter after
        // the map. A product filed in several top-level subtrees can appear in more than one
        // section.
        JsonArray catProducts = arr(childrenOf("0").map(c -> {
            Set<String> ids = subtree(s(c, "id"));
            return obj("id", s(c, "id"), "category_name", s(c, "name"),
                    "products", cards(products().filter(p -> inCategory(p, ids)).limit(10), rate));
        }).filter(o -> a(o, "products").size() > 0));
        JsonObject hp = obj(st, "home_page_settings");
        // At most one coupon: the first unexpired one flagged show_on_home. Its countdown runs to
        // midnight starting the day after expiry_date, in the server's time zone, so a coupon
        // stays valid through its whole last day; at 23:00 on that day the value is about
        // 3,600,000 ms. expiry_date must be an ISO yyyy-MM-dd date or LocalDate.parse throws.
        JsonArray coupons = arr(objs(a(data, "coupons")).filter(c -> b(c, "show_on_home") && !expired(s(c, "expiry_date")))
                .limit(1).map(c -> obj("coupon_title", s(c, "title"), "short_description", s(c, "short_description"),
                        "terms_and_conditions", s(c, "terms_and_conditions"), "coupon_code", s(c, "code"),
                        "time_difference_miliseconds", LocalDate.parse(s(c, "expiry_date")).plusDays(1)
                                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis())));
        // A relative popup_link is put after the request's base, so "sale" becomes base plus
        // "sale"; empty and http or https links pass through unchanged.
        String popup = s(st, "popup_link");
        return obj("sliders", sliders, "home_banners", banners, "categories", cats,
                "products", cards(products().filter(p -> b(p, "featured")), rate), "category_products", catProducts,
                "home_page_settings", arr(obj("homepage_additional_text", s(hp, "homepage_additional_text"),
                        "homepage_text", s(hp, "homepage_text"))),
                "coupon_info_timer", coupons,
                "unrated_orders", obj("orders", obj("products", unrated(r.customer()))),
                "template_settings", arr(obj("popup_image", s(st, "popup_image"),
                        "popup_link", popup.isEmpty() || popup.startsWith("http") ? popup : r.base + popup,
                        "featured_product_title", s(st, "featured_product_title"))));
    }

    /** Products of the customer's placed orders that the customer has not reviewed yet. */
    private JsonArray unrated(String customerId) {
        JsonArray out = new JsonArray();
        // Customer "0" stands for no signed-in customer, the same test addReview uses, so guests
        // get an empty list.
        if (customerId.equals("0")) return out;
        Set<String> seen = new java.util.HashSet<>();
        // seen starts with each product the customer has already reviewed; seen.add below then
        // also stops a product bought in several orders or lines from being listed twice.
        objs(a(data, "reviews")).filter(r -> s(r, "customer_id").equals(customerId)).forEach(r -> seen.add(s(r, "product_id")));
        objs(a(data, "orders")).filter(o -> s(o, "customer_id").equals(customerId) && s(o, "status").equals("placed"))
                .flatMap(o -> objs(a(o, "lines"))).forEach(l -> {
                    JsonObject p = product(s(l, "product_id"));
                    // Lines whose product is no longer in the data are skipped. The entry's id is
                    // the order line's id, taken from the first line that named the product.
                    if (p != null && seen.add(s(p, "id"))) {
                        out.add(obj("product_id", s(p, "id"), "id", s(l, "id"), "product_name", s(p, "name"), "medium_image", image(p)));
                    }
                });
        return out;
    }

    // ---------------------------------------------------------------- categories and lists

    JsonObject parents(Req r) {
        return obj("categories", parentList());
    }

    JsonObject children(Req r) {
        // Sends two levels below the given category, its children each with their own children,
        // but nothing deeper and no products.
        JsonObject c = need(category(r.p("id")), "Category not found");
        return obj("categories", arr(childrenOf(s(c, "id")).map(x -> obj("id", s(x, "id"), "category_name", s(x, "name"),
                "children", arr(childrenOf(s(x, "id")).map(y -> obj("id", s(y, "id"), "category_name", s(y, "name"))))))));
    }

    boolean inCategory(JsonObject p, Set<String> ids) {
        // True when any of the product's category ids is in the set, so with a subtree set a
        // product filed only under a descendant still counts.
        return strs(a(p, "category_ids")).stream().anyMatch(ids::contains);
    }

    private Set<String> selected(Req r, JsonObject group) {
        // The request parameter named by the group's seo_url holds comma-separated value slugs:
        // "red, blue" gives {red, blue}, and blank pieces are dropped.
        return Arrays.stream(r.p(s(group, "seo_url")).split(",")).map(String::trim).filter(x -> !x.isEmpty())
                .collect(Collectors.toSet());
    }

    private boolean hasFilter(JsonObject p, Set<String> values) {
        // An empty selection matches every product, so a group with nothing selected does not
        // narrow the list.
        return values.isEmpty() || strs(a(p, "filters")).stream().anyMatch(values::contains);
    }

    JsonObject byCategory(Req r) {
        String id = r.p("category_id");
        // A category_id of "" or "0" means the category is looked up by its seo_url instead.
        JsonObject c = need(id.isEmpty() || id.equals("0") ? find(a(data, "categories"), "seo_url", r.p("seo_url")) : category(id),
                "Category not found");
        Set<String> ids = subtree(s(c, "id"));
        List<JsonObject> all = products().filter(p -> inCategory(p, ids)).collect(Collectors.toList());
        List<JsonObject> groups = objs(a(data, "filter_groups")).collect(Collectors.toList());
        // Filters combine as AND across groups and OR within one: with colour {red, blue} and size
        // {m}, a product must carry red or blue, and also m.
        List<JsonObject> shown = all.stream().filter(p -> groups.stream().allMatch(g -> hasFilter(p, selected(r, g))))
                .collect(Collectors.toList());
        // Each group lists only values that some product of the unfiltered category carries, so
        // choosing one value does not hide the other values of any group. selected_count is sent
        // as a string.
        JsonArray filterGroups = arr(groups.stream().map(g -> {
            Set<String> sel = selected(r, g);
            return obj("filter_group_name", s(g, "name"), "seo_url", s(g, "seo_url"), "selected_count", String.valueOf(sel.size()),
                    "input_type", s(g, "input_type"), "is_hex_code", b(g, "is_hex_code"),
                    "values", arr(objs(a(g, "values")).filter(v -> all.stream().anyMatch(p -> hasFilter(p, Set.of(s(v, "seo_url")))))
                            .map(v -> obj("seo_url", s(v, "seo_url"), "filter_name", s(v, "name"), "is_selected", sel.contains(s(v, "seo_url"))))));
        }));
        JsonObject ts = obj(data, "template_settings");
        // Sorting and paging run on the filtered list; the category info, filter groups and
        // template flags are then added to that page object.
        JsonObject res = page(r, shown);
        res.add("category_info", obj("mobile_banner_image_url", s(c, "banner"), "childs", arr(childrenOf(s(c, "id"))
                .map(x -> obj("category_name", s(x, "name"), "id", s(x, "id"), "thumb_image_url", s(x, "image"))))));
        res.add("filter_filter_groups", filterGroups);
        res.add("template_settings", arr(obj("show_product_price_range_filter", b(ts, "show_product_price_range_filter"),
                "show_product_filter", b(ts, "show_product_filter"))));
        return res;
    }

    JsonObject byTag(Req r) {
        String tag = r.p("tag");
        // Tags match whole words with case ignored: "Sale" finds a product tagged "sale" but not
        // one tagged "sales".
        if (tag.isEmpty()) throw fail("Tag is required");
        return page(r, products().filter(p -> strs(a(p, "tags")).stream().anyMatch(tag::equalsIgnoreCase)).collect(Collectors.toList()));
    }

    JsonObject search(Req r) {
        String k = r.p("keyword").toLowerCase(Locale.ROOT);
        // Matches a substring of the name only, with both sides lowercased under Locale.ROOT, so
        // "shirt" finds "T-Shirt". The keyword is not trimmed, so a keyword of spaces passes the
        // check and searches for spaces.
        if (k.isEmpty()) throw fail("Please enter a keyword to search");
        return page(r, products().filter(p -> s(p, "name").toLowerCase(Locale.ROOT).contains(k)).collect(Collectors.toList()));
    }

    /** One page (page=1,2,...) of the products, sorted by sort_by/order, as cards. */
    private JsonObject page(Req r, List<JsonObject> ps) {
        // Any sort_by other than price or product, including none, sorts by the stored sort_order.
        // Price sorts by the main variant's net price in base currency, so the order is the same
        // at every rate.
        Comparator<JsonObject> cmp = switch (r.p("sort_by")) {
            case "price" -> Comparator.comparingDouble(p -> net(mainVariant(p)));
            case "product" -> Comparator.comparing(p -> s(p, "name").toLowerCase(Locale.ROOT));
            default -> Comparator.comparingDouble(p -> d(p, "sort_order"));
        };
        // order=desc in any case reverses the chosen order; any other value keeps it ascending.
        if (r.p("order").equalsIgnoreCase("DESC")) cmp = cmp.reversed();
        // The page is at least 1, so page=0 or a negative page gives the first page. Page 2 skips
        // 6 and takes up to 6, and a page past the end gives an empty products array, not an
        // error. The long multiplication keeps the skip count from overflowing int for a huge page
        // number.
        int page = Math.max(1, (int) num(r.p("page"), 1));
        return obj("products", cards(ps.stream().sorted(cmp).skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE), srv.rate(r)));
    }

    // ---------------------------------------------------------------- product

    JsonObject product(Req r) {
        // A non-empty seo_url takes precedence over product_id.
        String slug = r.p("seo_url");
        JsonObject p = need(slug.isEmpty() ? product(r.p("product_id")) : find(a(data, "products"), "seo_url", slug),
                "Product not found");
        double rate = srv.rate(r);
        JsonObject main = mainVariant(p);
        List<JsonObject> vs = variants(p);
        JsonObject rw = obj(data, "reward_points");
        // point_value is held at 0.01 or more, so the spend calculation below never divides by
        // zero or by a negative number.
        double pointValue = Math.max(0.01, d(rw, "point_value"));
        JsonObject cust = srv.customers.find(r.customer());
        JsonObject chart = find(a(data, "size_charts"), "id", s(p, "size_chart_id"));
        List<JsonObject> reviews = reviewsOf(s(p, "id"));
        List<JsonObject> options = objs(a(p, "options")).collect(Collectors.toList());
        // Reward points use the base-currency net price of the main variant: with net 450,
        // point_value 0.5 and earn_percent 2, spending needs ceil(450 / 0.5) = 900 points and
        // buying earns (long)(450 * 2 / 100) = 9. display_quantity is true when the product has no
        // such field.
        JsonObject o = obj("id", s(p, "id"), "product_link_url", r.base + "products/" + s(p, "seo_url"),
                "is_gift_card", b(p, "is_gift_card"), "category_name", categoryName(p), "category_id", primaryCategory(p),
                "available", vs.stream().anyMatch(v -> d(v, "quantity") > 0),
                "is_wishlist", flag(cust != null && strs(a(cust, "wishlist")).contains(s(p, "id"))),
                "display_quantity", !p.has("display_quantity") || b(p, "display_quantity"),
                "is_single_variant", flag(b(p, "is_single_variant")), "quantity", qty(main),
                "product_name", s(p, "name"), "variant_count_text", vs.size() > 1 ? vs.size() + " variants" : "",
                "sku", s(main, "sku"), "product_summary", s(p, "summary"), "product_summary_append", s(p, "summary_append"),
                "estimated_shipping_days", s(p, "shipping_days").isEmpty() ? "0" : s(p, "shipping_days"),
                "discount_price", money(d(main, "discount"), rate), "product_price", money(d(main, "price"), rate),
                "net_price", money(net(main), rate),
                "spend_reward_points", b(rw, "enabled") ? String.valueOf((long) Math.ceil(net(main) / pointValue)) : "0",
                "earn_reward_points", b(rw, "enabled") ? String.valueOf((long) (net(main) * d(rw, "earn_percent") / 100)) : "0",
                "product_description", s(p, "description"), "product_description_append", s(p, "description_append"),
                "product_addon_values", arr(objs(a(p, "addons")).map(x -> obj("id", s(x, "id"), "addon_value", s(x, "name"),
                        "addon_price", money(d(x, "price"), rate)))),
                "product_size_charts", chart == null ? new JsonArray()
                        : arr(obj("size_chart_name", s(chart, "name"), "size_chart_description", s(chart, "description"))),
                "product_review", reviews.isEmpty() ? new JsonArray() : arr(average(reviews)),
                "product_images", arr(strs(a(p, "images")).stream().map(u -> obj("big_image_url", u))),
                "video_code", s(p, "video_code"), "video_code_1", s(p, "video_code_1"),
                "video_code_2", s(p, "video_code_2"), "video_code_3", s(p, "video_code_3"),
                "video_type", s(p, "video_type").isEmpty() ? "0" : s(p, "video_type"),
                "product_color_variants", arr(s(p, "color_group").isEmpty() ? Stream.empty()
                        : products().filter(x -> s(x, "color_group").equals(s(p, "color_group"))).map(x -> obj("id", s(x, "id"),
                        "product_name", s(x, "name"), "color_code", s(x, "color_code"), "thumb_image_url", image(x)))),
                "product_option_values", arr(options.isEmpty() ? Stream.empty() : vs.stream().map(v -> variantJson(p, v, main, rate))),
                "product_attributes", a(p, "attributes").deepCopy(),
                "related_products", cards(related(p), rate));
        // Fills option_name_1 to 3 and option_values_1 to 3; slots past the product's options are
        // built from an empty object, and options beyond the third are not sent.
        for (int i = 0; i < 3; i++) {
            JsonObject opt = i < options.size() ? options.get(i) : new JsonObject();
            o.addProperty("option_name_" + (i + 1), s(opt, "name"));
            o.add("option_values_" + (i + 1), arr(objs(a(opt, "values")).map(v -> obj("id", s(v, "id"), "option_value_name", s(v, "name")))));
        }
        return obj("product", o);
    }

    private JsonObject variantJson(JsonObject p, JsonObject v, JsonObject main, double rate) {
        List<String> ids = strs(a(v, "options"));
        JsonObject o = obj("show_as_main", flag(v == main), "available", d(v, "quantity") > 0, "id", s(v, "id"),
                "quantity", qty(v), "sku", s(v, "sku"), "product_price", money(d(v, "price"), rate),
                "discount_price", money(d(v, "discount"), rate), "net_price", money(net(v), rate));
        // Each variant reports three option slots; a missing slot gets id "0" and an empty name,
        // the same "0" that variantInfo treats as no choice.
        for (int i = 0; i < 3; i++) {
            o.addProperty("option_value_id_" + (i + 1), i < ids.size() ? ids.get(i) : "0");
            o.addProperty("option_value_name_" + (i + 1), i < ids.size() ? optionValueName(p, ids.get(i)) : "");
        }
        return o;
    }

    Stream<JsonObject> related(JsonObject p) {
        List<String> ids = strs(a(p, "related"));
        // An explicit related list wins and keeps its order, with ids that no longer match a
        // product dropped and no limit on its length.
        if (!ids.isEmpty()) return ids.stream().map(this::product).filter(java.util.Objects::nonNull);
        String cat = primaryCategory(p);
        // Otherwise up to 6 other products listing the same primary category are used, in data
        // order.
        return products().filter(x -> x != p && strs(a(x, "category_ids")).contains(cat)).limit(6);
    }

    JsonObject variantInfo(Req r) {
        JsonObject p = need(product(r.p("product_id")), "Product not found");
        List<String> want = List.of(r.p("option_value_id_1"), r.p("option_value_id_2"), r.p("option_value_id_3"));
        JsonObject main = mainVariant(p);
        // Picks the first variant whose option value ids agree with every given slot; a slot given
        // as "" or "0" matches anything, and a given slot beyond a variant's options rules that
        // variant out. With slots 5, "0" and "", the first variant whose first option is 5 is
        // chosen. No match gives an empty array, not an error.
        return obj("product_option_values", arr(variants(p).stream().filter(v -> {
            List<String> ids = strs(a(v, "options"));
            for (int i = 0; i < 3; i++) {
                String w = want.get(i);
                if (!w.isEmpty() && !w.equals("0") && (i >= ids.size() || !ids.get(i).equals(w))) return false;
            }
            return true;
        }).limit(1).map(v -> variantJson(p, v, main, srv.rate(r)))));
    }

    JsonObject related(Req r) {
        JsonObject p = need(product(r.p("product_id")), "Product not found");
        JsonArray cards = cards(related(p), srv.rate(r));
        // Cards carry is_gift_card as a boolean; this endpoint rewrites it as "1" or "0" on the
        // cards it just built, so cards in other responses keep the boolean.
        objs(cards).forEach(c -> c.addProperty("is_gift_card", flag(b(c, "is_gift_card"))));
        return obj("related_products", cards);
    }

    // ---------------------------------------------------------------- reviews

    private JsonObject average(List<JsonObject> reviews) {
        // Averages all ratings to one decimal, formatted under Locale.ROOT so the separator is a
        // dot: ratings 5, 4 and 4 give "4.3".
        double avg = reviews.stream().mapToDouble(x -> d(x, "rating")).average().orElse(0);
        return obj("average_rating", String.format(Locale.ROOT, "%.1f", avg), "total_review", String.valueOf(reviews.size()));
    }

    JsonObject reviews(Req r) {
        List<JsonObject> list = reviewsOf(r.p("product_id"));
        // A product with no reviews is answered as a failure rather than with an empty list.
        if (list.isEmpty()) throw fail("No reviews yet for this product");
        return obj("avarage_rating", arr(average(list)), "product_reviews", arr(list.stream().map(x -> {
            List<String> im = strs(a(x, "images"));
            JsonObject o = obj("id", s(x, "id"), "comment", s(x, "comment"), "full_name", s(x, "full_name"),
                    "created", s(x, "created"), "rating", String.valueOf((long) d(x, "rating")), "subject", s(x, "subject"),
                    "is_verified_customer", flag(b(x, "verified")));
            // Up to five image URLs are built from the stored names under uploads/reviews/ on the
            // request's base; the remaining slots are "".
            for (int i = 0; i < 5; i++) o.addProperty("medium_image_" + (i + 1), i < im.size() ? r.base + "uploads/reviews/" + im.get(i) : "");
            return o;
        })));
    }

    /** products/add_review.json (multipart): stores the review; only the image files' names are kept. */
    JsonObject addReview(Req r) {
        JsonObject p = need(product(r.p("product_id")), "Product not found");
        // The rating is truncated to int before the range check, so 4.9 counts as 4; anything
        // outside 1 to 5 is refused.
        int rating = (int) num(r.p("rating"), 0);
        if (rating < 1 || rating > 5) throw fail("Please give a rating from 1 to 5");
        if (r.p("review").isEmpty()) throw fail("Please write your review");
        String cid = r.customer();
        JsonObject c = srv.customers.find(cid);
        // The name comes from customer_name when given, else from the signed-in customer's first
        // and last name, else "Guest".
        String name = !r.p("customer_name").isEmpty() ? r.p("customer_name")
                : c != null ? s(c, "first_name") + " " + s(c, "last_name") : "Guest";
        // Verified means a signed-in customer has a placed order with a line for this product; a
        // guest ("0") is never verified.
        boolean verified = !cid.equals("0") && objs(a(data, "orders")).anyMatch(o -> s(o, "customer_id").equals(cid)
                && s(o, "status").equals("placed") && objs(a(o, "lines")).anyMatch(l -> s(l, "product_id").equals(s(p, "id"))));
        // Appended to the shared data, so reviews() and the product's average include it at once,
        // and unrated() stops listing the product for this customer. Element 1 of each of at most
        // five entries of r.files is stored as the images.
        JsonObject review = obj("id", srv.nextId("review"), "product_id", s(p, "id"), "customer_id", cid, "full_name", name,
                "email", r.p("customer_email"), "rating", rating, "subject", r.p("title"), "comment", r.p("review"),
                "created", LocalDate.now().toString(), "verified", verified,
                "images", arr(r.files.stream().limit(5).map(f -> f[1])));
        a(data, "reviews").add(review);
        return obj("message", "Thank you for your review");
    }

    // ---------------------------------------------------------------- delivery checks

    JsonObject area(String pincode) {
        // The pincode is trimmed before the exact match, so " 12345 " finds an area stored as
        // 12345.
        return find(a(data, "serviceable_areas"), "pincode", pincode.trim());
    }

    JsonObject areas(Req r) {
        return obj("cities", arr(objs(a(data, "serviceable_areas")).filter(x -> s(x, "city_id").equals(r.p("city_id")))
                .map(x -> obj("id", s(x, "id"), "area_name", s(x, "area_name")))));
    }

    JsonObject checkDeliveryCod(Req r) {
        String pin = r.p("shipping_pincode");
        JsonObject ar = need(area(pin), "Sorry, we do not deliver to pincode " + pin + " yet");
        // The delivery time is the larger of the area's days and the request's
        // estimated_shipping_days, cut to int.
        int days = (int) Math.max(d(ar, "days"), num(r.p("estimated_shipping_days"), 0));
        LocalDate day = LocalDate.now();
        // Counts only Monday to Friday (getValue 1 to 5): from a Friday with 2 days, Saturday and
        // Sunday are skipped and delivery lands on Tuesday. With 0 days the date stays today.
        for (int i = 0; i < days; ) {
            day = day.plusDays(1);
            if (day.getDayOfWeek().getValue() < 6) i++;
        }
        // The date is written in English as short weekday, day and short month, whatever the
        // request's language.
        return obj("message", "Delivery to " + s(ar, "area_name") + " by " + day.format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH))
                + " (" + days + " business days). Cash on Delivery is " + (b(ar, "cod") ? "available." : "not available for this pincode."));
    }

    JsonObject pincodeCheck(Req r) {
        String pin = r.p("shipping_postal_code");
        // Unlike checkDeliveryCod, this only confirms that the pincode is served and says nothing
        // of days or cash on delivery.
        JsonObject ar = need(area(pin), "Sorry, we do not deliver to pincode " + pin + " yet");
        return obj("message", "We deliver to " + s(ar, "area_name") + " (" + pin + ")");
    }
}
