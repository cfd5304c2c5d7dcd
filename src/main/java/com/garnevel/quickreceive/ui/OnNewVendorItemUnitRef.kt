package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun OnNewVendorItemUnitRef(receiver: QuickReceiveViewModel): (String) -> Unit = receiver::onNewVendorItemUnit
