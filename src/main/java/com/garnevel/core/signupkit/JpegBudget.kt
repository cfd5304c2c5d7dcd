/*
 * Holds one image's JPEG limits (edge sizes, byte cap, quality ladder, two flags) and checks them
 * on construction.
 */
package com.garnevel.core.signupkit

/** Size + quality ladder for one image. */
data class JpegBudget(
    val edges: List<Int>,
    val maxBytes: Int,
    val qualities: List<Int> = listOf(85, 75, 65),
    val keepLastAttempt: Boolean = false,
    val decodeRgb565: Boolean = false) {
    /**
     * Throws IllegalArgumentException on empty or non-positive edges, empty qualities, any quality
     * outside 0..100, or maxBytes of zero or below.
     */
    init { require(edges.isNotEmpty() && edges.all { it > 0 }); require(qualities.isNotEmpty() && qualities.all { it in 0..100 }); require(maxBytes > 0) }
}
