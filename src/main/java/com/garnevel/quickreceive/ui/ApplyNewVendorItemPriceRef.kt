package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun ApplyNewVendorItemPriceRef(receiver: QuickReceiveViewModel): () -> Unit = receiver::applyNewVendorItemPrice
