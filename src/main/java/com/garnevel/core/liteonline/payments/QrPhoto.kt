package com.garnevel.core.liteonline.payments

import android.content.Context
import android.net.Uri
import com.garnevel.core.liteonline.prepareScreeningPhoto

/**
 * Turns a picked photo into prepared image bytes; null when it can't be read.
 */
object QrPhoto {
    /**
     * Any Throwable, errors included, becomes null, so callers handle one failure case.
     */
    fun prepare(context: Context, uri: Uri): ByteArray? =
        try { prepareScreeningPhoto(context, uri) } catch (e: Throwable) { null }
}
