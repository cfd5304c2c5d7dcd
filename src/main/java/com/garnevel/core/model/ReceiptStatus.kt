/*
 * Defines the three receipt states, New, Completed and Void, each carrying a fixed integer code
 * (0, 1, 2) as its cs value.
 */
package com.garnevel.core.model

enum class ReceiptStatus(override val cs: Int) : CsEnum {
    New(0),
    Completed(1),
    Void(2)
}
