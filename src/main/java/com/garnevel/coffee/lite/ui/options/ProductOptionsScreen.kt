/*
 * Renders a product-options bottom sheet driven by a ProductOptionsViewModel. The outer composable
 * wraps a modal sheet in the lite scaffold. The content composable collects the view model's
 * state, calls onAppear once, and closes the sheet when the state reports done or missing. While
 * loading it shows a spinner. Otherwise it shows one lazy list with the variance groups followed
 * by the add-on groups, an optional validation message, and a footer whose quantity and confirm
 * actions call straight into the view model. The two card composables get their selection state
 * and actions through callbacks, so the cards themselves hold no state.
 */
package com.garnevel.coffee.lite.ui.options

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.coffee.lite.R
import com.garnevel.core.litesignup.ui.LiteSecondaryScaffold
import com.garnevel.core.liteui.LiteOptionChip
import com.garnevel.core.liteui.LiteOptionGroupCard
import com.garnevel.core.liteui.LiteOptionsFooter
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.R as LiteR
import com.garnevel.core.posui.automationId
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView
import com.garnevel.feature.checkout.VarianceGroup

/**
 * The lite options sheet. It shows the product-variance groups (single-select)
 * and the add-on groups (each either single-select or with a per-option
 * quantity stepper), followed by the quantity / total footer.
 *
 * Rendered as a modal bottom sheet inside `LiteSecondaryScaffold`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductOptionsScreen(
    vm: ProductOptionsViewModel,
    onDone: () -> Unit,
) {
    LiteSecondaryScaffold(LitePalette.fnb) {
        // A swipe or scrim tap ends in the same onDone as the back button, and
        // skipPartiallyExpanded makes the sheet open straight to its full height.
        ModalBottomSheet(
            onDismissRequest = onDone,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            ProductOptionsScreenContent(vm, onDone)
        }
    }
}

@Composable
private fun ProductOptionsScreenContent(
    vm: ProductOptionsViewModel,
    onDone: () -> Unit,
) {
    // The State holder is kept alongside the delegated value because it is passed, with vm, into
    // the per-row content builders below.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // Keyed on Unit, so onAppear runs once each time this content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Resolve to dismissal once the decision is made.
    LaunchedEffect(state.done, state.missing) {
        // The effect restarts whenever either flag changes; while both are false it does nothing
        // and the sheet stays open.
        if (state.done || state.missing) onDone()
    }

    // Used only when productName is empty or whitespace-only.
    val fallbackTitle = stringResource(R.string.items_options)
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back calls onDone directly without any view model call, so choices made on the sheet
            // are not confirmed on this path.
            IconButton(
                onClick = onDone,
                modifier = Modifier.automationId("btnOptionsBack"),
                content = ComposableSingletons.backIcon,
            )
            Text(
                text = state.productName.ifBlank { fallbackTitle },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }

        // While loading, the spinner takes the remaining space and neither the list nor the footer
        // is composed, so quantity and confirm cannot be reached.
        if (state.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // weight(1f, fill = false) lets a short list stay at its content height, while a long
            // list scrolls instead of pushing the error text and footer off the sheet.
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both group kinds share this one LazyColumn, and Compose requires item keys to be
                // unique across the whole list. A groupId string that equals an add-on group id
                // would therefore clash.
                val varianceGroups: List<Any> = state.varianceGroups
                items(
                    count = varianceGroups.size,
                    key = ItemKeyAt({ (it as VarianceGroup).groupId.toString() }, varianceGroups),
                    contentType = ItemContentTypeAt(ItemKeyNull, varianceGroups),
                ) { index ->
                    VarianceGroupItemContent(varianceGroups, vm, stateHolder)(this, index)
                }
                val addOnGroups: List<Any> = state.addOnGroups
                // The key and content-type lambdas read the local addOnGroups, and the row content
                // reads state.addOnGroups; within one composition both refer to the same list.
                items(
                    count = addOnGroups.size,
                    key = AddOnGroupKeyAt({ (it as AddOnGroup).id }, addOnGroups),
                    contentType = AddOnGroupContentTypeAt(ItemContentTypeNull, addOnGroups),
                ) { index ->
                    AddOnGroupItem(state.addOnGroups, vm, stateHolder)(this, index)
                }
            }

            // Only whether validationError is non-empty matters here; its text is never shown, and
            // the generic choose-one resource is displayed instead.
            if (state.validationError.isNotEmpty()) {
                Text(
                    text = stringResource(LiteR.string.lui_choose_one),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // A null previewTotal shows as zero. The footer does not close the sheet itself, so
            // after confirm the sheet closes only through the done or missing flags watched above.
            LiteOptionsFooter(
                quantity = state.quantity,
                total = vm.previewTotal(state) ?: java.math.BigDecimal.ZERO,
                editing = state.editing,
                onMinus = vm::decrementQuantity,
                onPlus = vm::incrementQuantity,
                onConfirm = vm::confirm,
            )
        }
    }
}

/**
 * Always rendered as pick-one. Each chip asks isSelected with its productVarianceId and reports
 * taps through onSelect, so the caller decides what replacing a selection means. A non-null
 * errorText marks the group as missing.
 */
@Composable
internal fun VarianceGroupCard(
    group: VarianceGroup,
    isSelected: (java.util.UUID) -> Boolean,
    onSelect: (java.util.UUID) -> Unit,
    errorText: String?,
) {
    LiteOptionGroupCard(title = group.label, pickOne = true, missing = errorText) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            group.options.forEach { variance ->
                LiteOptionChip(
                    label = variance.label,
                    selected = isSelected(variance.productVarianceId),
                    onClick = { onSelect(variance.productVarianceId) },
                    modifier = Modifier.automationId(variance.automationId),
                    price = variance.price,
                )
            }
        }
    }
}

/**
 * Example for capHelper: maxChoices 3 with minChoices 0 gives the "up to 3" text, and minChoices 2
 * with maxChoices 3 gives the "2 to 3" range. maxChoices 1 (single choice) or Int.MAX_VALUE (no
 * cap) gives null, so no range line is shown.
 */
@Composable
internal fun AddOnGroupCard(
    group: AddOnGroup,
    qtyOf: (java.util.UUID) -> java.math.BigDecimal,
    onToggle: (AddOnOptionView) -> Unit,
    onInc: (AddOnOptionView) -> Unit,
    onDec: (AddOnOptionView) -> Unit,
    errorText: String?,
) {
    // Cap helper ("pick up to 3" / "pick 2 to 3") — only for bounded
    // multi-select groups.
    val capHelper =
        if (group.maxChoices > 1 && group.maxChoices != Int.MAX_VALUE) {
            if (group.minChoices <= 0) {
                stringResource(LiteR.string.lui_pick_up_to, group.maxChoices)
            } else {
                stringResource(LiteR.string.lui_pick_range, group.minChoices, group.maxChoices)
            }
        } else {
            null
        }

    LiteOptionGroupCard(
        title = group.label,
        pickOne = group.singleSelect,
        missing = errorText,
        range = capHelper,
    ) {
        // Selection as tappable chips (matches the variance groups); the
        // per-option quantity stepper below only appears once an add-on
        // allows a quantity above one and it's selected.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip counts as selected when qtyOf returns a positive quantity. A tap always goes
            // to onToggle, whatever the current quantity, so the caller decides whether the tap
            // adds or removes the add-on.
            group.options.forEach { addOn ->
                LiteOptionChip(
                    label = addOn.description,
                    selected = qtyOf(addOn.addOnId).signum() > 0,
                    onClick = { onToggle(addOn) },
                    modifier = Modifier.automationId(addOn.automationId),
                    price = addOn.unitPrice,
                )
            }
        }
        // The stepper rows follow the chip row in the same order as the options. For example,
        // quantity 2 with maxAllowed 5 shows a row, while maxAllowed 1 shows only the chip even
        // when the add-on is selected.
        group.options.forEach { addOn ->
            val qty = qtyOf(addOn.addOnId)
            if (qty.signum() > 0 && addOn.maxAllowed > java.math.BigDecimal.ONE) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(addOn.description, modifier = Modifier.weight(1f))
                    // The test tags include addOnId so each option's stepper buttons stay
                    // distinct. No bounds are checked here; limits are left to the onDec and onInc
                    // callbacks.
                    OutlinedButton(
                        onClick = { onDec(addOn) },
                        modifier = Modifier.size(40.dp).automationId("btnAddonDec-${addOn.addOnId}"),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp),
                        content = ComposableSingletons.minusText,
                    )
                    // stripTrailingZeros followed by toPlainString shows 2.00 as "2" and keeps 10
                    // as "10" rather than "1E+1".
                    Text(
                        text = qty.stripTrailingZeros().toPlainString(),
                        modifier = Modifier.automationId("addonQty-${addOn.addOnId}"),
                    )
                    OutlinedButton(
                        onClick = { onInc(addOn) },
                        modifier = Modifier.size(40.dp).automationId("btnAddonInc-${addOn.addOnId}"),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp),
                        content = ComposableSingletons.plusText,
                    )
                }
            }
        }
    }
}
