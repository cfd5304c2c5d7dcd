package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun CancelNewVendorItemPriceRef(receiver: QuickReceiveViewModel): () -> Unit = receiver::cancelNewVendorItemPrice
