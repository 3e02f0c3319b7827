/*
 * Sorts RankedItem values by rank, highest first. Any other type fails the cast.
 */
package app.keystore

class RankComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as RankedItem).info.rank, (a as RankedItem).info.rank)
    }
}
