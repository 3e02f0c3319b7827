package assaserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ASSA ABLOY mobile-keys endpoint server (the vendor's server cannot be had): plain HTTP on
 * 127.0.0.1, a free port. The hotel's system makes an invitation per device and issues keys to it (server to server,
 * {@link #addInvitation}, {@link #issueKey}); the SDK redeems the invitation (POST /endpoint/invitation) and runs the
 * command loop: each reply is a setup command, the SDK PUTs its acknowledgement to /endpoint/command/{id} and gets the
 * next one, an empty body ends. The AKE commands carry the APDUs that personalize the phone's card applet: the
 * endpoint parameters and Seos info (PUT DATA FF02, FF01), then one command per issued key writing the key
 * directory (PUT DATA FF05, per key its OID and label). The SDK's endpoint update gets the keys
 * issued since: GET /endpoint/{seosId} gives the first Seos command (INSTALL), the acknowledgement is POSTed to
 * /endpoint/{seosId}/{commandId}; the properties are PUT to /endpoint/{seosId}. Nothing is authenticated beyond the invitation code.
 */
public class AssaKeyServer {
    private static final String OK = "9000";

    /** An invitation and the endpoint redeemed with it. */
    private static final class Endpoint {
        final String invitationCode;
        final List<byte[]> keys = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        int personalizedKeys;
        BigInteger seosId;
        final Deque<JsonObject> pending = new ArrayDeque<>();
        final Map<JsonObject, Integer> keysWritten = new java.util.IdentityHashMap<>();
        JsonObject sent;

        Endpoint(String invitationCode) {
            this.invitationCode = invitationCode;
        }
    }

    private final HttpServer server;
    private final Map<String, Endpoint> invitations = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    private AssaKeyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/endpoint/", this::handle);
    }

    public static AssaKeyServer start() throws IOException {
        AssaKeyServer keyServer = new AssaKeyServer();
        keyServer.server.start();
        return keyServer;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A new invitation for a device; the code the hotel's system hands to the app. */
    public synchronized void addInvitation(String code) {
        invitations.putIfAbsent(code, new Endpoint(code));
    }

    /** Issues a key with its label to the endpoint of the invitation; returns its OID (hex). */
    public synchronized String issueKey(String invitationCode, String label) {
        Endpoint endpoint = invitations.get(invitationCode);
        if (endpoint == null) {
            throw new IllegalArgumentException("unknown invitation " + invitationCode);
        }
        byte[] oid = {0x2B, 0x06, 0x01, 0x04, 0x01, (byte) 0x81, 0x5F, (byte) (invitations.size() & 0x7F), (byte) (endpoint.keys.size() + 1)};
        endpoint.keys.add(oid);
        endpoint.labels.add(label);
        return hex(oid);
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02X", x));
        }
        return b.toString();
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** PUT DATA (00 DB 3F FF) of one object. */
    private static String putData(byte[] object) {
        return "00DB3FFF" + String.format("%02X", object.length) + hex(object);
    }

    private static byte[] der(int tag, byte[] value) {
        return tlv(tag, value);
    }

    /** A setup command (AKE, during redemption) or a Seos command (INSTALL, during an endpoint update) of APDUs. */
    private JsonObject command(boolean update, List<String> apdus) {
        JsonObject command = new JsonObject();
        command.addProperty("commandId", UUID.randomUUID().toString());
        command.addProperty(update ? "seosCommandType" : "commandType", update ? "INSTALL" : "AKE");
        JsonArray list = new JsonArray();
        apdus.forEach(list::add);
        command.add(update ? "snmpApdus" : "commands", list);
        if (!update) {
            command.addProperty("keepSession", false);
        }
        return command;
    }

    /** The endpoint's personalization: its parameters (personalized, the invitation as user name) and Seos info. */
    private JsonObject personalization(Endpoint endpoint) {
        byte[] version = "1.0".getBytes(StandardCharsets.UTF_8);
        byte[] params = concat(tlv(0x80, new byte[]{0x07}), tlv(0x81, new byte[]{0x09}), tlv(0x82, new byte[]{0x20, 0x00}),
                tlv(0x83, version), tlv(0x84, version), tlv(0x85, version),
                tlv(0x86, endpoint.invitationCode.getBytes(StandardCharsets.UTF_8)), tlv(0x87, new byte[]{0x01}));
        // SEQUENCE { INTEGER version 1, INTEGER Seos id, INTEGER environment level 0 }
        byte[] info = der(0x30, concat(der(0x02, new byte[]{1}), der(0x02, endpoint.seosId.toByteArray()), der(0x02, new byte[]{0})));
        List<String> apdus = new ArrayList<>();
        apdus.add(putData(tlv(0xFF02, params)));
        apdus.add(putData(tlv(0xFF01, info)));
        return command(false, apdus);
    }

    /** Queues one command per key not yet on the phone: the key directory with the keys up to it. */
    private void queueKeys(Endpoint endpoint, boolean update) {
        for (int n = endpoint.personalizedKeys; n < endpoint.keys.size(); n++) {
            ByteArrayOutputStream directory = new ByteArrayOutputStream();
            for (int i = 0; i <= n; i++) {
                byte[] entry = concat(tlv(0x06, endpoint.keys.get(i)), tlv(0x50, endpoint.labels.get(i).getBytes(StandardCharsets.UTF_8)));
                directory.write(entry, 0, entry.length);
            }
            JsonObject command = command(update, List.of(putData(tlv(0xFF05, directory.toByteArray()))));
            endpoint.keysWritten.put(command, n + 1);
            endpoint.pending.add(command);
        }
    }

    /** The next command of the loop, or an empty body when none is left. */
    private void next(HttpExchange exchange, Endpoint endpoint) throws IOException {
        endpoint.sent = endpoint.pending.poll();
        reply(exchange, 200, endpoint.sent == null ? "" : gson.toJson(endpoint.sent));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JsonObject body = readBody(exchange);
            if (path.equals("/endpoint/invitation") && method.equals("POST")) {
                Endpoint endpoint = body == null ? null : invitations.get(text(body, "invitationCode"));
                if (endpoint == null) {
                    reply(exchange, 404, "{\"error\":\"unknown invitation code\"}");
                    return;
                }
                endpoint.seosId = new BigInteger(62, random);
                endpoint.personalizedKeys = 0;
                endpoint.pending.clear();
                endpoint.pending.add(personalization(endpoint));
                queueKeys(endpoint, false);
                next(exchange, endpoint);
            } else if (path.startsWith("/endpoint/command/") && method.equals("PUT")) {
                Endpoint endpoint = body == null ? null : invitations.get(text(body, "invitationCode"));
                String id = path.substring("/endpoint/command/".length());
                if (endpoint == null || endpoint.sent == null || !id.equals(text(endpoint.sent, "commandId"))) {
                    reply(exchange, 404, "{\"error\":\"unknown command\"}");
                    return;
                }
                acknowledge(exchange, endpoint, body);
            } else if (endpointOf(path) != null) { // the endpoint update: /endpoint/{seosId}[/{commandId}]
                Endpoint endpoint = endpointOf(path);
                String[] parts = path.substring("/endpoint/".length()).split("/");
                if (parts.length == 1 && method.equals("PUT")) { // the endpoint's properties
                    reply(exchange, 200, "");
                } else if (parts.length == 1 && method.equals("GET")) {
                    endpoint.pending.clear();
                    queueKeys(endpoint, true);
                    next(exchange, endpoint);
                } else if (parts.length == 2 && method.equals("POST") && endpoint.sent != null && parts[1].equals(text(endpoint.sent, "commandId"))) {
                    acknowledge(exchange, endpoint, body);
                } else {
                    reply(exchange, 404, "{\"error\":\"unknown command\"}");
                }
            } else {
                reply(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    private Endpoint endpointOf(String path) {
        String seosId = path.substring("/endpoint/".length()).split("/")[0];
        for (Endpoint endpoint : invitations.values()) {
            if (endpoint.seosId != null && endpoint.seosId.toString().equals(seosId)) {
                return endpoint;
            }
        }
        return null;
    }

    /** Takes the acknowledgement of the command sent last and answers with the next one. */
    private void acknowledge(HttpExchange exchange, Endpoint endpoint, JsonObject ack) throws IOException {
        JsonObject sent = endpoint.sent;
        if (ack == null || !acknowledged(ack, sent.has("commands") ? sent.getAsJsonArray("commands") : sent.getAsJsonArray("snmpApdus"))) {
            endpoint.pending.clear();
            reply(exchange, 409, "{\"error\":\"command failed on the endpoint\"}");
            return;
        }
        endpoint.personalizedKeys = endpoint.keysWritten.getOrDefault(sent, endpoint.personalizedKeys);
        next(exchange, endpoint);
    }

    /** The acknowledgement reports OK and a 9000 answer to every APDU of the command. */
    private static boolean acknowledged(JsonObject ack, JsonArray apdus) {
        if (!"OK".equals(text(ack, "commandStatus"))) {
            return false;
        }
        JsonArray answers = ack.has("responseApdus") ? ack.getAsJsonArray("responseApdus") : new JsonArray();
        if (answers.size() != apdus.size()) {
            return false;
        }
        for (JsonElement answer : answers) {
            if (!answer.getAsString().toUpperCase().endsWith(OK)) {
                return false;
            }
        }
        return true;
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private JsonObject readBody(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? null : gson.fromJson(text, JsonObject.class);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
