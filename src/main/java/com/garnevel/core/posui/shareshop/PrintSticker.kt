/*
 * Builds the sticker raster on the default dispatcher and sends it through the host-supplied
 * printer on the IO dispatcher. It then clears the printing flag and shows a toast with the
 * outcome.
 */
package com.garnevel.core.posui.shareshop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garnevel.core.provisioning.ShareShopView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prints the card as a sticker to the host's printer, off the main thread. */
internal suspend fun printSticker(
    context: Context, printedMsg: String, printFailed: String,
    view: ShareShopView.Link, cardText: ShareShopCardText,
    printer: ShareShopStickerPrinter, printing: MutableState<Boolean>,
) {
    // Any exception thrown while rendering or sending becomes false, so the printing flag is still
    // reset and the failure message is shown.
    val printed = runCatching {
        val bytes = withContext(Dispatchers.Default) { stickerBytes(view, cardText, printer) }
        withContext(Dispatchers.IO) { sendSticker(printer, bytes) }
    }.getOrDefault(false)
    printing.value = false
    toast(context, if (printed) printedMsg else printFailed)
}
