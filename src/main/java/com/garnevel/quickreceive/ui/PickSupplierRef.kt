package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.SupplierOption

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun PickSupplierRef(receiver: QuickReceiveViewModel): (SupplierOption) -> Unit = receiver::pickSupplier
