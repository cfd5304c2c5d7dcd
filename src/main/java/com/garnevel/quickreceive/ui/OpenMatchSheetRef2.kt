package com.garnevel.quickreceive.ui

import java.util.UUID

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun OpenMatchSheetRef2(receiver: QuickReceiveViewModel): (UUID) -> Unit = receiver::openMatchSheet
