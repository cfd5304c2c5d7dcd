/*
 * Fetches variance masters by id; any exception during the lookup yields an empty list instead.
 */
package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.Variance

import java.util.UUID

internal fun OrderViewModel.openOptionsVarianceMasters(varianceMasterIds: Set<UUID>): List<Variance> =
    runCatching { container.varianceMenu.byIds(varianceMasterIds) }.getOrElse { emptyList() }
