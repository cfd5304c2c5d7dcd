package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun OnNewVendorItemNameRef(receiver: QuickReceiveViewModel): (String) -> Unit = receiver::onNewVendorItemName
