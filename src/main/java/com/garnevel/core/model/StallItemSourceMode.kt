package com.garnevel.core.model

/**
 * Each mode keeps its fixed code; a new mode needs an unused one.
 */
enum class StallItemSourceMode(override val cs: Int) : CsEnum {
    /** Prepared in-house and sold at the stall. */
    SelfPrepared(0),
    /** Brought in by a supplier and sold at the stall on consignment. */
    Consignment(1),
}
