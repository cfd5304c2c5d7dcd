package com.garnevel.core.fnbui

import com.garnevel.core.model.LineItem
import java.math.BigDecimal

/**
 * One guest's share of a split bill.
 *
 * All amounts are tax-inclusive.
 */
data class SplitShare(
    /** 1-based guest number this share belongs to. */
    val guestNo: Int,

    /**
     * What this guest pays. Tax-inclusive, and net of any allocated bill discount.
     */
    val amount: BigDecimal,

    /**
     * The lines attributed to this guest. Empty for strategies with no per-line
     * assignment (even, by-amount). Shared lines divided by [splitByItem] are not in here —
     * they are counted in [sharedAmount] so the guest-specific and shared portions can be shown apart.
     */
    val lines: List<LineItem> = emptyList(),

    /**
     * The portion that came from items shared across guests, already divided out.
     * [BigDecimal.ZERO] for strategies that do not separate shared items.
     */
    val sharedAmount: BigDecimal = BigDecimal.ZERO,
)
