/*
 * Supplies the KhaiD font family, a Material typography that uses it, and the platform typefaces
 * behind each weight. typography copies a base ramp and swaps in the KhaiD family only where a
 * style names none or the default. Compose asks the loader for each font, and the loader calls
 * typeface. typeface snaps the weight to 400, 600 or 700 and serves it from a shared concurrent
 * cache, building it on a miss. On API 29 and above the build pairs DM Sans with a Plex Thai
 * fallback; below that, Plex Thai is loaded alone.
 */
package com.garnevel.core.designsystem.type

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.os.Build
import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.res.ResourcesCompat
import com.garnevel.core.designsystem.R
import java.util.concurrent.ConcurrentHashMap

object KhaiDType {
    /**
     * One font per weight step that typeface snaps to, so each entry resolves to a distinct cached
     * typeface.
     */
    val fontFamily: FontFamily =
        FontFamily(
            listOf(FontWeight.Normal, FontWeight.SemiBold, FontWeight.Bold).map(
                ::KhaiDFont,
            ),
        )

    fun typography(base: Typography = Typography()): Typography =
        base.copy(
            displayLarge = base.displayLarge.khaiD(),
            displayMedium = base.displayMedium.khaiD(),
            displaySmall = base.displaySmall.khaiD(),
            headlineLarge = base.headlineLarge.khaiD(),
            headlineMedium = base.headlineMedium.khaiD(),
            headlineSmall = base.headlineSmall.khaiD(),
            titleLarge = base.titleLarge.khaiD(),
            titleMedium = base.titleMedium.khaiD(),
            titleSmall = base.titleSmall.khaiD(),
            bodyLarge = base.bodyLarge.khaiD(),
            bodyMedium = base.bodyMedium.khaiD(),
            bodySmall = base.bodySmall.khaiD(),
            labelLarge = base.labelLarge.khaiD(),
            labelMedium = base.labelMedium.khaiD(),
            labelSmall = base.labelSmall.khaiD(),
        )

    /**
     * A style with an explicit non-default family keeps it, so a caller's own family survives the
     * copy.
     */
    private fun TextStyle.khaiD(): TextStyle =
        if (fontFamily == null || fontFamily == FontFamily.Default) {
            copy(fontFamily = KhaiDType.fontFamily)
        } else {
            this
        }

    private val cache = ConcurrentHashMap<Int, Typeface>()

    /**
     * Snaps the request to KhaiD's weight ladder (400, 600, 700) and caches one typeface per
     * step. On API 29+ DM Sans is the primary font with Plex Thai as its custom fallback;
     * older versions get Plex Thai alone.
     */
    internal fun typeface(
        context: Context,
        weight: Int,
    ): Typeface? {
        // Snaps to the nearest step at or below, with a floor of 400: 650 gives 600, 300 gives
        // 400, 900 gives 700.
        val w = when {
            weight >= 700 -> 700
            weight >= 600 -> 600
            else -> 400
        }
        cache[w]?.let { return it }
        val resources = context.resources
        val built =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                withFallback(resources, w)
            } else {
                // A failed resource load returns null without caching anything, so the next call
                // for that weight tries again.
                plexOnly(context, w) ?: return null
            }
        // A racing double-build resolves to one surviving instance.
        return cache.putIfAbsent(w, built) ?: built
    }

    private fun plexRes(w: Int) =
        when (w) {
            700 -> R.font.khaid_plex_thai_bold
            600 -> R.font.khaid_plex_thai_semibold
            else -> R.font.khaid_plex_thai_regular
        }

    private fun plexOnly(
        context: Context,
        w: Int,
    ): Typeface? = ResourcesCompat.getFont(context, plexRes(w))

    private fun withFallback(
        resources: Resources,
        w: Int,
    ): Typeface {
        // The 'wght' axis is set to the snapped step so a variable DM Sans draws at that weight
        // rather than its default.
        val dm =
            Font.Builder(resources, R.font.khaid_dm_sans)
                .setWeight(w)
                .setFontVariationSettings("'wght' $w")
                .build()
        val plex = Font.Builder(resources, plexRes(w)).setWeight(w).build()
        val main = android.graphics.fonts.FontFamily.Builder(dm).build()
        val fallback = android.graphics.fonts.FontFamily.Builder(plex).build()
        return Typeface
            .CustomFallbackBuilder(main)
            .addCustomFallback(fallback)
            .setStyle(android.graphics.fonts.FontStyle(w, 0))
            .build()
    }
}
