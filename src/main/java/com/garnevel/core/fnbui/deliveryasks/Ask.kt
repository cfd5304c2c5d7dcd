/*
 * Fixed ARGB colours for the delivery-ask popup; every entry is fully opaque except Scrim.
 */
package com.garnevel.core.fnbui.deliveryasks

import androidx.compose.ui.graphics.Color

// The palette shared by the ask popups.
internal object Ask {
    val Blue = Color(0xFF1F5FD1)
    val BlueTint = Color(0xFFDCE7FB)
    val BlueInk = Color(0xFF123A80)
    /**
     * Alpha 0xCC leaves the full-screen backdrop partly see-through, so the counter stays dimly
     * visible behind the popup.
     */
    val Scrim = Color(0xCC3A4350)
    val Ink = Color(0xFF141A24)
    val Muted = Color(0xFF56606F)
    val Line = Color(0xFFE3E7ED)
    val Card = Color(0xFFF6F8FA)
    val Grey = Color(0xFFEDF0F3)
    val Ok = Color(0xFF2E9E6A)
    val OkTint = Color(0xFFDDF3E4)
    val Amber = Color(0xFFE08A00)
    val Error = Color(0xFFC62828)
}
