/*
 * Shows a product-options picker in a fully expanded modal bottom sheet, driven by a
 * ProductOptionsViewModel whose state flow is collected with lifecycle awareness. The content
 * reads one state snapshot per composition and shows a spinner while loading. Otherwise it lays
 * out variance groups, then add-on groups, in one lazy list, followed by validation text, an
 * optional line total and the quantity/confirm footer. Taps go back as view-model calls or handler
 * objects. The cards only draw what countOf and qtyOf report, and the screen leaves through
 * onDone.
 */
package com.garnevel.retail.lite.ui.options

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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

import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.litesignup.ui.LiteSecondaryScaffold
import com.garnevel.core.liteui.LiteIcons
import com.garnevel.core.liteui.LiteOptionChip
import com.garnevel.core.liteui.LiteOptionGroupCard
import com.garnevel.core.liteui.LiteOptionsFooter
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.posui.automationId
import com.garnevel.feature.checkout.VarianceGroup
import com.garnevel.feature.checkout.VarianceOptionView
import com.garnevel.retail.lite.R

import java.util.UUID

/**
 * Each user action becomes a call on model, and each visible value comes from model.state. Three
 * paths call onDone: the back button, the sheet's dismiss request, and the done/missing effect
 * below.
 */
@Composable
private fun ProductOptionsScreenContent(model: ProductOptionsViewModel, onDone: () -> Unit) {
    // The State object is kept as well as the delegated value because VarianceGroupItemContent
    // receives uiState itself, while the rest of this function reads the snapshot through ui.
    val uiState = model.state.collectAsStateWithLifecycle()
    val ui by uiState
    // Keyed on Unit, so onAppear runs once each time this content enters composition, not on every
    // state change.
    LaunchedEffect(Unit) { model.onAppear() }
    // Leave the sheet once the item is confirmed or the product is missing.
    val done = ui.done
    val missing = ui.missing
    // The effect restarts whenever done or missing changes and calls onDone only if either is
    // true. When both are false a restart does nothing, so a flag that flips back to false does
    // not navigate.
    LaunchedEffect(done, missing) { if (ui.done || ui.missing) onDone() }
    // Resolved up front as the fallback title: a product name that is empty or only whitespace
    // shows this string instead.
    val optionsTitle = stringResource(R.string.items_options)

    Column(Modifier.fillMaxSize()) {
        // Nav row: back button leading, product name to its right.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button skips the view model and leaves at once. Nothing is confirmed on
            // this path.
            IconButton(onClick = onDone, modifier = Modifier.automationId("btnOptionsBack")) {
                Icon(
                    imageVector = LiteIcons.Back,
                    contentDescription = null,
                    tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                )
            }
            Text(
                ui.productName.ifBlank { optionsTitle },
                style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }

        // While loading, the spinner fills the rest of the column, and return@Column skips the
        // list, validation text, line total and footer. No confirm or quantity change is reachable
        // until loading ends.
        if (ui.loading) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            return@Column
        }

        // weight(1f, fill = false) lets the list take up to the leftover height but shrink to its
        // content. The validation text, line total and footer therefore stay on screen below it
        // however many groups there are.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both item blocks share one LazyColumn, so their keys must be unique across both. A
            // variance groupId string equal to an add-on id would be a duplicate key, which
            // Compose rejects.
            val varianceGroups = ui.varianceGroups
            items(
                count = varianceGroups.size,
                key = VarianceGroupKeyLookup({ it.groupId.toString() }, varianceGroups),
                contentType = VarianceGroupContentTypeLookup(NullItemContentTypeFunction, varianceGroups),
            ) { index -> VarianceGroupItemContent(varianceGroups, model, uiState)(this, index) }
            val addOnGroups = ui.addOnGroups
            items(
                count = addOnGroups.size,
                key = AddOnGroupKeyLookup({ it.id }, addOnGroups),
                contentType = AddOnGroupContentTypeLookup(NullItemContentTypeFunction, addOnGroups),
            ) { index ->
                val group = addOnGroups[index]
                // Each add-on card gets fresh handler objects built from the current ui snapshot
                // and model, so quantities shown on chips reflect this composition's state.
                AddOnGroupCard(
                    group = group,
                    qtyOf = AddOnQuantityFunction(ui),
                    onToggle = AddOnToggleHandler(model, group),
                    onInc = AddOnIncrementFunction(model),
                    onDec = AddOnDecrementFunction(model),
                    // The add-on group named by the validation problem asks for a choice.
                    errorText = if (ui.validationShown && ui.validationProblem?.let { !it.variance && it.label == group.label } == true)
                        stringResource(com.garnevel.core.liteui.R.string.lui_choose_one) else null,
                )
            }
        }

        // This line is driven by validationError alone, independent of validationShown. It always
        // shows the same choose-one string, not the text of validationError.
        if (ui.validationError.isNotEmpty()) {
            Text(
                stringResource(com.garnevel.core.liteui.R.string.lui_choose_one),
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
            )
        }

        // Running line-total preview, shown only when a counter group is set.
        if (ui.counterGroupId != null) {
            // Both this preview and the footer read estimatedLineTotal, so they always show the
            // same amount.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(stringResource(R.string.items_line_total))
                MoneyText(
                    ui.estimatedLineTotal,
                    modifier = Modifier.automationId("optionLineTotal"),
                )
            }
        }

        // The footer's minus, plus and confirm go straight to view-model methods. The visible
        // quantity and total change only when the state flow emits again.
        LiteOptionsFooter(
            quantity = ui.quantity,
            total = ui.estimatedLineTotal,
            editing = ui.editing,
            onMinus = model::decrementQuantity,
            onPlus = model::incrementQuantity,
            onConfirm = model::confirm,
        )
    }
}

// VarianceGroupCard: counter pads allow several picks with +/- rows and a
// punched-item strip; other products are single-select.
@Composable
internal fun VarianceGroupCard(
    group: VarianceGroup,
    isCounterPad: Boolean,
    countOf: (UUID) -> Int,
    punched: List<Pair<VarianceOptionView, Int>>,
    punchedTotal: java.math.BigDecimal,
    onTap: (UUID) -> Unit,
    onDec: (UUID) -> Unit,
    onClear: () -> Unit,
    errorText: String?,
) {
    // Counter pads drop the pick-one marking because one option can be picked several times.
    LiteOptionGroupCard(title = group.label, pickOne = !isCounterPad, missing = errorText) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (opt in group.options) {
                // countOf is the only source of selection: a count above zero marks the chip
                // selected in both modes. The count suffix is added only on counter pads, so a
                // chip labelled Small with count 2 reads "Small x2" there and just "Small"
                // elsewhere.
                val c = countOf(opt.productVarianceId)
                LiteOptionChip(
                    label = opt.label + if (isCounterPad && c > 0) " x$c" else "",
                    selected = c > 0, onClick = { onTap(opt.productVarianceId) },
                    modifier = Modifier.automationId(opt.automationId),
                    price = opt.price,
                )
            }
        }
        // A second pass over the same options draws a +/- row for each option with a positive
        // count, in option order below all the chips. Options at zero get no row.
        if (isCounterPad) {
            for (opt in group.options) {
                val c = countOf(opt.productVarianceId)
                // Option code: the automation id without its `variance-opt-` prefix.
                val code = opt.automationId.removePrefix("variance-opt-")
                if (c > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(opt.label, Modifier.weight(1f))
                        OutlinedButton(
                            onClick = { onDec(opt.productVarianceId) },
                            modifier = Modifier.size(48.dp).automationId("btnVarianceDec-$code"),
                            contentPadding = PaddingValues(0.dp),
                        ) { Icon(LiteIcons.Minus, contentDescription = null) }
                        Text("$c", modifier = Modifier.automationId("varianceQty-$code"))
                        // The plus button calls onTap, the same callback as tapping the chip, so
                        // both paths raise the count identically.
                        OutlinedButton(
                            onClick = { onTap(opt.productVarianceId) },
                            modifier = Modifier.size(48.dp).automationId("btnVarianceInc-$code"),
                            contentPadding = PaddingValues(0.dp),
                        ) { Icon(LiteIcons.Plus, contentDescription = null) }
                    }
                }
            }
        }
        // The strip needs both a counter pad and at least one punched entry. An empty punched list
        // hides the clear button too.
        if (isCounterPad && punched.isNotEmpty()) PunchStrip(punched, punchedTotal, onClear)
    }
}

// Running punched-item chip strip + selected total + clear (counter pads only).
@Composable
private fun PunchStrip(
    punched: List<Pair<VarianceOptionView, Int>>,
    punchedTotal: java.math.BigDecimal,
    onClear: () -> Unit,
) {
    // Chips come first, in the order of the punched list, then a row with the selected total and a
    // clear action that calls onClear without arguments.
    androidx.compose.foundation.layout.Column(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The chip row scrolls sideways instead of wrapping, so many punched items keep the strip
        // one line tall. rememberScrollState keeps the scroll offset across recompositions.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth()
                .horizontalScroll(androidx.compose.foundation.rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for ((opt, cnt) in punched) {
                // RoundedCornerShape(50) is fifty percent of the height on every corner, which
                // draws a pill.
                androidx.compose.material3.Surface(
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(50),
                    color = androidx.compose.material3.MaterialTheme.colorScheme.primaryContainer
                        .copy(alpha = 0.5f),
                ) {
                    // The chip text is spaced "label x count", for example "Small x 2". Its
                    // automation tag uses the same prefix stripping as the counter rows.
                    Text(
                        "${opt.label} x $cnt",
                        modifier = Modifier
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                            .automationId("variance-punch-${opt.automationId.removePrefix("variance-opt-")}"),
                        style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Kotlin's uppercase() is locale-invariant, so the heading converts the same way on
            // every device locale.
            Text(
                stringResource(R.string.items_selected).uppercase(),
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
            )
            // weight(1f) lets the total take the free width and pushes the clear button to the
            // row's end.
            MoneyText(
                punchedTotal,
                modifier = Modifier.padding(start = 8.dp).weight(1f)
                    .automationId("variancePunchTotal"),
                style = androidx.compose.material3.MaterialTheme.typography.titleSmall
                    .copy(fontWeight = FontWeight.Bold),
            )
            OutlinedButton(
                onClick = onClear,
                modifier = Modifier.height(36.dp).automationId("btnClearVariance"),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) { Text(stringResource(R.string.items_clear)) }
        }
    }
}

// Selection / quantity marker: a selected marker shows the count when one is
// given, otherwise a check; an unselected marker is an outlined ring.
@Composable
private fun CountMarker(selected: Boolean, count: Int?, idTag: String) {
    // The 26dp box paints a primary circle only when selected. When unselected, a 22dp transparent
    // circle with a 1.5dp outline border sits centred inside it, giving the ring.
    Box(
        Modifier.size(26.dp)
            .background(
                if (selected) androidx.compose.material3.MaterialTheme.colorScheme.primary
                else androidx.compose.ui.graphics.Color.Transparent,
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A count is shown only when the marker is selected. A non-null count on an unselected
        // marker still draws the empty ring.
        if (selected && count != null) {
            Text(
                "$count",
                modifier = Modifier.automationId(idTag),
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary,
                maxLines = 1,
            )
        } else if (selected) {
            Icon(Icons.Filled.Check, contentDescription = null, Modifier.size(15.dp),
                tint = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary)
        } else {
            androidx.compose.material3.Surface(
                modifier = Modifier.size(22.dp),
                shape = CircleShape,
                color = androidx.compose.ui.graphics.Color.Transparent,
                border = androidx.compose.foundation.BorderStroke(
                    1.5.dp, androidx.compose.material3.MaterialTheme.colorScheme.outline,
                ),
            ) { }
        }
    }
}

// AddOnGroupCard: chips toggle options; selected options that allow more than
// one get a +/- quantity row. Multi-choice groups show a pick-count subtitle.
@Composable
private fun AddOnGroupCard(
    group: com.garnevel.feature.checkout.AddOnGroup,
    qtyOf: (UUID) -> java.math.BigDecimal,
    onToggle: (com.garnevel.feature.checkout.AddOnOptionView) -> Unit,
    onInc: (com.garnevel.feature.checkout.AddOnOptionView) -> Unit,
    onDec: (com.garnevel.feature.checkout.AddOnOptionView) -> Unit,
    errorText: String?,
) {
    // A subtitle needs maxChoices above 1 and not equal to Int.MAX_VALUE. For example, min 0 and
    // max 3 gives the pick-up-to string with 3, min 2 and max 3 gives the range string with 2 and
    // 3, and max 1 gives none.
    val subtitle = if (group.maxChoices > 1 && group.maxChoices != Int.MAX_VALUE) {
        if (group.minChoices <= 0) stringResource(com.garnevel.core.liteui.R.string.lui_pick_up_to, group.maxChoices)
        else stringResource(com.garnevel.core.liteui.R.string.lui_pick_range, group.minChoices, group.maxChoices)
    } else null
    LiteOptionGroupCard(group.label, pickOne = group.singleSelect, missing = errorText, range = subtitle) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (opt in group.options) {
                val q = qtyOf(opt.addOnId)
                // A chip counts as selected when qtyOf gives a positive quantity. Zero or negative
                // both read as unselected, and signum ignores the BigDecimal's scale.
                LiteOptionChip(
                    opt.description, selected = q.signum() > 0, onClick = { onToggle(opt) },
                    modifier = Modifier.automationId(opt.automationId),
                    price = opt.unitPrice,
                )
            }
        }
        for (opt in group.options) {
            val q = qtyOf(opt.addOnId)
            // The stepper row needs a positive quantity and a maxAllowed above one. Kotlin's >
            // calls compareTo, so a maxAllowed of 1.00 counts as equal to ONE and gets no row.
            if (q.signum() > 0 && opt.maxAllowed > java.math.BigDecimal.ONE) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(opt.description, Modifier.weight(1f))
                    OutlinedButton(
                        onClick = { onDec(opt) },
                        modifier = Modifier.size(40.dp).automationId("btnAddonDec-${opt.addOnId}"),
                        contentPadding = PaddingValues(0.dp),
                    ) { Icon(LiteIcons.Minus, contentDescription = null) }
                    // stripTrailingZeros then toPlainString prints 2.00 as "2" and 1.50 as "1.5".
                    // It also keeps 10 from appearing as "1E+1", which stripTrailingZeros alone
                    // would give.
                    Text("${q.stripTrailingZeros().toPlainString()}",
                        modifier = Modifier.automationId("addonQty-${opt.addOnId}"))
                    OutlinedButton(
                        onClick = { onInc(opt) },
                        modifier = Modifier.size(40.dp).automationId("btnAddonInc-${opt.addOnId}"),
                        contentPadding = PaddingValues(0.dp),
                    ) { Icon(LiteIcons.Plus, contentDescription = null) }
                }
            }
        }
    }
}

/**
 * Product options bottom sheet: variance groups, add-on groups with +/-
 * quantities and min/max hints, line-total preview, quantity stepper and
 * confirm footer.
 */
@Composable
fun ProductOptionsScreen(vm: ProductOptionsViewModel, onDone: () -> Unit) {
    // The scaffold applies the retail palette around the sheet, so the sheet content uses that
    // palette.
    LiteSecondaryScaffold(LitePalette.retail) {
        // skipPartiallyExpanded opens the sheet fully expanded with no half-height stop. A swipe
        // or scrim dismissal calls onDone, the same exit as the back button.
        ModalBottomSheet(
            onDismissRequest = onDone,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) { ProductOptionsScreenContent(vm, onDone) }
    }
}
