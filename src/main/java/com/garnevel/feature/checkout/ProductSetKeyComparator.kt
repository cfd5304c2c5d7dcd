/*
 * Orders map entries by their integer key, smallest first, and ignores the values.
 */
package com.garnevel.feature.checkout

internal class ProductSetKeyComparator<T> : Comparator<Map.Entry<Int, T>> {
    override fun compare(first: Map.Entry<Int, T>, second: Map.Entry<Int, T>): Int {
        return compareValues(first.key, second.key)
    }
}
