package com.garnevel.quickreceive.ui

import java.util.UUID

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun RemoveDocumentRef(receiver: QuickReceiveViewModel): (UUID) -> Unit = receiver::removeDocument
