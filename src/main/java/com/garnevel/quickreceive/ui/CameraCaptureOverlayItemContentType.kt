package com.garnevel.quickreceive.ui

/** Items share no content type; the lookup only checks the index. */
class CameraCaptureOverlayItemContentType(private val items: List<CapturedPart>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the item only so an out-of-range index still throws.
        items[index]
        return null
    }
}
