package com.dalbero.stubserver;

/*
 * A replacement for the shop's backend, which can't be had. It is written from what the app's
 * client (WebServiceConnector and its callers) sends and reads: POST /AppInterface/<Name>.ashx form
 * requests answered with {"Status":{"Id","Message"},"Data"}, the raw profile-picture and test
 * uploads, the plain web pages the app opens on the same host, and the images it links. It listens
 * over HTTPS on this machine's loopback only, and keeps sessions, carts, orders and points in
 * memory, starting from seed.json. Card and LINE confirmations stand for billing: they answer
 * unpaid (PAYMENT_FAIL) unless a test calls setPaid(true).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ShopServer {
    /* The keystore holds a self-signed test certificate (SAN 127.0.0.1 and localhost). */
    private static final String KEYSTORE = "stubserver.p12", ALIAS = "stubserver";
    private static final char[] PASSWORD = "stubserver".toCharArray();

    private static final int SUCCESS = 16, LOGIN_FAILED = 17, DATA_NOT_FOUND = 18, ALREADY_REGISTERED = 19,
            NO_PRODUCT_IN_CART = 20, INCORRECT_PRICE = 21, PAYMENT_FAIL = 22, OUT_OF_STOCK = 23,
            NOT_LOGIN = 225, DATA_ERROR = 241, BAD_REQUEST = 242;
    private static final int GUEST = 1, MEMBER = 3;
    /* Order statuses: COD complete, waiting for a transfer, waiting for a card or LINE payment, paid. */
    private static final int COMPLETE = 1, TRANSFERRING = 2, RESERVED = 700, PAID = 705;

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-shop-server");
        t.setDaemon(true);
        return t;
    });
    private final JsonObject seed, settings;
    private final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<Account> members = new ArrayList<>();
    private final List<JsonObject> pushRecords = new ArrayList<>();
    private final List<JsonObject> exceptionReports = new ArrayList<>();
    private final Map<String, Map.Entry<Integer, UnaryOperator<String>>> nextReplies = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final long startedAt = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private long nextOrderId = 1000001;
    private volatile boolean paid;
    private String base;

    /** A customer: a guest or a member, reached through one or more session tokens. */
    static class Account {
        final JsonObject customer = o("FirstName", "", "LastName", "", "AgeRange", 0, "IncomeRange", 0,
                "FamilyMember", 0, "Status", GUEST, "Gender", 0, "Email", "", "ProfilePicture", "",
                "FacebookBind", false, "PhoneNumber", "");
        JsonArray categories = new JsonArray();
        String password = "", coupon;
        boolean asked;
        int points;
        final Map<Integer, JsonObject> addresses = new HashMap<>();
        final List<Line> cart = new ArrayList<>();
        final Set<Integer> wish = new LinkedHashSet<>();
        final List<JsonObject> orders = new ArrayList<>();
        final JsonArray history = new JsonArray();
        JsonArray redeem = new JsonArray();
        final Set<String> usedCodes = new HashSet<>();
        final JsonObject device = new JsonObject();

        int status() { return customer.get("Status").getAsInt(); }
    }

    static class Line {
        int cartId, productId, amount, subscription, promo;
    }

    private ShopServer(int port) throws IOException, GeneralSecurityException {
        try (InputStreamReader in = new InputStreamReader(resource("seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        settings = seed.getAsJsonObject("Settings");
        for (JsonElement p : seed.getAsJsonArray("Products")) {
            products.put(p.getAsJsonObject().get("ID").getAsInt(), p.getAsJsonObject().deepCopy());
        }
        for (JsonElement e : seed.getAsJsonArray("Members")) {
            JsonObject m = e.getAsJsonObject();
            Account a = new Account();
            for (Map.Entry<String, JsonElement> f : m.getAsJsonObject("Customer").entrySet()) a.customer.add(f.getKey(), f.getValue());
            a.customer.addProperty("Email", m.get("Email").getAsString());
            a.customer.addProperty("Status", MEMBER);
            a.password = m.get("Password").getAsString();
            a.points = m.get("Points").getAsInt();
            a.categories = m.getAsJsonArray("Categories").deepCopy();
            a.asked = true;
            if (m.has("BillingAddress")) a.addresses.put(1, address(m.getAsJsonObject("BillingAddress")));
            members.add(a);
            sessions.put(m.get("Token").getAsString(), a);
        }
        KeyStore keys = keyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
        server.start();
        base = "https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port() + "/";
    }

    /** Starts the server on the loopback address; port 0 picks a free port. */
    public static ShopServer start(int port) throws IOException, GeneralSecurityException {
        return new ShopServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Billing stand-in: card and LINE confirmations answer unpaid unless a test sets this. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Makes this JVM's HttpsURLConnection and trust store trust this server's certificate, and only that one. */
    public static void trustServerCertificate() throws IOException, GeneralSecurityException {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(ALIAS, keyStore().getCertificate(ALIAS));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Clients that build their own default context (Apache's) read the JVM's trust store.
        File store = File.createTempFile("stubserver", ".p12");
        store.deleteOnExit();
        try (OutputStream out = new FileOutputStream(store)) {
            trusted.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
    }

    /** What the server holds for a token's customer, or null for an unknown token. */
    public synchronized JsonObject state(String token) {
        Account a = sessions.get(token);
        if (a == null) return null;
        JsonArray cart = new JsonArray();
        for (Line l : a.cart) {
            cart.add(o("CartID", l.cartId, "ProductId", l.productId, "Amount", l.amount,
                    "Subscription", l.subscription, "Promotion", l.promo));
        }
        JsonObject addresses = new JsonObject();
        for (Map.Entry<Integer, JsonObject> e : a.addresses.entrySet()) addresses.add(String.valueOf(e.getKey()), e.getValue());
        return o("Customer", a.customer, "Categories", a.categories, "Asked", a.asked, "Points", a.points,
                "Cart", cart, "Coupon", a.coupon == null ? "" : a.coupon, "Wish", a.wish, "Orders", a.orders,
                "History", a.history, "Redeem", a.redeem, "Addresses", addresses, "Device", a.device).deepCopy();
    }

    /** Stock left of a product, or -1 when there is no such product. */
    public synchronized int stock(int productId) {
        JsonObject p = products.get(productId);
        return p == null ? -1 : p.get("Stock").getAsInt();
    }

    /** Push delivery/open records received by UpdatePushStatus.ashx. */
    public synchronized List<JsonObject> pushRecords() {
        return new ArrayList<>(pushRecords);
    }

    /** Client exception reports received by ClientException.ashx (their form fields). */
    public synchronized List<JsonObject> exceptionReports() {
        return new ArrayList<>(exceptionReports);
    }

    /** Tests only: the next reply of an endpoint (its name without .ashx) goes out with this HTTP
     *  code and the body that edit makes of the real reply, so a test can bring on a failure. */
    public synchronized void editNextReply(String endpoint, int code, UnaryOperator<String> edit) {
        nextReplies.put(endpoint, Map.entry(code, edit));
    }

    // ---------------------------------------------------------------------------------------------
    // Transport

    private void exchange(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        // Read off the raw target: a URI parser takes the app's "//Web/..." for a host name.
        String target = ex.getRequestURI().toString();
        int mark = target.indexOf('?');
        String path = (mark < 0 ? target : target.substring(0, mark)).replaceAll("/+", "/");
        String query = mark < 0 ? null : target.substring(mark + 1);
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            synchronized (this) {
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host != null) base = "https://" + host + "/";
                if (path.startsWith("/AppInterface/") && path.endsWith(".ashx")) {
                    String name = path.substring(14, path.length() - 5);
                    JsonObject reply;
                    if (name.equals("UpdateProfilePicture")) reply = profilePicture(form(query).getOrDefault("token", ""), body);
                    else if (name.equals("Test")) reply = reply(SUCCESS, o("Size", body.length));
                    else reply = api(name, form(new String(body, StandardCharsets.UTF_8)));
                    Map.Entry<Integer, UnaryOperator<String>> next = nextReplies.remove(name);
                    if (next != null) code = next.getKey();
                    out = (next == null ? reply.toString() : next.getValue().apply(reply.toString())).getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/Web/")) {
                    out = page(path.substring(5), form(query)).getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else if (path.startsWith("/img/")) {
                    String name = path.substring(5);
                    out = images.containsKey(name) ? images.get(name) : png(name);
                    type = images.containsKey(name) ? "image/jpeg" : "image/png";
                } else {
                    code = 404;
                    out = "Not found".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                }
            }
        } catch (RuntimeException e) {
            out = reply(DATA_ERROR, null).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // Raw values (uid, token, channel) are sent as they are.
            }
            params.put(key, value);
        }
        return params;
    }

    private static JsonObject reply(int status, JsonElement data) {
        JsonObject r = o("Status", o("Id", status, "Message", status == SUCCESS ? "OK" : ""));
        if (data != null) r.add("Data", data);
        return r;
    }

    private static JsonObject ok(JsonElement data) {
        return reply(SUCCESS, data);
    }

    // ---------------------------------------------------------------------------------------------
    // Endpoints

    private JsonObject api(String name, Map<String, String> p) {
        String token = p.getOrDefault("token", "");
        Account a = sessions.get(token);
        switch (name) {
            case "Initialize":
                if (a == null) {
                    a = new Account();
                    a.categories = seed.getAsJsonArray("GuestCategories").deepCopy();
                    token = newToken(a);
                }
                a.device.addProperty("version", p.getOrDefault("version", ""));
                a.device.addProperty("gcmId", p.getOrDefault("gcmId", ""));
                return ok(initData(a, token));
            case "UpdatePushStatus":
                pushRecords.add(o("Token", token, "Push", num(p, "push", 0), "Action", num(p, "action", 0),
                        "Time", System.currentTimeMillis()));
                return ok(null);
            case "ClientException":
                exceptionReports.add(o("Fields", p));
                return ok(null);
            default:
        }
        if (a == null) return reply(NOT_LOGIN, null);
        switch (name) {
            case "Login": {
                Account m = member(p.getOrDefault("email", ""));
                if (m == null || !m.password.equals(p.getOrDefault("password", ""))) return reply(LOGIN_FAILED, null);
                if (a != m && a.status() == GUEST) {
                    for (Line l : a.cart) addLine(m, l.productId, l.amount, l.subscription, l.promo);
                    sessions.remove(token);
                }
                return ok(initData(m, newToken(m)));
            }
            case "Register": {
                String email = p.getOrDefault("email", "").trim(), password = p.getOrDefault("password", "");
                if (email.isEmpty() || password.isEmpty()) return badRequest("email and password are required");
                if (member(email) != null) return reply(ALREADY_REGISTERED, null);
                Account m = a.status() == GUEST ? a : new Account();
                m.customer.addProperty("Email", email);
                m.customer.addProperty("Status", MEMBER);
                setText(m.customer, "FirstName", p.get("firstName"));
                setText(m.customer, "LastName", p.get("lastName"));
                m.device.addProperty("dob", p.getOrDefault("dob", ""));
                m.password = password;
                m.asked = true;
                m.points += settings.get("RegisterPoints").getAsInt();
                members.add(m);
                if (m == a) sessions.remove(token);
                return ok(initData(m, newToken(m)));
            }
            case "CompleteRegister":
                if (a.status() == 2) a.customer.addProperty("Status", MEMBER);
                return ok(null);
            case "UpdateFacebook":
                if (p.getOrDefault("FacebookToken", "").isEmpty()) return reply(LOGIN_FAILED, null);
                a.customer.addProperty("FacebookBind", true);
                if (a.status() == GUEST) {
                    a.customer.addProperty("Status", MEMBER);
                    a.asked = true;
                    members.add(a);
                }
                return ok(null);
            case "ResetPassword": {
                String email = p.getOrDefault("email", "");
                // No mail is sent and no link is made: for a known email the reply's text only
                // says that a link was sent. Nothing on the account changes, so the member's
                // password stays as it was.
                return member(email) == null ? reply(DATA_NOT_FOUND, o("Text", "No member uses this email"))
                        : ok(o("Text", "A link to set a new password has been sent to " + email));
            }
            case "ChangePassword":
                if (a.status() != MEMBER || !a.password.equals(p.getOrDefault("oldPassword", ""))) {
                    return reply(LOGIN_FAILED, o("Text", "The old password is not correct"));
                }
                if (p.getOrDefault("password", "").length() < 4) return reply(DATA_ERROR, o("Text", "The new password is too short"));
                a.password = p.get("password");
                return ok(o("Text", "Your password has been changed"));
            case "UpdatePreference":
                for (String k : new String[] {"gender", "ageRange", "incomeRange"}) {
                    if (p.containsKey(k)) a.customer.addProperty(Character.toUpperCase(k.charAt(0)) + k.substring(1), num(p, k, 0));
                }
                setText(a.customer, "FirstName", p.get("firstName"));
                setText(a.customer, "LastName", p.get("lastName"));
                setText(a.customer, "Email", p.get("email"));
                if (p.containsKey("phone")) a.customer.addProperty("PhoneNumber", p.get("phone"));
                if (p.containsKey("categories")) {
                    a.categories = new JsonArray();
                    for (String c : p.get("categories").split(",")) if (!c.isBlank()) a.categories.add(Integer.parseInt(c.trim()));
                }
                a.asked = true;
                return ok(null);

            // Catalogue
            case "LoadHomeData":
                return ok(homeData(a));
            case "SearchProduct": {
                String keyword = p.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
                int category = num(p, "category", 0), special = num(p, "special", 0);
                JsonArray found = new JsonArray();
                for (JsonObject pr : products.values()) {
                    boolean in = category == -1 ? deal(pr) != null
                            : special == 1 && category == 1 ? flag(pr, "Famous")
                            : special == 1 && category == 2 ? flag(pr, "New")
                            : category == 0 || pr.get("Category").getAsInt() == category;
                    String text = (pr.get("Name").getAsString() + " " + pr.get("Title").getAsString()).toLowerCase(Locale.ROOT);
                    if (in && text.contains(keyword)) found.add(product(pr, a));
                }
                return ok(o("DataArray", found));
            }
            case "ProductDetail": {
                JsonObject pr = products.get(num(p, "id", 0));
                return pr == null ? reply(DATA_NOT_FOUND, null) : ok(product(pr, a));
            }
            case "LoadSubCategory": {
                if (!p.containsKey("categoryId")) return ok(o("Text", a.customer.get("ProfilePicture").getAsString()));
                int gender = num(p, "gender", 0), age = num(p, "ageRange", 0);
                JsonArray groups = new JsonArray();
                for (JsonElement c : seed.getAsJsonArray("Categories")) {
                    if (c.getAsJsonObject().get("ID").getAsInt() != num(p, "categoryId", 0) || !c.getAsJsonObject().has("Subs")) continue;
                    for (JsonElement s : c.getAsJsonObject().getAsJsonArray("Subs")) {
                        JsonArray list = new JsonArray();
                        for (JsonObject pr : products.values()) {
                            if (pr.has("Sub") && pr.get("Sub").equals(s.getAsJsonObject().get("ID"))
                                    && (gender == 0 || (pr.get("Gender").getAsInt() & gender) != 0)
                                    && (age == 0 || (pr.get("Age").getAsInt() & age) != 0)) list.add(product(pr, a));
                        }
                        if (list.size() > 0) groups.add(o("ID", s.getAsJsonObject().get("ID"), "Name", s.getAsJsonObject().get("Name"), "Products", list));
                    }
                }
                return ok(o("Categories", groups));
            }
            case "LoadArticle":
                return ok(o("DataArray", new JsonArray()));

            // Cart
            case "AddCart": {
                JsonObject pr = products.get(num(p, "id", 0));
                int amount = num(p, "amount", 1), promo = num(p, "promotionOption", 0);
                if (pr == null || amount < 1 || (promo != 0 && promotion(pr, promo) == null)) return reply(DATA_NOT_FOUND, null);
                if (quantity(a, pr) + amount > pr.get("Stock").getAsInt()) return reply(OUT_OF_STOCK, null);
                addLine(a, pr.get("ID").getAsInt(), amount, num(p, "subscription", 1), promo);
                return ok(o("TotalCartItem", quantity(a, null), "TotalSpecialItem", 0, "Discount", cart(a).get("Discount")));
            }
            case "ManageShoppingCart": {
                String mode = p.getOrDefault("mode", "null"), caution = null;
                Line line = line(a, num(p, "cartid", -1));
                JsonObject badCoupon = null;
                int amount = num(p, "amount", 0);
                if (mode.equals("UPDATECART") && line != null && amount >= 1) {
                    JsonObject pr = products.get(line.productId);
                    int left = pr.get("Stock").getAsInt();
                    if (quantity(a, pr) - line.amount + amount > left) caution = "Sorry, only " + left + " left in stock";
                    else line.amount = amount;
                } else if (mode.equals("DELETECART") && line != null) {
                    a.cart.remove(line);
                } else if (mode.equals("ADDCOUPON")) {
                    JsonObject c = coupon(p.get("coupon"));
                    if (c != null) a.coupon = c.get("Code").getAsString();
                    else badCoupon = o("Code", p.getOrDefault("coupon", ""), "Text", "Coupon code not found", "CanApplyCart", false);
                } else if (mode.equals("DELETECOUPON")) {
                    a.coupon = null;
                }
                JsonObject data = cart(a);
                if (badCoupon != null) data.add("Coupon", badCoupon);
                if (caution != null) data.add("Caution", o("Text", caution, "CanProceed", true));
                return ok(data);
            }
            case "UpdateShoppingCart":
            case "DeleteShoppingCart": {
                boolean byProduct = p.containsKey("productId");
                int id = num(p, byProduct ? "productId" : "cartId", 0), amount = name.startsWith("Delete") ? 0 : num(p, "amount", 0);
                List<Line> lines = new ArrayList<>();
                for (Line l : a.cart) if (byProduct ? l.productId == id : l.cartId == id) lines.add(l);
                if (lines.isEmpty()) return reply(DATA_NOT_FOUND, null);
                JsonObject pr = products.get(lines.get(0).productId);
                int total = -3;
                if (amount == 0) a.cart.removeAll(lines);
                else if (quantity(a, pr) - lines.get(0).amount + amount > pr.get("Stock").getAsInt()) total = -1;
                else if (pr.has("Deal") && deal(pr) == null) total = -2;
                else lines.get(0).amount = amount;
                JsonObject c = cart(a);
                JsonArray promotions = new JsonArray();
                for (JsonElement e : c.getAsJsonArray("NormalCart")) {
                    JsonObject l = e.getAsJsonObject();
                    promotions.add(o("CartId", l.get("CartID"), "ProductId", l.get("ID"), "Discount", l.get("Discount"), "PromotionText", l.get("DiscountText")));
                }
                JsonObject data = o("TotalCartItem", total == -3 ? quantity(a, null) : total, "Discount", c.get("Discount"),
                        "ShippingFee", c.get("ShippingCost"), "Promotions", promotions);
                if (c.has("PaymentPlan")) data.add("PaymentPlan", c.get("PaymentPlan"));
                return ok(data);
            }
            case "LoadCouponData": {
                JsonObject c = coupon(p.get("couponCode"));
                BigDecimal after = dec(cart(a), "InitalPrice").subtract(dec(cart(a), "Discount"));
                return ok(o("IsCorrect", c != null, "Text", c == null ? "Coupon code not found" : c.get("Text").getAsString(),
                        "Discount", money(c == null ? BigDecimal.ZERO : couponDiscount(c, after))));
            }

            // Wish list
            case "UpdateWishList": {
                int id = num(p, "id", 0);
                if (!products.containsKey(id)) return reply(DATA_NOT_FOUND, null);
                if (!a.wish.remove(id)) a.wish.add(id);
                return ok(o("Wish", a.wish.contains(id)));
            }
            case "LoadWishList": {
                JsonArray list = new JsonArray();
                for (int id : a.wish) list.add(product(products.get(id), a));
                return ok(o("WishList", list));
            }

            // Addresses
            case "LoadCustomerAddress": {
                JsonObject data = new JsonObject();
                String[] keys = {"BillingAddress", "ShippingAddress", "InvoiceAddress"};
                for (int t = 1; t <= 3; t++) if (a.addresses.containsKey(t)) data.add(keys[t - 1], a.addresses.get(t));
                return ok(data);
            }
            case "UpdateCustomerAddress": {
                int type = num(p, "type", 1), also = num(p, "addtype", 0);
                Map<String, String> f = new HashMap<>();
                for (Map.Entry<String, String> e : p.entrySet()) f.put(e.getKey().toLowerCase(Locale.ROOT).replaceAll("[^a-z]", ""), e.getValue());
                JsonObject in = o("Building", pick(f, "building"), "Number", pick(f, "number", "no"), "Moo", pick(f, "moo"),
                        "Road", pick(f, "road"), "Soi", pick(f, "soi"), "Province", numText(pick(f, "province", "provinceid")),
                        "District", numText(pick(f, "district", "districtid")),
                        "SubDistrict", numText(pick(f, "subdistrict", "subdistrictid")),
                        "ReceiverName", pick(f, "receivername", "name"),
                        "PhoneNumber", pick(f, "receiverphonenumber", "receiverphone", "phonenumber", "phone"));
                JsonObject addr = address(in);
                if (type < 1 || type > 3 || addr == null) return reply(DATA_ERROR, null);
                a.addresses.put(type, addr);
                if (type == 1 && (also & 1) != 0) a.addresses.put(2, addr.deepCopy());
                if (type == 1 && (also & 2) != 0) a.addresses.put(3, addr.deepCopy());
                return ok(null);
            }
            case "LoadProvince":
                return ok(o("DataArray", places(seed.getAsJsonArray("Provinces"))));
            case "LoadDistrict":
            case "LoadSubdistrict": {
                JsonObject place = place(num(p, "id", 0));
                String key = name.equals("LoadDistrict") ? "Districts" : "Subs";
                return ok(o("DataArray", place == null || !place.has(key) ? new JsonArray() : places(place.getAsJsonArray(key))));
            }

            // Checkout
            case "LoadPaymentOption":
                return ok(seed.getAsJsonObject("PaymentOption").deepCopy());
            case "OrderCOD":
            case "OrderTransfer":
            case "OrderOmise":
            case "ReserveLinePayment":
            case "ReserveOrder":
                return order(name, a, p);
            case "ConfirmLinePayment":
            case "Confirm2C2PPayment": {
                boolean line = name.equals("ConfirmLinePayment");
                JsonObject order = null;
                for (JsonObject o : a.orders) {
                    // A confirmation is matched only against the orders held in memory, by the
                    // stored transaction id for LINE or by the order id for a card. No payment
                    // provider is asked, so the answer turns on the paid flag alone.
                    boolean match = line ? p.getOrDefault("transactionId", "").equals(o.get("TransactionId").getAsString())
                            && (num(p, "OrderId", 0) == 0 || o.get("Id").getAsLong() == num(p, "OrderId", 0))
                            : o.get("Id").getAsLong() == num(p, "id", 0);
                    if (match && o.get("Status").getAsInt() == RESERVED) order = o;
                }
                if (order == null) return reply(DATA_NOT_FOUND, null);
                if (!paid) return reply(PAYMENT_FAIL, null);
                settle(a, order, PAID);
                return ok(null);
            }

            // Orders
            case "LoadOrderList": {
                if (a.status() != MEMBER) return reply(NOT_LOGIN, null);
                JsonArray list = new JsonArray();
                for (int i = a.orders.size() - 1; i >= 0; i--) list.add(a.orders.get(i));
                return ok(o("DataArray", list));
            }
            case "LoadOrder":
                for (JsonObject o : a.orders) if (o.get("Id").getAsLong() == num(p, "id", 0)) return ok(o);
                return reply(DATA_NOT_FOUND, null);

            // Points
            case "LoadRedeem": {
                JsonArray rewards = new JsonArray();
                for (JsonElement r : seed.getAsJsonArray("Rewards")) {
                    JsonObject copy = r.getAsJsonObject().deepCopy();
                    copy.addProperty("Picture", image("reward" + copy.get("Id")));
                    rewards.add(copy);
                }
                return ok(o("CustomerPoint", points(a), "Redeems", rewards, "History", a.history));
            }
            case "UseRedeemPoint": {
                JsonObject reward = null;
                for (JsonElement r : seed.getAsJsonArray("Rewards")) if (r.getAsJsonObject().get("Id").getAsInt() == num(p, "id", 0)) reward = r.getAsJsonObject();
                int amount = num(p, "amount", 0), cost = reward == null ? 0 : reward.get("Point").getAsInt() * amount;
                String problem = reward == null || amount < 1 ? "This reward is not available" : cost > a.points ? "Not enough points" : null;
                JsonObject data = o("RedeemStatus", problem == null ? 1 : 0);
                if (problem == null) {
                    a.points -= cost;
                    JsonObject entry = o("Id", nextId++, "RedeemDate", now(), "Name", reward.get("Name"), "Point", cost,
                            "Picture", image("reward" + reward.get("Id")), "Amount", amount);
                    a.history.add(entry);
                    a.redeem.add(entry);
                } else {
                    data.add("Caution", o("Text", problem, "CanProceed", true));
                }
                data.add("CustomerPoint", points(a));
                data.add("History", a.history);
                return ok(data);
            }
            case "UseCode": {
                String code = p.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT);
                JsonObject found = null;
                for (JsonElement c : seed.getAsJsonArray("Codes")) if (c.getAsJsonObject().get("Code").getAsString().equals(code)) found = c.getAsJsonObject();
                String text;
                if (found == null) text = "This code is not valid";
                else if (!a.usedCodes.add(code)) text = "This code has already been used";
                else {
                    a.points += found.get("Point").getAsInt();
                    text = "You received " + found.get("Point").getAsInt() + " points";
                }
                return reply(text.startsWith("You") ? SUCCESS : DATA_NOT_FOUND, o("Text", text, "CustomerPoint", points(a)));
            }
            default:
                return badRequest("Unknown service " + name);
        }
    }

    private JsonObject badRequest(String error) {
        JsonObject r = reply(BAD_REQUEST, null);
        r.add("Errors", tree(List.of(error)));
        return r;
    }

    private JsonObject profilePicture(String token, byte[] body) {
        Account a = sessions.get(token);
        if (a == null) return reply(NOT_LOGIN, null);
        String name = "profile" + nextId++ + ".jpg";
        images.put(name, body);
        a.customer.addProperty("ProfilePicture", base + "img/" + name);
        return ok(null);
    }

    // ---------------------------------------------------------------------------------------------
    // Orders

    private JsonObject order(String name, Account a, Map<String, String> p) {
        if (a.status() != MEMBER) return reply(NOT_LOGIN, null);
        if (a.cart.isEmpty()) return reply(NO_PRODUCT_IN_CART, null);
        JsonObject cart = cart(a);
        String couponCode = p.getOrDefault("couponCode", "");
        boolean couponOk = couponCode.isEmpty() || (couponCode.equalsIgnoreCase(a.coupon)
                && cart.getAsJsonObject("Coupon").get("CanApplyCart").getAsBoolean());
        if (!couponOk || !p.containsKey("confirmPrice") || new BigDecimal(p.get("confirmPrice")).compareTo(dec(cart, "TotalPrice")) != 0) {
            return reply(INCORRECT_PRICE, null);
        }
        JsonArray shortfall = new JsonArray();
        for (Line l : a.cart) {
            JsonObject pr = products.get(l.productId);
            int left = pr.get("Stock").getAsInt();
            if (quantity(a, pr) > left && !shortfall.toString().contains("\"" + pr.get("Name").getAsString() + "\"")) {
                shortfall.add(o("ProductName", pr.get("Name"), "Remain", left));
            }
        }
        if (shortfall.size() > 0) return reply(OUT_OF_STOCK, o("DataArray", shortfall, "PaymentUrl", "", "SaveWord", ""));
        JsonObject address = a.addresses.getOrDefault(2, a.addresses.get(1));
        if (address == null) return reply(DATA_ERROR, null);
        // Only the presence of omiseToken is checked here: its value is never sent on or verified,
        // so any non-empty string passes, and whether the card order goes through rests only on
        // the paid flag.
        if (name.equals("OrderOmise") && p.getOrDefault("omiseToken", "").isEmpty()) return badRequest("omiseToken is required");
        if (name.equals("OrderOmise") && !paid) return reply(PAYMENT_FAIL, null);

        long id = nextOrderId++;
        JsonArray items = new JsonArray();
        for (JsonElement e : cart.getAsJsonArray("NormalCart")) {
            JsonObject l = e.getAsJsonObject();
            items.add(o("Product", product(products.get(l.get("ID").getAsInt()), a), "Price", l.get("Price"),
                    "Amount", l.get("Amount"), "Status", 1));
        }
        JsonObject order = o("Id", id, "SOCode", "SO" + id, "OrderDate", now(), "Amount", cart.get("TotalAmount"),
                "Price", cart.get("TotalPrice"), "ShippingFee", cart.get("ShippingCost"), "Status", RESERVED,
                "StatusText", "", "StatusColor", 0, "ShippingAddress", address.deepCopy(), "Items", items,
                "Payment", name, "Coupon", couponCode, "Redeem", a.redeem, "TransactionId", "",
                "Agent", p.getOrDefault("agentchannel", "") + " " + p.getOrDefault("agent", ""));
        a.orders.add(order);
        switch (name) {
            case "OrderCOD":
                settle(a, order, COMPLETE);
                return ok(o("DataArray", new JsonArray(), "PaymentUrl", "", "SaveWord", ""));
            case "OrderTransfer":
                settle(a, order, TRANSFERRING);
                return ok(o("DataArray", new JsonArray(), "PaymentUrl", "Web/Transfer.aspx?order=" + id,
                        "SaveWord", "The pay-in slip has been saved to your pictures"));
            case "OrderOmise":
                settle(a, order, PAID);
                return ok(o("DataArray", new JsonArray()));
            case "ReserveLinePayment": {
                String tx = hex(8);
                order.addProperty("TransactionId", tx);
                setStatus(order, RESERVED);
                return ok(o("DataArray", new JsonArray(), "LineAppUri", "line://pay/payment?transactionId=" + tx, "OrderId", id));
            }
            default: { // ReserveOrder, card payment confirmed by Confirm2C2PPayment
                setStatus(order, RESERVED);
                String key = hex(16);
                boolean ipp = p.getOrDefault("ipp", "").matches("(?i)true|1|yes") && cart.has("PaymentPlan");
                JsonObject payment = o("OrderId", String.valueOf(id), "TotalPrice", dec(cart, "TotalPrice").doubleValue(),
                        "RecurringInterval", 0, "RecurringCount", 0, "PaymentType", ipp ? 2 : 1, "ChargeNextDate", "",
                        "Hash", sha256(id + ":" + cart.get("TotalPrice").getAsString() + ":" + key));
                if (ipp) payment.add("PaymentPlan", cart.get("PaymentPlan"));
                return ok(o("OrderId", id, "OrderName", "SO" + id, "PaymentKey", key, "Payments", List.of(payment)));
            }
        }
    }

    /** Completes an order: takes the stock, empties the cart, earns points and sets the status. */
    private void settle(Account a, JsonObject order, int status) {
        for (JsonElement e : order.getAsJsonArray("Items")) {
            JsonObject pr = products.get(e.getAsJsonObject().getAsJsonObject("Product").get("ID").getAsInt());
            pr.addProperty("Stock", Math.max(0, pr.get("Stock").getAsInt() - e.getAsJsonObject().get("Amount").getAsInt()));
        }
        a.cart.clear();
        a.coupon = null;
        a.redeem = new JsonArray();
        a.points += dec(order, "Price").intValue() / settings.get("BahtPerPoint").getAsInt();
        setStatus(order, status);
    }

    private static void setStatus(JsonObject order, int status) {
        String[] text = status == COMPLETE ? new String[] {"Complete", "FF2E7D32"} : status == TRANSFERRING
                ? new String[] {"Waiting for transfer", "FFEF6C00"} : status == PAID
                ? new String[] {"Paid", "FF1565C0"} : new String[] {"Waiting for payment", "FF757575"};
        order.addProperty("Status", status);
        order.addProperty("StatusText", text[0]);
        order.addProperty("StatusColor", (int) Long.parseLong(text[1], 16));
    }

    // ---------------------------------------------------------------------------------------------
    // Data shapes

    private JsonObject initData(Account a, String token) {
        JsonArray categories = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("Categories")) {
            int id = e.getAsJsonObject().get("ID").getAsInt();
            categories.add(o("ID", id, "Name", e.getAsJsonObject().get("Name"), "IconUrl", image("category" + id), "Count", inCategory(id, a).size()));
        }
        int[] counts = new int[6];
        for (JsonObject pr : products.values()) {
            if (!pr.has("Gender")) continue;
            int gender = pr.get("Gender").getAsInt(), age = pr.get("Age").getAsInt();
            counts[0] += gender & 1;
            counts[1] += (gender >> 1) & 1;
            for (int i = 0; i < 4; i++) counts[2 + i] += (age >> i) & 1;
        }
        JsonObject d = o("Token", token, "TotalCartRecord", quantity(a, null), "ProductCategories", categories,
                "Ask", a.asked ? new JsonArray() : seed.get("GuestAsks"), "Provinces", places(seed.getAsJsonArray("Provinces")),
                "Customer", a.customer, "CustomerCategories", a.categories, "MomBoyCount", counts[0], "MomGirlCount", counts[1],
                "AgeRange1Count", counts[2], "AgeRange2Count", counts[3], "AgeRange3Count", counts[4], "AgeRange4Count", counts[5],
                "StartUpParameters", "", "NewsLink", new JsonArray());
        if (a.addresses.containsKey(1)) d.add("BillingAddress", a.addresses.get(1));
        if (a.addresses.containsKey(2)) d.add("ShippingAddress", a.addresses.get(2));
        return d;
    }

    private JsonObject homeData(Account a) {
        JsonArray shelves = new JsonArray();
        for (JsonElement group : seed.getAsJsonArray("Shelves")) {
            JsonArray shelf = new JsonArray();
            for (JsonElement e : group.getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject();
                int id = s.get("ID").getAsInt();
                boolean isProduct = s.get("Action").getAsInt() == 1;
                JsonObject pr = isProduct ? products.get(id) : null;
                String name = isProduct ? pr.get("Name").getAsString() : "";
                for (JsonElement c : seed.getAsJsonArray("Categories")) if (!isProduct && c.getAsJsonObject().get("ID").getAsInt() == id) name = c.getAsJsonObject().get("Name").getAsString();
                shelf.add(o("Action", s.get("Action"), "ID", id, "Price", isProduct ? pr.get("Price") : 0,
                        "DisplayPrice", isProduct ? pr.get("DisplayPrice") : 0, "Name", name,
                        "IconUrl", image(isProduct ? "product" + id + "_1" : "category" + id)));
            }
            shelves.add(o("Shelf", shelf));
        }
        JsonArray banners = new JsonArray(), dealBanners = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("Banners")) {
            JsonObject b = e.getAsJsonObject();
            banners.add(o("ID", b.get("ID"), "Action", b.get("Action"), "IconUrl", image("banner" + b.get("ID")), "Parameters", b.get("Parameters")));
        }
        for (JsonElement e : seed.getAsJsonArray("DealBanners")) {
            JsonObject b = e.getAsJsonObject();
            long left = secondsLeft(b.get("Hours").getAsInt());
            if (left > 0) dealBanners.add(o("ID", b.get("ID"), "Action", b.get("Action"), "IconUrl", image("banner" + b.get("ID")),
                    "Parameters", b.get("Parameters"), "SecondsUntilEnd", left));
        }
        JsonArray deals = new JsonArray(), famous = new JsonArray(), fresh = new JsonArray(), single = new JsonArray(), subscribed = new JsonArray();
        int dealBuy = 0, famousBuy = 0, maxDiscount = 0;
        for (JsonObject pr : products.values()) {
            JsonObject card = product(pr, a);
            if (card.has("Deal")) {
                deals.add(card);
                dealBuy += card.getAsJsonObject("Deal").get("TotalBuy").getAsInt();
            }
            if (flag(pr, "Famous")) {
                famous.add(card);
                famousBuy += pr.has("Sold") ? pr.get("Sold").getAsInt() : 0;
            }
            if (flag(pr, "New")) {
                fresh.add(card);
                BigDecimal list = dec(pr, "DisplayPrice");
                if (list.signum() > 0) maxDiscount = Math.max(maxDiscount, list.subtract(dec(pr, "Price")).multiply(BigDecimal.valueOf(100)).divide(list, 0, RoundingMode.DOWN).intValue());
            }
            (pr.has("Subscriptions") ? subscribed : single).add(card);
        }
        JsonArray byCategory = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("Categories")) byCategory.add(inCategory(c.getAsJsonObject().get("ID").getAsInt(), a));
        JsonObject d = o("TotalCartItem", quantity(a, null), "TotalCartRecord", quantity(a, null), "Shelves", shelves,
                "Banners", o("Shelf", banners), "DealOfTheWeek", deals, "AlwaysFamous", famous, "NewProducts", fresh,
                "ProductNoSubscription", single, "ProductWithSubscription", subscribed, "TotalDealBuy", dealBuy,
                "TotalFamousBuy", famousBuy, "NewMaxDiscount", maxDiscount, "DealOfTheWeekCount", deals.size(),
                "AlwaysFamousCount", famous.size(), "NewProductCount", fresh.size(), "CustomerPoint", points(a),
                "ProductInCategory", byCategory, "ProfilePicture", a.customer.get("ProfilePicture"),
                "TraceabilityUrl", "Web/Traceability.aspx", "DeliveryUrl", "Web/Delivery.aspx", "NewsLink", new JsonArray());
        if (dealBanners.size() > 0) d.add("DealBanners", o("Shelf", dealBanners));
        return d;
    }

    private JsonArray inCategory(int id, Account a) {
        JsonArray list = new JsonArray();
        for (JsonObject pr : products.values()) if (pr.get("Category").getAsInt() == id) list.add(product(pr, a));
        return list;
    }

    /** One product with every key any product reader asks for (detail, card, search, wish list). */
    private JsonObject product(JsonObject pr, Account a) {
        int id = pr.get("ID").getAsInt();
        List<String> pictures = List.of(image("product" + id + "_1"), image("product" + id + "_2"));
        JsonArray promos = new JsonArray();
        if (pr.has("Promotions")) {
            for (JsonElement e : pr.getAsJsonArray("Promotions")) {
                JsonObject promo = e.getAsJsonObject().deepCopy();
                promo.addProperty("Amount", 1);
                promo.addProperty("Subscription", 1);
                promos.add(promo);
            }
        }
        JsonObject j = o("ID", id, "Name", pr.get("Name"), "Title", pr.get("Title"),
                "Detail", "<p>" + pr.get("Name").getAsString() + " - " + pr.get("Title").getAsString() + "</p>",
                "Wish", a != null && a.wish.contains(id), "DisplayPrice", pr.get("DisplayPrice"), "Price", pr.get("Price"),
                "Pictures", pictures, "Depth", text(pr, "Depth"), "Width", text(pr, "Width"), "Height", text(pr, "Height"),
                "Warranty", text(pr, "Warranty"), "Remark", text(pr, "Remark"), "Weight", text(pr, "Weight"), "UnitSize", text(pr, "UnitSize"),
                "Options", pr.has("Options") ? pr.get("Options") : new JsonArray(), "Available", pr.get("Stock").getAsInt() > 0,
                "AmountOptions", List.of(1, 2, 3, 4, 5), "SubscriptionOptions", pr.has("Subscriptions") ? pr.get("Subscriptions") : tree(List.of(1)),
                "PromotionOptions", promos, "SubscriptionUnitText", "month", "SubsciptionUnit", 1,
                "BaseUnitText", pr.has("Unit") ? pr.get("Unit").getAsString() : "piece", "Famous", flag(pr, "Famous"),
                "BrandID", pr.get("Brand"), "Status", 1);
        JsonObject deal = deal(pr);
        if (deal != null) j.add("Deal", deal);
        return j;
    }

    private JsonObject deal(JsonObject pr) {
        if (!pr.has("Deal")) return null;
        JsonObject d = pr.getAsJsonObject("Deal");
        long left = secondsLeft(d.get("Hours").getAsInt());
        return left <= 0 ? null : o("DealEnd", left, "NextTierRequire", d.get("NextTierRequire"), "DealPrice", pr.get("Price"),
                "NextPrice", d.get("NextPrice"), "TotalBuy", d.get("TotalBuy"), "Picture", image("deal" + pr.get("ID")));
    }

    private long secondsLeft(int hours) {
        return (startedAt + hours * 3600_000L - System.currentTimeMillis()) / 1000;
    }

    /** The whole cart with its totals, as ManageShoppingCart returns it. */
    private JsonObject cart(Account a) {
        JsonArray lines = new JsonArray();
        BigDecimal subtotal = BigDecimal.ZERO, discount = BigDecimal.ZERO;
        for (Line l : a.cart) {
            JsonObject pr = products.get(l.productId), promo = promotion(pr, l.promo);
            BigDecimal price = dec(pr, "Price"), total = price.multiply(BigDecimal.valueOf(l.amount)), off = BigDecimal.ZERO;
            if (promo != null) {
                String type = promo.get("DiscountType").getAsString();
                BigDecimal value = dec(promo, "Discount");
                off = type.equals("P") ? total.multiply(value).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
                        : type.isEmpty() ? BigDecimal.ZERO : value.multiply(BigDecimal.valueOf(l.amount)).min(total);
            }
            JsonObject j = product(pr, a);
            j.addProperty("Price", money(price));
            j.addProperty("DisplayPrice", money(dec(pr, "DisplayPrice")));
            j.addProperty("Amount", l.amount);
            j.addProperty("CartSubscription", l.subscription);
            j.addProperty("ShippingCost", 0);
            j.addProperty("CartID", l.cartId);
            j.addProperty("Discount", money(off));
            j.addProperty("DiscountText", promo == null ? "" : promo.get("Text").getAsString());
            j.add("PromotionOptions", promo == null ? new JsonArray() : tree(List.of(promo)));
            lines.add(j);
            subtotal = subtotal.add(total);
            discount = discount.add(off);
        }
        BigDecimal after = subtotal.subtract(discount), billing = BigDecimal.ZERO;
        JsonObject c = coupon(a.coupon), couponJson = null;
        if (c != null) {
            boolean can = after.compareTo(dec(c, "MinPrice")) >= 0;
            couponJson = o("Code", c.get("Code"), "Text", can ? c.get("Text").getAsString()
                    : "This coupon needs an order of " + c.get("MinPrice").getAsInt() + " THB or more", "CanApplyCart", can);
            if (can) billing = couponDiscount(c, after);
        }
        int quantity = quantity(a, null);
        BigDecimal shipping = quantity == 0 || after.subtract(billing).compareTo(dec(settings, "FreeShippingOver")) >= 0
                ? BigDecimal.ZERO : dec(settings, "ShippingFee");
        BigDecimal total = after.subtract(billing).add(shipping);
        JsonObject d = o("NormalCart", lines, "SpecialCart", new JsonArray(), "InitalPrice", money(subtotal),
                "Discount", money(discount), "TotalDiscount", money(discount.add(billing)), "BillingDiscount", money(billing),
                "BillingDiscountText", billing.signum() > 0 ? c.get("Text").getAsString() : "", "TotalPrice", money(total),
                "ShippingCost", money(shipping), "ShippingCostText", shipping.signum() == 0 ? "Free" : money(shipping) + " THB",
                "ShippingCostTitle", "Shipping", "NormalCartTotalAmount", quantity, "CustomCartTotalAmount", 0,
                "TotalAmount", quantity, "CustomerPoint", o("TotalPoint", a.points), "Redeem", a.redeem, "CouponList", new JsonArray());
        if (couponJson != null) d.add("Coupon", couponJson);
        JsonObject plan = settings.getAsJsonObject("PaymentPlan");
        if (total.compareTo(dec(plan, "MinPrice")) >= 0) {
            d.add("PaymentPlan", o("Period", plan.get("Period"), "Percent", plan.get("Percent"), "InterestType", plan.get("InterestType"), "Text", plan.get("Text")));
        }
        return d;
    }

    private static BigDecimal couponDiscount(JsonObject c, BigDecimal after) {
        BigDecimal value = dec(c, "Discount");
        return c.get("Type").getAsString().equals("P") ? after.multiply(value).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP) : value.min(after);
    }

    private JsonObject coupon(String code) {
        for (JsonElement c : seed.getAsJsonArray("Coupons")) {
            if (c.getAsJsonObject().get("Code").getAsString().equalsIgnoreCase(code == null ? "" : code.trim())) return c.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject promotion(JsonObject pr, int id) {
        if (id == 0 || !pr.has("Promotions")) return null;
        for (JsonElement e : pr.getAsJsonArray("Promotions")) if (e.getAsJsonObject().get("Id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private void addLine(Account a, int productId, int amount, int subscription, int promo) {
        for (Line l : a.cart) {
            if (l.productId == productId && l.subscription == subscription && l.promo == promo) {
                l.amount += amount;
                return;
            }
        }
        Line l = new Line();
        l.cartId = nextId++;
        l.productId = productId;
        l.amount = amount;
        l.subscription = subscription;
        l.promo = promo;
        a.cart.add(l);
    }

    private static Line line(Account a, int cartId) {
        for (Line l : a.cart) if (l.cartId == cartId) return l;
        return null;
    }

    /** Quantity in the cart of one product, or of all products when pr is null. */
    private static int quantity(Account a, JsonObject pr) {
        int n = 0;
        for (Line l : a.cart) if (pr == null || l.productId == pr.get("ID").getAsInt()) n += l.amount;
        return n;
    }

    private JsonObject points(Account a) {
        return o("TotalPoint", a.points, "ExpireMonthText", "December",
                "ExpireYear", a.points > 0 ? Calendar.getInstance().get(Calendar.YEAR) + 1 : 0, "ExpirePoint", a.points, "TemporaryPoint", 0);
    }

    private Account member(String email) {
        for (Account m : members) if (!email.isEmpty() && m.customer.get("Email").getAsString().equalsIgnoreCase(email.trim())) return m;
        return null;
    }

    private String newToken(Account a) {
        String token = hex(16);
        sessions.put(token, a);
        return token;
    }

    /** A complete Address from its ids and fields, or null when the place ids don't fit together. */
    private JsonObject address(JsonObject in) {
        JsonObject province = place(in.get("Province").getAsInt()), district = place(in.get("District").getAsInt()),
                sub = place(in.get("SubDistrict").getAsInt());
        if (province == null || district == null || sub == null || !province.getAsJsonArray("Districts").contains(district)
                || !district.getAsJsonArray("Subs").contains(sub)) return null;
        JsonObject addr = in.deepCopy();
        addr.add("ProvinceText", province.get("Name"));
        addr.add("DistrictText", district.get("Name"));
        addr.add("SubDistrictText", sub.get("Name"));
        addr.addProperty("PostCode", sub.get("PostCode").getAsString());
        return addr;
    }

    /** A province, district or sub-district by id (their ids don't overlap). */
    private JsonObject place(int id) {
        List<JsonElement> todo = new ArrayList<>();
        seed.getAsJsonArray("Provinces").forEach(todo::add);
        for (int i = 0; i < todo.size(); i++) {
            JsonObject x = todo.get(i).getAsJsonObject();
            if (x.get("Id").getAsInt() == id) return x;
            if (x.has("Districts")) x.getAsJsonArray("Districts").forEach(todo::add);
            if (x.has("Subs")) x.getAsJsonArray("Subs").forEach(todo::add);
        }
        return null;
    }

    private static JsonArray places(JsonArray list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject x = e.getAsJsonObject(), item = o("Id", x.get("Id"), "Name", x.get("Name"), "Code", x.get("Code"));
            if (x.has("PostCode")) item.add("PostCode", x.get("PostCode"));
            out.add(item);
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Pages and images

    private String page(String name, Map<String, String> q) {
        String title, body;
        switch (name) {
            case "TVDSupport.aspx":
                title = "Customer support";
                body = "<p>Call us every day 8:00-20:00, or write to the support team.</p>";
                break;
            case "Instruction.aspx":
                title = "How to shop";
                body = "<ol><li>Choose a product</li><li>Add it to the cart</li><li>Pay by cash on delivery, card, LINE Pay or transfer</li></ol>";
                break;
            case "RedeemTerm.aspx":
                title = "Redeem terms";
                body = "<p>Points expire at the end of the year after they are earned. Rewards can't be exchanged for cash.</p>";
                break;
            case "Traceability.aspx":
            case "Delivery.aspx":
                title = name.startsWith("Delivery") ? "Delivery" : "Traceability";
                body = "<p>Orders are delivered within 3 working days.</p>";
                break;
            case "Payment.aspx":
                title = "Payment: " + q.getOrDefault("type", "");
                body = "<p>" + Map.of("cod", "Pay cash when the parcel arrives.", "credit", "Pay by credit card.",
                        "line", "Pay with LINE Pay.", "transfer", "Transfer to our bank account, then keep the slip.",
                        "transfer2", "Choose a channel and a bank.").getOrDefault(q.getOrDefault("type", ""), "Not available.") + "</p>";
                break;
            case "Transfer.aspx": {
                JsonObject order = null;
                for (Account a : new HashSet<>(sessions.values())) {
                    for (JsonObject o : a.orders) if (String.valueOf(o.get("Id").getAsLong()).equals(q.get("order"))) order = o;
                }
                if (order == null) return "<html><body>Order not found</body></html>";
                title = "Pay-in slip " + order.get("SOCode").getAsString();
                body = "<p>Amount: " + order.get("Price").getAsString() + " THB</p><p>Channel: " + order.get("Agent").getAsString()
                        + "</p><p>Reference: " + order.get("SOCode").getAsString() + "</p>"
                        + "<script>window.onload=function(){if(window.android)android.onJavascriptContent(String(document.body.scrollHeight));};</script>";
                break;
            }
            default:
                return "<html><body>Not found</body></html>";
        }
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    private String image(String name) {
        return base + "img/" + name + ".png";
    }

    /** A small solid placeholder; its colour comes from the name so that pictures tell apart. */
    private byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.replaceAll("\\.pngs?$", "").hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int y = 0; y < 160; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], tree(kv[i + 1]));
        return j;
    }

    @SuppressWarnings("unchecked")
    static JsonElement tree(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Map) {
            JsonObject j = new JsonObject();
            ((Map<String, ?>) v).forEach((k, x) -> j.add(k, tree(x)));
            return j;
        }
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(tree(x));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    private static int num(Map<String, String> p, String key, int fallback) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int numText(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String pick(Map<String, String> f, String... keys) {
        for (String k : keys) if (f.containsKey(k)) return f.get(k);
        return "";
    }

    private static void setText(JsonObject j, String key, String value) {
        if (value != null && !value.isEmpty()) j.addProperty(key, value);
    }

    private static boolean flag(JsonObject j, String key) {
        return j.has(key) && j.get(key).getAsBoolean();
    }

    private static String text(JsonObject j, String key) {
        return j.has(key) ? j.get(key).getAsString() : "";
    }

    private static BigDecimal dec(JsonObject j, String key) {
        return new BigDecimal(j.get(key).getAsString());
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String sha256(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) s.append(String.format("%02x", x));
            return s.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static InputStream resource(String name) {
        return ShopServer.class.getResourceAsStream(name);
    }

    private static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = resource(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }
}
