/*
 * Bundles a chit target, service mode and kitchen order kind into one comparable key.
 */
package com.garnevel.core.fnbui

import com.garnevel.core.model.KitchenOrderKind
import com.garnevel.core.model.ServiceMode

/**
 * Data-class equality compares all three fields, so a null target matches only another null
 * target.
 */
internal data class ChitGroupKey(
    val target: ResolvedChitTarget?,
    val serviceMode: ServiceMode,
    val kind: KitchenOrderKind,
)
