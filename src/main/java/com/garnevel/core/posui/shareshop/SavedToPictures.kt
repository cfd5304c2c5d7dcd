package com.garnevel.core.posui.shareshop

import android.content.Context
import android.graphics.Bitmap
import com.garnevel.core.provisioning.ShareShopView

/** Writes the card into the device pictures via the shared [ShareShopPicture]. */
internal fun savedToPictures(context: Context, card: Bitmap, view: ShareShopView.Link): Boolean =
    ShareShopPicture.saveToPictures(context, card, fileName(view.shopName))
