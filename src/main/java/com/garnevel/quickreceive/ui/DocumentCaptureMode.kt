package com.garnevel.quickreceive.ui

/**
 * Which document-photo capture control is shown: [SinglePage] or [LongReceipt].
 */
public enum class DocumentCaptureMode {
    SinglePage,
    /**
     * Ordinals follow declaration order, SinglePage 0 and LongReceipt 1.
     */
    LongReceipt,
}
