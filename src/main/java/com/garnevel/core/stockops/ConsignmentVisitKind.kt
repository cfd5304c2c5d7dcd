package com.garnevel.core.stockops

/** Kind of consignment visit. */
enum class ConsignmentVisitKind {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes those values.
     */
    Delivery,

    Collection,
}
