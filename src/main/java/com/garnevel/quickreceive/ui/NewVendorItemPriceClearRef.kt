package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun NewVendorItemPriceClearRef(receiver: QuickReceiveViewModel): () -> Unit = receiver::newVendorItemPriceClear
