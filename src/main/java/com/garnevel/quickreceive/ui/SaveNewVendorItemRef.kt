package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun SaveNewVendorItemRef(receiver: QuickReceiveViewModel): () -> Unit = receiver::saveNewVendorItem
