/*
 * Holds the settings shared by all requests to one backend (base URL, user-agent version, optional
 * Basic credentials, trusted certificates) and prepares HTTPS connections from them. The
 * constructor copies the certificates and builds the Basic token only when both user name and
 * password are non-empty. It then installs a TLS socket factory as the process-wide default for
 * HttpsURLConnection. Each postJson call gives a fresh JsonRequestSender this transport, and the
 * sender calls back into it for the base URL, new connections, the auth header and the user agent.
 * The result is then reposted to this transport's handler.
 */
package com.telmerex.mobile.sdk.json;

import android.os.Handler;
import android.util.Base64;

import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.model.ResultCode;
import com.telmerex.mobile.sdk.callback.PluginEventListener;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.StatusDetail;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class HttpsTransport {

    private final Handler handler;
    private final String baseUrl;
    private final String userAgentVersion;
    private final boolean trustCustomCertificates;
    private final Certificate[] certificates;
    /**
     * Stays false unless the constructor received a non-empty user name and password; authHeader
     * is then left null and addAuthHeader adds nothing.
     */
    private boolean authEnabled = false;
    private String authHeader;

    public void postJson(String url, JSONObject body, PluginEventListener callback) {
        // The sender already delivers on the main looper; this wrapper posts the result once more
        // onto the handler given to the constructor, so callback.onEvent runs on that handler's
        // thread.
        JsonRequestSender sender = new JsonRequestSender(this, result -> handler.post(() -> callback.onEvent(result)));
        sender.send(url, body);
    }

    public void setUserAgent(HttpsURLConnection connection) {
        connection.setRequestProperty(
            "User-Agent",
                "TelmerexMobileSdk/V" + userAgentVersion);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Either builds trust managers from the supplied certificates alone or uses default trust, and
     * wraps any failure through JsonUtils.wrapAsBackendError so the constructor only throws
     * ApiException2.
     */
    private void installTrustStore() throws ApiException2 {
        try {
            TlsSocketFactory factory;
            if (this.trustCustomCertificates) {
                KeyStore trustStore = KeyStore.getInstance("BKS");
                // Loading with null creates an empty store; a KeyStore must be loaded before
                // entries can be added to it.
                trustStore.load(null);
                if (this.certificates != null) {
                    for (Certificate x509Certificate : this.certificates) {
                        try {
                            X509Certificate certificate = (X509Certificate) x509Certificate;
                            // Each certificate is stored under its subject DN as alias, so a later
                            // certificate with the same subject replaces an earlier one; entries
                            // that fail the cast or the insert are skipped without being reported.
                            trustStore.setCertificateEntry(certificate.getSubjectDN().getName(), x509Certificate);
                        } catch (Exception e) {
                            // ignore certificate error
                        }
                    }
                }
                String algorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(algorithm);
                trustFactory.init(trustStore);
                // Null key managers and random let the SSLContext use its defaults; only the trust
                // managers come from the store built above.
                factory = new TlsSocketFactory(null, trustFactory.getTrustManagers(), null);
            } else {
                factory = new TlsSocketFactory();
            }
            // This sets the default for every HttpsURLConnection opened later in the process, not
            // only for this transport's requests.
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        } catch (Exception e) {
            throw JsonUtils.wrapAsBackendError(e);
        }
    }

    public HttpsURLConnection openConnection2(String endpoint)  throws ApiException2 {
        try {
            URL url = new URL(endpoint);
            // The cast assumes an https endpoint; the connection is created but not yet connected,
            // so callers can still set the method and headers.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Both timeouts are 60000 ms, one minute each for connecting and for reading.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            return connection;
        } catch (IOException e) {
            // MalformedURLException is also an IOException, so a bad URL lands here as a network
            // problem.
            String msg = String.format("Problem opening URL connection: %s", e.getLocalizedMessage());
            StatusDetail detail = new StatusDetail(ResultCode.HTTP_NETWORK_PROBLEM.getCode(), msg);
            SdkStatus2 status = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_HTTP_ERROR, detail);
            throw new ApiException2(status);
        }
    }

    public void addAuthHeader(HttpsURLConnection connection) {
        if (this.authEnabled) {
            String name = "Authorization";
            String value  = "Basic " + this.authHeader;
            connection.setRequestProperty(name, value);
        }
    }

    public HttpsTransport(Handler handler,
                          String baseUrl,
                          String userName,
                          String password,
                          boolean useCustomTls,
                          Certificate[] trustedCertificates,
                          String sdkVersion) throws ApiException2 {
        // save parameter
        this.handler = handler;
        this.baseUrl = baseUrl;
        this.userAgentVersion = sdkVersion;
        this.trustCustomCertificates = useCustomTls;

        // tls / certificate pinning
        if (trustedCertificates != null) {
            // Copies the array so later changes to the caller's array don't alter the trusted set;
            // null becomes an empty array.
            this.certificates = trustedCertificates.clone();
        } else {
            this.certificates = new Certificate[0];
        }

        // optional basic authentication header
        if (userName != null && !"".equals(userName) && password != null && !"".equals(password)) {
            this.authEnabled = true;
            // e.g. user "a" and password "b" give "a:b", which encodes to "YTpi" and is sent as
            // "Basic YTpi".
            String token = String.format("%s:%s", userName, password);
            byte[] bytes = token.getBytes(StandardCharsets.UTF_8);
            // NO_WRAP keeps the Base64 text on one line, since a line break inside a header value
            // would corrupt the request.
            int mode = Base64.NO_WRAP;
            this.authHeader = Base64.encodeToString(bytes, mode);
        }

        // trust store
        installTrustStore();
    }
}
