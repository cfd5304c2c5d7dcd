package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun SelectDocumentTypeRef(receiver: QuickReceiveViewModel): (QuickReceiveDocType) -> Unit = receiver::selectDocumentType
