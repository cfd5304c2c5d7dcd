/*
 * Shows a product's option picker in a full-height bottom sheet, driven by a
 * ProductOptionsViewModel whose state flow is collected only while the lifecycle is active. On
 * first composition the content asks the model to load through onAppear and shows a spinner while
 * loading. It then lists variance groups, then add-on groups, a validation hint and a footer with
 * quantity, preview total and confirm. User actions go straight to model methods, and the sheet
 * closes through onDone when the model reports done or missing, or when the user taps back or
 * dismisses it.
 */
package com.garnevel.service.lite.ui.options

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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

import com.garnevel.core.liteui.LiteOptionChip
import com.garnevel.core.liteui.LiteOptionGroupCard
import com.garnevel.core.liteui.LiteOptionsFooter
import com.garnevel.core.liteui.R as LiteUiR
import com.garnevel.core.posui.automationId
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView
import com.garnevel.feature.checkout.VarianceGroup
import com.garnevel.service.lite.R

import java.math.BigDecimal
import java.util.UUID

/**
 * Lays out the header, group list and footer from the model's state, so any state change
 * recomposes the parts that read it.
 */
@Composable
private fun ProductOptionsScreenContent(model: ProductOptionsViewModel, onDone: () -> Unit) {
    // The State holder is kept as well as delegated so the holder itself, not a read value, can be
    // handed to the list item composables.
    val stateHolder = model.state.collectAsStateWithLifecycle()
    val state by stateHolder

    // Keyed on Unit, so onAppear runs once when the content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.onAppear() }
    // Close the sheet once the pick is confirmed, or when the product is missing.
    LaunchedEffect(state.done, state.missing) { if (state.done || state.missing) onDone() }

    // Fallback title: a blank or whitespace-only productName such as " " shows this text instead.
    val defaultTitle = stringResource(R.string.items_options)

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back closes the sheet directly through onDone without calling any model method.
            IconButton(onClick = onDone, modifier = Modifier.automationId("btnOptionsBack")) {
                ComposableSingletonsProductOptionsScreenKt.backIcon()
            }
            Text(
                state.productName.ifBlank { defaultTitle },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }

        // While loading, the spinner replaces the list, hint and footer, so confirm cannot be
        // tapped until loading ends.
        if (state.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            // weight with fill = false lets the list shrink to its content but take at most the
            // space left after header and footer, so the footer stays on screen.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val varianceGroups = state.varianceGroups
                // Stable keys from each group's id let Compose keep item state when groups are
                // added, removed or reordered; variance groups always come before add-on groups.
                items(
                    count = varianceGroups.size,
                    key = VarianceItemKeys({ it.groupId.toString() }, varianceGroups),
                    contentType = VarianceItemTypes({ "varianceGroup" }, varianceGroups),
                ) { index -> VarianceGroupItem(varianceGroups, model, stateHolder, index) }
                // Add-on groups are keyed by their id and share one content type, so their item
                // compositions can be reused among themselves.
                val addOnGroups = state.addOnGroups
                items(
                    count = addOnGroups.size,
                    key = AddOnItemKeys({ it.id }, addOnGroups),
                    contentType = AddOnItemTypes({ "addOnGroup" }, addOnGroups),
                ) { index -> AddOnGroupItem(addOnGroups, model, stateHolder, index) }
            }

            // Any non-empty validationError shows the same fixed choose-one text; the error's own
            // wording is not displayed here.
            if (state.validationError.isNotEmpty()) {
                Text(
                    stringResource(LiteUiR.string.lui_choose_one),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                )
            }

            // When previewTotal returns null the footer shows zero rather than hiding the total;
            // the model decides what the quantity and confirm actions do.
            LiteOptionsFooter(
                quantity = state.quantity,
                total = model.previewTotal(state) ?: BigDecimal.ZERO,
                editing = state.editing,
                onMinus = model::decrementQuantity,
                onPlus = model::incrementQuantity,
                onConfirm = model::confirm,
                quantityEditable = model.quantityEditable,
            )
        }
    }
}

/**
 * Single-choice card: pickOne is always true, and each chip asks isSelected by the option's
 * productVarianceId, so the caller owns which variance is chosen; error becomes the card's missing
 * text.
 */
@Composable
internal fun VarianceGroupCard(
    group: VarianceGroup,
    isSelected: (UUID) -> Boolean,
    onSelect: (UUID) -> Unit,
    error: String?,
) = LiteOptionGroupCard(title = group.label, pickOne = true, missing = error) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        group.options.forEach { option ->
            LiteOptionChip(
                label = option.label,
                selected = isSelected(option.productVarianceId),
                onClick = { onSelect(option.productVarianceId) },
                modifier = Modifier.automationId(option.automationId),
                price = option.price,
            )
        }
    }
}

@Composable
internal fun AddOnGroupCard(
    group: AddOnGroup,
    qtyOf: (UUID) -> BigDecimal,
    onToggle: (AddOnOptionView) -> Unit,
    onIncrement: (AddOnOptionView) -> Unit,
    onDecrement: (AddOnOptionView) -> Unit,
    error: String?,
) {
    // Helper text telling how many choices may be picked, shown only for a finite cap above one.
    val helper = if (group.maxChoices > 1 && group.maxChoices != Int.MAX_VALUE) {
        // For example min 0 and max 3 give the up-to text with 3, and min 2 and max 4 give the
        // range text with 2 and 4; a max of 1 or Int.MAX_VALUE gives no helper.
        if (group.minChoices <= 0) stringResource(LiteUiR.string.lui_pick_up_to, group.maxChoices)
        else stringResource(LiteUiR.string.lui_pick_range, group.minChoices, group.maxChoices)
    } else null
    LiteOptionGroupCard(title = group.label, pickOne = group.singleSelect, missing = error, range = helper) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip counts as selected only when its quantity is above zero, so zero or negative
            // reads as unselected; every tap goes to onToggle either way.
            group.options.forEach { option ->
                val selected = qtyOf(option.addOnId).signum() > 0
                LiteOptionChip(
                    label = option.description,
                    selected = selected,
                    onClick = { onToggle(option) },
                    modifier = Modifier.automationId(option.automationId),
                    price = option.unitPrice,
                )
            }
        }
        // Inline +/- for selected options that allow more than one.
        group.options.forEach { option ->
            val qty = qtyOf(option.addOnId)
            // The stepper row appears only for options already picked whose maxAllowed exceeds
            // one, so single-unit add-ons stay plain chips.
            if (qty.signum() > 0 && option.maxAllowed > BigDecimal.ONE) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(option.description, modifier = Modifier.weight(1f))
                    // No limits are checked here; the increment and decrement callbacks decide
                    // whether the quantity changes. Automation ids include addOnId so each row's
                    // buttons are distinct.
                    OutlinedButton(
                        onClick = { onDecrement(option) },
                        modifier = Modifier.size(40.dp).automationId("btnAddonDec-${option.addOnId}"),
                        contentPadding = PaddingValues(0.dp),
                        content = ComposableSingletonsProductOptionsScreenKt.decrementLabel,
                    )
                    // stripTrailingZeros alone would turn 10.00 into 1E+1; toPlainString shows
                    // that as "10", and 2.00 as "2".
                    Text(
                        qty.stripTrailingZeros().toPlainString(),
                        modifier = Modifier.automationId("addonQty-${option.addOnId}"),
                    )
                    OutlinedButton(
                        onClick = { onIncrement(option) },
                        modifier = Modifier.size(40.dp).automationId("btnAddonInc-${option.addOnId}"),
                        contentPadding = PaddingValues(0.dp),
                        content = ComposableSingletonsProductOptionsScreenKt.incrementLabel,
                    )
                }
            }
        }
    }
}

/**
 * Dismissing the sheet by swipe or scrim calls onDone, and skipPartiallyExpanded makes it open
 * straight to full height with no half-height stop.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductOptionsScreen(vm: ProductOptionsViewModel, onDone: () -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDone,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        ProductOptionsScreenContent(vm, onDone)
    }
}
