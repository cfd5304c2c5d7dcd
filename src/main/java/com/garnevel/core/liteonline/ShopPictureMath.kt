package com.garnevel.core.liteonline

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pure picture maths: dimension maths, the pan/zoom frame and the initials fallback, all on
 * plain integers and floats, so the frame shown and the crop made use the same numbers.
 */
object ShopPictureMath {

    /** Longest edge of the compressed picture. */
    const val MAX_EDGE = 1600

    /** Logo edge. */
    const val LOGO_EDGE = 1024

    /** WebP quality (0..100). */
    const val QUALITY = 80

    /** The pinch-zoom floor. */
    const val MIN_ZOOM = 0.6f

    /** The pinch-zoom ceiling. */
    const val MAX_ZOOM = 4f

    /**
     * The integer size a `w × h` picture is scaled to so the longest edge is at most [maxEdge].
     * Never upscales; a non-positive input gives `0 to 0`, otherwise no dimension drops below 1.
     */
    fun shrinkSize(w: Int, h: Int, maxEdge: Int = MAX_EDGE): Pair<Int, Int> {
        if (w <= 0 || h <= 0) return 0 to 0
        val longest = maxOf(w, h)
        if (longest <= maxEdge) return w to h
        val scale = maxEdge.toDouble() / longest
        return maxOf(1, (w * scale).roundToInt()) to maxOf(1, (h * scale).roundToInt())
    }

    /**
     * The largest power-of-two `inSampleSize` whose decode still keeps the longest edge at least
     * [maxEdge]. Always `≥ 1`.
     */
    fun sampleSize(w: Int, h: Int, maxEdge: Int = MAX_EDGE): Int {
        var sample = 1
        while (max(w, h) / (sample * 2) >= maxEdge) sample *= 2
        return sample
    }

    /**
     * The largest centred square inside a `w × h` picture, as `(left, top, side)` in pixels.
     */
    fun centreSquare(w: Int, h: Int): Triple<Int, Int, Int> {
        val side = min(w, h)
        return Triple((w - side) / 2, (h - side) / 2, side)
    }

    /**
     * Where the picture lands inside the crop frame, as `[left, top, width, height]` fractions of
     * it (right = left + width, bottom = top + height).
     *
     * At zoom 1 the short side of the picture fills the frame and the long side overhangs. [zoom]
     * scales that size, clamped to [MIN_ZOOM]..[MAX_ZOOM]; [panX]/[panY] are fractions of the
     * frame side, clamped by [clampPan].
     */
    fun imageRect(w: Int, h: Int, zoom: Float, panX: Float, panY: Float): FloatArray {
        if (w <= 0 || h <= 0) return floatArrayOf(0f, 0f, 1f, 1f)
        val cover = max(1f / w, 1f / h)
        val scale = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        val cw = w * cover * scale
        val ch = h * cover * scale
        val (px, py) = clampPan(w, h, scale, panX, panY)
        return floatArrayOf(0.5f - cw / 2f + px, 0.5f - ch / 2f + py, cw, ch)
    }

    /**
     * Limits each pan to half the difference between the picture and frame size on that axis:
     * at zoom 1 a square source has no travel and the pan is pinned to the centre.
     */
    fun clampPan(w: Int, h: Int, zoom: Float, panX: Float, panY: Float): Pair<Float, Float> {
        if (w <= 0 || h <= 0) return 0f to 0f
        val cover = max(1f / w, 1f / h)
        val scale = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        val limitX = abs(w * cover * scale - 1f) / 2f
        val limitY = abs(h * cover * scale - 1f) / 2f
        return panX.coerceIn(-limitX, limitX) to panY.coerceIn(-limitY, limitY)
    }

    /**
     * The fallback tile letters: the first letter or digit of each of the first two non-empty
     * pieces of the trimmed name, uppercased, or `?` when there is none.
     */
    fun initials(shopName: String): String {
        val tokens = shopName.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return "?"
        val letters = tokens.take(2).mapNotNull { token ->
            token.firstOrNull { it.isLetterOrDigit() }
        }
        return letters.joinToString("").uppercase().ifEmpty { "?" }
    }

    /**
     * Joins [baseUrl] with a relative picture path. A URL that is already absolute (`http://` or
     * `https://`) is used verbatim; a null or blank [url] gives null.
     */
    fun absolute(baseUrl: String, url: String?): String? {
        val clean = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return if (clean.startsWith("http://", true) || clean.startsWith("https://", true)) {
            clean
        } else {
            "${baseUrl.trimEnd('/')}/${clean.trimStart('/')}"
        }
    }
}
