package com.garnevel.core.model

enum class StallItemKind(override val cs: Int) : CsEnum {
    /** An item sold to the customer. */
    Sold(0),

    /** A component that goes into a sold product; cost only, never sold itself. */
    Ingredient(1),

    /** A consumable kept as stock but not sold; cost only. */
    Consumable(2);

    val isSold : Boolean get() = this == Sold
    /**
     * Exact complement of isSold: any kind other than Sold, including one added later, counts as
     * cost-only.
     */
    val isCostOnly : Boolean get() = this != Sold
}
