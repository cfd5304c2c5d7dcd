package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun NewVendorItemPriceKeyRef(receiver: QuickReceiveViewModel): (String) -> Unit = receiver::newVendorItemPriceKey
