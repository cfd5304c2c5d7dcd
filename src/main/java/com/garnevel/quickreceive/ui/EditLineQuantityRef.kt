package com.garnevel.quickreceive.ui

import java.util.UUID

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun EditLineQuantityRef(receiver: QuickReceiveViewModel): (UUID) -> Unit = receiver::editLineQuantity
