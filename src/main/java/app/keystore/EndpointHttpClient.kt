/*
 * Sends HTTP requests through one OkHttp client and returns each status code and body text as an
 * HttpResponse. The CertificateStore methods all lead into performRequest, which logs via
 * logRequest, builds the call with buildCall (headers, optional body, and either a bearer or
 * URL-credential authorization header), runs it synchronously on the calling thread and passes the
 * response to parseResponse. The client, its cookie jar, TLS policy and optional certificate pins
 * are set once at construction and shared by every request made through the instance. Any
 * exception on that path reaches the caller as a BleException.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.bouncycastle.util.encoders.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * HTTP client for Mobile Keys Endpoint API communication.
 */
open class EndpointHttpClient @JvmOverloads constructor(
    pinning: List<Environment>? = null,
    connectTimeout: Int = DEFAULT_CONNECT_TIMEOUT,
    readTimeout: Int = DEFAULT_READ_TIMEOUT,
    writeTimeout: Int = DEFAULT_WRITE_TIMEOUT,
    enablePlainText: Boolean = false
) : CertificateStore {
    private val logger: Logger = LoggerFactory.getLogger(EndpointHttpClient::class.java)!!

    /** Keeps the cookies received from the server per host. */
    private val cookieJar = object : CookieJar {
        // Keyed by host name only, so cookies are shared across ports and paths of the same host.
        private val cookieStore = HashMap<String, List<Cookie>>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Replaces the host's whole list, so cookies from an earlier response are dropped
            // rather than merged.
            cookieStore[url.host()] = cookies
        }

        // A host with no stored cookies gets a new empty list, never null.
        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            cookieStore[url.host()] ?: ArrayList()
    }

    /**
     * Restricted to OkHttp's MODERN_TLS spec, which has no cleartext entry.
     */
    private val securePolicy = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
        .build()

    /**
     * Timeouts are taken as milliseconds, so with the defaults a call waits up to 6000 ms to
     * connect, 15000 ms between reads and 5000 ms between writes.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
        .writeTimeout(writeTimeout.toLong(), TimeUnit.MILLISECONDS)
        .apply {
            followRedirects(true)
            // Lets redirects switch between https and http.
            followSslRedirects(true)
            // OkHttp may silently retry a request after some connectivity failures, so the server
            // can receive it more than once.
            retryOnConnectionFailure(true)
            cookieJar(this@EndpointHttpClient.cookieJar)
        }
        .apply {
            if (!enablePlainText) {
                connectionSpecs(listOf(securePolicy))
            }
        }
        .apply {
            // Pinning applies only when a list is given; each Environment adds a pin for its host,
            // and a host may collect several pins.
            if (pinning != null) {
                val pinner = CertificatePinner.Builder()
                for (cert in pinning) {
                    pinner.add(cert.host(), cert.publicKey())
                }
                certificatePinner(pinner.build())
            }
        }
        .build()

    /**
     * Chooses the body and the authorization header from the method, the body text and the URL,
     * then wraps the request in a call that has not yet been executed.
     */
    private fun buildCall(
        httpMethod: CertificateStore.HttpMethod,
        url: URL,
        bodyContentType: String,
        bodyText: String?,
        bearerToken: String?
    ): Call {
        val request = Request.Builder()
            .url(url)
            .addHeader(
                "Content-Type" + EncodedStrings.decodePair(
                    "",
                    (StringKeyC160.value() xor 0xc160dc80.toInt()).toChar(),
                    (StringKey478F.value() xor 0x478fad1f).toChar()
                ),
                bodyContentType
            )
            .addHeader(
                "Accept" + EncodedStrings.decodePair(
                    "",
                    (StringKeyB619.value() xor 0xb6197148.toInt()).toChar(),
                    (StringKeyE2AD.value() xor 0xe2ad92d0.toInt()).toChar()
                ),
                bodyContentType
            )
            .method(
                httpMethod.name,
                if (httpMethod == CertificateStore.HttpMethod.GET || bodyText == null) {
                    // GET requests and null body text carry no request body.
                    null
                } else {
                    // Non-empty body text sent with the one content type this check compares
                    // against uses DEFAULT_MEDIA_TYPE; empty text or any other content type is
                    // parsed from bodyContentType as given.
                    RequestBody.create(
                        if (bodyText.isEmpty() || bodyContentType != "application/json" + EncodedStrings.decodeTriple(
                                "",
                                (StringKeyB619.value() xor 0xb619717e.toInt()).toChar(),
                                (StringKeyB619.value() xor 0xb619714b.toInt()).toChar(),
                                (StringKey478F.value() xor 0x478fad1e).toChar()
                            )
                        ) {
                            MediaType.parse(bodyContentType)
                        } else {
                            DEFAULT_MEDIA_TYPE
                        },
                        bodyText
                    )
                }
            )
            .apply {
                // A bearer token takes precedence: URL user info is only used when no token is
                // passed.
                when {
                    bearerToken != null -> {
                        addHeader(
                            "Authorization" + EncodedStrings.decodePair(
                                "",
                                (StringKeyE2AD.value() xor 0xe2ad92fc.toInt()).toChar(),
                                (StringKey478F.value() xor 0x478fad16).toChar()
                            ),
                            bearerToken
                        )
                    }
                    url.userInfo != null -> {
                        // The user info is Base64-encoded from its UTF-8 bytes and appended to a
                        // fixed prefix; for example user info "a:b" encodes to "YTpi".
                        val credentials = EncodedStrings.decodePair(
                            "",
                            (StringKeyE2AD.value() xor 0xe2ad9219.toInt()).toChar(),
                            (StringKey478F.value() xor 0x478fad19).toChar()
                        ) + String(Base64.encode(url.userInfo.toByteArray(CHARSET)), CHARSET)
                        addHeader(
                            EncodedStrings.decodePair(
                                "",
                                (StringKeyC160.value() xor 0xc160dcee.toInt()).toChar(),
                                (StringKeyC160.value() xor 0xc160dc9d.toInt()).toChar()
                            ),
                            credentials
                        )
                    }
                }
            }
            .build()

        // Uses the shared client, so the cookies, TLS policy and pins set above apply to this
        // call.
        return client.newCall(request)
    }

    private fun logResponse(url: URL, statusCode: Int, responseBody: String?) {
        // Builds the log arguments; no log output is written.
        if (HttpResponse.isSuccessCode(statusCode)) {
            val logArgs = arrayOf<Any?>(statusCode, url.toString(), responseBody)
            return
        }
        val logArgs = arrayOf<Any?>(url.toString(), statusCode, responseBody)
    }

    /**
     * Strips the access token and push id from the body's nested JSON object.
     * Returns null if the body cannot be parsed as a JSON object.
     */
    private fun redactSensitiveFields(body: String?): String? {
        // Null stays null; a body that mentions neither key is returned unchanged without parsing.
        if (body == null) return body

        val accessTokenKey = EndpointApiProperty.ACCESS_TOKEN.toString()
        val pushIdKey = EndpointApiProperty.PUSH_ID.toString()
        // The check is a case-insensitive substring match on the whole text, so a key appearing
        // inside a value also triggers parsing.
        val hasToken = body.contains(accessTokenKey, ignoreCase = true)
        val hasPushId = body.contains(pushIdKey, ignoreCase = true)

        if (!hasPushId && !hasToken) return body

        return try {
            // Throws for malformed JSON or a top-level array or primitive, which the catch turns
            // into null.
            val root = Gson().fromJson(body, JsonElement::class.java).asJsonObject
            // Only this nested object is cleaned; keys at the top level stay as they are. If the
            // member is missing, the root is re-serialized unchanged; if it is not an object,
            // asJsonObject throws and the result is null.
            val descriptor = root.get(
                "properties" + EncodedStrings.decodePair(
                    "",
                    (StringKey478F.value() xor 0x478fadec).toChar(),
                    (StringKeyE2AD.value() xor 0xe2ad92d5.toInt()).toChar()
                )
            )?.asJsonObject
            removeSensitiveKeys(descriptor)
            root.toString()
        } catch (e: Exception) {
            // Any parse or structure failure yields null rather than the unredacted body.
            null
        }
    }

    /**
     * Removes exact, case-sensitive key matches; a null node is ignored.
     */
    private fun removeSensitiveKeys(node: JsonObject?) {
        node?.let {
            it.remove(EndpointApiProperty.ACCESS_TOKEN.toString())
            it.remove(EndpointApiProperty.PUSH_ID.toString())
        }
    }

    @Throws(IOException::class, BleException::class)
    private fun parseResponse(response: Response, url: URL): HttpResponse {
        val code = response.code()
        // Reads and consumes the entire body as text; a response with no body gives null.
        val body = response.body()?.string()

        logResponse(url, code, body)

        // Only status 503 raises an error here; every other code, including other 4xx and 5xx
        // codes, is returned to the caller as an HttpResponse.
        if (code == 503) {
            throw BleException(
                EncodedStrings.decodePair(
                    "",
                    (StringKeyC160.value() xor 0xc160dcd0.toInt()).toChar(),
                    (StringKey478F.value() xor 0x478fad19).toChar()
                )
            )
        }

        return HttpResponse(code, body)
    }

    private fun logRequest(url: String, body: String?, httpMethod: CertificateStore.HttpMethod) {
        // Builds the log arguments; no log output is written.
        val logArgs = arrayOf(httpMethod.name, url, redactSensitiveFields(body))
    }

    // region CertificateStore interface

    @Throws(BleException::class)
    override fun executeRequest(
        url: String,
        body: String?,
        httpMethod: CertificateStore.HttpMethod,
        bearerToken: String?
    ): HttpResponse = performRequest(
        url,
        "application/json" + EncodedStrings.decodePair(
            "",
            (StringKeyC160.value() xor 0xc160dc75.toInt()).toChar(),
            (StringKeyB619.value() xor 0xb6197161.toInt()).toChar()
        ),
        body,
        httpMethod,
        bearerToken
    )

    /**
     * No request is sent here; each call of the returned function sends a new request through
     * executeWithBody, and the BleException is thrown from that call.
     */
    @Throws(BleException::class)
    override fun executeDeferred(
        url: String,
        httpMethod: CertificateStore.HttpMethod,
        bearerToken: String?
    ): () -> HttpResponse = {
        executeWithBody(url, httpMethod, bearerToken)
    }

    /**
     * Passes null body text, so buildCall attaches no request body whatever the method.
     */
    @Throws(BleException::class)
    override fun executeWithBody(
        url: String,
        httpMethod: CertificateStore.HttpMethod,
        bearerToken: String?
    ): HttpResponse = performRequest(
        url,
        "application/json" + EncodedStrings.decodePair(
            "",
            (StringKeyE2AD.value() xor 0xe2ad9233.toInt()).toChar(),
            (StringKey478F.value() xor 0x478fad1e).toChar()
        ),
        null,
        httpMethod,
        bearerToken
    )

    /**
     * The body is logged before the URL is parsed, so an invalid URL still reaches logRequest.
     */
    @Throws(BleException::class)
    override fun performRequest(
        url: String,
        bodyContentType: String,
        bodyText: String?,
        httpMethod: CertificateStore.HttpMethod,
        bearerToken: String?
    ): HttpResponse {
        logRequest(url, bodyText, httpMethod)

        return try {
            // A malformed URL throws here and is wrapped below like any other failure.
            val parsedUrl = URL(url)
            val call = buildCall(httpMethod, parsedUrl, bodyContentType, bodyText, bearerToken)
            val response = call.execute()
            parseResponse(response, parsedUrl)
        } catch (ex: Exception) {
            // Also wraps the BleException raised for status 503, so that exception arrives as the
            // cause of a new BleException with the same message.
            throw BleException(ex.message, ex)
        }
    }

    // endregion

    companion object {
        /** HTTP write timeout in milliseconds. */
        const val DEFAULT_WRITE_TIMEOUT = 5000

        /** HTTP connect timeout in milliseconds. */
        const val DEFAULT_CONNECT_TIMEOUT = 6000

        /** HTTP read timeout in milliseconds. */
        const val DEFAULT_READ_TIMEOUT = 15000

        /**
         * Exposed to Java callers as a plain static field instead of a getter.
         */
        @JvmField
        val SHARED_TEXT = EncodedStrings.decodeTriple(
            "",
            (StringKeyE2AD.value() xor 0xe2ad92c6.toInt()).toChar(),
            (StringKeyC160.value() xor 0xc160dc37.toInt()).toChar(),
            (StringKey478F.value() xor 0x478fad1d).toChar()
        )

        /** The charset used internally in this class. */
        private val CHARSET = Charset.forName(
            "UTF-8" + EncodedStrings.decodeTriple(
                "",
                (StringKeyB619.value() xor 0xb6197179.toInt()).toChar(),
                (StringKeyB619.value() xor 0xb619715e.toInt()).toChar(),
                (StringKeyB619.value() xor 0xb6197164.toInt()).toChar()
            )
        )

        /** The {@link MediaType} used for non-empty bodies sent with the matching content type. */
        private val DEFAULT_MEDIA_TYPE = MediaType.parse(
            "application/json; charset=utf-8" + EncodedStrings.decodePair(
                "",
                (StringKeyE2AD.value() xor 0xe2ad9252.toInt()).toChar(),
                (StringKeyB619.value() xor 0xb6197166.toInt()).toChar()
            )
        )
    }

}
