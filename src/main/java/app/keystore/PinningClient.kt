/*
 * Configures an EndpointHttpClient with a list of environments. The list is the shared defaults,
 * the defaults with explicit connect, read and write timeouts, or one environment given by the
 * caller. The companion builds the default list and a default label once, when the class is
 * initialised, the label from key, salt and seed sources.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.tsm.Environment
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PinningClient : EndpointHttpClient {
    private val logger: Logger = LoggerFactory.getLogger(PinningClient::class.java)!!
    constructor() : super(DEFAULT_ENVIRONMENTS)
    constructor(connectTimeout: Int, readTimeout: Int, writeTimeout: Int) : super(
        DEFAULT_ENVIRONMENTS, connectTimeout, readTimeout, writeTimeout, false
    )
    /**
     * Limits the client to this single environment instead of the default list.
     */
    constructor(pinning: Environment) : super(listOf(pinning)) {
        // Pinning details are collected but not logged.
        val pinningDetails = arrayOf<Any?>(pinning.displayName(), pinning.url(), pinning.publicKey())
    }
    companion object {
        @JvmField
        val DEFAULT_ENVIRONMENTS: List<Environment> = Constants.environments()

        @JvmField
        val DEFAULT_LABEL: String = ObfuscatedStrings.decode(
            "",
            (StringKeySource.key() xor 0x478fada6).toChar(),
            (StringSaltSource.salt() xor 0xc160dc91.toInt()).toChar(),
            (StringSeedSource.seed() xor 0xb6197161.toInt()).toChar()
        )
    }
}
