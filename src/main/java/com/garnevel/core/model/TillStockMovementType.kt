package com.garnevel.core.model

/**
 * Kind of till stock movement; [cs] is the numeric value exposed through [CsEnum].
 */
enum class TillStockMovementType(override val cs: Int) : CsEnum {
    /**
     * Default type for a TillStockMovement built without an explicit type.
     */
    OpeningCount(0),
    TopUp(1),
    Drop(2),
    TransferOut(3),
    TransferIn(4),
    ClosingCount(5),
}
