/*
 * Generic array helpers. The concat, prepend and append functions each build a new, larger array
 * with Arrays.copyOf and leave their inputs untouched. The rotate function instead shifts elements
 * by one place inside the given array and returns that same array.
 */
package com.oblevex.justinmobile.obscured

import java.util.Arrays

object ArrayUtils2 {
    enum class Direction {
        LEFT, RIGHT
    }

    @JvmStatic
    fun <T> concat(first: Array<T>, second: Array<T>): Array<T> {
        val result = Arrays.copyOf(first, first.size + second.size)
        System.arraycopy(second, 0, result, first.size, second.size)
        return result
    }

    @JvmStatic
    fun <T> prepend(first: T, second: Array<T>): Array<T> {
        // The copy first places second at index 0 onward, then arraycopy shifts it to index 1
        // onward, and slot 0 is overwritten with first.
        val res = Arrays.copyOf(second, second.size + 1)
        System.arraycopy(second, 0, res, 1, second.size)
        res[0] = first
        return res
    }

    @JvmStatic
    fun <T> append(first: Array<T>, second: T): Array<T> {
        val res = Arrays.copyOf(first, first.size + 1)
        res[res.size - 1] = second
        return res
    }

    @JvmStatic
    fun <T> rotate(arr: Array<T>, direction: Direction): Array<T>? {
        // An empty array gives null and a single element comes back unchanged. Example: [a, b, c]
        // rotated LEFT becomes [b, c, a], and rotated RIGHT becomes [c, a, b].
        return if (arr.isEmpty()) {
            null
        } else if (arr.size == 1) {
            arr
        } else {
            if (direction === Direction.LEFT) {
                return rotateLeft(arr)
            }
            return rotateRight(arr)
        }
    }

    private fun <T> rotateRight(arr: Array<T>): Array<T> {
        val tmp: T = arr[arr.size - 1]
        System.arraycopy(arr, 0, arr, 1, arr.size - 1)
        arr[0] = tmp
        return arr
    }

    private fun <T> rotateLeft(arr: Array<T>): Array<T> {
        val tmp: T = arr[0]
        System.arraycopy(arr, 1, arr, 0, arr.size - 1)
        arr[arr.size - 1] = tmp
        return arr
    }
}
