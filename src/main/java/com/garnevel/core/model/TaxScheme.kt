/*
 * Tax schemes, each carrying a distinct Int cs value that overrides CsEnum's.
 */
package com.garnevel.core.model

enum class TaxScheme(override val cs: Int) : CsEnum {
    Standard(0),
    ThaiVat(1),
    ThaiVatExempt(2),
    ThaiVatZero(3),
    MalaysianSst(4),
    MalaysianServiceTax(5),
    MalaysianSstExempt(6),
    Exempt(7),
    ZeroRated(8)
}
