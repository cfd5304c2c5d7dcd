/*
 * Each value is a packed ARGB literal whose leading 0xFF byte makes the colour fully opaque.
 */
package com.garnevel.retail.lite.host

import androidx.compose.ui.graphics.Color

// Fixed colours of the move-in screens.
internal object MoveInk {
    val Page = Color(0xFFFFF4F2)
    val Primary = Color(0xFFA83630)
    val PrimaryDark = Color(0xFF8F3831)
    val Tint = Color(0xFFFED9D4)
    val Line = Color(0xFFEADCD9)
    val Ink = Color(0xFF141A24)
    val Muted = Color(0xFF56606F)
    /**
     * The four values below form two prefix pairs, each with one Ground and one Ink colour.
     */
    val TagGround = Color(0xFFDDF3E4)
    val TagInk = Color(0xFF0D4A24)
    val KdGround = Color(0xFFFDE3DC)
    val KdInk = Color(0xFFA82512)
}
