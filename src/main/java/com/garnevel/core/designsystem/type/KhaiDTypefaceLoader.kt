/*
 * Passes Compose font loading to KhaiDType.typeface, using the font's numeric weight.
 */
package com.garnevel.core.designsystem.type

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.AndroidFont

internal object KhaiDTypefaceLoader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(
        context: Context,
        font: AndroidFont,
    ): Typeface? {
        return KhaiDType.typeface(context, font.weight.weight)
    }

    /**
     * Async loading runs the blocking load directly in the calling coroutine.
     */
    override suspend fun awaitLoad(
        context: Context,
        font: AndroidFont,
    ): Typeface? = loadBlocking(context, font)
}
