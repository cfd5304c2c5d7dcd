package com.garnevel.core.model

/** The kind of pass-through transaction. */
enum class PassThroughKind(override val cs: Int) : CsEnum { BillPayment(0), MobileTopUp(1), EWalletReload(2), Other(3) }
