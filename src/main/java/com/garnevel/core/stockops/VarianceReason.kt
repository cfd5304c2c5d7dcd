/*
 * Declares four variance reasons whose ordinal values follow this declaration order.
 */
package com.garnevel.core.stockops

enum class VarianceReason {
    TheftShrinkage,
    DamagedExpired,
    Miscount,
    SupplierShortOverage,
}
