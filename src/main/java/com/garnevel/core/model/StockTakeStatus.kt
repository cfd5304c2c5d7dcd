package com.garnevel.core.model

/**
 * Status of a stock take.
 */
enum class StockTakeStatus(override val cs: Int) : CsEnum {
    /**
     * Codes follow declaration order (Open 0, Draft 1, Submitted 2); existing codes must stay put.
     */
    Open(0),
    Draft(1),
    Submitted(2),
}
