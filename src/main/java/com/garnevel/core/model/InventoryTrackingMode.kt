package com.garnevel.core.model

/**
 * How a product's stock is tracked.
 *
 * <p>None     — quantity tracked at product level.
 * <p>Batch    — per-batch/lot rows.
 * <p>Serial   — per-instance unique serial.
 */
enum class InventoryTrackingMode(override val cs: Int) : CsEnum {
    /**
     * The cs codes are explicit, so reordering entries leaves them unchanged.
     */
    None  (0),
    Batch (1),
    Serial(2);
}
