/*
 * StoreServer: a stand-in for the store's syvetor REST endpoints, answering from its data file,
 * for running and testing the app on this machine (the real store cannot be reached here).
 *
 * It binds to the loopback address only and keeps all data in memory: the JSON file named by the
 * system property store.data (default stubs/store/store.json, relative to the working directory)
 * is read once at start. Each answer is computed from that data and the request: filtered,
 * sorted, paged, looked up. Every request under /syvetor/ must carry the app's token, as Basic
 * credentials (token + ":") in both the Authorization and the SyvetorToken header; the page
 * endpoint GET /?page_id=N is a browser page and needs none.
 * The cart endpoints compute the cart (lines, coupon, shipping, totals) from the cart session the
 * app posts in the body (JSON, or a form); checkout keeps the orders it places in the data, and
 * their pay page GET /checkout/order-pay/{id} is a plain page (no payment gateway is rebuilt).
 *
 * Routes live in one map, from "METHOD /path" to a handler; a numeric path segment matches the
 * route's {id}, which handlers read as the parameter "id". Handlers run one at a time
 * (synchronized on the data), so endpoints that store things can simply change the data tree.
 * Customers keep their password and notifications in their records, which the account endpoints
 * read and change; these answer a refusal as {"success": false, "data": {"error": message}}.
 *
 * Use: StoreServer s = StoreServer.start(8080); ... s.stop();
 * or:  java storestub.StoreServer [port]   (port: args[0], else the port of store.url, else 8080)
 */
package storestub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.Supplier;

public final class StoreServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Product keys that the app reads as lists; a product without one answers []. */
    private static final String[] PRODUCT_LISTS = {"attributes", "images", "variations", "related_ids",
            "upsell_ids", "cross_sell_ids", "tags", "custom_tabs", "category_ids"};

    /** A numeric path segment, which routes name {id}. */
    private static final Pattern ID_SEGMENT = Pattern.compile("/(\\d+)(?=/|$)");

    private interface Handler {
        void handle(HttpExchange ex, Map<String, String> params) throws IOException;
    }

    /** Thrown by handlers for a request they cannot answer; becomes a JSON error. */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final ObjectNode data;
    private final String expectedAuth;
    private final Map<String, Handler> routes = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;

    private StoreServer(int port, ObjectNode data) throws IOException {
        this.data = data;
        String token = data.path("token").asText("");
        this.expectedAuth = "Basic " + Base64.getEncoder()
                .encodeToString((token + ":").getBytes(StandardCharsets.UTF_8));

        routes.put("GET /", this::page);
        routes.put("GET /syvetor/get_options_v2", this::options);
        routes.put("GET /syvetor/products", this::products);
        routes.put("GET /syvetor/products/categories", this::categories);
        routes.put("GET /syvetor/products/attributes",
                (ex, p) -> sendJson(ex, 200, wrap("product_attributes", list("product_attributes"))));
        routes.put("GET /syvetor/get_states", (ex, p) -> sendJson(ex, 200, wrap("data", list("states"))));
        routes.put("GET /syvetor/orders/statuses",
                (ex, p) -> sendJson(ex, 200, wrap("order_statuses", data.path("order_statuses").deepCopy())));
        routes.put("GET /syvetor/products/{id}", (ex, p) -> sendJson(ex, 200, wrap("product", product(stored(p)))));
        routes.put("POST /syvetor/get_product_by_ids", this::productsByIds);
        routes.put("GET /syvetor/get_product_variation/{id}", this::productVariations);
        routes.put("GET /syvetor/products/{id}/reviews", this::reviews);
        routes.put("POST /syvetor/post_comment", this::postComment);
        routes.put("POST /syvetor/cart", (ex, p) -> sendCart(ex, body(ex), false));
        routes.put("POST /syvetor/cart/add_to_cart", this::addToCart);
        routes.put("POST /syvetor/login", account(this::login));
        routes.put("GET /syvetor/customers/{id}", (ex, p) -> sendJson(ex, 200, wrap("customer", shown(customer(intParam(p, "id", 0))))));
        routes.put("POST /syvetor/customers", account(this::register));
        routes.put("POST /syvetor/reset_password", account(this::resetPassword));
        routes.put("POST /syvetor/customers/{id}/update", account(this::updateCustomer));
        routes.put("POST /syvetor/change_password", account(this::changePassword));
        routes.put("GET /syvetor/display_notifications", this::notifications);
        routes.put("POST /syvetor/cart/apply_coupon", (ex, p) -> sendCart(ex, body(ex), true));
        routes.put("POST /syvetor/checkout/get_shipping_methods", this::checkoutChoices);
        routes.put("POST /syvetor/checkout/get_payment_methods", this::checkoutChoices);
        routes.put("POST /syvetor/checkout", this::checkout);
        routes.put("GET /checkout/order-pay/{id}", this::payPage);
        routes.put("GET /syvetor/customers/{id}/orders", this::customerOrders);
        routes.put("GET /syvetor/orders/{id}", (ex, p) -> sendJson(ex, 200, wrap("order", orderAnswer(order(p), ex))));
        routes.put("GET /syvetor/get_payment_methods", this::paymentMethods);
        routes.put("POST /syvetor/get_shipping_methods", this::shippingMethods);
        routes.put("POST /syvetor/orders", this::createOrder);
        routes.put("GET /syvetor/increase_wallet_credit", this::creditProducts);
        routes.put("POST /syvetor/get_product_id_by_sku", this::productIdBySku);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "store-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
    }

    /** Loads the data file (system property store.data) and serves it on localhost:port. */
    public static StoreServer start(int port) throws IOException {
        File file = new File(System.getProperty("store.data", "stubs/store/store.json"));
        JsonNode tree = JSON.readTree(file);
        if (!(tree instanceof ObjectNode)) {
            throw new IOException("store data is not a JSON object: " + file);
        }
        StoreServer s = new StoreServer(port, (ObjectNode) tree);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else if (System.getProperty("store.url") != null) {
            URI url = URI.create(System.getProperty("store.url"));
            port = url.getPort() != -1 ? url.getPort() : "https".equals(url.getScheme()) ? 443 : 80;
        }
        start(port);
        System.out.println("store stub on http://localhost:" + port + "/ with data "
                + new File(System.getProperty("store.data", "stubs/store/store.json")).getAbsolutePath());
    }

    // ---- dispatch ----

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (path.startsWith("/syvetor/") && !authorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"store\"");
                throw new Failure(401, "unauthorized", "Missing or wrong token");
            }
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            Handler handler = routes.get(ex.getRequestMethod() + " " + path);
            Matcher id = ID_SEGMENT.matcher(path);
            if (handler == null && id.find()) {
                // a route with an {id} segment, such as GET /syvetor/products/{id}/reviews
                params.put("id", id.group(1));
                handler = routes.get(ex.getRequestMethod() + " " + id.replaceFirst("/{id}"));
            }
            if (handler == null) {
                throw new Failure(404, "not_found", "No route for " + ex.getRequestMethod() + " " + path);
            }
            synchronized (data) {
                handler.handle(ex, params);
            }
        } catch (Failure f) {
            sendError(ex, f.status, f.code, f.getMessage());
        } catch (RuntimeException e) {
            sendError(ex, 500, "server_error", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private boolean authorized(HttpExchange ex) {
        return expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))
                && expectedAuth.equals(ex.getRequestHeaders().getFirst("SyvetorToken"));
    }

    // ---- handlers ----

    /** GET /?page_id=N: the page as a small HTML document (no token: a WebView opens it). */
    private void page(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonNode page = params.containsKey("page_id")
                ? byId(items("pages"), intParam(params, "page_id", 0)) : null;
        if (page == null) {
            send(ex, 404, "text/html; charset=utf-8", "<html><body><h1>404</h1>Page not found</body></html>");
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>" + escape(page.path("title").asText())
                + "</h1>" + page.path("content").asText() + "</body></html>");
    }

    /**
     * GET syvetor/get_options_v2: {"data": options}, with the states list, the menu pages (pages
     * marked "menu") and, in the home elements and their items, "category" looked up from
     * category_id and "product" from product_id.
     */
    private void options(HttpExchange ex, Map<String, String> params) throws IOException {
        ObjectNode options = data.path("options").isObject()
                ? data.get("options").deepCopy() : JSON.createObjectNode();
        options.set("states", list("states"));
        if (!options.has("menu_pages")) {
            ArrayNode menu = options.putArray("menu_pages");
            for (JsonNode page : items("pages")) {
                if (page.path("menu").asBoolean(false)) {
                    menu.addObject().put("page_id", page.path("id").asInt()).put("title", page.path("title").asText());
                }
            }
        }
        for (JsonNode element : options.path("homepage_config").path("elements")) {
            resolveLinks(element);
            for (JsonNode item : element.path("items")) {
                resolveLinks(item);
            }
        }
        sendJson(ex, 200, wrap("data", options));
    }

    private void resolveLinks(JsonNode node) {
        if (!(node instanceof ObjectNode)) {
            return;
        }
        ObjectNode o = (ObjectNode) node;
        JsonNode category = o.has("category_id") ? byId(items("categories"), o.get("category_id").asInt()) : null;
        if (category != null) {
            o.set("category", category.deepCopy());
        }
        JsonNode product = o.has("product_id") ? byId(items("products"), o.get("product_id").asInt()) : null;
        if (product != null) {
            o.set("product", product(product));
        }
    }

    /** GET syvetor/products/categories: all categories, each with its own product count. */
    private void categories(HttpExchange ex, Map<String, String> params) throws IOException {
        ArrayNode categories = list("categories");
        for (JsonNode category : categories) {
            int count = 0;
            for (JsonNode p : items("products")) {
                count += contains(p.path("category_ids"), Set.of(category.path("id").asInt())) ? 1 : 0;
            }
            ((ObjectNode) category).put("count", count);
        }
        sendJson(ex, 200, wrap("product_categories", categories));
    }

    /**
     * GET syvetor/products?category_id&sortby&order&count&page&q: {"products": [...]}.
     * category_id (0 or absent: all) takes the category and its descendants; without it,
     * products of the hidden "credit" category are left out. q matches the title, ignoring case.
     * sortby recent (created_at), bestseller (total), price; order desc (default) or asc; ties by
     * id in the same order. page is 1-based (default 1), count defaults to 10.
     */
    private void products(HttpExchange ex, Map<String, String> params) throws IOException {
        int page = intParam(params, "page", 1);
        int count = intParam(params, "count", 10);
        int categoryId = intParam(params, "category_id", 0);
        String sortBy = params.getOrDefault("sortby", "recent").toLowerCase(Locale.ROOT);
        String order = params.getOrDefault("order", "desc").toLowerCase(Locale.ROOT);
        String text = params.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        if (page < 1 || count < 1) {
            throw new Failure(400, "bad_request", "page and count must be 1 or more");
        }
        if (!List.of("recent", "bestseller", "price").contains(sortBy) || !List.of("asc", "desc").contains(order)) {
            throw new Failure(400, "bad_request", "sortby must be recent, bestseller or price; order asc or desc");
        }

        Set<Integer> wanted = categoryId > 0 ? withDescendants(Set.of(categoryId)) : null;
        Set<Integer> hidden = creditCategories();

        List<ObjectNode> found = new ArrayList<>();
        for (JsonNode raw : items("products")) {
            ObjectNode p = product(raw);
            boolean inCategory = wanted != null ? contains(p.get("category_ids"), wanted)
                    : !contains(p.get("category_ids"), hidden);
            boolean listed = !"hidden".equals(p.path("catalog_visibility").asText());
            if (inCategory && listed && p.path("title").asText().toLowerCase(Locale.ROOT).contains(text)) {
                found.add(p);
            }
        }

        Comparator<ObjectNode> by;
        switch (sortBy) {
            case "bestseller":
                by = Comparator.comparingDouble(p -> p.path("total").asDouble());
                break;
            case "price":
                by = Comparator.comparingDouble(p -> p.path("price").asDouble());
                break;
            default:
                by = Comparator.comparingLong(p -> Instant.parse(p.path("created_at").asText()).toEpochMilli());
        }
        by = by.thenComparingInt(p -> p.path("id").asInt());
        found.sort(order.equals("asc") ? by : by.reversed());

        ArrayNode answer = JSON.createArrayNode();
        for (int i = (page - 1) * count; i < Math.min(found.size(), page * count); i++) {
            answer.add(found.get(i));
        }
        sendJson(ex, 200, wrap("products", answer));
    }

    // ---- product page and reviews ----

    /** The stored product named by the {id} of the path; a 404 when there is none. */
    private JsonNode stored(Map<String, String> params) {
        JsonNode raw = byId(items("products"), intParam(params, "id", 0));
        if (raw == null) {
            throw new Failure(404, "not_found", "No product " + params.get("id"));
        }
        return raw;
    }

    /** POST syvetor/get_product_by_ids, form ids=1,2,3: {"data": [...]} in that order, unknown ids left out. */
    private void productsByIds(HttpExchange ex, Map<String, String> params) throws IOException {
        ArrayNode answer = JSON.createArrayNode();
        for (String id : body(ex).path("ids").asText("").split(",")) {
            JsonNode raw = byId(items("products"), intParam(Map.of("ids", id), "ids", 0));
            if (raw != null) {
                answer.add(product(raw));
            }
        }
        sendJson(ex, 200, wrap("data", answer));
    }

    /**
     * GET syvetor/get_product_variation/{id}: {"success": true, "data": {"attributes", "variations"}}
     * of a variable product, as the add-to-cart form reads them: the attributes used for
     * variations with their options, names and slugs URL-encoded (an option's slug is its name,
     * lower case with dashes for spaces), and each variation with its "attribute_" + slug values,
     * display prices and stock.
     */
    private void productVariations(HttpExchange ex, Map<String, String> params) throws IOException {
        ObjectNode p = product(stored(params));
        if (!p.get("type").asText().equals("variable")) {
            throw new Failure(400, "not_variable", "Product " + params.get("id") + " has no variations");
        }
        ObjectNode body = JSON.createObjectNode().put("success", true);
        ObjectNode answer = body.putObject("data");
        ArrayNode attributes = answer.putArray("attributes");
        for (JsonNode a : p.get("attributes")) {
            if (a.path("variation").asBoolean(false)) {
                ArrayNode options = attributes.addObject().put("name", URLEncoder.encode(a.path("name").asText(), StandardCharsets.UTF_8))
                        .put("slug", slug(a.path("slug").asText())).putArray("options");
                for (JsonNode option : a.path("options")) {
                    options.addObject().put("name", URLEncoder.encode(option.asText(), StandardCharsets.UTF_8)).put("slug", slug(option.asText()));
                }
            }
        }
        ArrayNode variations = answer.putArray("variations");
        for (JsonNode v : p.get("variations")) {
            ObjectNode variation = variations.addObject().put("variation_id", v.path("id").asInt());
            ObjectNode values = variation.putObject("attributes");
            for (JsonNode a : v.path("attributes")) {
                values.put("attribute_" + slug(a.path("slug").asText()), a.path("option").asText());
            }
            variation.put("display_price", v.get("price").asDouble()).put("display_regular_price", v.get("regular_price").asDouble())
                    .put("is_in_stock", v.get("in_stock").asBoolean()).put("is_purchasable", v.get("purchaseable").asBoolean())
                    .put("is_virtual", v.path("virtual").asBoolean(false)).put("is_downloadable", v.path("downloadable").asBoolean(false))
                    .put("variation_is_active", true).put("variation_is_visible", true);
        }
        sendJson(ex, 200, body);
    }

    /** The slug of a name: lower case, dashes for spaces, URL-encoded with lower-case escapes. */
    private static String slug(String name) {
        return URLEncoder.encode(name.toLowerCase(Locale.ROOT).replace(" ", "-"), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
    }

    /** GET syvetor/products/{id}/reviews: {"product_reviews": [...]}, newest first. */
    private void reviews(HttpExchange ex, Map<String, String> params) throws IOException {
        int id = stored(params).path("id").asInt();
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode review : items("product_reviews")) {
            if (review.path("product_id").asInt() == id) {
                found.add(review);
            }
        }
        found.sort(Comparator.comparing((JsonNode r) -> Instant.parse(r.path("created_at").asText())).reversed());
        sendJson(ex, 200, wrap("product_reviews", JSON.createArrayNode().addAll(found)));
    }

    /**
     * POST syvetor/post_comment, form post_id, comment_content and either user_id (a customer) or
     * comment_author and comment_author_email: stores the review, without a rating, and answers
     * the comment with the author's name and email.
     */
    private void postComment(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonNode form = body(ex);
        int productId = stored(Map.of("id", form.path("post_id").asText(""))).path("id").asInt();
        String text = form.path("comment_content").asText("").trim();
        String author = form.path("comment_author").asText("").trim();
        String email = form.path("comment_author_email").asText("").trim();
        if (form.has("user_id")) {
            JsonNode customer = byId(items("customers"), form.path("user_id").asInt());
            if (customer == null) {
                throw new Failure(404, "not_found", "No customer " + form.get("user_id"));
            }
            author = (customer.path("first_name").asText() + " " + customer.path("last_name").asText()).trim();
            email = customer.path("email").asText();
        }
        if (text.isEmpty() || author.isEmpty()) {
            throw new Failure(400, "bad_request", "comment_content and an author are needed");
        }
        int id = 0;
        for (JsonNode review : items("product_reviews")) {
            id = Math.max(id, review.path("id").asInt());
        }
        if (!data.path("product_reviews").isArray()) {
            data.putArray("product_reviews");
        }
        ((ArrayNode) data.get("product_reviews")).addObject().put("id", id + 1).put("product_id", productId)
                .put("created_at", Instant.now().toString()).put("review", text).put("reviewer_name", author)
                .put("reviewer_email", email).put("verified", false);
        sendJson(ex, 200, JSON.createObjectNode().put("comment_ID", id + 1).put("comment_post_ID", productId)
                .put("comment_content", text).put("comment_author", author).put("comment_author_email", email));
    }

    // ---- cart, checkout and orders ----

    /** POST syvetor/cart/add_to_cart: the cart session with product_to_add added to its products. */
    private void addToCart(HttpExchange ex, Map<String, String> params) throws IOException {
        ObjectNode session = (ObjectNode) body(ex);
        JsonNode add = session.path("product_to_add");
        for (JsonNode line : session.withArray("products")) {
            if (line.path("product_id").asInt() == add.path("product_id").asInt()
                    && line.path("variation_id").asInt() == add.path("variation_id").asInt()) {
                ((ObjectNode) line).put("quantity", line.path("quantity").asInt() + add.path("quantity").asInt(1));
                add = null;
                break;
            }
        }
        if (add != null) {
            session.withArray("products").add(add);
        }
        sendCart(ex, session, false);
    }

    /** Answers {"success": true, "data": cart} for a cart session, or {"data": {"error": ...}}. */
    private void sendCart(HttpExchange ex, JsonNode session, boolean couponMustApply) throws IOException {
        sendOrRefuse(ex, () -> JSON.createObjectNode().put("success", true).set("data", cart(session, couponMustApply)));
    }

    /** Sends what answer computes, or for a refused request {"data": {"error": message}}. */
    private static void sendOrRefuse(HttpExchange ex, Supplier<JsonNode> answer) throws IOException {
        JsonNode body;
        try {
            body = answer.get();
        } catch (Failure f) {
            sendJson(ex, f.status, wrap("data", JSON.createObjectNode().put("error", f.getMessage())));
            return;
        }
        sendJson(ex, 200, body);
    }

    /**
     * POST syvetor/checkout/get_shipping_methods and checkout/get_payment_methods: {"data": cart} of
     * the cart session, with the rates for its address and the available_gateways.
     */
    private void checkoutChoices(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonNode session = body(ex);
        sendOrRefuse(ex, () -> {
            ObjectNode cart = cart(session, false);
            cart.set("rates", rates(cart.get("cart_content_total").asDouble(), shippingState(session)));
            cart.set("available_gateways", list("payment_gateways"));
            return wrap("data", cart);
        });
    }

    /**
     * POST syvetor/checkout: places the order of the cart session (checkout: payment_method,
     * shipping_method, the address fields, order_comments, terms when the options ask for them);
     * {"order": order}.
     */
    private void checkout(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonNode session = body(ex);
        sendOrRefuse(ex, () -> {
            if (data.path("options").path("woocommerce_checkout_show_terms").asBoolean()
                    && !"on".equals(session.path("checkout").path("terms").asText())) {
                throw new Failure(400, "refused", "لطفا قوانین و مقررات را بپذیرید");
            }
            return wrap("order", orderAnswer(placeOrder(session, false), ex));
        });
    }

    /**
     * POST syvetor/orders: {"order": {customer_id, line_items, shipping_lines, coupon_lines,
     * payment_details, billing_address, shipping_address}} placed as a cart session, refused for a
     * coupon that does not apply; {"order": order}.
     */
    private void createOrder(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonNode order = body(ex).path("order");
        ObjectNode session = JSON.createObjectNode().put("customer_id", order.path("customer_id").asInt());
        session.set("products", order.path("line_items").deepCopy());
        if (order.path("coupon_lines").size() > 0) {
            session.put("coupon_code", order.get("coupon_lines").get(0).path("code").asText());
        }
        ObjectNode checkout = order.path("shipping_address").isObject()
                ? order.get("shipping_address").deepCopy() : JSON.createObjectNode();
        checkout.put("payment_method", order.path("payment_details").path("method_id").asText());
        if (order.path("shipping_lines").size() > 0) {
            checkout.putArray("shipping_method").add(order.get("shipping_lines").get(0).path("method_id").asText());
        }
        session.set("checkout", checkout);
        sendOrRefuse(ex, () -> wrap("order", orderAnswer(placeOrder(session, true), ex)));
    }

    /**
     * Keeps and returns a new order of a cart session: its lines, totals, coupon, shipping, the
     * gateway (the status its data names, else pending; processing for a total of zero, which needs
     * no gateway), the address and the note. A coupon that does not apply is dropped, unless
     * couponMustApply.
     */
    private JsonNode placeOrder(JsonNode session, boolean couponMustApply) {
        JsonNode checkout = session.path("checkout");
        ObjectNode cart = cart(session, couponMustApply);
        if (cart.get("line_items").size() == 0) {
            throw new Failure(400, "refused", "سبد خرید شما خالی است");
        }
        JsonNode gateway = byKey(items("payment_gateways"), "id", checkout.path("payment_method").asText());
        if (gateway == null && cart.get("needs_payment").asBoolean()) {
            throw new Failure(400, "refused", "روش پرداخت انتخاب‌شده معتبر نیست");
        }
        gateway = gateway == null ? JSON.createObjectNode() : gateway;
        if (cart.get("needs_shipping").asBoolean() && !checkout.path("shipping_method").path(0).isTextual()) {
            throw new Failure(400, "refused", "روش ارسال انتخاب نشده است");
        }
        int id = 1000;
        for (JsonNode o : items("orders")) {
            id = Math.max(id, o.path("id").asInt());
        }
        id++;
        double total = cart.get("total").asDouble();
        String status = total > 0 ? gateway.path("order_status").asText("pending") : "processing";
        ObjectNode order = JSON.createObjectNode().put("id", id).put("order_number", String.valueOf(id))
                .put("customer_id", session.path("customer_id").asInt())
                .put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()).put("status", status)
                .put("total", total).put("subtotal", cart.get("subtotal").asDouble())
                .put("total_shipping", cart.get("shipping_total").asDouble())
                .put("total_discount", cart.get("discount_cart").asDouble())
                .put("note", checkout.path("order_comments").asText(""));
        for (JsonNode rate : rates(cart.get("cart_content_total").asDouble(), shippingState(session))) {
            if (cart.get("needs_shipping").asBoolean() && rate.get("id").asText().equals(checkout.path("shipping_method").path(0).asText())) {
                order.put("shipping_methods", rate.path("label").asText());
            }
        }
        order.putObject("payment_details").put("method_id", gateway.path("id").asText())
                .put("method_title", gateway.path("title").asText()).put("paid", false);
        ObjectNode address = order.putObject("shipping_address");
        for (String field : new String[]{"first_name", "last_name", "company", "email", "phone", "country",
                "state", "city", "address_1", "address_2", "postcode"}) {
            address.put(field, checkout.path(field).asText(""));
        }
        order.set("billing_address", address.deepCopy());
        ArrayNode coupons = order.putArray("coupon_lines");
        if (cart.has("coupon_code")) {
            coupons.addObject().put("code", cart.get("coupon_code").asText()).put("amount", cart.get("discount_cart").asDouble());
        }
        ArrayNode lines = order.putArray("line_items");
        for (JsonNode line : cart.get("line_items")) {
            lines.addObject().put("product_id", line.get("product_id").asInt())
                    .put("variation_id", line.get("variation_id").asInt()).put("name", line.get("product").path("title").asText())
                    .put("quantity", line.get("quantity").asInt()).put("total", line.get("line_total").asDouble());
        }
        data.withArray("orders").add(order);
        return order;
    }

    /** The stored order of the path's id (404 if none). */
    private JsonNode order(Map<String, String> params) {
        JsonNode order = byId(items("orders"), intParam(params, "id", 0));
        if (order == null) {
            throw new Failure(404, "not_found", "No order " + params.get("id"));
        }
        return order;
    }

    /**
     * A stored order as the app reads it: needs_payment while pending with a total above zero,
     * pay_url on the host asked, and once it needs no payment each line's download files.
     */
    private ObjectNode orderAnswer(JsonNode stored, HttpExchange ex) {
        ObjectNode order = stored.deepCopy();
        boolean needsPayment = order.path("status").asText().equals("pending") && order.path("total").asDouble() > 0;
        order.put("needs_payment", needsPayment).put("pay_url", "http://" + ex.getRequestHeaders().getFirst("Host")
                + "/checkout/order-pay/" + order.path("id").asInt() + "/?pay_for_order=true");
        for (JsonNode line : order.withArray("line_items")) {
            ArrayNode files = ((ObjectNode) line).putArray("download_files");
            JsonNode product = byId(items("products"), line.path("product_id").asInt());
            for (JsonNode download : needsPayment || product == null ? JSON.createArrayNode() : product.path("downloads")) {
                files.addObject().put("prefix", line.path("name").asText()).put("name", download.path("name").asText())
                        .put("url", download.path("file").asText());
            }
        }
        return order;
    }

    /** GET /checkout/order-pay/{id}: the order's pay page, a plain page (no payment gateway is rebuilt here). */
    private void payPage(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonNode order = order(params);
        send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>پرداخت سفارش " + order.get("order_number").asText()
                + "</h1><p>" + order.get("total").asLong() + "</p><p>"
                + escape(order.path("payment_details").path("method_title").asText()) + "</p></body></html>");
    }

    /** GET syvetor/customers/{id}/orders?page: {"orders": [...]}, newest first, 10 a page, header X-WC-TotalPages. */
    private void customerOrders(HttpExchange ex, Map<String, String> params) throws IOException {
        int page = intParam(params, "page", 1);
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode order : items("orders")) {
            if (order.path("customer_id").asInt() == intParam(params, "id", 0)) {
                found.add(0, orderAnswer(order, ex));
            }
        }
        ArrayNode answer = JSON.createArrayNode();
        for (int i = (page - 1) * 10; i >= 0 && i < Math.min(found.size(), page * 10); i++) {
            answer.add(found.get(i));
        }
        ex.getResponseHeaders().set("X-WC-TotalPages", String.valueOf(Math.max(1, (found.size() + 9) / 10)));
        sendJson(ex, 200, wrap("orders", answer));
    }

    /** GET syvetor/get_payment_methods: {"payment_methods": {id: gateway, ...}}. */
    private void paymentMethods(HttpExchange ex, Map<String, String> params) throws IOException {
        ObjectNode methods = JSON.createObjectNode();
        for (JsonNode gateway : items("payment_gateways")) {
            methods.set(gateway.get("id").asText(), gateway.deepCopy());
        }
        sendJson(ex, 200, wrap("payment_methods", methods));
    }

    /**
     * POST syvetor/get_shipping_methods {line_items, user_id, destination}: {"data":
     * {"shipping_methods": [{id, rates}]}}, the rates for the lines' line_total grouped by method,
     * none when nothing ships.
     */
    private void shippingMethods(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonNode request = body(ex);
        ObjectNode session = JSON.createObjectNode().put("customer_id", request.path("user_id").asInt());
        session.set("products", request.path("line_items").deepCopy());
        session.putObject("checkout").put("state", request.path("destination").path("state").asText(""));
        sendOrRefuse(ex, () -> {
            ObjectNode cart = cart(session, false);
            double contents = 0;
            for (JsonNode line : request.path("line_items")) {
                contents += line.path("line_total").asDouble();
            }
            Map<String, ObjectNode> methods = new LinkedHashMap<>();
            for (JsonNode rate : rates(contents, shippingState(session))) {
                methods.computeIfAbsent(rate.path("method_id").asText(), id -> JSON.createObjectNode().put("id", id))
                        .withArray("rates").add(rate);
            }
            ArrayNode answer = JSON.createArrayNode();
            if (cart.get("needs_shipping").asBoolean()) {
                answer.addAll(methods.values());
            }
            return wrap("data", wrap("shipping_methods", answer));
        });
    }

    /** GET syvetor/increase_wallet_credit: the products of the "credit" category, as a JSON array. */
    private void creditProducts(HttpExchange ex, Map<String, String> params) throws IOException {
        Set<Integer> credit = creditCategories();
        ArrayNode answer = JSON.createArrayNode();
        for (JsonNode p : items("products")) {
            if (contains(p.path("category_ids"), credit)) {
                answer.add(product(p));
            }
        }
        sendJson(ex, 200, answer);
    }

    /**
     * The cart of a cart session (products, coupon_code, checkout.shipping_method): its lines,
     * subtotal, the coupon's discount (spread over the lines' totals; a coupon that no longer applies
     * is dropped, unless couponMustApply), the chosen rate's shipping, the total, needs_shipping (a
     * line that is not virtual) and needs_payment (a total above zero).
     */
    private ObjectNode cart(JsonNode session, boolean couponMustApply) {
        ObjectNode cart = JSON.createObjectNode();
        ArrayNode lines = cart.putArray("line_items");
        double subtotal = 0;
        boolean needsShipping = false;
        for (JsonNode wanted : session.path("products")) {
            ObjectNode line = cartLine(wanted);
            subtotal += line.get("line_subtotal").asDouble();
            needsShipping |= !line.get("product").path("virtual").asBoolean(false);
            lines.add(line);
        }
        double discount = 0;
        if (session.hasNonNull("coupon_code")) {
            try {
                discount = discount(session.get("coupon_code").asText(), subtotal);
                cart.put("coupon_code", session.get("coupon_code").asText());
            } catch (Failure f) {
                if (couponMustApply) {
                    throw f;
                }
            }
        }
        for (JsonNode line : lines) {
            double lineSubtotal = line.get("line_subtotal").asDouble();
            ((ObjectNode) line).put("line_total", lineSubtotal - (subtotal == 0 ? 0 : discount * lineSubtotal / subtotal));
        }
        double contents = subtotal - discount;
        double shipping = 0;
        JsonNode method = session.path("checkout").path("shipping_method").path(0);
        if (needsShipping && method.isTextual()) {
            JsonNode rate = byKey(rates(contents, shippingState(session)), "id", method.asText());
            if (rate == null) {
                throw new Failure(400, "refused", "روش ارسال انتخاب‌شده برای این سفارش در دسترس نیست");
            }
            shipping = rate.path("cost").asDouble();
        }
        cart.put("subtotal", subtotal).put("discount_cart", discount).put("cart_content_total", contents)
                .put("shipping_total", shipping).put("total", contents + shipping)
                .put("needs_shipping", needsShipping).put("needs_shipping_address", needsShipping)
                .put("show_shipping", needsShipping).put("needs_payment", contents + shipping > 0);
        return cart;
    }

    /**
     * A cart line of a product_id, variation_id and quantity: the product, for a variation its
     * attributes (variation: attribute_slug to option, item_data: name and option's name), and
     * line_subtotal; refused for a product that is unknown, not for sale or short of stock.
     */
    private ObjectNode cartLine(JsonNode wanted) {
        JsonNode raw = byId(items("products"), wanted.path("product_id").asInt());
        if (raw == null) {
            throw new Failure(404, "refused", "محصول " + wanted.path("product_id").asInt() + " پیدا نشد");
        }
        ObjectNode product = product(raw);
        int quantity = wanted.path("quantity").asInt(1);
        ObjectNode line = JSON.createObjectNode().put("product_id", product.get("id").asInt())
                .put("variation_id", 0).put("quantity", quantity);
        JsonNode bought = product;
        if (wanted.path("variation_id").asInt() > 0) {
            bought = byId(product.get("variations"), wanted.get("variation_id").asInt());
            if (bought == null) {
                throw new Failure(404, "refused", "این نوع از «" + product.get("title").asText() + "» پیدا نشد");
            }
            line.put("variation_id", bought.get("id").asInt());
            ObjectNode variation = line.putObject("variation");
            ArrayNode itemData = line.putArray("item_data");
            for (JsonNode attribute : bought.path("attributes")) {
                String option = URLDecoder.decode(attribute.path("option").asText(), StandardCharsets.UTF_8);
                variation.put("attribute_" + attribute.path("slug").asText(), option);
                String name = option;
                for (JsonNode a : product.get("attributes")) {
                    for (JsonNode o : a.path("slug").asText().equals(attribute.path("slug").asText()) ? a.path("options") : JSON.createArrayNode()) {
                        name = o.asText().equalsIgnoreCase(option) ? o.asText() : name;
                    }
                }
                itemData.addObject().put("key", attribute.path("name").asText()).put("value", name);
            }
        }
        if (!bought.path("in_stock").asBoolean() || !bought.path("purchaseable").asBoolean()) {
            throw new Failure(400, "refused", "«" + product.get("title").asText() + "» موجود نیست");
        }
        if (bought.path("managing_stock").asBoolean(false) && quantity > bought.path("stock_quantity").asInt()) {
            throw new Failure(400, "refused", "از «" + product.get("title").asText() + "» تنها "
                    + bought.path("stock_quantity").asInt() + " عدد موجود است");
        }
        line.put("line_subtotal", bought.get("price").asDouble() * quantity);
        line.set("product", product);
        return line;
    }

    /** The discount of a coupon on a subtotal; refused for an unknown or expired code or one below its minimum. */
    private double discount(String code, double subtotal) {
        JsonNode coupon = null;
        for (JsonNode c : items("coupons")) {
            coupon = c.path("code").asText().equalsIgnoreCase(code) ? c : coupon;
        }
        if (coupon == null) {
            throw new Failure(400, "refused", "کد تخفیف «" + code + "» معتبر نیست");
        }
        if (coupon.has("expiry_date") && LocalDate.parse(coupon.get("expiry_date").asText()).isBefore(LocalDate.now())) {
            throw new Failure(400, "refused", "کد تخفیف «" + code + "» منقضی شده است");
        }
        if (subtotal < coupon.path("minimum_amount").asDouble()) {
            throw new Failure(400, "refused", "کمترین خرید برای کد تخفیف «" + code + "» "
                    + coupon.get("minimum_amount").asLong() + " است");
        }
        double amount = coupon.path("amount").asDouble();
        return "percent".equals(coupon.path("discount_type").asText()) ? subtotal * amount / 100 : Math.min(amount, subtotal);
    }

    /** The shipping rates for a cart's contents and state: rates for all states or this one, whose min_amount it reaches. */
    private ArrayNode rates(double contents, String state) {
        ArrayNode rates = JSON.createArrayNode();
        for (JsonNode rate : items("shipping_rates")) {
            boolean inState = !rate.has("states");
            for (JsonNode s : rate.path("states")) {
                inState |= s.asText().equals(state);
            }
            if (inState && contents >= rate.path("min_amount").asDouble(0)) {
                rates.add(rate.deepCopy());
            }
        }
        return rates;
    }

    /** The state to ship to: the checkout's, else the customer's shipping address's. */
    private String shippingState(JsonNode session) {
        JsonNode customer = byId(items("customers"), session.path("customer_id").asInt());
        String saved = customer == null ? "" : customer.path("shipping_address").path("state").asText("");
        return session.path("checkout").path("state").asText(saved);
    }

    // ---- account ----

    /** Answers a Failure of an account handler as the account screens read it, with its status. */
    private static Handler account(Handler handler) {
        return (ex, params) -> {
            try {
                handler.handle(ex, params);
            } catch (Failure f) {
                ObjectNode body = JSON.createObjectNode().put("success", false);
                body.putObject("data").put("error", f.getMessage());
                sendJson(ex, f.status, body);
            }
        };
    }

    /** A copy of a stored customer as the app reads it: without its password and notifications. */
    private static ObjectNode shown(JsonNode customer) {
        ObjectNode c = customer.deepCopy();
        c.remove(List.of("password", "notifications"));
        return c;
    }

    /** The stored customer with this id; a 404 when there is none. */
    private ObjectNode customer(int id) {
        JsonNode c = byId(items("customers"), id);
        if (c == null) {
            throw new Failure(404, "not_found", "کاربر " + id + " وجود ندارد");
        }
        return (ObjectNode) c;
    }

    /** The stored customer whose username, or e-mail ignoring case, is login; null when none is. */
    private ObjectNode customerByLogin(String login) {
        for (JsonNode c : items("customers")) {
            if (c.path("username").asText().equals(login) || c.path("email").asText().equalsIgnoreCase(login)) {
                return (ObjectNode) c;
            }
        }
        return null;
    }

    /** POST syvetor/login, form username (or e-mail), password, device_id: {"success": true, "data": {"data": {"ID"}}}. */
    private void login(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonNode form = body(ex);
        ObjectNode c = customerByLogin(form.path("username").asText());
        if (c == null || !c.path("password").asText().equals(form.path("password").asText())) {
            throw new Failure(403, "incorrect_password", "نام کاربری یا کلمه عبور اشتباه است");
        }
        ObjectNode answer = JSON.createObjectNode().put("success", true);
        answer.putObject("data").putObject("data").put("ID", c.get("id").asInt()).put("user_login", c.path("username").asText());
        sendJson(ex, 200, answer);
    }

    /**
     * POST syvetor/customers, JSON {"customer": {email, password, username, first_name, last_name}}:
     * a new customer (username: the e-mail when none is given) as {"customer": ...}; refused when
     * the e-mail has no @, the password is empty, or the username or e-mail is taken.
     */
    private void register(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonNode given = body(ex).path("customer");
        String email = given.path("email").asText("").trim();
        String username = given.path("username").asText(email).trim();
        if (!email.contains("@") || given.path("password").asText("").isEmpty()) {
            throw new Failure(400, "bad_request", "ایمیل و کلمه عبور الزامی است");
        }
        int id = 0;
        for (JsonNode c : items("customers")) {
            if (c.path("username").asText().equalsIgnoreCase(username)) {
                throw new Failure(400, "username_exists", "این نام کاربری قبلا ثبت شده است");
            }
            if (c.path("email").asText().equalsIgnoreCase(email)) {
                throw new Failure(400, "email_exists", "این ایمیل قبلا ثبت شده است");
            }
            id = Math.max(id, c.path("id").asInt());
        }
        String firstName = given.path("first_name").asText("");
        String lastName = given.path("last_name").asText("");
        ObjectNode c = data.withArray("customers").addObject().put("id", id + 1).put("username", username)
                .put("password", given.get("password").asText()).put("email", email)
                .put("first_name", firstName).put("last_name", lastName).put("orders_count", 0);
        c.putObject("billing_address").put("first_name", firstName).put("last_name", lastName).put("email", email);
        c.putObject("shipping_address").put("first_name", firstName).put("last_name", lastName);
        sendJson(ex, 201, wrap("customer", shown(c)));
    }

    /** POST syvetor/reset_password, form user_login (username or e-mail): {"success": true} for a known customer. */
    private void resetPassword(HttpExchange ex, Map<String, String> params) throws IOException {
        if (customerByLogin(body(ex).path("user_login").asText()) == null) {
            throw new Failure(404, "invalid_username", "کاربری با این نام کاربری یا ایمیل وجود ندارد");
        }
        sendJson(ex, 200, JSON.createObjectNode().put("success", true));
    }

    /**
     * POST syvetor/customers/{id}/update, JSON {"customer": {...}}: sets the names, e-mail and
     * addresses that it gives; {"customer": ...}. Refused when the e-mail is another customer's.
     */
    private void updateCustomer(HttpExchange ex, Map<String, String> params) throws IOException {
        ObjectNode c = customer(intParam(params, "id", 0));
        JsonNode given = body(ex).path("customer");
        for (JsonNode other : items("customers")) {
            if (other != c && other.path("email").asText().equalsIgnoreCase(given.path("email").asText())) {
                throw new Failure(400, "email_exists", "این ایمیل قبلا ثبت شده است");
            }
        }
        for (String key : new String[]{"first_name", "last_name", "email", "billing_address", "shipping_address"}) {
            if (given.hasNonNull(key)) {
                c.set(key, given.get(key));
            }
        }
        sendJson(ex, 200, wrap("customer", shown(c)));
    }

    /** POST syvetor/change_password, form user_id, current_pass, new_pass: {"success": true} once changed. */
    private void changePassword(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonNode form = body(ex);
        ObjectNode c = customer(form.path("user_id").asInt());
        if (!c.path("password").asText().equals(form.path("current_pass").asText())) {
            throw new Failure(403, "incorrect_password", "کلمه عبور فعلی صحیح نیست");
        }
        if (form.path("new_pass").asText().isEmpty()) {
            throw new Failure(400, "bad_request", "کلمه عبور جدید الزامی است");
        }
        c.put("password", form.get("new_pass").asText());
        sendJson(ex, 200, JSON.createObjectNode().put("success", true));
    }

    /**
     * GET syvetor/display_notifications?userid&page: {"data": [...]}, the customer's notifications
     * newest first, 10 a page (page 1-based); none for an unknown customer.
     */
    private void notifications(HttpExchange ex, Map<String, String> params) throws IOException {
        int page = intParam(params, "page", 1);
        JsonNode c = byId(items("customers"), intParam(params, "userid", 0));
        List<JsonNode> found = new ArrayList<>();
        (c == null ? JSON.createArrayNode() : c.path("notifications")).forEach(found::add);
        found.sort(Comparator.comparingLong((JsonNode n) -> n.path("notification_time").asLong()).reversed());
        ArrayNode answer = JSON.createArrayNode();
        for (int i = Math.max(0, (page - 1) * 10); i < Math.min(found.size(), page * 10); i++) {
            answer.add(found.get(i));
        }
        sendJson(ex, 200, wrap("data", answer));
    }

    // ---- barcode ----

    /**
     * POST syvetor/get_product_id_by_sku, form sku: {"success": true, "data": product id} for the
     * product with exactly that SKU, else {"success": false, "data": message}.
     */
    private void productIdBySku(HttpExchange ex, Map<String, String> params) throws IOException {
        String sku = body(ex).path("sku").asText();
        for (JsonNode p : items("products")) {
            if (!sku.isEmpty() && sku.equals(p.path("sku").asText())) {
                sendJson(ex, 200, JSON.createObjectNode().put("success", true).put("data", p.path("id").asInt()));
                return;
            }
        }
        sendJson(ex, 200, JSON.createObjectNode().put("success", false).put("data", "No product with SKU " + sku));
    }

    // ---- products as the app reads them ----

    /**
     * A copy of a stored product with the fields the app reads filled in: missing lists as [],
     * flags with their usual defaults, price and on_sale from regular_price and sale_price,
     * in_stock from stock_quantity when managing_stock, a variable product's prices and stock from
     * its variations, category names from category_ids, featured_src from the first image, and
     * rating_count and average_rating from the stored reviews that have a rating.
     */
    private ObjectNode product(JsonNode raw) {
        ObjectNode p = raw.deepCopy();
        for (String key : PRODUCT_LISTS) {
            if (!p.path(key).isArray()) {
                p.putArray(key);
            }
        }
        putIfAbsent(p, "type", "simple");
        putIfAbsent(p, "catalog_visibility", "visible");
        for (String flag : new String[]{"visible", "reviews_allowed"}) {
            if (!p.has(flag)) {
                p.put(flag, true);
            }
        }
        if (!p.has("updated_at") && p.has("created_at")) {
            p.set("updated_at", p.get("created_at"));
        }
        putIfAbsent(p, "permalink", "http://localhost/?p=" + p.path("id").asInt());

        if (p.get("type").asText().equals("variable")) {
            List<JsonNode> buyable = new ArrayList<>();
            boolean onSale = false;
            for (JsonNode v : p.get("variations")) {
                ObjectNode variation = (ObjectNode) v;
                if (!variation.path("images").isArray()) {
                    variation.putArray("images");
                }
                pricesAndStock(variation);
                onSale |= variation.get("on_sale").asBoolean();
                if (variation.get("in_stock").asBoolean() && variation.get("purchaseable").asBoolean()) {
                    buyable.add(variation);
                }
            }
            double price = buyable.stream().mapToDouble(v -> v.get("price").asDouble()).min().orElse(0);
            double regular = buyable.stream().mapToDouble(v -> v.get("regular_price").asDouble()).min().orElse(0);
            p.put("price", price).put("regular_price", regular).put("on_sale", onSale)
                    .put("in_stock", !buyable.isEmpty());
            if (!p.has("purchaseable")) {
                p.put("purchaseable", true);
            }
        } else {
            pricesAndStock(p);
        }

        ArrayNode names = p.putArray("categories");
        for (JsonNode id : p.get("category_ids")) {
            JsonNode category = byId(items("categories"), id.asInt());
            if (category != null) {
                names.add(category.path("name").asText());
            }
        }
        if (!p.has("featured_src") && p.get("images").size() > 0) {
            p.put("featured_src", p.get("images").get(0).path("src").asText());
        }

        int ratings = 0;
        double sum = 0;
        for (JsonNode review : items("product_reviews")) {
            if (review.path("product_id").asInt() == p.path("id").asInt() && review.has("rating")) {
                ratings++;
                sum += review.path("rating").asDouble();
            }
        }
        p.put("rating_count", ratings).put("average_rating", ratings == 0 ? 0 : Math.round(sum / ratings * 100) / 100.0);
        return p;
    }

    /** Sets price, on_sale, in_stock and purchaseable of a simple product or a variation. */
    private static void pricesAndStock(ObjectNode o) {
        double regular = o.has("regular_price") ? o.get("regular_price").asDouble() : o.path("price").asDouble();
        double sale = o.path("sale_price").asDouble(0);
        boolean onSale = sale > 0 && sale < regular;
        o.put("regular_price", regular).put("price", onSale ? sale : regular).put("on_sale", onSale);
        if (o.path("managing_stock").asBoolean(false)) {
            o.put("in_stock", o.path("stock_quantity").asInt() > 0);
        } else if (!o.has("in_stock")) {
            o.put("in_stock", true);
        }
        if (!o.has("purchaseable")) {
            o.put("purchaseable", true);
        }
    }

    // ---- data helpers ----

    /** A copy of a top-level list of the data, to answer with ([] when absent). */
    private ArrayNode list(String key) {
        return data.path(key).isArray() ? data.get(key).deepCopy() : JSON.createArrayNode();
    }

    /** A top-level list of the data itself, to read (empty when absent). */
    private JsonNode items(String key) {
        return data.path(key);
    }

    private static JsonNode byId(JsonNode items, int id) {
        for (JsonNode item : items) {
            if (item.path("id").asInt() == id) {
                return item;
            }
        }
        return null;
    }

    private static JsonNode byKey(JsonNode items, String key, String value) {
        for (JsonNode item : items) {
            if (item.path(key).asText().equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** The given category ids plus every category below them. */
    private Set<Integer> withDescendants(Set<Integer> ids) {
        Set<Integer> all = new HashSet<>(ids);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (JsonNode c : items("categories")) {
                if (all.contains(c.path("parent").asInt()) && all.add(c.path("id").asInt())) {
                    grew = true;
                }
            }
        }
        return all;
    }

    /** The "credit" category, whose products the wallet sells, with the categories below it. */
    private Set<Integer> creditCategories() {
        Set<Integer> credit = new HashSet<>();
        for (JsonNode c : items("categories")) {
            if ("credit".equals(c.path("slug").asText())) {
                credit.add(c.path("id").asInt());
            }
        }
        return withDescendants(credit);
    }

    private static boolean contains(JsonNode ids, Set<Integer> set) {
        for (JsonNode id : ids) {
            if (set.contains(id.asInt())) {
                return true;
            }
        }
        return false;
    }

    private static void putIfAbsent(ObjectNode o, String key, String value) {
        if (!o.has(key)) {
            o.put(key, value);
        }
    }

    // ---- HTTP helpers ----

    /** The request body: a JSON body as it is, a form body as an object of its fields. */
    private static JsonNode body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("json")) {
            ObjectNode form = JSON.createObjectNode();
            query(text).forEach(form::put);
            return form;
        }
        try {
            return text.isBlank() ? JSON.createObjectNode() : JSON.readTree(text);
        } catch (IOException e) {
            throw new Failure(400, "bad_request", "body is not JSON: " + e.getMessage());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static int intParam(Map<String, String> params, String name, int fallback) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "bad_request", name + " must be a whole number: " + value);
        }
    }

    private static ObjectNode wrap(String key, JsonNode value) {
        ObjectNode o = JSON.createObjectNode();
        o.set(key, value);
        return o;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendError(HttpExchange ex, int status, String code, String message) throws IOException {
        ObjectNode body = JSON.createObjectNode().put("code", code).put("message", message);
        body.putObject("data").put("status", status);
        sendJson(ex, status, body);
    }

    private static void sendJson(HttpExchange ex, int status, JsonNode body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", JSON.writeValueAsString(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
