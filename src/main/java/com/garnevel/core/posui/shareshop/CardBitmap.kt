package com.garnevel.core.posui.shareshop

import android.graphics.Bitmap
import com.garnevel.core.provisioning.ShareShopView

/** The share card for the link, rendered by the shared [ShareShopPicture]. */
internal fun cardBitmap(view: ShareShopView.Link, cardText: ShareShopCardText): Bitmap =
    ShareShopPicture.card(view.url, cardText, 1080)
