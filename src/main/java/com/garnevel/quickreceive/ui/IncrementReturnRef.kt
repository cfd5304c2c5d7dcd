package com.garnevel.quickreceive.ui

import java.util.UUID

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun IncrementReturnRef(receiver: QuickReceiveViewModel): (UUID, Int) -> Unit = receiver::incrementReturn
