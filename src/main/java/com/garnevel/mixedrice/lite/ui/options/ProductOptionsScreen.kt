/*
 * Shows a product's options in a modal bottom sheet. The content collects the view model's state
 * and calls onAppear once. It closes through onDone when the state reports done or missing. While
 * loading it shows a spinner under the header. Otherwise it shows a lazy list of variance groups
 * followed by add-on groups, a validation message when needed, and a footer with quantity, preview
 * total and confirm. The two card composables get selection state and actions only through
 * lambdas, so they hold no state of their own.
 */
package com.garnevel.mixedrice.lite.ui.options

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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

import com.garnevel.core.litesignup.ui.LiteSecondaryScaffold
import com.garnevel.core.liteui.LiteOptionChip
import com.garnevel.core.liteui.LiteOptionGroupCard
import com.garnevel.core.liteui.LiteOptionsFooter
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.posui.automationId
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView
import com.garnevel.feature.checkout.VarianceGroup
import com.garnevel.mixedrice.lite.R

import java.math.BigDecimal
import java.util.UUID

/**
 * Product-options bottom sheet over [ProductOptionsViewModel]. [onDone] runs
 * when the sheet is dismissed, or once the state reports done or missing.
 */
@Composable
fun ProductOptionsScreen(vm: ProductOptionsViewModel, onDone: () -> Unit) {
    // The FnB palette applies to everything inside, including the sheet.
    LiteSecondaryScaffold(palette = LitePalette.fnb) {
        // Dismissing by swipe or scrim calls onDone directly, the same as the back button.
        // skipPartiallyExpanded keeps the sheet from stopping at a half-open height.
        ModalBottomSheet(
            onDismissRequest = onDone,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            ProductOptionsScreenContent(vm = vm, onDone = onDone)
        }
    }
}

@Composable
private fun ProductOptionsScreenContent(vm: ProductOptionsViewModel, onDone: () -> Unit) {
    // The State holder is kept alongside the delegated value because the item builders below
    // receive the holder itself, while this composable reads through `state`.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // With a Unit key, onAppear runs once each time this content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Keyed on both flags, so the effect reruns whenever either changes. If either is already true
    // on first composition, onDone fires immediately.
    LaunchedEffect(state.done, state.missing) {
        if (state.done || state.missing) onDone()
    }
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable ifBlank lambda.
    val optionsLabel = stringResource(R.string.items_options)

    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onDone,
                    modifier = Modifier.automationId("btnOptionsBack"),
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                // A blank name such as "  " falls back to the generic options label. A single line
                // keeps the header height fixed.
                Text(
                    text = state.productName.ifBlank { optionsLabel },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }

            // Loading replaces the list, the validation text and the footer, but the header row
            // stays visible. Once loaded, the footer shows zero when previewTotal returns null.
            if (state.loading) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            } else {
                LazyColumn(
                    // Takes the remaining height without forcing it, so the list hugs its content
                    Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Variance groups come first, then add-on groups, each in state order. Keys
                    // tie item state to a group's id rather than its position.
                    items(
                        state.varianceGroups.size,
                        key = ItemsKeyLookup({ (it as VarianceGroup).groupId.toString() }, state.varianceGroups),
                        contentType = ItemsContentTypeLookup(ItemsNullContentType, state.varianceGroups),
                    ) { i ->
                        VarianceGroupItem(state.varianceGroups, vm, stateHolder)(this, i)
                    }
                    items(
                        state.addOnGroups.size,
                        key = AddOnGroupKeyLookup({ (it as AddOnGroup).id }, state.addOnGroups),
                        contentType = AddOnGroupContentTypeLookup(ItemsNullKey, state.addOnGroups),
                    ) { i ->
                        AddOnGroupItem(state.addOnGroups, vm, stateHolder)(this, i)
                    }
                }

                // Any non-empty validationError shows the same generic choose-one message. The
                // error's own text is not displayed here.
                if (state.validationError.isNotEmpty()) {
                    Text(
                        stringResource(com.garnevel.core.liteui.R.string.lui_choose_one),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier =
                            Modifier.padding(
                                horizontal = 16.dp,
                                vertical = 2.dp,
                            ),
                    )
                }

                // Footer: quantity stepper, live total and confirm.
                LiteOptionsFooter(
                    quantity = state.quantity,
                    total = vm.previewTotal(state) ?: BigDecimal.ZERO,
                    editing = state.editing,
                    onMinus = vm::decrementQuantity,
                    onPlus = vm::incrementQuantity,
                    onConfirm = vm::confirm,
                )
            }
    }
}

/**
 * Shows one variance group as a row of chips. isSelected is asked once per option, by
 * productVarianceId, and a tap passes that same id to onSelect. A non-null errorText goes into the
 * card's missing slot.
 */
@Composable
internal fun VarianceGroupCard(
    group: VarianceGroup,
    isSelected: (UUID) -> Boolean,
    onSelect: (UUID) -> Unit,
    errorText: String?,
) {
    // Variance groups are always single-select.
    LiteOptionGroupCard(
        title = group.label,
        pickOne = true,
        missing = errorText,
    ) {
        // The opt-in is scoped to this FlowRow only, because FlowRow is an experimental layout
        // API.
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per option, in the group's order, each with its own automation id and
            // price.
            group.options.forEach { opt ->
                LiteOptionChip(
                    label = opt.label,
                    selected = isSelected(opt.productVarianceId),
                    onClick = { onSelect(opt.productVarianceId) },
                    modifier = Modifier.automationId(opt.automationId),
                    price = opt.price,
                )
            }
        }
    }
}

/**
 * Shows one add-on group: a chip per option, plus stepper rows for chosen options that allow more
 * than one. All quantities come from qtyOf by addOnId, and every change goes out through onToggle,
 * onInc or onDec.
 */
@Composable
internal fun AddOnGroupCard(
    group: AddOnGroup,
    qtyOf: (UUID) -> BigDecimal,
    onToggle: (AddOnOptionView) -> Unit,
    onInc: (AddOnOptionView) -> Unit,
    onDec: (AddOnOptionView) -> Unit,
    errorText: String?,
) {
    // singleSelect only sets the card's pick-one flag. What a tap actually does is decided by
    // onToggle.
    val isSingle = group.singleSelect
    // A range subtitle appears only for a finite maxChoices above 1. For example, min 0 and max 3
    // gives "up to 3", min 1 and max 3 gives the 1–3 range, and max 1 or Int.MAX_VALUE gives no
    // subtitle.
    val subtitle = if (group.maxChoices > 1 && group.maxChoices != Int.MAX_VALUE) {
        val min = group.minChoices
        val max = group.maxChoices
        // Any min at or below zero, including a negative one, uses the "up to" form.
        if (min <= 0) stringResource(com.garnevel.core.liteui.R.string.lui_pick_up_to, max)
        else stringResource(com.garnevel.core.liteui.R.string.lui_pick_range, min, max)
    } else {
        // Null means the card shows no range line.
        null
    }

    LiteOptionGroupCard(
        title = group.label,
        pickOne = isSingle,
        missing = errorText,
        range = subtitle,
    ) {
        // Chips carry each option's unit price; an option is selected while its quantity is positive.
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip counts as selected only for a strictly positive quantity, so zero or a
            // negative value shows it unselected.
            group.options.forEach { opt ->
                val selected = qtyOf(opt.addOnId).signum() > 0
                LiteOptionChip(
                    label = opt.description,
                    selected = selected,
                    onClick = { onToggle(opt) },
                    modifier = Modifier.automationId(opt.automationId),
                    price = opt.unitPrice,
                )
            }
        }
        // Quantity stepper rows for chosen options that allow more than one
        group.options.forEach { opt ->
            val q = qtyOf(opt.addOnId)
            // A stepper appears only when the option is chosen and maxAllowed exceeds one.
            // BigDecimal's compareTo means 1.00 does not count as more than one, so such options
            // show the chip alone.
            if (q.signum() > 0 && opt.maxAllowed > BigDecimal.ONE) {
                // Each stepper row is laid out as label, minus, quantity, plus.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the label take the spare width, pushing the buttons and
                    // quantity to the end.
                    Text(opt.description, modifier = Modifier.weight(1f))
                    // The automation id includes addOnId, so each row's decrement button is
                    // distinct. Whether the quantity can go lower is left to onDec.
                    OutlinedButton(
                        onClick = { onDec(opt) },
                        modifier = Modifier
                            .size(40.dp)
                            .automationId("btnAddonDec-${opt.addOnId}"),
                        contentPadding = PaddingValues(0.dp),
                        content = decrementButtonContent,
                    )
                    // Trailing zeros are removed for display: 2.00 shows "2" and 1.50 shows "1.5".
                    // toPlainString keeps 10, which strips to 1E+1, showing as "10".
                    val qtyStr = q.stripTrailingZeros().toPlainString()
                    Text(
                        qtyStr,
                        modifier = Modifier.automationId("addonQty-${opt.addOnId}"),
                    )
                    // Clicks go straight to onInc. No upper bound against maxAllowed is checked in
                    // this composable.
                    OutlinedButton(
                        onClick = { onInc(opt) },
                        modifier = Modifier
                            .size(40.dp)
                            .automationId("btnAddonInc-${opt.addOnId}"),
                        contentPadding = PaddingValues(0.dp),
                        content = incrementButtonContent,
                    )
                }
            }
        }
    }
}
