package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun CancelNewVendorItemRef(receiver: QuickReceiveViewModel): () -> Unit = receiver::cancelNewVendorItem
