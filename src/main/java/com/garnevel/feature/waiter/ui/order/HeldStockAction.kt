package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.PortionPreset
import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.ConfiguredLine
import java.util.UUID

/**
 * An order action held back over stock. It is described, not applied, so it can be
 * replayed later with its original arguments.
 */
sealed interface HeldStockAction {

    /** A correction to an existing line. */
    data class Edit(val lineId: UUID, val draft: LineEdit.Draft) : HeldStockAction

    /** A product added with a portion [preset]. */
    data class Line(val product: Product, val preset: PortionPreset) : HeldStockAction

    /** A configured product added with a portion. */
    data class Configured(
        val product: Product,
        val line: ConfiguredLine,
        val portion: PortionPreset
    ) : HeldStockAction
}
