package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun BeginNewVendorItemPriceRef(receiver: QuickReceiveViewModel): () -> Unit = receiver::beginNewVendorItemPrice
