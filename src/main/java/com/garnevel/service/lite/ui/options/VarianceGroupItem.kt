/*
 * Renders the variance group at one index as a VarianceGroupCard. Selection is read from the
 * current UI state, and each selection goes to the view model together with the group's id. An
 * error string is passed only once validation is shown.
 */
package com.garnevel.service.lite.ui.options

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.garnevel.core.liteui.R
import com.garnevel.feature.checkout.VarianceGroup
import java.util.UUID

@Composable
fun LazyItemScope.VarianceGroupItem(
    items: List<VarianceGroup>,
    vm: ProductOptionsViewModel,
    stateDelegate: State<ProductOptionsUiState>,
    index: Int,
) {
    val group = items[index]
    val sale = stateDelegate.value
    val isSelected: (UUID) -> Boolean = sale::isVarianceSelected
    val onSelect: (UUID) -> Unit = { pv -> vm.selectVariance(group.groupId, pv) }
    val error = if (!sale.validationShown) {
        null
    } else {
        // A single selected option in the group clears the error; unlike add-ons, there is no
        // minimum count to meet.
        val chosen = group.options.any { sale.isVarianceSelected(it.productVarianceId) }
        if (chosen) null else stringResource(R.string.lui_choose_one)
    }
    VarianceGroupCard(
        group = group,
        isSelected = isSelected,
        onSelect = onSelect,
        error = error,
    )
}
