/*
 * Commission entry kinds, each tagged with a distinct cs integer from 0 to 3.
 */
package com.garnevel.core.model

enum class CommissionKind(override val cs: Int) : CsEnum { Earning(0), Reversal(1), Adjustment(2), Tip(3) }
