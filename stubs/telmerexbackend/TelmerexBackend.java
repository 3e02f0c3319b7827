/*
 * Stand-in for the Telmerex mobile-access backend (com.telmerex.mobile.sdk talks to it through
 * backend.BackendClient). The real server cannot be had; this one answers the SDK's JSON calls
 * (POST {base}v5/sdk/{Operation} with {"<operation>Request": {...}}) from its own in-memory
 * state: known apps (Basic auth), NEON file definitions per project, app instances with their
 * registration code, NEON files and received LC messages. HTTPS with a self-signed certificate
 * for 127.0.0.1 (made with Bouncy Castle); the port is free-chosen, see getBaseUrl().
 * A customer's system (the hotel's) may invite a device by its public registration id and deploy
 * NEON files to the invited instance: the SDK that initiates its registration with that id gets it.
 * A deployed file is written to the device by the sync: the SDK gets an LC_DEPLOY_2 operation (seOperations) with the
 * file's keys (the keys the backend issued to the file's project, i.e. to the site's readers) and data, and the file is
 * listed "deployed" once the SDK's result of that operation has come back with a later sync.
 */
package telmerexbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TelmerexBackend {
    /** Result codes of the backend (>= 30000: not recoverable by the SDK). */
    public static final int INVALID_REQUEST = 30001;
    public static final int UNKNOWN_INSTANCE = 30002;
    public static final int WRONG_REGISTRATION_CODE = 30003;
    public static final int UNKNOWN_FILE = 30004;

    private final HttpsServer server;
    private final X509Certificate certificate;
    private final Map<String, String> apps = new LinkedHashMap<>();
    private final Map<String, String> definitions = new LinkedHashMap<>();
    private final Map<String, Instance> instances = new LinkedHashMap<>();
    private final Map<String, String> invited = new LinkedHashMap<>(); // public registration id -> instance id
    private final Map<Long, byte[][]> siteKeys = new LinkedHashMap<>(); // project id -> read-only, read-write, write-only key
    private long nextOperationId = 1;
    private final SecureRandom random = new SecureRandom();

    private static final class Instance {
        final String id;
        final String code;
        String deviceId;
        long metadataVersion = 2;
        final Map<String, JSONObject> files = new LinkedHashMap<>();
        final List<JSONObject> lcMessages = new ArrayList<>();
        final Map<Long, JSONObject> operations = new LinkedHashMap<>(); // deploy operations without result -> their file
        JSONObject deviceInfo = new JSONObject();

        Instance(String id, String code) {
            this.id = id;
            this.code = code;
        }
    }

    private TelmerexBackend() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X509V3CertificateGenerator builder = new X509V3CertificateGenerator();
        X509Principal name = new X509Principal("CN=127.0.0.1");
        builder.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        builder.setIssuerDN(name);
        builder.setSubjectDN(name);
        builder.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        builder.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        builder.setPublicKey(pair.getPublic());
        builder.setSignatureAlgorithm("SHA256WithRSA");
        builder.addExtension(X509Extensions.SubjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        certificate = builder.generate(pair.getPrivate(), random);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("backend", pair.getPrivate(), new char[0], new Certificate[]{certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, random);
        // the JDK's TLS makes its table of named groups once, with the first provider of EC parameters: a host that
        // puts Conscrypt first (Android under Robolectric) has none for binary-field curves, so the table is made without it
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        ssl.createSSLEngine();
        if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v5/sdk/", this::handle);
    }

    /** Starts a backend on 127.0.0.1 and a free port. */
    public static TelmerexBackend start() throws Exception {
        TelmerexBackend backend = new TelmerexBackend();
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL to hand to the SDK (the "region" of SdkManagerImpl.start). */
    public String getBaseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Writes a JKS trust store holding this server's certificate (for javax.net.ssl.trustStore). */
    public File writeTrustStore(File file) throws Exception {
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("telmerex-backend", certificate);
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        return file;
    }

    /** An app that may call the backend with Basic auth applicationId:secret. */
    public synchronized void addApp(String applicationId, String secret) {
        apps.put(applicationId, secret);
    }

    /** A NEON file definition offered (as "available" file) to the instances registered after this call. */
    public synchronized void addFileDefinition(long projectId, String definitionName) {
        definitions.put(projectId + "/" + definitionName, definitionName);
    }

    /** The code the backend "sent" (by e-mail or SMS) for a pending registration. */
    public synchronized String getRegistrationCode(String instanceId) {
        Instance instance = instances.get(instanceId);
        return instance == null ? null : instance.code;
    }

    /** An instance for the device of a public registration id: the SDK that initiates its registration with that id gets it. */
    public synchronized String invite(String publicRegistrationId) {
        Instance created = newInstance();
        invited.put(publicRegistrationId, created.id);
        return created.id;
    }

    /** A NEON file the customer's project deploys to an instance (displayName = the file's name). */
    public synchronized void deployFile(String instanceId, long projectId, String displayName) {
        try {
            deploy(instances.get(instanceId), projectId, displayName);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The keys of a project (read-only, read-write, write-only) as the backend issues them to the project's site (its readers). */
    public synchronized byte[][] siteKeys(long projectId) {
        return siteKeys.computeIfAbsent(projectId, p -> new byte[][]{bytes(16), bytes(16), bytes(16)});
    }

    public synchronized List<String> getInstanceIds() {
        return new ArrayList<>(instances.keySet());
    }

    /** LC messages the backend received from an instance. */
    public synchronized List<JSONObject> getLcMessages(String instanceId) {
        Instance instance = instances.get(instanceId);
        return instance == null ? new ArrayList<>() : new ArrayList<>(instance.lcMessages);
    }

    private void handle(HttpExchange exchange) {
        try {
            String operation = exchange.getRequestURI().getPath().substring("/v5/sdk/".length());
            String name = Character.toLowerCase(operation.charAt(0)) + operation.substring(1);
            if (!"POST".equals(exchange.getRequestMethod()) || !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, null);
                return;
            }
            JSONObject request = new JSONObject(read(exchange.getRequestBody())).getJSONObject(name + "Request");
            JSONObject response;
            synchronized (this) {
                response = answer(name, request);
            }
            if (response == null) {
                reply(exchange, 404, null);
                return;
            }
            if (!response.has("status")) {
                response.put("status", status(0, "OK"));
            }
            reply(exchange, 200, new JSONObject().put(name + "Response", response).toString());
        } catch (Exception e) {
            try {
                reply(exchange, 400, null);
            } catch (Exception ignored) {
            }
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] user = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        synchronized (this) {
            return user.length == 2 && user[1].equals(apps.get(user[0]));
        }
    }

    private JSONObject answer(String operation, JSONObject request) throws Exception {
        if (operation.equals("initiateRegistration")) {
            String invitedId = invited.get(request.optString("publicRegistrationId"));
            Instance created = invitedId != null ? instances.get(invitedId) : newInstance();
            for (String key : definitions.keySet()) {
                String[] parts = key.split("/", 2);
                created.files.put(key, new JSONObject().put("projectId", Long.parseLong(parts[0]))
                        .put("fileDefinitionName", parts[1]).put("fileStateSdk", "available").put("metaUpdate", false));
            }
            return new JSONObject().put("mobileAppInstanceId", created.id);
        }
        Instance instance = instances.get(request.optString("mobileAppInstanceId"));
        if (instance == null) {
            return new JSONObject().put("status", status(UNKNOWN_INSTANCE, "Unknown mobile app instance"));
        }
        switch (operation) {
            case "register":
                if (!instance.code.equals(request.optString("token"))) {
                    return new JSONObject().put("status", status(WRONG_REGISTRATION_CODE, "Wrong registration code"));
                }
                instance.deviceId = Base64.getEncoder().encodeToString(bytes(16));
                return new JSONObject().put("deviceId", instance.deviceId);
            case "unregister":
                instances.remove(instance.id);
                return new JSONObject();
            case "updateDeviceInfo":
                instance.deviceInfo = request;
                return new JSONObject();
            case "lastOperationResult":
                return new JSONObject();
            case "synchronizeLcMessages":
                JSONArray messages = request.optJSONArray("lcMessages");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    instance.lcMessages.add(messages.getJSONObject(i));
                }
                return new JSONObject();
            case "synchronizeNeonFiles":
                JSONArray results = request.optJSONArray("seOperations");
                for (int i = 0; results != null && i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    JSONObject deployed = instance.operations.remove(result.getLong("operationId"));
                    JSONObject status = new JSONObject(result.getString("seData")).getJSONObject("status");
                    if (deployed != null && status.getInt("code") == 0) {
                        deployed.put("fileStateSdk", "deployed");
                        instance.metadataVersion++;
                    }
                }
                JSONArray operations = new JSONArray();
                for (Map.Entry<Long, JSONObject> pending : instance.operations.entrySet()) {
                    operations.put(new JSONObject().put("operationId", pending.getKey()).put("seData", deployOperation(pending.getValue())));
                }
                JSONArray files = new JSONArray();
                if (request.optBoolean("forceSync") || request.optLong("metadataVersion") != instance.metadataVersion) {
                    for (JSONObject file : instance.files.values()) {
                        files.put(file);
                    }
                }
                // with operations the sync is not done: the SDK sends their results 1 ms later
                return new JSONObject().put("done", operations.length() > 0 ? 1 : 0).put("metadataVersion", instance.metadataVersion)
                        .put("files", files).put("seOperations", operations);
            case "requestAddFile":
                JSONObject definition = request.getJSONObject("fileDefinitionIdentifier");
                long projectId = definition.getLong("projectId");
                String definitionName = definition.getString("fileDefinitionName");
                JSONObject offered = instance.files.get(projectId + "/" + definitionName);
                if (offered == null || !"available".equals(offered.getString("fileStateSdk"))) {
                    return new JSONObject().put("status", status(UNKNOWN_FILE, "Unknown file definition"));
                }
                offered.put("fileStateSdk", "removed");
                deploy(instance, projectId, definitionName);
                return new JSONObject();
            case "requestRemoveFile":
                JSONObject fileName = request.getJSONObject("fileName");
                JSONObject known = instance.files.get(fileName.getLong("projectId") + "/" + fileName.getString("fileId"));
                if (known == null) {
                    return new JSONObject().put("status", status(UNKNOWN_FILE, "Unknown file"));
                }
                known.put("fileStateSdk", "removed");
                instance.metadataVersion++;
                return new JSONObject();
            default:
                return null;
        }
    }

    private Instance newInstance() {
        Instance created = new Instance("mai-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE),
                String.format("%06d", random.nextInt(1000000)));
        instances.put(created.id, created);
        return created;
    }

    private void deploy(Instance instance, long projectId, String displayName) throws Exception {
        String fileId = Base64.getEncoder().encodeToString(bytes(12));
        JSONObject file = new JSONObject().put("projectId", projectId).put("fileId", fileId)
                .put("fileStateSdk", "deployInProgress").put("metaUpdate", true)
                .put("meta", new JSONArray().put(new JSONObject().put("systemParamName", "displayName")
                        .put("stringValue", displayName)));
        instance.files.put(projectId + "/" + fileId, file);
        instance.operations.put(nextOperationId++, file);
        instance.metadataVersion++;
    }

    /**
     * The SDK's LC_DEPLOY_2 operation writing a file to the device: the file (its own main file) with the keys of its
     * project and its data, the file's name (display name) padded to whole 16-byte pages.
     */
    private String deployOperation(JSONObject file) throws Exception {
        byte[][] keys = siteKeys(file.getLong("projectId"));
        byte[] name = file.getJSONArray("meta").getJSONObject(0).getString("stringValue").getBytes(StandardCharsets.UTF_8);
        byte[] data = Arrays.copyOf(name, (name.length + 15) / 16 * 16);
        JSONObject fileName = new JSONObject().put("projectId", file.getLong("projectId")).put("fileId", file.getString("fileId"));
        JSONObject storage = new JSONObject().put("fileName", fileName).put("fileSize", name.length).put("fileType", 0)
                .put("rfInterfaces", new JSONObject().put("ble", true).put("hce", false)).put("keyDeriveInfo", "00000000")
                .put("keyRO", hex(keys[0])).put("keyRW", hex(keys[1])).put("keyWO", hex(keys[2])).put("data", hex(data));
        String[] hashes = {"keyK2ROHash", "keyK2RWHash", "keyK2WOHash", "keyK2EHash"};
        for (int i = 0; i < hashes.length; i++) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(i < 3 ? keys[i] : data);
            storage.put(hashes[i], hex(Arrays.copyOf(hash, 16)));
        }
        return new JSONObject().put("operation", "LC_DEPLOY_2").put("caller", "LC").put("apiVersion", 3)
                .put("mainFileName", fileName).put("fileList", new JSONArray().put(storage)).toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static JSONObject status(int code, String description) throws Exception {
        return new JSONObject().put("code", code).put("description", description);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws Exception {
        byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    /** Runs the backend standalone: app "demo-app"/"demo-secret", definition 1/"door". */
    public static void main(String[] args) throws Exception {
        TelmerexBackend backend = start();
        backend.addApp("demo-app", "demo-secret");
        backend.addFileDefinition(1, "door");
        System.out.println("Telmerex backend at " + backend.getBaseUrl());
    }
}
