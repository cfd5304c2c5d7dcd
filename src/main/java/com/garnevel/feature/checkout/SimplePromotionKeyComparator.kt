/*
 * Orders map entries by integer key, smallest first, without looking at the values.
 */
package com.garnevel.feature.checkout

internal class SimplePromotionKeyComparator<T> : Comparator<Map.Entry<Int, T>> {
    override fun compare(first: Map.Entry<Int, T>, second: Map.Entry<Int, T>): Int {
        return compareValues(first.key, second.key)
    }
}
