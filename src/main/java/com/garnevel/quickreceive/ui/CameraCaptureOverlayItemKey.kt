/*
 * Adapts a key function taking index and part to an index-only lookup.
 */
package com.garnevel.quickreceive.ui

class CameraCaptureOverlayItemKey(
    private val key: (Int, CapturedPart) -> Any,
    private val items: List<CapturedPart>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
