/*
 * Wraps Android font-building constructors in static methods: a custom-fallback Typeface builder
 * from a FontFamily, a Font builder from a resource id, a FontFamily builder from one Font, and a
 * FontStyle from a weight and slant.
 */
package com.garnevel.core.litehost

import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle

object LiteHostExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(fontFamily: FontFamily): Typeface.CustomFallbackBuilder {
        return Typeface.CustomFallbackBuilder(fontFamily)
    }

    @JvmStatic
    fun m(resources: Resources, resId: Int): Font.Builder {
        return Font.Builder(resources, resId)
    }

    @JvmStatic
    fun m(font: Font): FontFamily.Builder {
        return FontFamily.Builder(font)
    }

    @JvmStatic
    fun m(weight: Int, slant: Int): FontStyle {
        return FontStyle(weight, slant)
    }

    @JvmStatic
    fun m() {}

    @JvmStatic
    fun `m$1`() {}
}
