package com.garnevel.feature.printing

/**
 * A laid-out document. Each page is a list of absolutely-positioned [DrawOp]s in mm on a
 * [PageSpec] canvas.
 */
data class DocumentModel(
    val spec: PageSpec,
    val pages: List<DocumentPage>,
) {
    /**
     * Read from pages each time, so it always matches; no pages gives 0.
     */
    val pageCount: Int get() = pages.size
}
