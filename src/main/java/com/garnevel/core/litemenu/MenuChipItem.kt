/*
 * Draws one category filter chip in a lazy row, highlighted when its name matches the current
 * category in the collected menu state. Clicking sends the chip's name to the view model's
 * category handler, and the "All" chip sends null. The State must hold a MenuViewModel.UiState,
 * because the cast throws for any other value.
 */
package com.garnevel.core.litemenu

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.posui.automationId

@Composable
internal fun LazyItemScope.MenuChipItem(items: List<MenuChip>, index: Int, vm: MenuViewModel, state: State<*>) {
    // index must fall within items, or the lookup throws.
    val chip = items[index]
    // The "All" chip has a null name and matches a null category; no chip is active in in-app-only mode.
    val active = !menuContentState(state).inAppOnly && (
            chip.name.equals(menuContentState(state).category, ignoreCase = true) ||
                    (chip.name == null && menuContentState(state).category == null))
    FilterChip(
        selected = active,
        onClick = remember(vm, chip) { { vm.onCategory(chip.name) } },
        label = {
            val chipLabel = when {
                // The "All" label formats only the count, and other chips format their name and
                // count.
                chip.name == null -> stringResource(R.string.lm_all, chip.count)
                else              -> stringResource(R.string.lm_chip_count, chip.name, chip.count)
            }
            Text(text = chipLabel, fontWeight = FontWeight.Bold)
        },
        modifier = Modifier
            .heightIn(min = 40.dp)
            // The "All" chip has a null name.
            .automationId("menuChip-${chip.name ?: "All"}"),
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.onSurface,
            selectedLabelColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

/** The menu's state as MenuContent collected it into [state]. */
private fun menuContentState(state: State<*>): MenuViewModel.UiState = state.value as MenuViewModel.UiState
