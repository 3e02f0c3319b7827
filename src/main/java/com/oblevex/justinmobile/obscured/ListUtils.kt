/*
 * Small list helpers: an empty ArrayList factory, a vararg builder that presizes with headroom,
 * and a comparison that ignores order and duplicates.
 */
package com.oblevex.justinmobile.obscured

import java.util.Collections

object ListUtils
{

    @JvmOverloads
    fun <E> newArrayList(): ArrayList<E> {
        return ArrayList()
    }

    @SafeVarargs
    fun <E> listOf(vararg elements: E): ArrayList<E> {
        // Capacity adds about 10% plus 5 slack; for example, 10 elements give 10*110/100+5 = 16.
        val size = elements.size * 110 / 100 + 5
        val list = ArrayList<E>(size)
        Collections.addAll(list, *elements)
        return list
    }

    fun <E> hasSameElements(l1: List<E>?, l2: List<E>?): Boolean {
        // Comparing as sets ignores order and repeats, so [1,1,2] matches [2,1].
        val s1 = HashSet<E>(l1)
        val s2 = HashSet<E>(l2)
        return s1 == s2
    }

}
