package com.garnevel.core.liteui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Lite UI typography and color tokens.
 */
object LiteType {
    /** Page heading. */
    val h1 = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.28).sp, lineHeight = 33.sp)

    /** Subheading under an H1. */
    val sub = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)

    /** Card / row title. */
    val rowTitle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 20.sp)

    /** Card / row subheading. */
    val rowSub = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)

    /** Button label. */
    val button = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)

    /** Quiet button label. */
    val quiet = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)

    /** Chip label. */
    val chip = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)

    /** Small inline tag / badge text. */
    val tag = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)

    /** Stage label. */
    val stage = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)

    /** Tile label. */
    val tile = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)

    /** Monospace text such as codes. */
    val mono = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace)

    /** Input field text. */
    val field = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold)

    // ── Palette ──
    val sub2 = Color(0xFF4A5566)
    /**
     * Colours are packed as 0xAARRGGBB, and the leading FF makes every one fully opaque. For
     * 0xFF56606F that is alpha 0xFF, red 0x56, green 0x60, blue 0x6F.
     */
    val muted = Color(0xFF56606F)
    val faint = Color(0xFF8792A2)
    val off = Color(0xFFC9CFD8)
    val rowLine = Color(0xFFEEF0F3)
    // Semantic tint / ink pairs.
    val okBg = Color(0xFFDDF3E4);    val okInk = Color(0xFF0D4A24)
    val warnBg = Color(0xFFFFF1D6);  val warnInk = Color(0xFF7A4B00)
    val kdBg = Color(0xFFFDE3DC);    val kdInk = Color(0xFFA82512)
    /**
     * kd is a separate value from kdInk, not an alias, so changing one leaves the other as it is.
     */
    val kd = Color(0xFFD1361F)

    // Accents.
    val rider = Color(0xFF191919)
    val green = Color(0xFF2E9E6A)
    val amber = Color(0xFFF2A93B)
}
