package com.garnevel.quickreceive.ui

import java.util.UUID

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun ConfirmTopSuggestionRef(receiver: QuickReceiveViewModel): (UUID) -> Unit = receiver::confirmTopSuggestion
