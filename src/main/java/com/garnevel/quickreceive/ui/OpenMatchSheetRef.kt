package com.garnevel.quickreceive.ui

import java.util.UUID

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun OpenMatchSheetRef(receiver: QuickReceiveViewModel): (UUID) -> Unit = receiver::openMatchSheet
