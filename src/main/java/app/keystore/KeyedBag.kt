package app.keystore

/**
 * Convenience class for events which carry a single keyed value.
 *
 * @constructor Constructs a `KeyedBag` object with the specified count.
 *
 * @param keyCount Value stored under [keyName].
 */
class KeyedBag(keyCount: Int) : ApiDataBase(EventBase.EndpointPropertyResolver.keyAccessor,
        keyName to keyCount) {

    /**
     * Holds the decoded name of the key used for the event data.
     */
    companion object KeyAccessor {
        private var decodedKeyName: String

        val keyName: String
            get() {return decodedKeyName}

        init {
            decodedKeyName = StringDecoder.decodeText("", (CharKeyProvider.key() xor 0xe2ad92b4.toInt()).toChar(), (CharKeyOne.key() xor 0xb6197161.toInt()).toChar())
            decodedKeyName = StringDecoder.decode("", (XorKeyC.key() xor 0xc160dc04.toInt()).toChar(), (XorKeyC.key() xor 0xc160dca6.toInt()).toChar(), (CharKeyOne.key() xor 0xb6197160.toInt()).toChar())
        }

    }
}
