/*
 * Classifies a ledger entry as a sale or a return, coded by CsEnum cs.
 */
package com.garnevel.core.model

enum class LedgerEntryType(override val cs: Int) : CsEnum {
    Sale(0),
    Return(1),
}
