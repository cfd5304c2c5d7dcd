/*
 * Names a window whose from and to bounds are kept as unparsed strings.
 */
package com.garnevel.core.liteonline.delivery

data class PeakWindow(
    val name: String,
    val from: String,
    val to: String,
)
