/*
 * Renders the card at 1080 pixels on the default dispatcher and tries to save it to pictures on
 * the IO dispatcher. If saving fails, it shows a toast and opens the share sheet instead.
 */
package com.garnevel.core.posui.shareshop

import android.content.Context
import com.garnevel.core.provisioning.ShareShopView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the card; falls back to the system share sheet when saving fails. */
internal suspend fun shareCard(
    context: Context, savedMsg: String, savePick: String, chooser: String,
    view: ShareShopView.Link, cardText: ShareShopCardText,
) {
    val bitmap = withContext(Dispatchers.Default) { cardBitmap(view, cardText) }
    val saved = withContext(Dispatchers.IO) { savedToPictures(context, bitmap, view) }
    if (saved) {
        toast(context, savedMsg)
    } else {
        toast(context, savePick)
        // The bitmap rendered above is reused here, so the share path does not render the card a
        // second time.
        ShareShopPicture.share(context, chooser, null, bitmap)
    }
}
