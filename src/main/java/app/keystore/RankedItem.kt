package app.keystore

/** An item ordered by its rank (higher first). */
interface RankedItem {
    val info: Info

    interface Info {
        val rank: Int
    }
}
