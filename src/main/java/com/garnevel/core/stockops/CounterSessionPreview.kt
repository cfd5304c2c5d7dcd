/*
 * Immutable preview of a session's lines, with a line count, total quantity and update time stored
 * as given rather than computed from the list.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.time.Instant

data class CounterSessionPreview(
    val lines: List<CounterSessionPreviewLine>,
    val lineCount: Int,
    val totalQuantity: BigDecimal,
    val updatedAt: Instant,
)
