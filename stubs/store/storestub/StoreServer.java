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
 *
 * Form bodies (POST get_product_id_by_sku) are read like a query string.
 *
 * Routes live in one map, from "METHOD /path" to a handler. Handlers run one at a time
 * (synchronized on the data), so endpoints that store things can simply change the data tree.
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
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StoreServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Product keys that the app reads as lists; a product without one answers []. */
    private static final String[] PRODUCT_LISTS = {"attributes", "images", "variations", "related_ids",
            "upsell_ids", "cross_sell_ids", "tags", "custom_tabs", "category_ids"};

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
                ? ((ObjectNode) data.get("options")).deepCopy() : JSON.createObjectNode();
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
        Set<Integer> hidden = new HashSet<>();
        for (JsonNode c : items("categories")) {
            if ("credit".equals(c.path("slug").asText())) {
                hidden.add(c.path("id").asInt());
            }
        }
        hidden = withDescendants(hidden);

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

    // ---- barcode ----

    /**
     * POST syvetor/get_product_id_by_sku, form sku: {"success": true, "data": product id} for the
     * product with exactly that SKU, else {"success": false, "data": message}.
     */
    private void productIdBySku(HttpExchange ex, Map<String, String> params) throws IOException {
        String sku = form(ex).get("sku");
        for (JsonNode p : items("products")) {
            if (sku != null && !sku.isEmpty() && sku.equals(p.path("sku").asText())) {
                sendJson(ex, 200, JSON.createObjectNode().put("success", true).put("data", p.path("id").asInt()));
                return;
            }
        }
        sendJson(ex, 200, JSON.createObjectNode().put("success", false).put("data", "No product with SKU " + sku));
    }

    /** A form-encoded request body, read like a query string. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    // ---- products as the app reads them ----

    /**
     * A copy of a stored product with the fields the app reads filled in: missing lists as [],
     * flags with their usual defaults, price and on_sale from regular_price and sale_price,
     * in_stock from stock_quantity when managing_stock, a variable product's prices and stock from
     * its variations, category names from category_ids, featured_src from the first image, and
     * rating_count and average_rating from the stored reviews.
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
            if (review.path("product_id").asInt() == p.path("id").asInt()) {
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
        return data.path(key).isArray() ? (ArrayNode) data.get(key).deepCopy() : JSON.createArrayNode();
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
