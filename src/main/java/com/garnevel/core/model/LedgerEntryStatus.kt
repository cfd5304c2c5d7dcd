/*
 * Whether a ledger entry is still open or settled, coded through CsEnum cs.
 */
package com.garnevel.core.model

enum class LedgerEntryStatus(override val cs: Int) : CsEnum {
    Open(0),
    Settled(1),
}
