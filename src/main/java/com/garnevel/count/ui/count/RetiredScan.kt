/*
 * Pairs a code and optional name with a RetiredReason, compared by value.
 */
package com.garnevel.count.ui.count

import com.garnevel.core.sync.RetiredReason

data class RetiredScan(
    val code: String,
    val name: String?,
    val reason: RetiredReason,
)
