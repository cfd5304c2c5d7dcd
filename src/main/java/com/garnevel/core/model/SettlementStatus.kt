/*
 * Settlement states Draft, Paid and Cancelled, each carrying a fixed integer code.
 */
package com.garnevel.core.model

enum class SettlementStatus(override val cs: Int) : CsEnum {
    Draft(0),
    Paid(1),
    Cancelled(2),
}
