package app.keystore

/** Describes the connection a reader session runs over, for failure reports. */
interface ResponseTransformer {
    fun getDefaultMessage(): String
}
