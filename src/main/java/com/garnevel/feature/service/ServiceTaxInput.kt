/*
 * Carries a tax amount and rate, both zero by default, plus an optional scheme, category code and
 * tax id.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.TaxScheme
import java.math.BigDecimal
import java.util.UUID

data class ServiceTaxInput(
    val amount: BigDecimal = BigDecimal.ZERO,
    val rate: BigDecimal = BigDecimal.ZERO,
    val scheme: TaxScheme? = null,
    val categoryCode: String? = null,
    val taxId: UUID? = null,
)
