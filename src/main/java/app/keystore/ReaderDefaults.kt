/*
 * A PropertyBag for the READER entry whose only default maps the title key to 1.
 */
package app.keystore

class ReaderDefaults : PropertyBag(ErrorCodeBase.Defaults.READER) {

    override fun getDefaults(): Map<String, Number> = mapOf(TITLE to 1)

    companion object {
        private var TITLE: String = u3adu3adu3adu3adu3ccu3adu3ad.ЅЅЅЅ040504050405(
            "",
            (u3d1u3d1u3d1u3acu3d1u3d1u3d1.ѻѻ047Bѻ047Bѻ047B() xor 0x478fad8a).toChar(),
            (u3d1u3d1u3d1u3acu3d1u3d1u3d1.ѻѻ047Bѻ047Bѻ047B() xor 0x478fad1e).toChar()
        )

        // This runs after the initializer above, so getTitle and getDefaults see the value set
        // here.
        init {
            TITLE = u3adu3adu3adu3adu3ccu3adu3ad.ЅЅЅЅ040504050405(
                "",
                (u3d1u3acu3acu3d1u3d1u3d1u3d1.ѻ047Bѻ047B047Bѻ047B() xor 0xb6197131.toInt()).toChar(),
                (u3d1u3acu3acu3d1u3d1u3d1u3d1.ѻ047Bѻ047B047Bѻ047B() xor 0xb6197162.toInt()).toChar()
            )
        }

        fun getTitle(): String = TITLE
    }
}
