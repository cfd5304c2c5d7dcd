package com.garnevel.quickreceive.ui

/** Callback bridge for QuickReceiveScreen -> QuickReceiveViewModel. */
internal fun RemoveNewVendorItemPhotoRef(receiver: QuickReceiveViewModel): () -> Unit = receiver::removeNewVendorItemPhoto
