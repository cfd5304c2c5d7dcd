/*
 * States of a till stock transfer, each tied to a fixed integer cs code.
 */
package com.garnevel.core.model

enum class TillStockTransferStatus(override val cs: Int) : CsEnum {
    Pending(0),
    Accepted(1),
    Cancelled(2)
}
