package com.garnevel.qsr.lite.ui.options

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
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

import com.garnevel.core.litesignup.ui.LiteSecondaryScaffold
import com.garnevel.core.liteui.LiteOptionChip
import com.garnevel.core.liteui.LiteOptionGroupCard
import com.garnevel.core.liteui.LiteOptionsFooter
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.posui.automationId
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView
import com.garnevel.feature.checkout.VarianceGroup
import com.garnevel.qsr.lite.R

import java.math.BigDecimal
import java.util.UUID

/**
 * Options picker for a product: a header row with a back button and the product
 * name, the variance and add-on groups, and a footer with the quantity stepper,
 * the running total and the confirm button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductOptionsScreen(vm: ProductOptionsViewModel, onDone: () -> Unit) {
    // The content is shown in a modal bottom sheet that opens fully expanded;
    // dismissing the sheet calls onDone.
    LiteSecondaryScaffold(LitePalette.fnb) {
        ModalBottomSheet(
            onDismissRequest = onDone,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            ProductOptionsScreenContent(vm, onDone)
        }
    }
}

@Composable
private fun ProductOptionsScreenContent(vm: ProductOptionsViewModel, onDone: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val drinkSales = stringResource(R.string.options_sales_channel)
    // The string is resolved here because stringResource only works during composition. The effect
    // runs once each time this content enters composition.
    LaunchedEffect(Unit) { vm.onAppear(drinkSales) }
    // Close when the item is done or when it is missing.
    LaunchedEffect(state.done, state.missing) {
        // Keyed on both flags, so it fires again whenever either one changes. Both the done case
        // and the missing case close the sheet.
        if (state.done || state.missing) onDone()
    }

    val optionsHeader = stringResource(R.string.items_options)
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Back arrow + the product name, falling back to the section name when blank.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onDone,
                modifier = Modifier.automationId("btnOptionsBack"),
                content = ComposableSingletonsProductOptionsScreenKt.backIcon,
            )
            Text(
                text = state.productName.ifBlank { optionsHeader },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }

        if (state.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // While loading, the list and the footer are not composed at all, so no total is
            // computed and confirm cannot be tapped until the options arrive.
            return@Column
        }

        // `weight` gives the groups the space between the header and the footer.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Rows are keyed by the groups' own ids.
            val varianceGroups = state.varianceGroups
            items(
                varianceGroups.size,
                key = ItemKeyLookup({ (it as VarianceGroup).groupId.toString() }, varianceGroups),
                contentType = ItemContentTypeLookup(NullItemContentType, varianceGroups),
            ) { i -> VarianceGroupItem(varianceGroups, vm, stateHolder)(this, i) }
            // These keys share one LazyColumn with the variance keys above, so they must not
            // repeat any variance group id string. Compose rejects duplicate keys.
            val addOnGroups = state.addOnGroups
            items(
                addOnGroups.size,
                key = ItemKeyLookupAlt({ (it as AddOnGroup).id }, addOnGroups),
                contentType = ItemContentTypeLookupAlt(NullItemContentType, addOnGroups),
            ) { i -> ProductOptionsItemsContent(addOnGroups, vm, stateHolder)(this, i) }
        }

        // validationError only decides whether this line appears. The text is always the fixed
        // "choose one" resource, whatever the message holds.
        if (state.validationError.isNotEmpty()) {
            Text(
                text = stringResource(com.garnevel.core.liteui.R.string.lui_choose_one),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Quantity stepper + confirm footer carrying the running line total.
        val total = vm.previewTotal(state) ?: BigDecimal.ZERO
        // Arguments are positional: quantity, total, editing flag, then the decrement, increment
        // and confirm handlers. A null preview total is shown as zero.
        LiteOptionsFooter(
            state.quantity,
            total,
            state.editing,
            vm::decrementQuantity,
            vm::incrementQuantity,
            vm::confirm,
        )
    }
}

/** One variance group: a chip per option. */
@Composable
internal fun VarianceGroupCard(
    group: VarianceGroup,
    isSelected: (UUID) -> Boolean,
    onSelect: (UUID) -> Unit,
    errorText: String?,
) {
    // Variance groups are always passed as single-select. They get no range hint.
    LiteOptionGroupCard(group.label, true, errorText) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            group.options.forEach { o ->
                LiteOptionChip(
                    o.label,
                    isSelected(o.productVarianceId),
                    { onSelect(o.productVarianceId) },
                    Modifier.automationId(o.automationId),
                    o.price,
                )
            }
        }
    }
}

/**
 * One add-on group. Renders as a tappable chip grid with the group's min/max
 * range as a quiet hint ("pick up to N"), followed by a quantity stepper for each
 * picked add-on whose `maxAllowed` is above one.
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
    // Range hint for a multi-select group ("Pick up to 3"). Skipped when at most one
    // can be picked and for the unbounded default (maxChoices == Int.MAX_VALUE).
    val range = if (group.maxChoices > 1 && group.maxChoices != Int.MAX_VALUE) {
        // A minimum of zero or less is shown as "up to N" only. With min 1 and max 3 the range
        // wording is used instead.
        if (group.minChoices <= 0) stringResource(com.garnevel.core.liteui.R.string.lui_pick_up_to, group.maxChoices)
        else stringResource(com.garnevel.core.liteui.R.string.lui_pick_range, group.minChoices, group.maxChoices)
    } else {
        null
    }
    // A null range means the card shows no hint.
    LiteOptionGroupCard(group.label, group.singleSelect, errorText, range) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            group.options.forEach { o ->
                val selected = qtyOf(o.addOnId).signum() > 0
                LiteOptionChip(
                    o.description,
                    selected,
                    { onToggle(o) },
                    Modifier.automationId(o.automationId),
                    o.unitPrice,
                )
            }
        }
        // Quantity cap is `maxAllowed`; the stepper is shown when it allows stacking (>1).
        group.options.forEach { o ->
            val q = qtyOf(o.addOnId)
            // compareTo rather than equals, because BigDecimal equals also compares scale: 1.00
            // equals ONE is false, yet it must not count as above one. A maxAllowed of 1.00 hides
            // the stepper and 2.0 shows it.
            if (q.signum() > 0 && o.maxAllowed.compareTo(BigDecimal.ONE) > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight pushes the stepper buttons to the row's end.
                    Text(o.description, modifier = Modifier.weight(1f))
                    OutlinedButton(
                        onClick = { onDec(o) },
                        modifier = Modifier.size(40.dp).automationId("btnAddonDec-${o.addOnId}"),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp),
                    ) { Text("−") }
                    Text(
                        q.stripTrailingZeros().toPlainString(),
                        modifier = Modifier.automationId("addonQty-${o.addOnId}"),
                    )
                    OutlinedButton(
                        onClick = { onInc(o) },
                        modifier = Modifier.size(40.dp).automationId("btnAddonInc-${o.addOnId}"),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp),
                    ) { Text("+") }
                }
            }
        }
    }
}
