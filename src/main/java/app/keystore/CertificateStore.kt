package app.keystore

/** HTTP access to the Mobile Keys endpoint server (with certificate pinning where configured). */
interface CertificateStore {
    @Throws(BleException::class)
    fun executeRequest(url: String, body: String?, httpMethod: HttpMethod, bearerToken: String?): HttpResponse

    @Throws(BleException::class)
    fun executeDeferred(url: String, httpMethod: HttpMethod, bearerToken: String?): () -> HttpResponse

    @Throws(BleException::class)
    fun executeWithBody(url: String, httpMethod: HttpMethod, bearerToken: String?): HttpResponse

    @Throws(BleException::class)
    fun performRequest(url: String, bodyContentType: String, bodyText: String?, httpMethod: HttpMethod, bearerToken: String?): HttpResponse

    /** Sends a JSON body to a URL with a bearer token. */
    @Throws(BleException::class)
    fun send(url: String, body: String?, httpMethod: HttpMethod, bearerToken: String?): HttpResponse =
        executeRequest(url, body, httpMethod, bearerToken)

    enum class HttpMethod {
        GET,
        POST,
        PUT
    }
}
