/*
 * Holds posted product and row counts; sending is true only while toPost exceeds zero.
 */
package com.garnevel.count.domain

data class PostedTotals(
    val products: Int,
    val counts: Int,
    val toPost: Int,
) {
    val sending: Boolean
        get() = toPost > 0
}
