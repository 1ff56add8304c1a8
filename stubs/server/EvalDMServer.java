// Stand-in for the EvalDM REST server, which can't be had: a small in-memory replacement serving
// the API the app calls (OAuth2 password/refresh tokens, users, patients, equipments, sessions,
// evaluations, mailing, application version) over HTTPS on 127.0.0.1:443 under /api/ for every
// host name. It stores what clients send, assigns ids, and shows each caller only their records.
// Seed data: data.json next to this file (reset() reloads it); TLS key: server.p12 next to it.
// By hand: java -cp gson-2.10.1.jar stubs/server/EvalDMServer.java [stubs/server/data.json]
// (port 443 unless -Devaldm.port=N).
package com.mivovel.evaldm;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class EvalDMServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final int PAGE_SIZE = 10;
    private static final long TOKEN_SECONDS = 36000;
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    /** Key under which the running instance's stop action is kept JVM-wide (see start). */
    private static final String RUNNING = "evaldm.server.stop";

    /** Form fields per record kind with their JSON type: s string, b boolean, i integer, f decimal. */
    private static final Map<String, String[][]> FIELDS = new HashMap<>();
    /** The field naming the owner's username, per kind; evaluations belong to their patient's owner. */
    private static final Map<String, String> OWNER = Map.of(
            "patients", "creator", "equipments", "user", "sessions", "creator");
    /** Numeric evaluation keys the client reads; each is present in an answer, null when not sent. */
    private static final String[] EVALUATION_NUMBERS = {"estimated_mets", "equipment", "stage_completed",
            "next_stage_time", "evaluated_mets", "percentile", "percentile_accuracy", "health_mets_percent",
            "quote", "session"};

    static {
        FIELDS.put("patients", new String[][]{{"first_name", "s"}, {"last_name", "s"}, {"email", "s"},
                {"birthday", "s"}, {"gender", "b"}, {"weight", "i"}, {"estimation_methode", "s"}});
        FIELDS.put("equipments", new String[][]{{"name", "s"}, {"kind", "s"}, {"maximal_speed", "f"},
                {"maximal_incline", "f"}, {"power_accuracy", "i"}, {"height1", "f"}, {"height2", "f"},
                {"height3", "f"}, {"height4", "f"}, {"height5", "f"}, {"height6", "f"}});
        FIELDS.put("sessions", new String[][]{{"name", "s"}, {"date", "s"}});
    }

    private final Path dataFile;
    private final SecureRandom random = new SecureRandom();
    private HttpsServer http;
    private ExecutorService pool;
    private JsonObject data;
    private final Runnable stopper = this::stop;
    /** Current access token per user id: a newer grant makes the older one stale. */
    private final Map<Integer, String> accessByUser = new HashMap<>();
    private final Map<String, Long> accessExpiry = new HashMap<>();
    /** Refresh token to user id; refresh tokens stay valid until reset(). */
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    /** Requests to fail once, by a part of "METHOD /path?query", with the status a real server
     *  would answer then (401 for an expired token, 500 for a passing fault). */
    private final Map<String, Integer> failures = new LinkedHashMap<>();

    private EvalDMServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    // ------------------------------------------------------------------ public API

    /** Loads the seed and serves HTTPS on 127.0.0.1:443 (or -Devaldm.port). */
    public static EvalDMServer start(Path dataFile) throws Exception {
        // A server started from another class loader of this JVM (e.g. another Robolectric
        // sandbox) would hold the port: stop it first.
        Object previous = System.getProperties().get(RUNNING);
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        EvalDMServer server = new EvalDMServer(dataFile);
        server.reset();
        server.listen();
        return server;
    }

    /** Serves again after stop(), with the records and tokens kept. */
    public void listen() throws Exception {
        int port = Integer.getInteger("evaldm.port", 443);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        SSLContext context = sslContext(dataFile.resolveSibling("server.p12"));
        http.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setNeedClientAuth(false);
                ssl.setWantClientAuth(false);
                params.setSSLParameters(ssl);
            }
        });
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "EvalDMServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        System.getProperties().put(RUNNING, stopper);
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
        System.getProperties().remove(RUNNING, stopper);
    }

    /** Reloads the seed from the data file: drops every stored record and every token. */
    public synchronized void reset() {
        try {
            data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + dataFile, e);
        }
        for (String kind : new String[]{"users", "patients", "equipments", "sessions", "evaluations", "mailings"}) {
            if (!data.has(kind) || !data.get(kind).isJsonArray()) {
                data.add(kind, new JsonArray());
            }
        }
        accessByUser.clear();
        accessExpiry.clear();
        refreshTokens.clear();
        failures.clear();
    }

    /** The next request whose "METHOD /path?query" contains the part is answered with the status. */
    public synchronized void failOnce(String part, int status) {
        failures.put(part, status);
    }

    /** The live state: users (accounts, with password), patients, equipments, sessions, evaluations,
     *  mailings and application. Changes apply to the next request. */
    public JsonObject data() {
        return data;
    }

    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/server/data.json");
        start(file);
        System.err.println("EvalDMServer: serving " + file + " on https://127.0.0.1:"
                + Integer.getInteger("evaldm.port", 443) + "/api/");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ TLS

    private static SSLContext sslContext(Path p12) throws Exception {
        char[] password = "evaldm".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            store.load(in, password);
        }
        Provider conscrypt = null;
        try {
            conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (ClassNotFoundException e) {
            // run by hand: the JDK's own TLS
        }
        KeyManagerFactory keys;
        TrustManagerFactory trust;
        SSLContext context;
        if (conscrypt != null) {
            // Under Robolectric, Conscrypt is the first provider; mixing in the JDK's TLS here
            // breaks TLS for the whole JVM, so everything comes from one Conscrypt provider.
            keys = KeyManagerFactory.getInstance("PKIX", conscrypt);
            trust = TrustManagerFactory.getInstance("PKIX", conscrypt);
            context = SSLContext.getInstance("TLS", conscrypt);
        } else {
            keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            context = SSLContext.getInstance("TLS");
        }
        keys.init(store, password);
        try {
            trust.init(store);
        } catch (Exception e) {
            trust.init((KeyStore) null);
        }
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** An answer: status and JSON body (a 401 also gets the Bearer challenge, see handle). */
    private record Reply(int status, JsonElement body) {
    }

    private static Reply detail(int status, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", text);
        return new Reply(status, o);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(ex, new String(body, StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = detail(500, "Server error: " + e);
        }
        byte[] out = GSON.toJson(r.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        if (r.status() == 401) {
            // The app's HTTP stack needs a challenge to report 401 as an AuthFailureError.
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        }
        System.err.println("EvalDMServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status());
        ex.sendResponseHeaders(r.status(), out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private Reply route(HttpExchange ex, String body) {
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getPath();
        for (Map.Entry<String, Integer> f : failures.entrySet()) {
            if ((method + " " + ex.getRequestURI()).contains(f.getKey())) {
                failures.remove(f.getKey());
                return detail(f.getValue(), "Failed once.");
            }
        }
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        if (!path.startsWith("/api/")) {
            return detail(404, "Not found.");
        }
        List<String> parts = new ArrayList<>();
        for (String p : path.substring(5).split("/")) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        int n = parts.size();
        String head = n > 0 ? parts.get(0) : "";

        if (n == 2 && head.equals("o") && parts.get(1).equals("token")) {
            return method.equals("POST") ? token(params(body)) : detail(405, "Method not allowed.");
        }
        if (n == 1 && head.equals("application")) {
            // Public: the app checks its version at launch, before anyone has signed in.
            return method.equals("GET") ? application(query) : detail(405, "Method not allowed.");
        }
        JsonObject user = caller(ex);
        if (user == null) {
            return detail(401, "Authentication credentials were not provided or are no longer valid.");
        }
        if (head.equals("users")) {
            if (n == 1 && method.equals("GET")) {
                JsonArray list = new JsonArray();
                list.add(userView(user));
                return new Reply(200, page(list, 1, ex, query));
            }
            Integer id = n >= 2 ? number(parts.get(1)) : null;
            if (id == null || id != user.get("id").getAsInt()) {
                return detail(404, "Not found.");
            }
            if (n == 2 && method.equals("GET")) {
                return new Reply(200, userView(user));
            }
            if (n == 3 && parts.get(2).equals("token") && method.equals("POST")) {
                // No subscription code is ever valid here; the app reads the refusal from "detail".
                return detail(200, "Invalid token");
            }
            return detail(404, "Not found.");
        }
        if (!FIELDS.containsKey(head) && !head.equals("evaluations")) {
            return detail(404, "Not found.");
        }
        String username = user.get("username").getAsString();
        if (n == 1) {
            if (method.equals("GET")) {
                return list(head, username, ex, query, null);
            }
            if (method.equals("POST") && FIELDS.containsKey(head)) {
                return new Reply(201, view(head, create(head, params(body), username), false));
            }
            return detail(405, "Method not allowed.");
        }
        Integer id = number(parts.get(1));
        JsonObject record = id == null ? null : find(head, id);
        if (record == null || !owns(head, record, username)) {
            return detail(404, "Not found.");
        }
        if (n == 2) {
            if (method.equals("GET")) {
                return new Reply(200, view(head, record, "true".equals(query.get("show-protocol"))));
            }
            if ((method.equals("PUT") || method.equals("PATCH")) && FIELDS.containsKey(head)) {
                fill(head, record, params(body), false);
                return new Reply(200, view(head, record, false));
            }
            return detail(405, "Method not allowed.");
        }
        if (n == 3 && head.equals("patients") && parts.get(2).equals("evaluations")) {
            if (method.equals("POST")) {
                return evaluation(record, body, "true".equals(query.get("show-protocol")));
            }
            if (method.equals("GET")) {
                return list("evaluations", username, ex, query, id);
            }
            return detail(405, "Method not allowed.");
        }
        if (n == 3 && head.equals("evaluations") && parts.get(2).equals("mailing")) {
            if (!method.equals("GET") && !method.equals("POST")) {
                return detail(405, "Method not allowed.");
            }
            // No mail leaves this stand-in: the request is recorded in data().mailings.
            JsonObject mailing = new JsonObject();
            mailing.addProperty("evaluation", id);
            String language = ex.getRequestHeaders().getFirst("Accept-Language");
            mailing.addProperty("language", language);
            data.getAsJsonArray("mailings").add(mailing);
            JsonObject answer = mailing.deepCopy();
            answer.addProperty("detail", "Mailing requested");
            return new Reply(200, answer);
        }
        return detail(404, "Not found.");
    }

    // ------------------------------------------------------------------ tokens

    private Reply token(Map<String, String> p) {
        String grant = p.getOrDefault("grant_type", "");
        Integer userId = null;
        String refresh = null;
        if (grant.equals("password")) {
            String name = p.getOrDefault("username", p.getOrDefault("email", ""));
            for (JsonElement e : data.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                boolean named = name.equalsIgnoreCase(string(u, "email")) || name.equals(string(u, "username"));
                if (named && p.getOrDefault("password", "").equals(string(u, "password"))) {
                    userId = u.get("id").getAsInt();
                }
            }
            if (userId == null) {
                return oauthError("invalid_grant", "Invalid credentials given.");
            }
            refresh = newToken();
            refreshTokens.put(refresh, userId);
        } else if (grant.equals("refresh_token")) {
            refresh = p.getOrDefault("refresh_token", "");
            userId = refreshTokens.get(refresh);
            if (userId == null || find("users", userId) == null) {
                return oauthError("invalid_grant", "Invalid refresh token.");
            }
        } else {
            JsonObject o = new JsonObject();
            o.addProperty("error", "unsupported_grant_type");
            return new Reply(400, o);
        }
        String access = newToken();
        String stale = accessByUser.put(userId, access);
        if (stale != null) {
            accessExpiry.remove(stale);
        }
        accessExpiry.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", TOKEN_SECONDS);
        o.addProperty("refresh_token", refresh);
        o.addProperty("scope", p.getOrDefault("scope", "read"));
        return new Reply(200, o);
    }

    private static Reply oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return new Reply(401, o);
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The account owning the request's current, unexpired bearer token, or null. */
    private JsonObject caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = auth.substring(7).trim();
        Long expiry = accessExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return null;
        }
        for (Map.Entry<Integer, String> e : accessByUser.entrySet()) {
            if (e.getValue().equals(token)) {
                return find("users", e.getKey());
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ resources

    private Reply application(Map<String, String> query) {
        JsonElement apps = data.has("application") ? data.get("application") : new JsonArray();
        JsonArray all = apps.isJsonArray() ? apps.getAsJsonArray() : new JsonArray();
        if (apps.isJsonObject()) {
            all.add(apps);
        }
        JsonArray results = new JsonArray();
        for (JsonElement e : all) {
            JsonObject app = e.getAsJsonObject();
            if (matches(app, query, Set.of("application_name", "plateforme"))) {
                results.add(app);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", results.size());
        o.add("next", JsonNull.INSTANCE);
        o.add("previous", JsonNull.INSTANCE);
        o.add("results", results);
        return new Reply(200, o);
    }

    /** An account as the app reads it: no password, its record ids, and the server's date. */
    private JsonObject userView(JsonObject account) {
        JsonObject u = account.deepCopy();
        u.remove("password");
        String username = string(account, "username");
        for (String kind : new String[]{"patients", "equipments", "sessions"}) {
            JsonArray ids = new JsonArray();
            for (JsonElement e : data.getAsJsonArray(kind)) {
                if (owns(kind, e.getAsJsonObject(), username)) {
                    ids.add(e.getAsJsonObject().get("id"));
                }
            }
            u.add(kind, ids);
        }
        u.addProperty("current_date", DATE_TIME.format(Instant.now().truncatedTo(ChronoUnit.SECONDS)));
        return u;
    }

    private Reply list(String kind, String username, HttpExchange ex, Map<String, String> query, Integer patient) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(kind)) {
            JsonObject r = e.getAsJsonObject();
            if (owns(kind, r, username) && (patient == null || patient == intOf(r, "patient"))
                    && matches(r, query, null)) {
                mine.add(r);
            }
        }
        mine.sort(Comparator.comparingInt(r -> intOf(r, "id")));
        boolean protocol = "true".equals(query.get("show-protocol"));
        JsonArray results = new JsonArray();
        for (JsonObject r : mine) {
            results.add(view(kind, r, protocol));
        }
        Integer pageNumber = number(query.getOrDefault("page", "1"));
        int pages = Math.max(1, (results.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (pageNumber == null || pageNumber < 1 || pageNumber > pages) {
            return detail(404, "Invalid page.");
        }
        return new Reply(200, page(results, pageNumber, ex, query));
    }

    /** One page of a list, with absolute next/previous links on the host the client called. */
    private static JsonObject page(JsonArray all, int number, HttpExchange ex, Map<String, String> query) {
        JsonArray results = new JsonArray();
        for (int i = (number - 1) * PAGE_SIZE; i < Math.min(all.size(), number * PAGE_SIZE); i++) {
            results.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", all.size());
        o.add("next", number * PAGE_SIZE < all.size() ? new JsonPrimitive(link(ex, query, number + 1)) : JsonNull.INSTANCE);
        o.add("previous", number > 1 ? new JsonPrimitive(link(ex, query, number - 1)) : JsonNull.INSTANCE);
        o.add("results", results);
        return o;
    }

    private static String link(HttpExchange ex, Map<String, String> query, int number) {
        String host = ex.getRequestHeaders().getFirst("Host");
        StringBuilder s = new StringBuilder("https://").append(host == null ? "127.0.0.1" : host)
                .append(ex.getRequestURI().getRawPath()).append('?');
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!e.getKey().equals("page")) {
                s.append(encode(e.getKey())).append('=').append(encode(e.getValue())).append('&');
            }
        }
        return s.append("page=").append(number).toString();
    }

    private JsonObject create(String kind, Map<String, String> p, String username) {
        JsonObject r = new JsonObject();
        r.addProperty("id", nextId(data.getAsJsonArray(kind)));
        fill(kind, r, p, true);
        r.addProperty(OWNER.get(kind), username);
        data.getAsJsonArray(kind).add(r);
        return r;
    }

    /** Copies the kind's fields from the form, typed as the app reads them. On create every field
     *  is set (null when not sent); on update only the fields sent change. */
    private static void fill(String kind, JsonObject r, Map<String, String> p, boolean all) {
        for (String[] f : FIELDS.get(kind)) {
            if (p.containsKey(f[0]) || all) {
                r.add(f[0], typed(f[1], p.get(f[0])));
            }
        }
    }

    private static JsonElement typed(String type, String v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        v = v.trim();
        switch (type) {
            case "s":
                return new JsonPrimitive(v);
            case "b":
                return new JsonPrimitive(v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("on"));
            default:
                try {
                    double d = Double.parseDouble(v);
                    if (Double.isNaN(d) || Double.isInfinite(d)) {
                        return JsonNull.INSTANCE;
                    }
                    return type.equals("i") ? new JsonPrimitive(Math.round(d)) : new JsonPrimitive(d);
                } catch (NumberFormatException e) {
                    return JsonNull.INSTANCE;
                }
        }
    }

    /** POST patients/{id}/evaluations/: the JSON body with its protocol activities, stored for that
     *  patient; the numbers the app reads are always present. */
    private Reply evaluation(JsonObject patient, String body, boolean showProtocol) {
        JsonObject sent;
        try {
            sent = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return detail(400, "The body must be a JSON object.");
        }
        JsonObject r = new JsonObject();
        int id = nextId(data.getAsJsonArray("evaluations"));
        r.addProperty("id", id);
        r.add("patient", patient.get("id"));
        for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("patient")) {
                r.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        for (String key : EVALUATION_NUMBERS) {
            if (!r.has(key)) {
                r.add(key, JsonNull.INSTANCE);
            }
        }
        JsonArray protocol = r.has("protocol") && r.get("protocol").isJsonArray()
                ? r.getAsJsonArray("protocol") : new JsonArray();
        for (JsonElement e : protocol) {
            if (e.isJsonObject()) {
                e.getAsJsonObject().addProperty("evaluation", id);
            }
        }
        r.add("protocol", protocol);
        data.getAsJsonArray("evaluations").add(r);
        return new Reply(201, view("evaluations", r, showProtocol));
    }

    /** A record as answered: patients list their evaluation ids; evaluations show their protocol
     *  only when asked (?show-protocol=true). */
    private JsonObject view(String kind, JsonObject record, boolean showProtocol) {
        JsonObject v = record.deepCopy();
        if (kind.equals("patients")) {
            JsonArray ids = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("evaluations")) {
                if (intOf(e.getAsJsonObject(), "patient") == intOf(record, "id")) {
                    ids.add(e.getAsJsonObject().get("id"));
                }
            }
            v.add("evaluations", ids);
        } else if (kind.equals("evaluations") && !showProtocol) {
            v.remove("protocol");
        }
        return v;
    }

    private boolean owns(String kind, JsonObject record, String username) {
        if (kind.equals("evaluations")) {
            JsonObject patient = find("patients", intOf(record, "patient"));
            return patient != null && owns("patients", patient, username);
        }
        return username.equals(string(record, OWNER.get(kind)));
    }

    private JsonObject find(String kind, int id) {
        for (JsonElement e : data.getAsJsonArray(kind)) {
            if (intOf(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Query filters: every parameter naming a field of the record (other than paging and the
     *  protocol switch) must equal it; only the given keys when a set is passed. */
    private static boolean matches(JsonObject r, Map<String, String> query, Set<String> keys) {
        Set<String> ignored = new HashSet<>(List.of("page", "page_size", "show-protocol", "format"));
        for (Map.Entry<String, String> q : query.entrySet()) {
            if (ignored.contains(q.getKey()) || (keys != null && !keys.contains(q.getKey()))) {
                continue;
            }
            JsonElement v = r.get(q.getKey());
            if (v != null && !(v.isJsonPrimitive() && v.getAsString().equalsIgnoreCase(q.getValue()))) {
                return false;
            }
        }
        return true;
    }

    private static int nextId(JsonArray records) {
        int max = 0;
        for (JsonElement e : records) {
            if (e.isJsonObject()) {
                max = Math.max(max, intOf(e.getAsJsonObject(), "id"));
            }
        }
        return max + 1;
    }

    // ------------------------------------------------------------------ small helpers

    private static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? Integer.MIN_VALUE : e.getAsInt();
        } catch (RuntimeException ex) {
            return Integer.MIN_VALUE;
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Integer number(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Body parameters: a JSON object's members, or else form fields. */
    private static Map<String, String> params(String body) {
        String t = body.trim();
        if (t.startsWith("{")) {
            Map<String, String> m = new LinkedHashMap<>();
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(t).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    m.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
                return m;
            } catch (RuntimeException e) {
                // not JSON after all: read it as a form
            }
        }
        return form(body);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> m = new LinkedHashMap<>();
        if (encoded == null) {
            return m;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
