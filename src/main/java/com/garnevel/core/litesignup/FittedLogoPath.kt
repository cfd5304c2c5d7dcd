package com.garnevel.core.litesignup

import android.content.Context

/**
 * Saves the logo fitted with the given zoom, pan and background, returning the saved path,
 * or null if fitting or saving fails.
 */
internal fun fittedLogoPath(
    context: Context,
    source: String,
    zoom: Float,
    panX: Float,
    panY: Float,
    background: Int,
): String? =
    runCatching { saveFittedLogo(context, source, zoom, panX, panY, background) }.getOrNull()
