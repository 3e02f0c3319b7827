package app.keystore

/**
 * [EventBase] implementation whose defaults map [keyName] to -1.
 */
class Defaults :
        ApiDataBase(EventBase.EndpointPropertyResolver.defaultAccessor) {


    /**
     * The default event data.
     */
    override fun getDefaults(): Map<String, Number> = mapOf(keyName to -1)


    /**
     * Holds the decoded name of the key used in the defaults.
     */
    companion object Accessor {
        private var decodedKeyName: String

        /**
         * Retrieves the name of the key contained in the defaults.
         */
        val keyName: String
            get() {return decodedKeyName}

        init {
            decodedKeyName = StringDecoder.decodeText("", (CharKeyOne.key() xor 0xb61971e6.toInt()).toChar(), (CharKeyProvider.key() xor 0xe2ad92d8.toInt()).toChar())
            decodedKeyName = StringDecoder.decode("", (CharKeyProvider.key() xor 0xe2ad925e.toInt()).toChar(), (XorKeyC.key() xor 0xc160dc3a.toInt()).toChar(), (XorKeyD.key() xor 0x478fad1c).toChar())
        }
    }
}
