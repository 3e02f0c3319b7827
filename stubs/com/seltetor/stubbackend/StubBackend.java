package com.seltetor.stubbackend;

import assaserver.AssaKeyServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import onityserver.OnityServer;
import telmerexbackend.TelmerexBackend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the hotel backend that the app's com.seltetor.sdk.*API classes call (the real one can't be had).
 * A JDK com.sun.net.httpserver server bound to 127.0.0.1; its data is backend-data.json beside this class
 * (loaded from the class path). Each reply is computed from the request and the data: logins check passwords and
 * hand out member tokens, member calls check them, reservation lookups match last name and confirmation number,
 * digital-key calls register devices and create / refresh / revoke keys, writes are kept in memory.
 * The reservations' links (check-in, check-out, modify, cancel, services) open HTML pages it serves under /stay/.
 * GET params come in the query string, POST params form-encoded, as BaseAPI sends them; JSON names are the
 * app models' field names. Start alone: java com.seltetor.stubbackend.StubBackend [port]  (prints its URL).
 */
public final class StubBackend {

    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final int LISTINGS_PAGE_SIZE = 10;

    private final JsonObject data;
    private final HttpServer server;
    private final Map<String, Function<Req, Reply>> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();     // MemberToken -> member
    private final Map<String, JsonObject> authTokens = new ConcurrentHashMap<>();   // MemberAuthToken -> member
    private final Map<String, String> passcodes = new ConcurrentHashMap<>();        // MemberId -> login passcode
    private final Set<String> mfaOptedOut = ConcurrentHashMap.newKeySet();          // MemberId
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();      // DeviceToken -> device
    private final Map<String, Set<String>> readMessages = new ConcurrentHashMap<>(); // device -> MessageGuid
    private final Map<String, Set<String>> deletedMessages = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> lookups = new ConcurrentHashMap<>(); // device -> reservations
    private final Map<String, JsonObject> keys = new ConcurrentHashMap<>();         // conf|device -> key
    private final Map<String, String> validationCodes = new ConcurrentHashMap<>();  // conf|device -> code
    private final Map<String, JsonObject> accessCodes = new ConcurrentHashMap<>();  // code -> grant
    private final List<Map<String, String>> writes = Collections.synchronizedList(new ArrayList<>());
    /** The lock vendor the served DigitalKeyConfig names (setting "vendor": a DigitalKeyInterfaceType name), or "". */
    private final String vendor = System.getProperty("vendor", "");
    private AssaKeyServer assa;
    /** The Onity key server stand-in the hotel's system makes invitations and keys at, when Onity is served. */
    private OnityServer onity;
    /** The Telmerex backend stand-in the hotel's system invites devices and deploys keys at, when Dormakaba is served. */
    private TelmerexBackend telmerex;

    private StubBackend(String json, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // "@stub" in the data is this server's URL (the images it serves)
        this.data = JsonParser.parseString(resolveDays(json).replace("@stub", getUrl())).getAsJsonObject();
        serveVendor();
        serveForceUpdate();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        }));
        addRoutes();
    }

    /**
     * Starts the backend with the data of backend-data.json on 127.0.0.1:port (0 = a free port).
     * The data is read from the class path, else from stubs/ under the working directory.
     */
    public static StubBackend start(int port) throws IOException {
        InputStream resource = StubBackend.class.getResourceAsStream("backend-data.json");
        try (InputStream in = resource != null ? resource
                : java.nio.file.Files.newInputStream(java.nio.file.Paths.get("stubs/com/seltetor/stubbackend/backend-data.json"))) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            StubBackend backend = new StubBackend(json, port);
            backend.server.start();
            return backend;
        }
    }

    public static void main(String[] args) throws IOException {
        StubBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.getUrl());
    }

    /** Base URL, e.g. http://127.0.0.1:41234 (the app's ApiBaseUrl). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        if (assa != null) assa.stop();
        if (onity != null) onity.stop();
        if (telmerex != null) telmerex.stop();
    }

    /** The ASSA ABLOY key server stand-in (null unless AssaAbloy is served): the phone's SDK is pointed at it. */
    public AssaKeyServer assa() {
        return assa;
    }

    /** Writes (POSTs, emails and codes sent) received so far for a path, e.g. "/email" or "outbox", oldest first. */
    public List<Map<String, String>> writes(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (writes) {
            for (Map<String, String> w : writes) if (path.equalsIgnoreCase(w.get("Path"))) found.add(w);
        }
        return found;
    }

    // "@day+N" in the data is the date N days from today.
    private static String resolveDays(String json) {
        Matcher m = Pattern.compile("@day([+-]\\d+)").matcher(json);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, LocalDate.now().plusDays(Integer.parseInt(m.group(1))) + "T00:00:00");
        return m.appendTail(sb).toString();
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Req {
        final String path;
        final Map<String, String> p;
        final boolean post;

        Req(String path, Map<String, String> p, boolean post) {
            this.path = path;
            this.p = p;
            this.post = post;
        }

        String get(String key) {
            String v = p.get(key);
            return v == null ? "" : v.trim();
        }

        int getInt(String key) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        double getDouble(String key) {
            try {
                return Double.parseDouble(get(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The device: its token, or its id before it has one. */
        String device() {
            return get("DeviceToken").isEmpty() ? get("DeviceId") : get("DeviceToken");
        }
    }

    private static final class Reply {
        final int status;
        final String body;
        final String type;

        Reply(int status, JsonElement body) {
            this(status, body == null ? "" : GSON.toJson(body), "application/json; charset=utf-8");
        }

        Reply(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private static Reply fail(int status, String key, String message) {
        return new Reply(status, obj(key, message));
    }

    private static final Reply ENDED = fail(401, "UserMessage", "Your session has ended.");

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equals(ex.getRequestMethod())) {
                try (InputStream in = ex.getRequestBody()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    in.transferTo(body);
                    parseForm(body.toString(StandardCharsets.UTF_8), params);
                }
            }
            String path = ex.getRequestURI().getPath().toLowerCase();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (path.startsWith("/img/")) {
                image(ex, path.substring(5));
                return;
            }
            Function<Req, Reply> route = routes.get(path);
            if (route == null) {
                reply = fail(404, "Message", "No endpoint " + path);
            } else {
                synchronized (this) {
                    reply = route.apply(new Req(path, params, "POST".equals(ex.getRequestMethod())));
                }
            }
        } catch (RuntimeException e) {
            reply = fail(500, "Message", String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An image the data names (@stub/img/NAME): a plain picture in the hotel's title colour showing NAME, as PNG. */
    private static void image(HttpExchange ex, String name) throws IOException {
        BufferedImage image = new BufferedImage(240, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1F3A5F));
        g.fillRect(0, 0, 240, 60);
        g.setColor(Color.WHITE);
        g.drawString(name, 10, 35);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void route(String path, Function<Req, Reply> handler) {
        routes.put(path.toLowerCase(), handler);
    }

    /** A write: kept in memory (see writes) and answered by the handler. */
    private void write(String path, Function<Req, Reply> handler) {
        route(path, r -> {
            record(path, r.p);
            return handler.apply(r);
        });
    }

    private void record(String path, Map<String, String> params) {
        Map<String, String> w = new LinkedHashMap<>(params);
        w.put("Path", path);
        writes.add(w);
    }

    /** A read of a data section, as the request's client has it. */
    private void read(String path, String... section) {
        route(path, r -> ok(section(r, section)));
    }

    // ---------------------------------------------------------------- JSON helpers

    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        return o;
    }

    private JsonElement section(String... path) {
        return at(data, path);
    }

    private static JsonElement at(JsonElement e, String... path) {
        for (String key : path) e = e == null || !e.isJsonObject() ? null : e.getAsJsonObject().get(key);
        return e;
    }

    /**
     * A data section as the request's client (param Client) has it: the client's own entry under "clients" put over
     * the shared section field by field (a list or value: replaced); a client without an entry gets the shared one.
     */
    private JsonElement section(Req r, String... path) {
        JsonElement shared = section(path), own = at(section("clients", r.get("Client")), path);
        if (own == null || shared == null || !own.isJsonObject() || !shared.isJsonObject()) return own != null ? own : shared;
        JsonObject merged = shared.getAsJsonObject().deepCopy();
        own.getAsJsonObject().entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
        return merged;
    }

    private List<JsonObject> list(String name) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(name)) items.add(e.getAsJsonObject());
        return items;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static LocalDate date(String isoDateTime) {
        return LocalDate.parse(isoDateTime.substring(0, 10));
    }

    private String code(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    // ---------------------------------------------------------------- members

    private JsonObject memberBy(String key, String value) {
        for (JsonObject m : list("members")) if (!value.isEmpty() && str(m, key).equalsIgnoreCase(value)) return m;
        return null;
    }

    /** The member of a MemberReference + MemberAuthToken pair, or null. */
    private JsonObject memberByAuth(Req r) {
        JsonObject m = authTokens.get(r.get("MemberAuthToken"));
        return m != null && str(m, "MemberReference").equals(r.get("MemberReference")) ? m : null;
    }

    private JsonObject memberInfo(JsonObject m, String token, String authToken) {
        JsonObject info = m.deepCopy();
        info.remove("Password");
        info.remove("MfaRequired");
        info.addProperty("MemberToken", token);
        info.addProperty("MemberAuthToken", authToken);
        info.add("MemberDetail", memberDetail(m));
        return info;
    }

    private static JsonObject memberDetail(JsonObject m) {
        return obj("MemberFirstName", str(m, "MemberFirstName"), "MemberLastName", str(m, "MemberLastName"),
                "MemberLoyaltyLevel", str(m, "MemberLoyaltyLevel"), "MemberLoyaltyAmount", str(m, "MemberLoyaltyAmount"));
    }

    private JsonObject newSession(JsonObject m) {
        String token = "MT-" + UUID.randomUUID();
        String authToken = "MA-" + UUID.randomUUID();
        sessions.put(token, m);
        authTokens.put(authToken, m);
        return memberInfo(m, token, authToken);
    }

    private JsonObject sendPasscode(JsonObject m, String authToken) {
        String passcode = code(6);
        passcodes.put(str(m, "MemberId"), passcode);
        record("outbox", Map.of("To", str(m, "MemberEmail"), "Code", passcode));
        return obj("MemberId", str(m, "MemberId"), "MemberAuthToken", authToken, "MfaRequired", true,
                "AllowMfaOptout", bool(m, "AllowMfaOptout"), "UserMessage", "A passcode was sent to " + str(m, "MemberEmail") + ".");
    }

    private void addMemberRoutes() {
        route("/members/login", r -> {
            JsonObject m = r.get("IqPortalId").isEmpty() ? memberBy("MemberEmail", r.get("Email")) : memberBy("MemberId", r.get("IqPortalId"));
            if (m == null || (r.get("IqPortalId").isEmpty() && !str(m, "Password").equals(r.p.get("Password"))))
                return fail(401, "UserMessage", "The email or password is incorrect.");
            if (bool(m, "MfaRequired") && !mfaOptedOut.contains(str(m, "MemberId"))) {
                String authToken = "MA-" + UUID.randomUUID();
                authTokens.put(authToken, m);
                return ok(sendPasscode(m, authToken));
            }
            return ok(newSession(m));
        });
        route("/members/validate-login", r -> {
            if (!r.get("Passcode").isEmpty()) {
                JsonObject m = authTokens.get(r.get("MemberAuthToken"));
                if (m == null || !str(m, "MemberId").equals(r.get("MemberId")) || !r.get("Passcode").equals(passcodes.get(r.get("MemberId"))))
                    return fail(401, "UserMessage", "The passcode is incorrect.");
                passcodes.remove(r.get("MemberId"));
                JsonObject info = newSession(m);
                if (bool(m, "AllowMfaOptout")) info.addProperty("UserMessage", "Keep using a passcode at login?");
                return ok(info);
            }
            JsonObject m = sessions.get(r.get("MemberToken"));
            return m == null ? ENDED : ok(memberInfo(m, r.get("MemberToken"), r.get("MemberAuthToken")));
        });
        route("/members/validate", r -> {
            JsonObject m = memberByAuth(r);
            return m == null ? ENDED : ok(memberInfo(m, r.get("MemberToken"), r.get("MemberAuthToken")));
        });
        route("/members/mfa-optout", r -> {
            JsonObject m = authTokens.get(r.get("MemberAuthToken"));
            if (m == null || !str(m, "MemberId").equals(r.get("MemberId"))) return ENDED;
            if ("false".equals(r.get("MfaOptout"))) mfaOptedOut.add(str(m, "MemberId"));
            else mfaOptedOut.remove(str(m, "MemberId"));
            return ok(memberInfo(m, r.get("MemberToken"), r.get("MemberAuthToken")));
        });
        route("/members/issue-passcode", r -> {
            JsonObject m = authTokens.get(r.get("MemberAuthToken"));
            return m == null || !str(m, "MemberId").equals(r.get("MemberId"))
                    ? ENDED : ok(sendPasscode(m, r.get("MemberAuthToken")));
        });
        route("/members/logout", r -> {
            JsonObject m = sessions.remove(r.get("MemberToken"));
            if (m == null) return ok(obj("Success", false, "Message", "You are not logged in."));
            authTokens.values().removeIf(m::equals);
            return ok(obj("Success", true, "Message", "You are logged out."));
        });
        route("/members/member-info", r -> {
            JsonObject m = sessions.get(r.get("MemberToken"));
            return m == null ? ENDED : ok(memberInfo(m, r.get("MemberToken"), ""));
        });
        route("/members/member-details", r -> {
            JsonObject m = sessions.get(r.get("MemberToken"));
            return m == null ? ENDED : ok(memberDetail(m));
        });
        route("/members/member-config", r -> ok(obj("MemberConfig", section("memberConfig"))));
        write("/members/register", r -> {
            if (!r.get("Email").contains("@") || r.get("Password").length() < 6 || r.get("LastName").isEmpty())
                return fail(400, "UserMessage", "Email, last name and a password of 6 or more characters are needed.");
            if (memberBy("MemberEmail", r.get("Email")) != null) return fail(409, "UserMessage", "That email is already registered.");
            String id = Integer.toString(2000 + data.getAsJsonArray("members").size());
            JsonObject m = obj("Password", r.get("Password"), "MemberId", id, "MemberReference", "MREF-" + id, "MemberEmail", r.get("Email"),
                    "MemberFirstName", r.get("FirstName"), "MemberLastName", r.get("LastName"),
                    "MemberName", (r.get("FirstName") + " " + r.get("LastName")).trim(), "LoggedInMemberIdentity", 1);
            data.getAsJsonArray("members").add(m);
            return ok(newSession(m));
        });
        write("/members/reset-password", r -> {
            JsonObject m = memberBy("MemberEmail", r.get("Email"));
            if (m == null) return ok(obj("Success", false, "Message", "No member has the email " + r.get("Email") + "."));
            record("outbox", Map.of("To", r.get("Email"), "Code", "reset"));
            return ok(obj("Success", true, "Message", "A link to reset your password was sent to " + r.get("Email") + "."));
        });
        route("/members/messages", r -> {
            JsonObject m = sessions.get(r.get("MemberToken"));
            return m == null ? ENDED : ok(messages(str(m, "MemberId"), m));
        });
        write("/members/delete-message", r -> {
            JsonObject m = sessions.get(r.get("MemberToken"));
            if (m == null) return ENDED;
            for (JsonObject msg : list("messages")) {
                if (str(msg, "MessageId").equals(r.get("MessageId"))) {
                    deletedMessages.computeIfAbsent(str(m, "MemberId"), k -> ConcurrentHashMap.newKeySet()).add(str(msg, "MessageGuid"));
                    return ok(obj("Success", true, "Message", "Message deleted."));
                }
            }
            return ok(obj("Success", false, "Message", "No such message."));
        });
    }

    // ---------------------------------------------------------------- devices and messages

    /** Message center of a device (or member): messages for everyone and for the member, with their read state. */
    private JsonObject messages(String owner, JsonObject member) {
        List<JsonObject> found = new ArrayList<>();
        Set<String> read = readMessages.getOrDefault(owner, Set.of());
        Set<String> deleted = deletedMessages.getOrDefault(owner, Set.of());
        for (JsonObject msg : list("messages")) {
            String to = str(msg, "MemberReference");
            if (deleted.contains(str(msg, "MessageGuid")) || (!to.isEmpty() && (member == null || !to.equals(str(member, "MemberReference")))))
                continue;
            JsonObject copy = msg.deepCopy();
            copy.addProperty("IsRead", read.contains(str(msg, "MessageGuid")));
            found.add(copy);
        }
        return obj("Messages", array(found));
    }

    private Reply markRead(String device, String guid, boolean isRead) {
        for (JsonObject msg : list("messages")) {
            if (str(msg, "MessageGuid").equalsIgnoreCase(guid)) {
                Set<String> read = readMessages.computeIfAbsent(device, k -> ConcurrentHashMap.newKeySet());
                if (isRead) read.add(str(msg, "MessageGuid"));
                else read.remove(str(msg, "MessageGuid"));
                return null;
            }
        }
        return new Reply(404, obj("Success", false));
    }

    private void addDeviceRoutes() {
        write("/device-token/create", r -> {
            String token = "DT-" + UUID.randomUUID();
            devices.put(token, obj("DeviceId", r.get("DeviceId"), "RegistrationId", r.get("RegistrationId")));
            return ok(obj("DeviceToken", token));
        });
        write("/device-token/update", r -> {
            JsonObject device = devices.get(r.get("DeviceToken"));
            if (device == null) return fail(404, "Message", "Unknown device token.");
            device.addProperty("RegistrationId", r.get("RegistrationId"));
            return ok(obj("Success", true, "Message", "Token updated."));
        });
        write("/notifications/register-device", r -> {
            devices.computeIfAbsent(r.device(), k -> new JsonObject()).addProperty("RegistrationId", r.get("RegistrationId"));
            return ok(obj("Success", true, "Message", "Device registered."));
        });
        route("/notifications/list", r -> ok(messages(r.device(), sessions.get(r.get("MemberToken")))));
        write("/notifications/update", r -> {
            Reply failed = markRead(r.device(), r.get("MessageGuid"), Boolean.parseBoolean(r.get("IsRead")));
            return failed != null ? failed : ok(obj("Success", true));
        });
        write("/notifications/update-collection", r -> {
            for (JsonElement e : JsonParser.parseString(r.get("Messages")).getAsJsonArray()) {
                Reply failed = markRead(r.device(), str(e.getAsJsonObject(), "MessageGuid"), bool(e.getAsJsonObject(), "IsRead"));
                if (failed != null) return failed;
            }
            return ok(obj("Success", true));
        });
        write("/notifications/delete", r -> {
            deletedMessages.computeIfAbsent(r.device(), k -> ConcurrentHashMap.newKeySet()).add(r.get("MessageGuid"));
            return ok(obj("Success", true, "Message", "Message deleted."));
        });
    }

    // ---------------------------------------------------------------- reservations and folio

    private JsonObject reservation(String confirmationNumber, String lastName) {
        for (JsonObject res : list("reservations"))
            if (!confirmationNumber.isEmpty() && str(res, "ConfirmationNumber").equalsIgnoreCase(confirmationNumber)
                    && (lastName == null || str(res, "LastName").equalsIgnoreCase(lastName))) return res;
        return null;
    }

    private static Reply notFound() {
        String message = "No reservation matches that last name and confirmation number.";
        return new Reply(404, obj("BookingNotFoundMessage", message, "UserMessage", message)); // the app reads UserMessage from a failure
    }

    private void addReservationRoutes() {
        route("/reservations/reservation-retrieval", r -> {
            JsonObject res = reservation(r.get("ConfirmationNumber"), r.get("LastName"));
            if (res == null) return notFound();
            JsonObject detail = res.deepCopy();
            JsonObject key = keys.get(str(res, "ConfirmationNumber") + "|" + r.device());
            JsonObject status = detail.has("DigitalKeyStatus") ? detail.getAsJsonObject("DigitalKeyStatus") : new JsonObject();
            boolean held = key != null && !bool(key, "Revoked");
            for (JsonObject rec : list("digitalKeyRecords")) // or another guest's device holds the reservation's key
                if (str(rec, "ConfirmationNumber").equals(str(res, "ConfirmationNumber")) && bool(rec, "ReservationHasValidKey")) held = true;
            status.addProperty("DeviceHasDigitalKey", held);
            detail.add("DigitalKeyStatus", status);
            return ok(detail);
        });
        route("/reservations/reservation-list", r -> {
            JsonObject m = sessions.get(r.get("MemberToken"));
            if (m == null)
                return new Reply(401, obj("TokenStatus", obj("TokenIsValid", false, "TokenIsExpired", true, "UserMessage", "Your session has ended.")));
            LocalDate from = r.get("StartDate").isEmpty() ? LocalDate.MIN : LocalDate.parse(r.get("StartDate"), MDY);
            LocalDate to = r.get("EndDate").isEmpty() ? LocalDate.MAX : LocalDate.parse(r.get("EndDate"), MDY);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject res : list("reservations"))
                if (str(res, "MemberReference").equals(str(m, "MemberReference"))
                        && !date(str(res, "DepartureDate")).isBefore(from) && !date(str(res, "ArrivalDate")).isAfter(to)) found.add(res);
            return ok(obj("Reservations", array(found), "TokenStatus", obj("TokenIsValid", true, "TokenIsExpired", false)));
        });
        write("/reservations/reservation-lookup-save", r -> {
            JsonObject res = reservation(r.get("ConfirmationNumber"), r.get("LastName"));
            if (res == null) return notFound();
            List<JsonObject> saved = lookups.computeIfAbsent(r.device(), k -> Collections.synchronizedList(new ArrayList<>()));
            saved.removeIf(s -> str(s, "ConfirmationNumber").equals(str(res, "ConfirmationNumber")));
            saved.add(0, res);
            return ok(null);
        });
        route("/reservations/reservation-lookups", r -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject res : lookups.getOrDefault(r.device(), List.of())) {
                JsonObject item = new JsonObject();
                for (String k : new String[]{"FirstName", "LastName", "ConfirmationNumber", "ArrivalDate", "DepartureDate", "ReservationStatus", "RoomNumber", "RoomTypeDesc"})
                    if (res.has(k)) item.add(k, res.get(k));
                found.add(item);
            }
            return ok(obj("ReservationLookups", array(found)));
        });
        route("/folio-charges/get-folio-charges", r -> {
            JsonObject res = reservation(r.get("ConfirmationNumber"), r.get("LastName"));
            if (res == null) return notFound();
            List<JsonObject> charges = new ArrayList<>();
            for (JsonObject c : list("folioCharges"))
                if (str(c, "ConfirmationNumber").equals(str(res, "ConfirmationNumber"))) charges.add(c);
            return ok(obj("FolioCharges", array(charges)));
        });
    }

    // ---------------------------------------------------------------- digital keys

    /** The device's record for the reservation; a new one when create is set, else null when there is none. */
    private JsonObject keyRecord(String conf, String device, boolean create) {
        for (JsonObject rec : list("digitalKeyRecords"))
            if (str(rec, "ConfirmationNumber").equals(conf) && str(rec, "DeviceToken").equals(device)) return rec;
        if (!create) return null;
        JsonObject rec = obj("ConfirmationNumber", conf, "DeviceToken", device);
        data.getAsJsonArray("digitalKeyRecords").add(rec);
        return rec;
    }

    private JsonObject keyReply(JsonObject res, JsonObject key, boolean existed, Req r) {
        JsonObject device = devices.get(r.device());
        return vendorKey(res, key, r, obj("KeyCreated", true, "HasExistingKey", existed, "RoomNumbersForDevice", str(res, "RoomNumber"),
                "InvitationCode", device == null ? "" : str(device, "InviteCode"), "EndpointReferenceCode", "EP-" + Integer.toHexString(r.device().hashCode()),
                "ConfirmationNumber", str(res, "ConfirmationNumber"), "Email", str(res, "Email"), "KeyReference", str(key, "KeyReference"),
                "KeyReferenceData", str(key, "KeyReferenceData"), "WalletPassActive", !r.get("WalletKeyReference").isEmpty()));
    }

    private JsonObject newKeyData(JsonObject key) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        key.addProperty("KeyReferenceData", Base64.getEncoder().encodeToString(bytes));
        return key;
    }

    private Reply keyRefused(String message) {
        return ok(obj("KeyCreated", false, "KeyCreationFailureMessage", message));
    }

    private void addDigitalKeyRoutes() {
        for (JsonObject grant : list("pendingAccessCodes")) accessCodes.put(str(grant, "AccessCode"), grant); // sent by key holders before the start
        write("/digitalkeys/registerdevice", r -> {
            if (r.get("DeviceToken").isEmpty()) return new Reply(400, obj("Success", false));
            JsonObject device = devices.computeIfAbsent(r.device(), k -> new JsonObject());
            if (!device.has("InviteCode")) device.addProperty("InviteCode", "INV-" + code(8));
            if (assa != null) assa.addInvitation(str(device, "InviteCode"));
            return ok(obj("InviteCode", str(device, "InviteCode"), "Success", true));
        });
        write("/digitalkeysvalidation/sendvalidation", r -> {
            JsonObject res = reservation(r.get("ConfirmationNumber"), r.get("LastName"));
            if (res == null) return ok(obj("Success", false, "Message", "No reservation matches that last name and confirmation number."));
            String to = r.get("Email").isEmpty() ? str(res, "Email") : r.get("Email");
            String validationCode = code(6);
            validationCodes.put(str(res, "ConfirmationNumber") + "|" + r.device(), validationCode);
            JsonObject rec = keyRecord(str(res, "ConfirmationNumber"), r.device(), true);
            rec.addProperty("LastName", str(res, "LastName"));
            rec.addProperty("Room", str(res, "RoomNumber"));
            rec.addProperty("ValidationType", r.get("ValidationType"));
            rec.addProperty("ValidationPermission", r.get("ValidationPermission"));
            rec.addProperty("Email", to);
            rec.addProperty("HasValidated", false);
            rec.addProperty("IsAdmin", !r.get("MemberReference").isEmpty() && r.get("MemberReference").equals(str(res, "MemberReference")));
            record("outbox", Map.of("To", to, "Code", validationCode));
            return ok(obj("Success", true, "Message", "A validation code was sent to " + to + "."));
        });
        write("/digitalkeysvalidation/confirmvalidation", r -> {
            String conf = r.get("ConfirmationNumber");
            if (r.get("ValidationCode").isEmpty() || !r.get("ValidationCode").equals(validationCodes.get(conf + "|" + r.device())))
                return ok(obj("Success", false, "Message", "The validation code is incorrect."));
            validationCodes.remove(conf + "|" + r.device());
            keyRecord(conf, r.device(), true).addProperty("HasValidated", true);
            return ok(obj("Success", true, "Message", "Your device is validated."));
        });
        route("/digitalkeysvalidation/emailvalidationreservation", r -> {
            for (JsonObject res : list("reservations"))
                if (!r.get("Email").isEmpty() && str(res, "Email").equalsIgnoreCase(r.get("Email"))
                        && !"CheckOut".equals(str(res, "ReservationStatus")) && !"Cancelled".equals(str(res, "ReservationStatus"))) return ok(res);
            return notFound();
        });
        write("/digitalkeysreservation/checkforkey", r -> {
            JsonObject res = reservation(r.get("ConfirmationNumber"), null);
            if (res == null) return keyRefused("No reservation has that confirmation number.");
            String conf = str(res, "ConfirmationNumber");
            JsonObject rec = keyRecord(conf, r.device(), false);
            boolean allowed = (rec != null && bool(rec, "HasValidated")) || (!r.get("MemberReference").isEmpty() && r.get("MemberReference").equals(str(res, "MemberReference")))
                    || (!r.get("Email").isEmpty() && r.get("Email").equalsIgnoreCase(str(res, "Email")));
            if (!allowed) return keyRefused("This device is not validated for the reservation.");
            if (!List.of("Reservation", "InHouse").contains(str(res, "ReservationStatus")))
                return keyRefused("Digital keys are available for current stays only.");
            JsonObject key = keys.get(conf + "|" + r.device());
            boolean existed = key != null && !bool(key, "Revoked");
            if (!existed) {
                key = newKeyData(obj("KeyReference", "KEY-" + conf + "-" + (keys.size() + 2)));
                keys.put(conf + "|" + r.device(), key);
            }
            if (rec == null) rec = keyRecord(conf, r.device(), true);
            rec.addProperty("KeyReference", str(key, "KeyReference"));
            rec.addProperty("Room", str(res, "RoomNumber"));
            rec.addProperty("ReservationHasValidKey", true);
            return ok(keyReply(res, key, existed, r));
        });
        write("/digitalkeysreservation/refreshkey", r -> {
            JsonObject res = reservation(r.get("ConfirmationNumber"), null);
            JsonObject key = keys.get(r.get("ConfirmationNumber") + "|" + r.device());
            if (res == null || key == null || bool(key, "Revoked")) return keyRefused("This device has no key for the reservation.");
            return ok(keyReply(res, newKeyData(key), true, r));
        });
        write("/digitalkeysreservationaccess/sendaccesscode", r -> {
            JsonObject res = reservation(r.get("ConfirmationNumber"), r.get("LastName"));
            if (res == null) return ok(obj("Success", false, "Message", "No reservation matches that last name and confirmation number."));
            String accessCode = code(6);
            accessCodes.put(accessCode, obj("ConfirmationNumber", str(res, "ConfirmationNumber"), "Email", r.get("Email"), "Phone", r.get("Phone"),
                    "ValidationType", r.get("ValidationType"), "ValidationPermission", r.get("ValidationPermission")));
            String to = r.get("Email").isEmpty() ? r.get("Phone") : r.get("Email");
            record("outbox", Map.of("To", to, "Code", accessCode));
            return ok(obj("Success", true, "Message", "An access code was sent to " + to + "."));
        });
        route("/digitalkeysreservation", r -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject rec : list("digitalKeyRecords"))
                if (str(rec, "ConfirmationNumber").equals(r.get("ConfirmationNumber"))) found.add(rec);
            return ok(array(found));
        });
        route("/digitalkeysreservationaccess/delete", r -> {
            String conf = r.get("ConfirmationNumber");
            String device = r.get("DeviceTokenToDelete");
            boolean removed = false;
            for (java.util.Iterator<JsonElement> it = data.getAsJsonArray("digitalKeyRecords").iterator(); it.hasNext(); ) {
                JsonObject rec = it.next().getAsJsonObject();
                if (str(rec, "ConfirmationNumber").equals(conf) && str(rec, "DeviceToken").equals(device)) {
                    it.remove();
                    removed = true;
                }
            }
            JsonObject key = keys.get(conf + "|" + device);
            if (key != null) key.addProperty("Revoked", true);
            record("/digitalkeysreservationaccess/delete", r.p);
            return removed || key != null ? ok(obj("Success", true)) : fail(404, "Message", "No such device for the reservation.");
        });
        write("/digitalkeysreservationaccess/confirmaccesscode", r -> {
            JsonObject grant = accessCodes.remove(r.get("AccessCode"));
            if (grant == null) return ok(obj("IsValidCode", false, "Message", "The access code is incorrect."));
            JsonObject res = reservation(str(grant, "ConfirmationNumber"), null);
            JsonObject rec = keyRecord(str(res, "ConfirmationNumber"), r.device(), true);
            rec.addProperty("LastName", str(res, "LastName"));
            rec.addProperty("Room", str(res, "RoomNumber"));
            rec.addProperty("HasValidated", true);
            rec.addProperty("IsAdmin", false);
            rec.addProperty("Email", str(grant, "Email"));
            rec.addProperty("Phone", str(grant, "Phone"));
            rec.addProperty("ValidationPermission", str(grant, "ValidationPermission"));
            return ok(obj("IsValidCode", true, "Message", "Access granted.", "Reservation", res));
        });
        write("/digitalkeyslog/logresponse", r -> ok(new JsonObject()));
        route("/digitalkeysreservationaccess/requestaccess", r -> {
            if (reservation(r.get("ConfirmationNumber"), null) == null) return fail(404, "Message", "No reservation has that confirmation number.");
            record("/digitalkeysreservationaccess/requestaccess", r.p);
            return ok(obj("Message", "Your request was sent to the reservation holder."));
        });
        write("/digitalkeysreservation/reconcilekeys", r -> {
            JsonObject key = keys.get(r.get("ConfirmationNumber") + "|" + r.device());
            boolean revoked = key == null || bool(key, "Revoked");
            return ok(obj("IsRevoked", revoked, "UserMessage", revoked ? "Your digital key is no longer valid." : ""));
        });
        write("/digitalkeystracking/saveunlockattempt", r -> ok(new JsonObject()));
    }

    // ---------------------------------------------------------------- the hotel's web pages of a reservation

    /**
     * A page a reservation's link opens (ExpressCheckInLink, ModifyReservationLink, ...), as HTML. GET with the
     * reservation's ConfirmationNumber and LastName: the stay and the page's form; without a match: the lookup form
     * (id "lookup", which the app's script fills). The form's POST takes the step on the reservation (kept in memory).
     */
    private void page(String path, String title, Function<JsonObject, String> inputs, java.util.function.BiFunction<JsonObject, Req, String> step) {
        route(path, r -> {
            JsonObject res = reservation(r.get("ConfirmationNumber"), r.get("LastName"));
            if (res == null) return html(title, "<form id=\"lookup\">" + input("text", "ConfirmationNumber", r.get("ConfirmationNumber"))
                    + input("text", "LastName", r.get("LastName")) + "<button>Find</button></form>");
            if (r.post) {
                record(path, r.p);
                return html(title, "<p>" + esc(step.apply(res, r)) + "</p>" + stay(res));
            }
            return html(title, stay(res) + "<form method=\"post\">" + input("hidden", "ConfirmationNumber", str(res, "ConfirmationNumber"))
                    + input("hidden", "LastName", str(res, "LastName")) + inputs.apply(res) + "<button>" + esc(title) + "</button></form>");
        });
    }

    private static String stay(JsonObject res) {
        return "<p>" + esc(str(res, "FirstName") + " " + str(res, "LastName") + ", confirmation " + str(res, "ConfirmationNumber") + ": "
                + (str(res, "RoomTypeDesc") + " " + str(res, "RoomNumber")).trim() + ", " + date(str(res, "ArrivalDate")) + " to " + date(str(res, "DepartureDate"))
                + ", " + str(res, "ReservationStatus") + ", balance due $" + str(res, "BalanceDue")) + "</p>";
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>", "text/html; charset=utf-8");
    }

    private static String input(String type, String name, String value) {
        String input = "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
        return "hidden".equals(type) ? input : "<p><label>" + name + " " + input + "</label></p>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String status(JsonObject res, String status, String message) {
        res.addProperty("ReservationStatus", status);
        return message;
    }

    private void addPageRoutes() {
        page("/stay/check-in", "Express check-in", res -> "", (res, r) -> status(res, "InHouse", "You are checked in."));
        page("/stay/check-out", "Check out", res -> "", (res, r) -> status(res, "CheckOut", "You are checked out."));
        page("/stay/cancel", "Cancel reservation", res -> "", (res, r) -> status(res, "Cancelled", "Your reservation is cancelled."));
        page("/stay/modify", "Modify reservation", res -> input("date", "ArrivalDate", date(str(res, "ArrivalDate")).toString())
                + input("date", "DepartureDate", date(str(res, "DepartureDate")).toString()), (res, r) -> {
            LocalDate from, to;
            try {
                from = LocalDate.parse(r.get("ArrivalDate"));
                to = LocalDate.parse(r.get("DepartureDate"));
            } catch (java.time.format.DateTimeParseException e) {
                return "Both dates are needed.";
            }
            if (!to.isAfter(from)) return "The departure must be after the arrival.";
            res.addProperty("ArrivalDate", from + "T00:00:00");
            res.addProperty("DepartureDate", to + "T00:00:00");
            res.addProperty("NumberOfNights", java.time.temporal.ChronoUnit.DAYS.between(from, to));
            return "Your stay is changed.";
        });
        page("/stay/services", "Book a service", res -> input("text", "Service", ""),
                (res, r) -> r.get("Service").isEmpty() ? "Name the service you want." : "Your request for " + r.get("Service") + " was sent to the hotel.");
    }

    // ---------------------------------------------------------------- app config, components, content

    private void addContentRoutes() {
        read("/app-config/multi-app-config", "multiAppConfig");
        read("/app-config/single-app-config", "singleAppConfig");
        read("/app-config/screen-config", "screenConfig");
        read("/app-components/home-menu-items", "menuItems", "home");
        read("/app-components/hotel-info-items", "menuItems", "hotelInfo");
        read("/app-components/explore-menu-items", "menuItems", "explore");
        read("/app-components/toolbar-items", "menuItems", "toolbar");
        route("/app-components/setting-items", r -> {
            boolean loggedIn = "true".equals(r.get("MemberLoggedIn")) || memberByAuth(r) != null;
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : section("menuItems", "settings").getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject();
                if (!item.has("ForMember") || bool(item, "ForMember") == loggedIn) items.add(item);
            }
            return ok(array(items));
        });
        read("/app-components/welcome-screen-content", "welcomeContent");
        route("/app-components/live-tile-item", r -> {
            JsonElement tile = section("liveTiles", r.get("LiveTileType"));
            return tile == null ? fail(404, "Message", "No live tile of that type.") : ok(tile);
        });
        read("/app-components/branding", "branding");
        read("/app-components/external-page-links", "externalPageLinks");
        route("/app-config/hub-page-config", r -> {
            JsonElement hub = section("hubPages", r.get("MobileAppComponentTypeId"));
            return ok(hub != null ? hub : section("hubPages", "0"));
        });
        write("/app-analytics/screen-usage-save", r -> {
            // a survey is offered the first time a device reports a component of surveyComponents (its successes);
            // a digital-key success counts once the device has saved an unlock attempt that opened the door
            String component = r.get("ScreenUsageComponent");
            long reports = writes("/app-analytics/screen-usage-save").stream()
                    .filter(w -> r.device().equals(w.getOrDefault("DeviceToken", "").isEmpty() ? w.get("DeviceId") : w.get("DeviceToken"))
                            && component.equals(w.get("ScreenUsageComponent"))).count();
            boolean opened = writes("/digitalkeystracking/saveunlockattempt").stream().anyMatch(w -> r.device().equals(w.get("DeviceToken")) && "true".equals(w.get("Success")));
            return ok(obj("ShowSurvey", section("surveyComponents").getAsJsonArray().contains(new JsonPrimitive(Integer.parseInt(component)))
                    && reports == 1 && (opened || !"1".equals(component))));
        });
        write("/app-analytics/console-log", r -> ok(new JsonObject()));
        write("/email", r -> {
            if ("ConciergeRequest".equals(r.get("EmailType")) && r.get("EmailAddress").isEmpty()) {
                // a concierge request goes to the hotel, for a guest with a known reservation
                if (reservation(r.get("ConfirmationNumber"), r.get("LastName")) == null) return notFound();
                return ok(obj("Success", true, "Message", "ConciergeRequest email sent to " + str(section("hotel").getAsJsonObject(), "Email") + "."));
            }
            if (!r.get("EmailAddress").contains("@") && !r.get("ReturnEmailAddress").contains("@"))
                return fail(400, "Message", "An email address is needed.");
            return ok(obj("Success", true, "Message", r.get("EmailType") + " email sent to "
                    + (r.get("EmailAddress").isEmpty() ? r.get("ReturnEmailAddress") : r.get("EmailAddress")) + "."));
        });
        read("/geofence/geofence-config", "geofenceConfig");
        write("/geofence/save-member-region", r -> memberBy("MemberReference", r.get("MemberReference")) == null
                ? fail(401, "Message", "Unknown member.") : ok(null));
        write("/geofence/geofence-log", r -> ok(null));
        write("/geofence/save-geofence-analytics", r -> ok(null));

        read("/property/data-basic", "hotel");
        route("/property/data", r -> ok(obj("ConfigData", section(r, "propertyConfig"), "Links", section(r, "propertyLinks"), "Information", section(r, "hotel"))));
        route("/property/amenities", r -> ok(obj("Amenities", section("amenities"))));
        read("/weather/current-weather", "weather");

        read("/page-content/accommodations", "accommodations");
        read("/page-content/accommodation-filters", "accommodationFilters");
        route("/page-content/accommodation-details", r -> {
            for (JsonObject a : list("accommodations"))
                if (a.get("AccommodationsId").getAsInt() == r.getInt("AccommodationId"))
                    return ok(obj("Name", str(a, "AccommodationsName"), "Description", str(a, "Description"), "BookUrl", str(a, "BookUrl"), "Images", a.get("Images")));
            return fail(404, "Message", "No such accommodation.");
        });
        read("/page-content/hotel-offers", "offers");
        route("/page-content/hotel-offers-signup", r -> {
            if (!r.get("Email").contains("@")) return fail(400, "Message", "A valid email is needed.");
            boolean known = writes("/page-content/hotel-offers-signup").stream().anyMatch(w -> w.get("Email").equalsIgnoreCase(r.get("Email")));
            if (known) return ok(obj("Success", false, "Message", r.get("Email") + " is already signed up."));
            record("/page-content/hotel-offers-signup", r.p);
            return ok(obj("Success", true, "Message", "You are signed up for our offers."));
        });
        read("/page-content/discounts", "discounts");
        route("/page-content/events", r -> ok(events(false)));
        route("/page-content/member-events", r -> memberByAuth(r) == null ? fail(401, "Message", "Members only.") : ok(events(true)));
        route("/page-content/local-info-listings", r -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject l : list("listings")) if (str(l, "ListingTypeName").equalsIgnoreCase(r.get("ListingType"))) found.add(l);
            int from = Math.max(0, r.getInt("Page") - 1) * LISTINGS_PAGE_SIZE;
            return ok(array(found.subList(Math.min(from, found.size()), Math.min(from + LISTINGS_PAGE_SIZE, found.size()))));
        });
        route("/page-content/custom-page-content", r -> {
            JsonElement page = section("customPages", r.get("CustomContentId"));
            if (page == null && !r.get("TargetUrl").isEmpty()) page = obj("Content", r.get("TargetUrl"));
            return page == null ? fail(404, "Message", "No such page.") : ok(page);
        });

        route("/multi-property/categories", r -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject c : list("propertyCategories"))
                if (c.get("ParentId").getAsInt() == r.getInt("PropertyCategory")) found.add(category(c));
            return ok(obj("Categories", array(found)));
        });
        route("/multi-property/properties", r -> {
            double lat = r.getDouble("Latitude"), lng = r.getDouble("Longitude");
            String search = r.get("Search").toLowerCase();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject p : list("properties")) {
                String text = (str(p, "Name") + " " + str(p, "City") + " " + str(p, "State")).toLowerCase();
                if ((r.getInt("CategoryId") != 0 && !inCategory(p, r.getInt("CategoryId"))) || !text.contains(search)) continue;
                JsonObject copy = p.deepCopy();
                if (lat != 0 || lng != 0) {
                    double miles = miles(lat, lng, p.get("Latitude").getAsDouble(), p.get("Longitude").getAsDouble());
                    copy.addProperty("Distance", miles);
                    copy.addProperty("DistanceFormatted", String.format(java.util.Locale.US, "%.1f mi", miles));
                }
                found.add(copy);
            }
            if (lat != 0 || lng != 0) found.sort((a, b) -> Double.compare(a.get("Distance").getAsDouble(), b.get("Distance").getAsDouble()));
            return ok(obj("Properties", array(found)));
        });
        read("/multi-app-components/home-menu-items", "multiHome");

        route("/share/share-data", r -> {
            record("/share/share-data", r.p);
            JsonObject shared = null;
            if ("App".equals(r.get("Source"))) // the app itself: the hotel and its website
                shared = obj("AccommodationsName", "The guest app", "BookUrl", str(section("propertyLinks").getAsJsonObject(), "Website"));
            for (JsonObject a : list("accommodations")) {
                if ("UnitTypes".equals(r.get("Source")) && a.get("AccommodationsId").getAsInt() == r.getInt("TypeId")) shared = a;
                for (JsonElement u : a.getAsJsonArray("Units"))
                    if ("Units".equals(r.get("Source")) && u.getAsJsonObject().get("UnitId").getAsInt() == r.getInt("PlaceId")) shared = a;
            }
            if (shared == null) return fail(404, "Message", "Nothing to share.");
            String hotel = str(section("hotel").getAsJsonObject(), "Name");
            String text = str(shared, "AccommodationsName") + " at " + hotel + ": " + str(shared, "BookUrl");
            JsonObject map = obj("Email", obj("Subject", str(shared, "AccommodationsName") + " at " + hotel, "Body", text),
                    "Message", obj("Body", text), "Facebook", obj("Body", text), "Twitter", obj("Body", text));
            return ok("All".equals(r.get("ShareType")) ? map : obj(r.get("ShareType"), map.get(r.get("ShareType"))));
        });

        route("/widgets/hello-member-config", this::widget);
        route("/widgets/image-carousel-config", this::widget);
        route("/widgets/quick-links-config", this::widget);
        route("/widgets/member-bottom-sheet-config", r -> {
            JsonObject m = memberByAuth(r);
            if (m == null) return fail(401, "Message", "Members only.");
            JsonObject config = section("bottomSheet").getAsJsonObject().deepCopy();
            LocalDate today = LocalDate.now();
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject res : list("reservations"))
                if (str(res, "MemberReference").equals(str(m, "MemberReference")) && !date(str(res, "DepartureDate")).isBefore(today)
                        && !date(str(res, "ArrivalDate")).isAfter(today.plusDays(config.get("BookingsNumberOfDays").getAsInt())))
                    items.add(obj("ItemType", 0, "Title", str(res, "RoomTypeDesc") + " #" + str(res, "ConfirmationNumber"), "StartDate", str(res, "ArrivalDate"),
                            "EndDate", str(res, "DepartureDate"), "Status", obj("Message", str(res, "ReservationStatus")), "DeepLink", "/reservations"));
            int events = 0;
            for (JsonElement e : events(true)) {
                JsonObject ev = e.getAsJsonObject();
                if (events < config.get("EventsLimit").getAsInt() && !date(str(ev, "StartDate")).isAfter(today.plusDays(config.get("EventsNumberOfDays").getAsInt()))) {
                    items.add(obj("ItemType", 1, "Title", str(ev, "Name"), "StartDate", str(ev, "StartDate"), "EndDate", str(ev, "EndDate"), "DeepLink", "/events"));
                    events++;
                }
            }
            config.add("BottomSheetItems", array(items));
            return ok(config);
        });
    }

    private JsonArray events(boolean forMember) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject e : list("events")) if (forMember || !bool(e, "MembersOnly")) found.add(e);
        return array(found);
    }

    private Reply widget(Req r) {
        JsonElement w = section("widgets", r.get("WidgetId"));
        return w == null ? fail(404, "Message", "No such widget.") : ok(w);
    }

    private JsonObject category(JsonObject c) {
        JsonObject copy = c.deepCopy();
        List<JsonObject> subs = new ArrayList<>();
        for (JsonObject sub : list("propertyCategories"))
            if (sub.get("ParentId").getAsInt() == c.get("CategoryId").getAsInt()) subs.add(category(sub));
        List<JsonObject> props = new ArrayList<>();
        for (JsonObject p : list("properties")) if (inCategory(p, c.get("CategoryId").getAsInt())) props.add(p);
        copy.add("SubCategories", array(subs));
        copy.add("Properties", array(props));
        copy.addProperty("NumberOfProperties", props.size());
        return copy;
    }

    /** True when the property is in the category or one of its sub-categories. */
    private boolean inCategory(JsonObject property, int categoryId) {
        Set<Integer> seen = new HashSet<>();
        int id = property.get("CategoryId").getAsInt();
        while (id != 0 && seen.add(id)) {
            if (id == categoryId) return true;
            int parent = 0;
            for (JsonObject c : list("propertyCategories")) if (c.get("CategoryId").getAsInt() == id) parent = c.get("ParentId").getAsInt();
            id = parent;
        }
        return false;
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- lock vendors

    private static final List<String> VENDORS = List.of("None", "AssaAbloy", "Onity", "Dormakaba", "Salto", "Miwa");

    /** Serves the vendor of the setting: its DigitalKeyInterfaceType and the Framework* fields of its data. */
    private void serveVendor() {
        if (vendor.isEmpty()) return;
        if (!VENDORS.contains(vendor)) throw new IllegalArgumentException("vendor must be one of " + VENDORS);
        JsonObject config = section("singleAppConfig", "DigitalKeyConfig").getAsJsonObject();
        config.addProperty("DigitalKeyInterfaceType", VENDORS.indexOf(vendor));
        if (vendor.equals("AssaAbloy")) {
            try {
                assa = AssaKeyServer.start();
            } catch (IOException e) {
                throw new IllegalStateException("ASSA ABLOY key server stand-in did not start", e);
            }
        }
        JsonElement fields = section("digitalKeyVendors", vendor);
        if (fields != null) fields.getAsJsonObject().entrySet().forEach(e -> config.add(e.getKey(), e.getValue()));
        if (vendor.equals("Onity")) config.addProperty("FrameworkSyncUrl", startOnity().host());
        if (vendor.equals("Dormakaba")) config.addProperty("FrameworkSyncUrl", startTelmerex(config).getBaseUrl());
    }

    private OnityServer startOnity() {
        try {
            return onity = OnityServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("Onity key server stand-in did not start", e);
        }
    }

    /** The Onity key server stand-in (null unless Onity is served): the host trusts its certificate. */
    public OnityServer onity() {
        return onity;
    }

    /** The Telmerex backend stand-in with the app of the served config (FrameworkUsername = app id, FrameworkPassword = its secret). */
    private TelmerexBackend startTelmerex(JsonObject config) {
        try {
            telmerex = TelmerexBackend.start();
        } catch (Exception e) {
            throw new IllegalStateException("Telmerex backend stand-in did not start", e);
        }
        telmerex.addApp(str(config, "FrameworkUsername"), str(config, "FrameworkPassword"));
        return telmerex;
    }

    /** The Telmerex backend stand-in (null unless Dormakaba is served): the host trusts its certificate. */
    public TelmerexBackend telmerex() {
        return telmerex;
    }

    /** The hotel's Telmerex project (FrameworkCode of the served Dormakaba config): its site's readers hold the project's keys. */
    public long telmerexProject() {
        return Long.parseLong(str(section("singleAppConfig", "DigitalKeyConfig").getAsJsonObject(), "FrameworkCode"));
    }

    /** Setting "forceUpdate=VERSION": both configs ask the app to update when it is older than VERSION. */
    private void serveForceUpdate() {
        String version = System.getProperty("forceUpdate", "");
        if (version.isEmpty()) return;
        for (String config : new String[]{"singleAppConfig", "multiAppConfig"}) {
            section(config).getAsJsonObject().addProperty("ForceUpdate", true);
            section(config).getAsJsonObject().addProperty("ForceUpdateMaxVersion", version);
        }
    }

    /** The served vendor's part of a key reply: what the hotel's system gets from the vendor's server for the key. */
    private JsonObject vendorKey(JsonObject res, JsonObject key, Req r, JsonObject reply) {
        switch (vendor) {
            case "AssaAbloy": // a key of the reservation issued to the device's endpoint at the key server
                JsonObject device = devices.get(r.device());
                if (device != null && !key.has("AssaKey")) key.addProperty("AssaKey", assa.issueKey(str(device, "InviteCode"), "Room " + str(res, "RoomNumber")));
                break;
            case "Onity": // an invitation for a new key (a refresh: a new one), the room's lock opened by it during the stay
                if (!key.has("OnityInvitation") || r.path.endsWith("/refreshkey")) {
                    long serial = 1000 + random.nextInt(1_000_000);
                    String code = onity.addInvitation(serial);
                    java.time.ZoneId zone = java.time.ZoneId.systemDefault();
                    onity.addDeviceKey(code, Long.parseLong(str(res, "DoorLockNumber")), str(res, "DoorLockNumber"), "Room " + str(res, "RoomNumber"),
                            date(str(res, "ArrivalDate")).atStartOfDay(zone).toInstant().toEpochMilli(),
                            date(str(res, "DepartureDate")).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli());
                    key.addProperty("OnityInvitation", code);
                    key.addProperty("OnityKeySerial", String.valueOf(serial));
                }
                reply.addProperty("InvitationCode", str(key, "OnityInvitation"));
                reply.addProperty("EndpointReferenceCode", str(key, "OnityKeySerial"));
                break;
            case "Dormakaba": // the device (its token) invited once per key, the room's key file deployed to its instance
                if (!key.has("TelmerexInstance")) {
                    String instance = telmerex.invite(r.device());
                    JsonObject config = section("singleAppConfig", "DigitalKeyConfig").getAsJsonObject();
                    telmerex.deployFile(instance, Long.parseLong(str(config, "FrameworkCode")), "Room " + str(res, "RoomNumber"));
                    key.addProperty("TelmerexInstance", instance);
                }
                reply.addProperty("InvitationCode", telmerex.getRegistrationCode(str(key, "TelmerexInstance")));
                break;
            case "Salto": // Salto key data: BER-TLV hex, tag 1 = the door's lock number, tag 2 = the 16-byte session key (0200 locks),
                // tag 3 = IDD and AT and tag 0x10 = the nonce signing key (0100 locks: the lock number, the same secret), tag 0x0B = the audit the lock writes
                String secret = HexFormat.of().withUpperCase().formatHex(Base64.getDecoder().decode(str(key, "KeyReferenceData")));
                reply.addProperty("KeyReference", saltoTag(1, 0, str(res, "DoorLockNumber")) + saltoTag(2, 0, secret)
                        + saltoTag(3, 0, str(res, "DoorLockNumber")) + saltoTag(0x10, 0, secret) + saltoTag(0x0B, 0x02, ""));
                break;
            case "Miwa":
                break;
        }
        return reply;
    }

    /** One tag of Salto key data: private-class tag id, length, a flags byte (0x02: writable), the data. */
    private static String saltoTag(int id, int flags, String hexData) {
        return String.format("%02X%02X%02X", 0xC0 | id, 1 + hexData.length() / 2, flags) + hexData;
    }

    /**
     * The session keys the hotel's system issued for a Salto lock (its DoorLockNumber): what the lock is programmed with,
     * one per key of a reservation of that door that is not revoked.
     */
    public List<byte[]> saltoSessionKeys(String lockNumber) {
        List<byte[]> found = new ArrayList<>();
        keys.forEach((confAndDevice, key) -> {
            JsonObject res = reservation(confAndDevice.substring(0, confAndDevice.indexOf('|')), null);
            if (res != null && lockNumber.equals(str(res, "DoorLockNumber")) && !bool(key, "Revoked"))
                found.add(Base64.getDecoder().decode(str(key, "KeyReferenceData")));
        });
        return found;
    }

    private void addRoutes() {
        addMemberRoutes();
        addDeviceRoutes();
        addReservationRoutes();
        addDigitalKeyRoutes();
        addContentRoutes();
        addPageRoutes();
    }
}
