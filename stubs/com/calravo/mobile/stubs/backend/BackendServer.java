/*
 * A stand-in for the app's REST backend (the HTTPS server behind SettingsInfo.ApiType.Production,
 * https://api.voip-provider.example/api/v2/). It keeps all state in memory, starts from seed.json
 * next to this file and serves the endpoints WebService calls. Codes a user would get by mail
 * (sign-up captcha, password-reset PIN) go to an outbox: lastCodeFor(email) and a log line.
 * TLS key pair: PKCS12 keystore from -Dbackend.keystore (default target/backend.p12) with the
 * password from -Dbackend.storepass (default "changeit"); relative paths are taken from
 * -Dbackend.basedir, else user.dir.
 */
package com.calravo.mobile.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer implements HttpHandler {

    static final String HOST = "api.voip-provider.example";
    static final String PREFIX = "/api/v2/";
    static final String SEED = "com/calravo/mobile/stubs/backend/seed.json";
    /** The keys the app decodes SIP credentials with (WebService.keyForUsername / keyForPassword). */
    static final String KEY_USERNAME = "";
    static final String KEY_PASSWORD = "";
    static final long HOLD_MS = 15 * 60 * 1000L;
    static final long CODE_MS = 30 * 60 * 1000L;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static class Did {
        int id;
        String number;
        String city;
        long heldUntil;
        Customer owner;
    }

    static class Txn {
        String id;
        String date;
        String description;
        String balanceAfter;
        double amount;
    }

    static class Balance {
        int balancetemplateid;
        String name;
        double amount;
        int currencyid;
        String currency;
        String activationDate;
        String expiryDate;
        List<JsonArray> transactions;
        transient List<Txn> txns = new ArrayList<Txn>();
    }

    static class Customer {
        int customerid;
        int accountid;
        int userid;
        String email;
        String password;
        String firstName;
        String lastName;
        boolean isPostPaid;
        boolean suspended;
        String language;
        String sipUsername;
        String sipPassword;
        List<String> dids;
        List<Balance> balances;
        transient List<Did> owned = new ArrayList<Did>();
    }

    static class Device {
        int id;
        Customer customer;
        String deviceid;
        String token;
        boolean push = true;
        JsonObject info;
    }

    static class Code {
        final String value;
        final long expires = System.currentTimeMillis() + CODE_MS;

        Code(String value) {
            this.value = value;
        }
    }

    static class Reply {
        final int status;
        final String body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body == null ? null : GSON.toJson(body);
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final JsonObject sip;
    private final JsonArray geo;
    private final Map<String, List<Did>> cities = new HashMap<String, List<Did>>();
    private final Map<String, Did> didByNumber = new HashMap<String, Did>();
    private final Map<String, Double> products = new LinkedHashMap<String, Double>();
    private final Map<String, Customer> byEmail = new HashMap<String, Customer>();
    private final Map<Integer, Device> devices = new HashMap<Integer, Device>();
    private final Map<String, Device> sessions = new HashMap<String, Device>();
    private final Map<String, JsonObject> pending = new HashMap<String, JsonObject>();
    private final Map<String, Code> captchas = new HashMap<String, Code>();
    private final Map<String, Code> pins = new HashMap<String, Code>();
    private final Map<String, String> purchases = new HashMap<String, String>();
    private final Map<String, String> outbox = new HashMap<String, String>();
    private final List<String[]> appLogs = new ArrayList<String[]>();
    private int nextCustomer = 1;
    private int nextAccount = 1;
    private int nextUser = 1;
    private int nextDevice = 1;
    private int nextTxn = 1;
    private int nextRef = 1;
    private HttpsServer server;

    BackendServer(JsonObject seed) {
        sip = seed.getAsJsonObject("sip");
        geo = seed.getAsJsonArray("countries");
        for (JsonElement c : geo) {
            JsonObject country = c.getAsJsonObject();
            for (JsonElement p : country.getAsJsonArray("provinces")) {
                JsonObject province = p.getAsJsonObject();
                for (JsonElement t : province.getAsJsonArray("cities")) {
                    JsonObject city = t.getAsJsonObject();
                    List<Did> list = new ArrayList<Did>();
                    for (JsonElement n : city.remove("dids").getAsJsonArray()) {
                        Did did = new Did();
                        did.id = didByNumber.size() + 1;
                        did.number = n.getAsString();
                        did.city = str(city, "name");
                        didByNumber.put(did.number, did);
                        list.add(did);
                    }
                    cities.put(country.get("countryid") + "/" + province.get("provinceid") + "/" + city.get("cityid"), list);
                }
            }
        }
        for (JsonElement p : seed.getAsJsonArray("products")) {
            products.put(str(p.getAsJsonObject(), "productid"), p.getAsJsonObject().get("amount").getAsDouble());
        }
        for (JsonElement e : seed.getAsJsonArray("customers")) {
            Customer c = GSON.fromJson(e, Customer.class);
            c.owned = new ArrayList<Did>();
            for (String number : c.dids) {
                Did did = didByNumber.get(number);
                did.owner = c;
                c.owned.add(did);
            }
            for (Balance b : c.balances) {
                b.txns = new ArrayList<Txn>();
                for (JsonArray t : b.transactions) {
                    post(b, t.get(1).getAsDouble(), t.get(2).getAsString(), t.get(0).getAsString());
                }
                b.transactions = null;
            }
            byEmail.put(key(c.email), c);
            nextCustomer = Math.max(nextCustomer, c.customerid + 1);
            nextAccount = Math.max(nextAccount, c.accountid + 1);
            nextUser = Math.max(nextUser, c.userid + 1);
        }
    }

    /** Loads the seed and serves HTTPS on the API host's address:port (0 picks a free port, see port()). */
    public static BackendServer start(int port) throws IOException {
        InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(SEED);
        BackendServer backend;
        try {
            backend = new BackendServer(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } finally {
            in.close();
        }
        // binds where the hosts setting (stubs/hosts, -Djdk.net.hosts.file) points the app's API host
        backend.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        backend.server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        backend.server.createContext(PREFIX, backend);
        backend.server.start();
        System.out.println("[backend] listening on https://" + backend.server.getAddress() + PREFIX);
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The last code (sign-up captcha or password-reset PIN) mailed to this address, or null. */
    public synchronized String lastCodeFor(String email) {
        return outbox.get(key(email));
    }

    /** The text of the last app log this customer sent, or null. */
    public synchronized String lastAppLog(int customerid) {
        String last = null;
        for (String[] log : appLogs) {
            if (log[0].equals(String.valueOf(customerid))) {
                last = log[2];
            }
        }
        return last;
    }

    /** The push flag of a user device, or null for an unknown device. */
    public synchronized Boolean pushEnabled(int userdeviceid) {
        Device d = devices.get(userdeviceid);
        return d == null ? null : d.push;
    }

    /** Whether a number is held for a sign-up: offered by .../dids, neither released nor taken since. */
    public synchronized boolean held(String number) {
        Did did = didByNumber.get(number);
        return did.owner == null && did.heldUntil > System.currentTimeMillis();
    }

    /** The email of the customer who owns a number, or null. */
    public synchronized String ownerOf(String number) {
        Did did = didByNumber.get(number);
        return did.owner == null ? null : did.owner.email;
    }

    /** Whether a user device holds a session token (logged in, not logged out since). */
    public synchronized boolean signedIn(int userdeviceid) {
        Device d = devices.get(userdeviceid);
        return d != null && d.token != null;
    }

    /** The amount of a customer's balance, as the server holds it. */
    public synchronized double amount(String email, int balancetemplateid) {
        for (Balance b : byEmail.get(key(email)).balances) {
            if (b.balancetemplateid == balancetemplateid) {
                return b.amount;
            }
        }
        throw new IllegalArgumentException("no balance " + balancetemplateid);
    }

    /** Suspends an account (as the provider's staff would) or lifts it: a suspended account may not top up. */
    public synchronized void suspend(String email, boolean suspended) {
        byEmail.get(key(email)).suspended = suspended;
    }

    /** Withdraws a city from service (as the provider's staff would): its numbers lookup answers 404. */
    public synchronized void closeCity(String name) {
        cities.values().removeIf(list -> !list.isEmpty() && list.get(0).city.equals(name));
    }

    /** The push token a user device sent at its last login, or null for an unknown device. */
    public synchronized String pushToken(int userdeviceid) {
        Device d = devices.get(userdeviceid);
        return d == null ? null : str(d.info, "pushToken");
    }

    static File file(String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(System.getProperty("backend.basedir", System.getProperty("user.dir")), path);
    }

    static SSLContext tls() throws IOException {
        File keystore = file(System.getProperty("backend.keystore", "target/backend.p12"));
        char[] pass = System.getProperty("backend.storepass", "changeit").toCharArray();
        InputStream in = new FileInputStream(keystore);
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Keystore " + keystore + ": " + e, e);
        } finally {
            in.close();
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            bytes.write(buf, 0, n);
        }
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        Reply reply;
        try {
            reply = route(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("token"),
                    new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            System.out.println("[backend] malformed request: " + e);
            reply = error(400, -3, "Malformed request");
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        byte[] out = reply.body == null ? null : reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, out == null ? -1 : out.length);
        if (out != null) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
        ex.close();
    }

    /** Numeric path segments become "#" in the route key and are collected in ids. */
    Reply route(String method, String path, String token, String body) {
        StringBuilder route = new StringBuilder(method).append(' ');
        List<Integer> ids = new ArrayList<Integer>();
        for (String segment : path.replaceFirst("^/+", "").split("/+")) {
            if (segment.matches("\\d{1,9}")) {
                ids.add(Integer.valueOf(segment));
                segment = "#";
            }
            route.append(segment).append('/');
        }
        String key = route.substring(0, route.length() - 1);
        long now = System.currentTimeMillis();
        switch (key) {
            case "POST auth/login":
                return login(json(body));
            case "GET cities":
                return new Reply(200, geo);
            case "GET countries/#/provinces/#/cities/#/dids":
                return numbers(ids.get(0) + "/" + ids.get(1) + "/" + ids.get(2), now);
            case "POST dids/release":
                for (JsonElement number : JsonParser.parseString(body).getAsJsonArray()) {
                    Did did = didByNumber.get(number.getAsString());
                    if (did != null && did.owner == null) {
                        did.heldUntil = 0;
                    }
                }
                return ok();
            case "POST accounts/signup":
                return signup(json(body));
            case "POST captcha/send":
                return sendCaptcha(json(body));
            case "POST accounts/create":
                return create(json(body), now);
            case "POST password/reset":
                return resetPassword(json(body));
            case "POST password/change":
                return changePassword(json(body), now);
            case "GET products": {
                if (!sessions.containsKey(token)) {
                    return error(401, -2, "Invalid token");
                }
                JsonArray skus = new JsonArray();
                for (String sku : products.keySet()) {
                    skus.add(sku);
                }
                return new Reply(200, skus);
            }
            default:
                break;
        }
        if (!key.startsWith(method + " customers/#/")) {
            return error(404, 0, "Not found");
        }
        Device session = sessions.get(token == null ? "" : token);
        if (session == null || session.customer.customerid != ids.get(0)) {
            if (key.endsWith("/logout")) {
                return ok();
            }
            return error(401, -2, "Invalid token");
        }
        Customer c = session.customer;
        switch (key) {
            case "POST customers/#/userDevices/#/logout":
                sessions.remove(session.token);
                session.token = null;
                return ok();
            case "GET customers/#/balances": {
                JsonArray list = new JsonArray();
                for (Balance b : c.balances) {
                    list.add(balance(c, b));
                }
                return new Reply(200, list);
            }
            case "GET customers/#/balances/#":
            case "GET customers/#/balances/#/transactions": {
                Balance b = null;
                for (Balance x : c.balances) {
                    if (x.balancetemplateid == ids.get(1)) {
                        b = x;
                    }
                }
                if (b == null) {
                    return error(404, 0, "Balance not found");
                }
                if (key.endsWith("#")) {
                    return new Reply(200, balance(c, b));
                }
                JsonArray list = new JsonArray();
                for (int i = b.txns.size() - 1; i >= 0; i--) {
                    Txn t = b.txns.get(i);
                    list.add(obj("customerid", c.customerid, "transactionid", t.id, "balancetemplateid", b.balancetemplateid,
                            "balance", t.balanceAfter, "amount", t.amount, "currencyid", b.currencyid, "currency", b.currency,
                            "transactionDate", t.date, "description", t.description));
                }
                return new Reply(200, list);
            }
            case "GET customers/#/transactions/canTopup":
                return new Reply(200, obj("canTopup", !c.isPostPaid && !c.suspended));
            case "POST customers/#/transactions/topup/android":
                return topup(c, json(body));
            case "PUT customers/#/userDevices/#/pushNotifications": {
                Device d = devices.get(ids.get(1));
                if (d == null || d.customer != c) {
                    return error(404, 0, "Device not found");
                }
                d.push = json(body).get("enable").getAsBoolean();
                return ok();
            }
            case "POST customers/#/appLogs": {
                JsonObject b = json(body);
                appLogs.add(new String[] {String.valueOf(c.customerid), str(b, "deviceid"), str(b, "data")});
                System.out.println("[backend] app log from customer " + c.customerid + ", device " + str(b, "deviceid")
                        + ": " + str(b, "data").length() + " chars");
                return ok();
            }
            default:
                return error(404, 0, "Not found");
        }
    }

    Reply login(JsonObject b) {
        String username = str(b, "username");
        String password = str(b, "password");
        if (username.isEmpty() || password.isEmpty()) {
            return error(400, -3, "Missing username or password");
        }
        Customer c = byEmail.get(key(username));
        if (c == null) {
            return error(404, 0, "Account not found");
        }
        if (!c.password.equals(password)) {
            return error(401, -2, "Invalid email or password");
        }
        Device device = null;
        for (Device d : devices.values()) {
            if (d.customer == c && d.deviceid.equals(str(b, "deviceid"))) {
                device = d;
            }
        }
        if (device == null) {
            device = new Device();
            device.id = nextDevice++;
            device.customer = c;
            device.deviceid = str(b, "deviceid");
            devices.put(device.id, device);
        }
        b.remove("password");
        device.info = b;
        sessions.remove(device.token == null ? "" : device.token);
        device.token = code("0123456789abcdef", 32);
        sessions.put(device.token, device);

        JsonArray dids = new JsonArray();
        for (Did did : c.owned) {
            dids.add(obj("didid", did.id, "did", did.number, "city", did.city));
        }
        String sipUser = xor(c.sipUsername, KEY_USERNAME);
        JsonObject user = obj("userid", c.userid, "username", sipUser,
                "password", xor(xor(c.sipPassword, c.sipUsername), KEY_PASSWORD), "language", c.language,
                "domains", arr(obj("domain", str(sip, "domain"), "sipport", sip.get("sipport"))),
                "stunServer", obj("domain", str(sip, "stunDomain"), "port", sip.get("stunPort")),
                "activeDid", c.owned.isEmpty() ? 0 : c.owned.get(0).id, "dids", dids);
        JsonObject voip = obj("account", obj("accountid", c.accountid, "firstName", c.firstName, "lastName", c.lastName),
                "users", arr(user));
        return new Reply(200, obj("returnCode", 1, "errorMessage", "", "token", device.token, "isPostPaid", c.isPostPaid,
                "userdeviceid", device.id, "customerid", String.valueOf(c.customerid), "voip", voip));
    }

    /** Offers the free numbers of a city and holds them for HOLD_MS; 204 (no body) when none is free, 404 for no such city. */
    Reply numbers(String city, long now) {
        JsonArray offered = new JsonArray();
        List<Did> list = cities.get(city);
        if (list == null) {
            return error(404, 0, "City not found");
        }
        for (int i = 0; list != null && i < list.size(); i++) {
            Did did = list.get(i);
            if (did.owner == null && did.heldUntil < now) {
                did.heldUntil = now + HOLD_MS;
                offered.add(did.number);
            }
        }
        return offered.size() == 0 ? new Reply(204, null) : new Reply(200, offered);
    }

    Reply signup(JsonObject b) {
        String email = str(b, "email");
        if (email.isEmpty() || str(b, "firstName").isEmpty() || str(b, "lastName").isEmpty()) {
            return error(400, -3, "Missing email or name");
        }
        if (byEmail.containsKey(key(email))) {
            return error(409, -4, "Email already registered");
        }
        pending.put(key(email), b);
        return ok();
    }

    Reply sendCaptcha(JsonObject b) {
        String email = str(b, "email");
        if (!pending.containsKey(key(email))) {
            return error(404, 0, "No sign-up for this email");
        }
        String code = code("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        captchas.put(key(email) + "|" + str(b, "deviceid"), new Code(code));
        mail(email, "sign-up code", code);
        return ok();
    }

    Reply create(JsonObject b, long now) {
        String email = key(str(b, "email"));
        JsonObject signup = pending.get(email);
        if (signup == null) {
            return error(404, 0, "No sign-up for this email");
        }
        Code captcha = captchas.get(email + "|" + str(b, "deviceid"));
        if (captcha == null || captcha.expires < now || !captcha.value.equalsIgnoreCase(str(b, "captcha").trim())) {
            return error(401, -2, "Invalid code");
        }
        if (str(b, "password").isEmpty()) {
            return error(400, -3, "Missing password");
        }
        Did did = didByNumber.get(str(b, "did"));
        if (did == null || did.owner != null) {
            return error(409, -5, "Number no longer available");
        }
        Customer c = new Customer();
        c.customerid = nextCustomer++;
        c.accountid = nextAccount++;
        c.userid = nextUser++;
        c.email = str(signup, "email");
        c.password = str(b, "password");
        c.firstName = str(signup, "firstName");
        c.lastName = str(signup, "lastName");
        c.language = "en";
        c.sipUsername = "sip" + c.userid;
        c.sipPassword = code("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789", 12);
        did.owner = c;
        did.heldUntil = 0;
        c.owned.add(did);
        Balance main = new Balance();
        main.balancetemplateid = 1;
        main.name = "Main balance";
        main.currencyid = 1;
        main.currency = "dollars";
        main.activationDate = gmt(now);
        main.expiryDate = "";
        c.balances = new ArrayList<Balance>();
        c.balances.add(main);
        byEmail.put(email, c);
        pending.remove(email);
        captchas.remove(email + "|" + str(b, "deviceid"));
        System.out.println("[backend] account " + c.customerid + " created for " + c.email + " with number " + did.number);
        return ok();
    }

    Reply resetPassword(JsonObject b) {
        String email = str(b, "email");
        if (email.trim().isEmpty()) {
            return error(400, -3, "Missing email");
        }
        if (!byEmail.containsKey(key(email))) {
            return error(401, -2, "Email not registered");
        }
        String pin = code("0123456789", 6);
        pins.put(key(email), new Code(pin));
        mail(email, "password reset PIN", pin);
        return ok();
    }

    Reply changePassword(JsonObject b, long now) {
        String email = key(str(b, "email"));
        Customer c = byEmail.get(email);
        if (c == null) {
            return error(401, -2, "Email not registered");
        }
        Code pin = pins.get(email);
        if (pin == null || pin.expires < now || !pin.value.equals(str(b, "pin").trim())) {
            return error(409, -1, "Invalid or expired PIN");
        }
        if (str(b, "password").isEmpty()) {
            return error(409, -3, "Missing password");
        }
        c.password = str(b, "password");
        pins.remove(email);
        return ok();
    }

    /** Credits the product's amount to the main balance once per orderid; a repeat gets the same reference. */
    Reply topup(Customer c, JsonObject b) {
        String order = str(b, "orderid");
        String reference = purchases.get(order);
        if (reference == null) {
            Double credit = products.get(str(b, "productid"));
            if (order.isEmpty() || str(b, "purchaseToken").isEmpty() || credit == null) {
                return error(409, -1, "Invalid receipt");
            }
            Balance main = null;
            for (Balance x : c.balances) {
                if (x.expiryDate.isEmpty()) {
                    main = x;
                }
            }
            post(main, credit, "Top-up (" + str(b, "productid") + ")", gmt(System.currentTimeMillis()));
            reference = String.format(Locale.US, "PR-%06d", nextRef++);
            purchases.put(order, reference);
        }
        return new Reply(200, obj("paymentreferenceid", reference));
    }

    void post(Balance b, double amount, String description, String date) {
        b.amount = Math.round((b.amount + amount) * 100) / 100.0;
        Txn t = new Txn();
        t.id = "T" + nextTxn++;
        t.date = date;
        t.description = description;
        t.amount = amount;
        t.balanceAfter = String.format(Locale.US, "%.2f", b.amount);
        b.txns.add(t);
    }

    static JsonObject balance(Customer c, Balance b) {
        return obj("customerid", c.customerid, "balancetemplateid", b.balancetemplateid, "name", b.name, "amount", b.amount,
                "currencyid", b.currencyid, "currency", b.currency, "activationDate", b.activationDate, "expiryDate", b.expiryDate);
    }

    void mail(String email, String what, String code) {
        outbox.put(key(email), code);
        System.out.println("[backend mail] To: " + email + " | Your " + what + " is " + code);
    }

    /** The app's decoding (Utils.XOR): character-wise XOR with the key repeated, identity for an empty key. */
    static String xor(String value, String key) {
        if (key.isEmpty()) {
            return value;
        }
        char[] out = value.toCharArray();
        for (int i = 0; i < out.length; i++) {
            out[i] ^= key.charAt(i % key.length());
        }
        return new String(out);
    }

    String code(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    static String gmt(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }

    static String key(String email) {
        return email.trim().toLowerCase(Locale.US);
    }

    static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        }
        return o;
    }

    static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement item : items) {
            a.add(item);
        }
        return a;
    }

    static Reply ok() {
        return new Reply(200, obj("returnCode", 1, "errorMessage", ""));
    }

    static Reply error(int status, int returnCode, String message) {
        return new Reply(status, obj("returnCode", returnCode, "errorMessage", message));
    }
}
