/*
 * Subclasses FileProvider unchanged, giving the share-shop code its own provider class.
 */
package com.garnevel.core.posui.shareshop

import androidx.core.content.FileProvider

class ShareShopFileProvider : FileProvider()
