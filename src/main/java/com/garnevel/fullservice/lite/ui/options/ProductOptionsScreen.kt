package com.garnevel.fullservice.lite.ui.options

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
import androidx.compose.material3.CircularProgressIndicator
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
import com.garnevel.fullservice.lite.R

import java.math.BigDecimal
import java.util.UUID

/**
 * Modal product-options screen for the Lite Full Service flow.
 *
 * Presents as a [ModalBottomSheet] inside the Lite secondary scaffold.
 *
 * The user picks a variance option per variance group (tap a chip) and
 * toggles add-ons by tapping, or steps their quantity with +/- on selected
 * add-ons where [AddOnOptionView.maxAllowed] is greater than one.
 */
@Composable
fun ProductOptionsScreen(
    vm: ProductOptionsViewModel,
    onDone: () -> Unit,
) {
    LiteSecondaryScaffold(palette = LitePalette.fnb) {
        // The sheet opens fully expanded; dismissing it calls onDone.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = onDone,
            sheetState = sheetState,
        ) {
            ProductOptionsScreenContent(vm, onDone)
        }
    }
}

/** The options sheet body: header, the scrolling VARIANCE / ADD-ONS groups, and
 *  the quantity/total/confirm bar below the list so Add-to-Order is always
 *  reachable regardless of scroll. */
@Composable
private fun ProductOptionsScreenContent(vm: ProductOptionsViewModel, onDone: () -> Unit) {
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val s by stateHolder

    // Keyed on Unit, so this runs once each time the content enters composition, not on every
    // state change.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Runs on the first composition and again whenever done or missing changes, so onDone fires as
    // soon as either turns true, even if one is already true when the sheet opens.
    LaunchedEffect(s.done, s.missing) { if (s.done || s.missing) onDone() }

    val fallbackTitle = stringResource(R.string.items_options)

    /* The list is capped to what fits the height (scrolling only past that);
     * the quantity/total/ADD-TO-ORDER action row sits just below the list
     * (outside the scroll area) so scrolling the chips never pushes it out. */
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Header ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onDone,
                modifier = Modifier.automationId("btnOptionsBack"),
                content = backIconContent,
            )
            // A blank product name falls back to the generic options title.
            Text(
                text = s.productName.ifBlank { fallbackTitle },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }

        // While loading, only the spinner shows. The list and footer are not composed, so confirm
        // cannot be tapped before the options arrive.
        if (s.loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            /* The option list — capped to what fits the height (weight without
             * fill) and scrolls with the finger. Groups are `items()` so they
             * materialize on demand instead of all rendering up front. */
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys must be unique across both items() lists in this LazyColumn, because
                // Compose throws on duplicate keys. Variance keys are the group UUID as a string
                // and share that space with the add-on ids below.
                val varianceGroups = s.varianceGroups
                items(
                    count = varianceGroups.size,
                    key = ItemKeyOf({ (it as VarianceGroup).groupId.toString() }, varianceGroups),
                    contentType = ItemContentTypeOf(NullContentType, varianceGroups),
                ) { index ->
                    with(VarianceGroupItem(varianceGroups, vm, stateHolder)) { Item(index) }
                }
                val addOnGroups = s.addOnGroups
                items(
                    count = addOnGroups.size,
                    key = ItemKeyOfAlt({ (it as AddOnGroup).id }, addOnGroups),
                    contentType = ItemContentTypeOfAlt(NullItemKey, addOnGroups),
                ) { index ->
                    AddOnGroupItemContent(addOnGroups, vm, stateHolder)(this, index)
                }
            }
            // Any non-empty validationError shows the same fixed choose-one message, not the error
            // text itself.
            if (s.validationError.isNotEmpty()) {
                Text(
                    text = stringResource(com.garnevel.core.liteui.R.string.lui_choose_one),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                )
            }

            /* ── Action bar: quantity stepper · live total · ADD TO ORDER,
             * below the list. */
            LiteOptionsFooter(
                quantity = s.quantity,
                total = vm.previewTotal(s) ?: BigDecimal.ZERO,
                editing = s.editing,
                onMinus = vm::decrementQuantity,
                onPlus = vm::incrementQuantity,
                onConfirm = vm::confirm,
            )
        }
    }
}

/**
 * A required variance group — a labelled card with a wrapping row of
 * selectable chips, one per variance option.
 */
@Composable
internal fun VarianceGroupCard(
    group: VarianceGroup,
    isSelected: (UUID) -> Boolean,
    onSelect: (UUID) -> Unit,
    errorText: String?,
) {
    LiteOptionGroupCard(
        title = group.label,
        pickOne = true,
        missing = errorText,
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            group.options.forEach { pv ->
                LiteOptionChip(
                    label = pv.label,
                    selected = isSelected(pv.productVarianceId),
                    onClick = { onSelect(pv.productVarianceId) },
                    modifier = Modifier.automationId(pv.automationId),
                    price = pv.price,
                )
            }
        }
    }
}

/**
 * A grouped add-on card. Every option renders as a toggle chip; each selected
 * option whose [AddOnOptionView.maxAllowed] exceeds one also gets a ± stepper row.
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
    // Under-label helper driven by the group's min/max. Shown only when the group
    // has a real multi-choice range; a single-choice group (max ≤ 1) or an
    // unbounded max shows nothing.
    val countHint = when {
        // Int.MAX_VALUE means no upper bound. For example, min 0 and max 3 gives the "up to 3"
        // hint, and min 2 and max 4 gives the 2–4 range hint.
        group.maxChoices <= 1 || group.maxChoices == Int.MAX_VALUE -> null
        group.minChoices <= 0 -> stringResource(com.garnevel.core.liteui.R.string.lui_pick_up_to, group.maxChoices)
        else -> stringResource(com.garnevel.core.liteui.R.string.lui_pick_range, group.minChoices, group.maxChoices)
    }
    // Whether an add-on group is marked required follows singleSelect, while variance cards always
    // pass required = true.
    LiteOptionGroupCard(
        title = group.label,
        pickOne = group.singleSelect,
        missing = errorText,
        range = countHint,
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            group.options.forEach { option ->
                val selected = (qtyOf(option.addOnId)).signum() > 0
                LiteOptionChip(
                    label = option.description,
                    selected = selected,
                    onClick = { onToggle(option) },
                    modifier = Modifier.automationId(option.automationId),
                    price = option.unitPrice,
                )
            }
        }
        // ± stepper for multi-qty selections — shown only for selected add-ons
        // whose maxAllowed > 1.
        group.options.forEach { option ->
            val qty = qtyOf(option.addOnId)
            // Kotlin's > on BigDecimal uses compareTo, so a maxAllowed of 1.00 counts as one and
            // gets no stepper, while 2 or 1.5 does.
            if (qty.signum() > 0 && option.maxAllowed > BigDecimal.ONE) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = option.description,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedButton(
                        onClick = { onDec(option) },
                        modifier = Modifier.size(40.dp).automationId("btnAddonDec-${option.addOnId}"),
                        contentPadding = PaddingValues(0.dp),
                        content = decreaseButtonContent,
                    )
                    Text(
                        text = qty.stripTrailingZeros().toPlainString(),
                        modifier = Modifier.automationId("addonQty-${option.addOnId}"),
                    )
                    OutlinedButton(
                        onClick = { onInc(option) },
                        modifier = Modifier.size(40.dp).automationId("btnAddonInc-${option.addOnId}"),
                        contentPadding = PaddingValues(0.dp),
                        content = increaseButtonContent,
                    )
                }
            }
        }
    }
}
