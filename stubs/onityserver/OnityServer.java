/*
 * Stand-in for the Onity sync server that com.brivono.fs.trframework (TRServer) talks to at
 * https://{dns}/api/{endpoint}. The real server cannot be had; this one is a small HTTPS server
 * (JDK com.sun.net.httpserver) on 127.0.0.1 and a free port, with its own in-memory state: invitation
 * codes, the keys issued for them and the devices each key may open. It speaks the framework's protocol:
 * the ID header names the authorization, the Auth header and the bodies are AES-CBC encrypted gzip (with
 * the key derived from the invitation code until Authorize has issued the client encryption key), replies
 * carry an encrypted Auth header echoing the client challenge. Endpoints: Authorize, KeyInfo, KeyConfig,
 * KeyPKIKey, OwnerData, Owner/{id}/DeviceNames, CookieSet, and the uploads (Activity, Log,
 * Device/SaveBrokerHealth). An unknown authorization gets 401; failNext() makes an endpoint answer 500.
 * The certificate is self-signed for 127.0.0.1 (made with the JDK's keytool); clients trust it through
 * sslContext(). The SDK is pointed here by passing host() as the sync URL and clientKeyHex() (fixed, as issued to the app)
 * as its client key.
 * The keys the phone opens locks with come from one environment key (P-256, made at start; environmentKey() is what its
 * locks are provisioned with): KeyPKIKey gives the phone its own key pair (raw scalar, raw X||Y) and the environment's
 * public key (version 1); CookieSet gives the key's identity (credential type 1) and configuration (type 2: the PIN key
 * issued at Authorize, AES-ECB encrypted with the environment's credential secret, SHA-256 of its private scalar), and
 * per room lock the key's authorization (type 5) signed by the environment key (raw r||s over the credential's bytes).
 */
package onityserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OnityServer
{
    /** A device an invitation's key may open. */
    private static final class DeviceKey
    {
        long serial;
        String name;
        String description;
        long start;
        long end;
    }

    /** The state kept for one invitation code. */
    private static final class Client
    {
        final String code;
        final byte[] authId;
        final long keySerial;
        final List<DeviceKey> devices = new ArrayList<>();
        byte[] encryptionKey;
        byte[] kpin;
        String pin;
        int syncCode;

        Client(String code, byte[] authId, long keySerial)
        {
            this.code = code;
            this.authId = authId;
            this.keySerial = keySerial;
        }
    }

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final long OWNER_ID = 1L;
    private static final long SYSTEM_CODE = 0x1A2B; // the owner's SystemCode

    private final SecureRandom random = new SecureRandom();
    /** The client key issued to the app: its manifest's com.brivono.fs.trframework.CLIENT_KEY meta-data carries it. */
    private final byte[] clientKey = HexFormat.of().parseHex("1D34D29318C301C1465B9936C492D2E9");
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;
    private SSLContext sslContext;
    private KeyStore keyStore;
    private KeyPair environment;

    public static OnityServer start() throws Exception
    {
        OnityServer s = new OnityServer();
        s.begin();
        return s;
    }

    private void begin() throws Exception
    {
        environment = ecKeyPair();
        keyStore = makeKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "onity-stub".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // readies the JDK's TLS classes now: a provider put first later (Robolectric's Conscrypt, which cannot make the
        // JDK's binary-curve groups) would break their first use
        sslContext.createSSLEngine();

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/api/", this::handle);
        server.start();
    }

    private static KeyStore makeKeyStore() throws Exception
    {
        File file = File.createTempFile("onity-stub", ".p12");
        file.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "onity", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getAbsolutePath(), "-storepass", "onity-stub", "-keypass", "onity-stub")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
        {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file))
        {
            ks.load(in, "onity-stub".toCharArray());
        }
        file.delete();
        return ks;
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The sync URL to give the SDK: host and port of this server. */
    public String host()
    {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The client key (hex) the SDK must be configured with. */
    public String clientKeyHex()
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : clientKey)
        {
            sb.append(String.format(Locale.US, "%02X", b));
        }
        return sb.toString();
    }

    /** TLS context that trusts this server's certificate. */
    public SSLContext sslContext()
    {
        return sslContext;
    }

    /** The environment's signing key: the key server signs the keys' credentials with it, its locks their public keys. */
    public KeyPair environmentKey()
    {
        return environment;
    }

    /** Issues an invitation code (Base32) for a key with the given serial number. */
    public synchronized String addInvitation(long keySerial)
    {
        byte[] id = new byte[10];
        random.nextBytes(id);
        String code = encodeBase32(id);
        clients.put(Base64.getEncoder().encodeToString(id), new Client(code, id, keySerial));
        return code;
    }

    /** Lets the invitation's key open a device during [start, end]. */
    public synchronized void addDeviceKey(String code, long deviceSerial, String name, String description, long start, long end)
    {
        for (Client c : clients.values())
        {
            if (c.code.equals(code))
            {
                DeviceKey d = new DeviceKey();
                d.serial = deviceSerial;
                d.name = name;
                d.description = description;
                d.start = start;
                d.end = end;
                c.devices.add(d);
            }
        }
    }

    /** The next request to the endpoint is answered with this HTTP status and an error body. */
    public synchronized void failNext(String endpoint, int status)
    {
        failures.put(endpoint, status);
    }

    /** "METHOD endpoint" of every request received, in order. */
    public List<String> requests()
    {
        synchronized (requests)
        {
            return new ArrayList<>(requests);
        }
    }

    //------------------------------------------------------------------ requests

    private void handle(HttpExchange exchange)
    {
        try
        {
            String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
            String method = exchange.getRequestMethod();
            requests.add(method + " " + endpoint);
            byte[] requestBody = exchange.getRequestBody().readAllBytes();

            Integer failure;
            synchronized (this)
            {
                failure = failures.remove(endpoint);
            }
            if (failure != null)
            {
                sendError(exchange, failure, "InternalError", "Simulated failure of " + endpoint);
                return;
            }

            Client client = findClient(exchange.getRequestHeaders().getFirst("ID"));
            if (client == null)
            {
                sendError(exchange, 401, "AuthorizationInvalid", "Unknown authorization");
                return;
            }
            byte[] key = client.encryptionKey != null ? client.encryptionKey : sha256(client.code.getBytes(StandardCharsets.UTF_16LE));
            String authHeader = exchange.getRequestHeaders().getFirst("Auth");
            JSONObject auth = authHeader != null ? parseJson(decrypt(key, clientKey, Base64.getDecoder().decode(authHeader))) : null;
            if (auth == null)
            {
                sendError(exchange, 401, "AuthorizationInvalid", "Auth header cannot be read");
                return;
            }
            byte[] challenge = Base64.getDecoder().decode(auth.getString("ClientChallenge"));
            String bodyText = requestBody.length > 0 ? new String(decrypt(key, challenge, Base64.getDecoder().decode(requestBody)), StandardCharsets.UTF_8) : null;

            Object reply = answer(client, method, endpoint, bodyText);
            if (reply == null)
            {
                sendError(exchange, 404, "NotFound", "No endpoint " + method + " " + endpoint);
                return;
            }

            JSONObject authReply = new JSONObject();
            synchronized (this)
            {
                client.syncCode++;
                authReply.put("SyncCode", String.format(Locale.US, "%04d", client.syncCode));
            }
            authReply.put("ClientChallenge", auth.getString("ClientChallenge"));
            authReply.put("ServerSupportsVersionInfo", true);
            exchange.getResponseHeaders().add("Auth", Base64.getEncoder().encodeToString(encrypt(key, clientKey, authReply.toString())));
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            byte[] out = Base64.getEncoder().encode(encrypt(key, challenge, reply.toString()));
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        }
        catch (Exception ex)
        {
            try
            {
                sendError(exchange, 500, "InternalError", String.valueOf(ex));
            }
            catch (Exception ignored)
            {
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private synchronized Client findClient(String idHeader)
    {
        JSONObject id = idHeader != null ? parseJson(idHeader.getBytes(StandardCharsets.UTF_8)) : null;
        return id != null ? clients.get(id.optString("AuthorizationID")) : null;
    }

    private Object answer(Client client, String method, String endpoint, String body) throws Exception
    {
        switch (method + " " + endpoint)
        {
            case "GET Authorize":
            {
                byte[] newKey = new byte[32];
                byte[] kpin = new byte[16];
                random.nextBytes(newKey);
                random.nextBytes(kpin);
                JSONObject json = new JSONObject();
                json.put("AuthID", b64(client.authId));
                json.put("ClientEncryptionKey", b64(newKey));
                json.put("UnencryptedKPIN", b64(kpin));
                json.put("EncryptedKPIN", b64(credentialSecret(kpin)));
                json.put("KeySerialNumber", client.keySerial);
                synchronized (this)
                {
                    client.encryptionKey = newKey;
                    client.kpin = kpin;
                }
                return json;
            }
            case "PUT KeyInfo":
            {
                JSONObject info = body != null ? new JSONObject(body) : new JSONObject();
                client.pin = info.optString("Pin", null);
                return new JSONObject();
            }
            case "GET KeyConfig":
            {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                JSONObject json = new JSONObject();
                json.put("NumBackReads", 0);
                json.put("EnableDebugging", false);
                json.put("ServerDateTime", format.format(new Date()));
                return json;
            }
            case "GET KeyPKIKey":
            {
                KeyPair pair = ecKeyPair();
                JSONObject json = new JSONObject();
                json.put("PublicKey", b64(raw(pair.getPublic())));
                json.put("PrivateKey", b64(unsigned32(((ECPrivateKey) pair.getPrivate()).getS())));
                json.put("EnvironmentKeys", new JSONArray().put(new JSONObject().put("Version", 1).put("Data", b64(raw(environment.getPublic())))));
                return json;
            }
            case "POST OwnerData":
            {
                JSONObject owner = new JSONObject();
                owner.put("ID", OWNER_ID);
                owner.put("Name", "Stub Hotel");
                owner.put("SystemCode", String.format(Locale.US, "%04X", SYSTEM_CODE));
                owner.put("IsInventoryOwner", true);
                return new JSONArray().put(owner);
            }
            case "GET CookieSet":
                return cookieSet(client);
            case "POST Activity":
            case "POST Log":
            case "POST Device/SaveBrokerHealth":
                return new JSONObject();
            default:
                if (method.equals("GET") && endpoint.equals("Owner/" + OWNER_ID + "/DeviceNames"))
                {
                    JSONArray names = new JSONArray();
                    for (DeviceKey d : client.devices)
                    {
                        names.put(new JSONObject().put("DeviceName", d.name).put("Description", d.description).put("OwnerID", OWNER_ID));
                    }
                    return names;
                }
                return null;
        }
    }

    /** The credentials of the client: its key's identity and configuration, a signed key authorization (protobuf, credential type 5) per device. */
    private JSONArray cookieSet(Client client) throws Exception
    {
        JSONArray cookies = new JSONArray();
        ByteArrayOutputStream identity = new ByteArrayOutputStream(); // KeyIdentityCredential { 1: key serial, 2: system code }
        bytesField(identity, 1, int32(client.keySerial));
        bytesField(identity, 2, int32(SYSTEM_CODE));
        cookies.put(new JSONObject().put("CredentialType", 1).put("Data", b64(identity.toByteArray())));
        ByteArrayOutputStream configuration = new ByteArrayOutputStream(); // KeyConfigurationCredential { 2: the encrypted PIN key }
        bytesField(configuration, 2, credentialSecret(client.kpin));
        cookies.put(new JSONObject().put("CredentialType", 2).put("Data", b64(configuration.toByteArray())));
        for (DeviceKey d : client.devices)
        {
            JSONObject cookie = new JSONObject();
            cookie.put("CredentialType", 5);
            cookie.put("Data", b64(keyAuthorization(d)));
            cookie.put("DeviceName", d.name);
            cookie.put("DeviceNameDescription", d.description);
            cookie.put("DeviceOwnerName", "Stub Hotel");
            cookie.put("OwnerID", OWNER_ID);
            cookie.put("IsSystemWideAccess", false);
            cookies.put(cookie);
        }
        return cookies;
    }

    // KeyAuthorizationCredentialWithSignature { 1: KeyAuthorizationCredential { 1: authType (53 = device),
    // 2: device serial (bytes), 3: start, 4: end (DeviceDateTime {1 year .. 6 second}) }, 2: signature }
    private byte[] keyAuthorization(DeviceKey d) throws Exception
    {
        ByteArrayOutputStream credential = new ByteArrayOutputStream();
        varintField(credential, 1, 53);
        bytesField(credential, 2, int32(d.serial));
        bytesField(credential, 3, dateTime(d.start));
        bytesField(credential, 4, dateTime(d.end));
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(environment.getPrivate());
        signer.update(credential.toByteArray());
        byte[] signature = signer.sign();
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        bytesField(signed, 1, credential.toByteArray());
        bytesField(signed, 2, signature);
        return signed.toByteArray();
    }

    private static byte[] dateTime(long millis)
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varintField(out, 1, cal.get(Calendar.YEAR));
        varintField(out, 2, cal.get(Calendar.MONTH) + 1);
        varintField(out, 3, cal.get(Calendar.DAY_OF_MONTH));
        varintField(out, 4, cal.get(Calendar.HOUR_OF_DAY));
        varintField(out, 5, cal.get(Calendar.MINUTE));
        varintField(out, 6, cal.get(Calendar.SECOND));
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long value)
    {
        while ((value & ~0x7FL) != 0)
        {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static void varintField(ByteArrayOutputStream out, int field, long value)
    {
        if (value == 0)
        {
            return; // as protobuf writes it (a zero is left out), so that the signed bytes are the ones a parsed credential gives
        }
        varint(out, (long) field << 3);
        varint(out, value);
    }

    private static void bytesField(ByteArrayOutputStream out, int field, byte[] value)
    {
        varint(out, ((long) field << 3) | 2);
        varint(out, value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] int32(long value)
    {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static KeyPair ecKeyPair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** An EC public key as the SDK keeps it: X then Y, 32 bytes each. */
    private static byte[] raw(PublicKey key)
    {
        ECPoint w = ((ECPublicKey) key).getW();
        byte[] out = new byte[64];
        System.arraycopy(unsigned32(w.getAffineX()), 0, out, 0, 32);
        System.arraycopy(unsigned32(w.getAffineY()), 0, out, 32, 32);
        return out;
    }

    private static byte[] unsigned32(BigInteger value)
    {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
        return out;
    }

    /** The PIN key encrypted with the environment's credential secret (AES-256-ECB), as locks of the environment read it. */
    private byte[] credentialSecret(byte[] kpin) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(unsigned32(((ECPrivateKey) environment.getPrivate()).getS())), "AES"));
        return cipher.doFinal(kpin);
    }

    private void sendError(HttpExchange exchange, int status, String code, String message) throws Exception
    {
        byte[] out = new JSONObject().put("ErrorCode", code).put("Message", message).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
    }

    //------------------------------------------------------------------ crypto: AES-CBC over gzip, zero padded

    private static byte[] encrypt(byte[] key, byte[] iv, String text) throws Exception
    {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped))
        {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] plain = zipped.toByteArray();
        byte[] padded = new byte[(plain.length + 15) / 16 * 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(padded);
    }

    private static byte[] decrypt(byte[] key, byte[] iv, byte[] data)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] plain = cipher.doFinal(data);
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(plain)))
            {
                return in.readAllBytes();
            }
        }
        catch (Exception ex)
        {
            return new byte[0];
        }
    }

    private static JSONObject parseJson(byte[] bytes)
    {
        try
        {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private static byte[] sha256(byte[] data) throws Exception
    {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String b64(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    private static String encodeBase32(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data)
        {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5)
            {
                sb.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0)
        {
            sb.append(BASE32.charAt((buffer << (5 - bits)) & 31));
        }
        return sb.toString();
    }
}
