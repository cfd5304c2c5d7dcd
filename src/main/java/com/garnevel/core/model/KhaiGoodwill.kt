/*
 * A goodwill amount paired with an optional note and timestamp.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime

data class KhaiGoodwill(val amount: BigDecimal, val note: String?, val at: OffsetDateTime?)
