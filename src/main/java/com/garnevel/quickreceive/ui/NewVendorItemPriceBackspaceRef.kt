package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun NewVendorItemPriceBackspaceRef(receiver: QuickReceiveViewModel): () -> Unit = receiver::newVendorItemPriceBackspace
