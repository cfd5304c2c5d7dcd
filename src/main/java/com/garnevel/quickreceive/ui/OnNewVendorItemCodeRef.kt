package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun OnNewVendorItemCodeRef(receiver: QuickReceiveViewModel): (String) -> Unit = receiver::onNewVendorItemCode
