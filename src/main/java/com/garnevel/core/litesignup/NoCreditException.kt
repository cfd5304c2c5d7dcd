package com.garnevel.core.litesignup

import java.math.BigDecimal

/** Thrown when there is no credit left; carries the remaining balance, currency and scan price. */
class NoCreditException(val left: BigDecimal?, val currency: String?, val scanPrice: BigDecimal?) :
    Exception("NoCredit")
