package com.garnevel.retail.lite.apporders.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Load and decode the payment slip image, then expose it to the UI.
 *
 * No bytes, or bytes that fail to decode as an image, leave [slip] empty and
 * mark the slip as missing. The slip sheet is shown either way.
 */
internal suspend fun loadPaymentSlip(
    loadSlip: suspend () -> ByteArray?,
    slip: MutableState<ImageBitmap?>,
    slipMissing: MutableState<Boolean>,
    showSlip: MutableState<Boolean>,
) {
    val bytes = loadSlip()
    // decodeByteArray returns null for bytes it cannot decode, and runCatching turns a thrown
    // error into null too.
    val bitmap = bytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() }
    slip.value = bitmap
    slipMissing.value = slip.value == null
    // Set after slip and slipMissing, so the sheet opens with both already decided.
    showSlip.value = true
}
