/*
 * Looks up add-on masters by id, returning an empty list if the lookup throws.
 */
package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.AddOn

import java.util.UUID

internal fun OrderViewModel.openOptionsAddOnMasters(addOnIds: Set<UUID>): List<AddOn> =
    runCatching { container.addOnMenu.byIds(addOnIds) }.getOrElse { emptyList() }
