package com.garnevel.core.hardware

import com.garnevel.core.model.productScanTextOrNull

/**
 * Handoff between the Sunmi barcode-broadcast receiver and the barcode
 * callback: raw data is classified first and only a non-null result is passed on.
 */
class SunmiScanDispatch(
    private val classify: (String?) -> String? = ::productScanTextOrNull,
) {
    var onBarcode: ((String) -> Unit)? = null

    fun receive(data: String?) {
        // A null classification drops the scan; with no callback set, valid values are discarded.
        val value = classify(data) ?: return
        onBarcode?.invoke(value)
    }
}
