package com.garnevel.quickreceive.ui

import java.util.UUID

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun OpenExpectedLineMatchSheetRef(receiver: QuickReceiveViewModel): (UUID) -> Unit = receiver::openMatchSheet
