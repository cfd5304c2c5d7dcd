package com.garnevel.quickreceive.ui

/** Position of a page within a multi-part receipt; [part] is 1-based. */
internal data class LongReceiptPosition(val part: Int, val parts: Int)
