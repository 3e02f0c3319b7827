/*
 * Holds the state of one authenticated exchange with a server: a random challenge made at
 * construction, the session key, sync codes, the API version and the parsed body.
 * buildRequestHeaders sends an ID header with the authorization id and encryption version, plus an
 * Auth header whose JSON is encrypted with sessionKey and iv. parseAuthResponse decrypts the
 * reply's Auth header and accepts it only when the server echoes the same challenge. parseBody
 * decrypts the body, passing the decoded challenge where iv goes elsewhere. sessionKey is read by
 * all three, so it must be set before any of them is called.
 */
package com.brivono.fs.trframework;

import android.util.Base64;
import android.util.JsonReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

class ServerAuthSession {
    /**
     * Fixed at 3, so usesEncryption always returns true and the encrypted branches are taken,
     * including the gzip reader in parseBody.
     */
    private final int encryptionVersion = 3;
    private final byte[] iv;
    private final String hardwareInfo;
    private String authorizationId;
    byte[] authorizationIdBytes;
    String syncCode;
    String localSyncCode;
    String clientChallenge;
    private String clientChallengeEcho;
    byte[] sessionKey;
    Object body;
    boolean serverSupportsVersionInfo = false;
    int apiVersion = 0;

    ServerAuthSession(byte[] iv, String hardwareInfo) {
        this.iv = iv;
        this.hardwareInfo = hardwareInfo;
        clientChallenge = generateChallenge();
        // The local sync code starts at "0000" and is what buildAuthJson sends; the server's code
        // is stored in syncCode.
        localSyncCode = "0000";
    }

    final HashMap buildRequestHeaders() {
        // buildIdJson must run first because it refreshes authorizationId from
        // authorizationIdBytes, which buildAuthJson then reads. The ID header carries that JSON as
        // built.
        String idEncrypted = buildIdJson();
        String authJson = buildAuthJson();
        String authEncrypted = CryptoUtil.encryptString(sessionKey, iv, authJson, usesEncryption());
        HashMap headers = new HashMap();
        headers.put("ID", idEncrypted);
        headers.put("Auth", authEncrypted);
        // The client always sends API version 10; this is separate from the apiVersion field read
        // from the response.
        headers.put("apiVersion", String.valueOf(10));
        return headers;
    }

    private boolean isChallengeValid() {
        return (clientChallenge != null) && (clientChallengeEcho != null) && clientChallenge.equals(clientChallengeEcho);
    }

    /**
     * Returns null on success and a TRError otherwise, checked in this order: no Auth header,
     * decryption returning null, no echoed challenge, no SyncCode, then a challenge mismatch. On
     * success apiVersion comes from the ApiVersion response header, or 0 if it is absent or not a
     * number. Any exception becomes an undefined framework error.
     */
    final TRError parseAuthResponse(HttpResponse response) {
        try {
            String authHeader = response.getHeader("Auth");
            if (authHeader != null) {
                String authJson = CryptoUtil.decryptBase64(sessionKey, iv, authHeader, usesEncryption());
                if (authJson != null) {
                    Logger2.log(getClass(), "parseResponse", "Auth Header JSON: " + authJson);
                    JSONObject authJsonObject = new JSONObject(authJson);
                    syncCode = JsonUtil.getString(authJsonObject, "SyncCode");
                    clientChallengeEcho = JsonUtil.getString(authJsonObject, "ClientChallenge");
                    // These three fields are stored before validation, so they keep the server's
                    // values even when the response is rejected.
                    serverSupportsVersionInfo = JsonUtil.getBooleanOrDefault(authJsonObject, "ServerSupportsVersionInfo", false);
                    if (clientChallengeEcho != null) {
                        if (syncCode != null) {
                            if (isChallengeValid()) {
                                String apiVersionName = "ApiVersion";
                                apiVersion = NumberParser2.parseIntOrDefault(response.getHeader(apiVersionName), 0);
                            } else {
                                return TRError.serverError(TRServerErrorCode.TRServerErrorCodeClientChallengeMismatch, response, null);
                            }
                        } else {
                            return TRError.missingHeaderError("Auth.SyncCode", response);
                        }
                    } else {
                        return TRError.missingHeaderError("Auth.ClientChallenge", response);
                    }
                } else {
                    return TRError.serverError(TRServerErrorCode.TRServerErrorCodeDecryptFailed, response, null);
                }
            } else {
                return TRError.missingHeaderError("Auth", response);
            }
        } catch (Exception ex) {
            return new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex);
        }
        return null;
    }

    final boolean usesEncryption() {
        return encryptionVersion > 1;
    }

    private String generateChallenge() {
        return Base64.encodeToString(CryptoUtil.randomBytes(16), Base64.NO_WRAP);
    }

    final TRError parseBody(HttpResponse response, boolean useString) {
        try {
            // When encryption is on, the Base64-decoded client challenge replaces iv for body
            // decryption.
            byte[] challengeBytes = iv;
            if (usesEncryption()) {
                challengeBytes = Base64.decode(clientChallenge, Base64.DEFAULT);
            }
            Object responseBody = response.getBody();
            if (responseBody instanceof byte[]) {
                byte[] responseBytes = (byte[])responseBody;
                // A body that is not a byte array, or is empty, leaves body untouched, and the
                // method still returns null.
                if (responseBytes.length > 0) {
                    byte[] decodedBytes = Base64.decode(responseBytes, Base64.DEFAULT);
                    // With useString the body is decrypted whole and stored as a JSONObject, else
                    // as what parseRaw gives, else as the raw string. Otherwise body becomes a
                    // JsonReader over the decrypted bytes, read through a GZIP stream when
                    // encryption is on.
                    if (useString) {
                        String bodyString = CryptoUtil.decryptToString(sessionKey, challengeBytes, decodedBytes, usesEncryption());
                        body = parseJsonOrRaw(bodyString);
                        if (body == null) {
                            body = bodyString;
                        }
                        Logger2.log(getClass(), "parseBody", "Body JSON: " + bodyString);
                    } else {
                        // The flag passed here is the inverse of usesEncryption, unlike the one
                        // given to decryptToString above.
                        byte[] decryptedBytes = CryptoUtil.decryptMode(sessionKey, challengeBytes, decodedBytes, !usesEncryption());
                        ByteArrayInputStream bais = new ByteArrayInputStream(decryptedBytes);
                        InputStreamReader inputStreamReader;
                        if (usesEncryption()) {
                            inputStreamReader = new InputStreamReader(new GZIPInputStream(new BufferedInputStream(bais)));
                        } else {
                            inputStreamReader = new InputStreamReader(bais);
                        }
                        body = new JsonReader(inputStreamReader);
                    }
                }
            }
        } catch (Exception ex) {
            return new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex);
        }
        return null;
    }

    private Object parseJsonOrRaw(String bodyString) {
        JSONObject object = JsonUtil.parseObject(bodyString);
        if (object == null) {
            return JsonUtil.parseRaw(bodyString);
        }
        return object;
    }

    private String buildIdJson() {
        // When bytes are set, their Base64 text replaces authorizationId; when they are null, the
        // previous authorizationId is kept.
        if (authorizationIdBytes != null) {
            authorizationId = Base64.encodeToString(authorizationIdBytes, Base64.NO_WRAP);
        }
        HashMap map = new HashMap();
        map.put("AuthorizationID", authorizationId);
        map.put("EncryptionVersion", encryptionVersion);
        return JsonUtil.toJson(map);
    }

    private String buildAuthJson() {
        HashMap map = new HashMap();
        map.put("AuthorizationID", authorizationId);
        map.put("SyncCode", localSyncCode);
        map.put("HardwareInfo", hardwareInfo);
        map.put("ClientChallenge", clientChallenge);
        return JsonUtil.toJson(map);
    }
}
