/*
 * Compose screen for editing one cart line, driven entirely by the view model's state flow: each
 * field read below comes from `state`, and each user action is forwarded to a `vm` method rather
 * than changing local state. On first composition it calls `onAppear` once. It leaves through
 * `onDone`, either when the back button is pressed or when the state reports the line as done or
 * missing. Quantity, discount mode, discount text and line total are all computed or held by the
 * view model, so the screen only displays them.
 */
package com.garnevel.retail.lite.ui.itemmodify

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.litesignup.ui.LiteSecondaryScaffold
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.posui.automationId
import com.garnevel.retail.lite.R

/**
 * Modify one cart line: quantity stepper, a discount as a percent or a fixed amount, the new line
 * total, Save changes and Delete. Changes reach the cart only on Save; [onDone] runs once the line
 * is saved, deleted, or no longer in the cart.
 */
@Composable
fun ItemModifyScreen(vm: ItemModifyViewModel, onDone: () -> Unit) {
    // Collection pauses while the lifecycle is below started, and every emission recomposes the
    // readers of `state` below.
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on `Unit`, so `onAppear` runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Keyed on both flags, so the effect restarts whenever either one changes and calls `onDone`
    // once either is true; if a flag is already true on first composition, the screen closes right
    // away.
    LaunchedEffect(state.done, state.missing) { if (state.done || state.missing) onDone() }

    // Bound references that compare equal for the same view model, so the buttons below keep
    // their callbacks across recompositions.
    val onIncrement = remember(vm) { IncrementReference(vm) }
    val onDecrement = remember(vm) { DecrementReference(vm) }
    val onDiscountChange = remember(vm) { DiscountChangeReference(vm) }
    val onPercent = remember(vm) { SetPercentReference(vm) }
    val onFixed = remember(vm) { SetFixedReference(vm) }

    // Wraps the page in the shared secondary scaffold, using the retail colour palette.
    LiteSecondaryScaffold(LitePalette.retail) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back calls `onDone` directly without calling `vm.save`, so any unsaved quantity
                // or discount edits are dropped.
                IconButton(
                    onClick = onDone,
                    modifier = Modifier.automationId("btnModifyBack"),
                    content = ComposableSingletonsItemModifyScreenKt.backIcon,
                )
                Column(Modifier.weight(1f)) {
                    Text(state.description, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // A blank or whitespace-only code hides this second line entirely instead of
                    // leaving an empty row.
                    if (state.code.isNotBlank()) {
                        Text(
                            state.code,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Delete does not call `onDone` itself; closing is left to the effect above, once
                // state reports done or missing.
                TextButton(
                    onClick = vm::delete,
                    modifier = Modifier.automationId("btnModifyDelete"),
                    content = ComposableSingletonsItemModifyScreenKt.deleteText,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.items_unit_price), Modifier.weight(1f))
                MoneyText(state.unitPrice)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.items_quantity), Modifier.weight(1f))
                // `>` on `BigDecimal` uses `compareTo`, so scale is ignored: 1.00 disables the
                // button, while 1.5 enables it.
                OutlinedButton(
                    onClick = onDecrement,
                    enabled = state.quantity > java.math.BigDecimal.ONE,
                    modifier = Modifier.size(56.dp).automationId("btnModifyDec"),
                    content = ComposableSingletonsItemModifyScreenKt.decrementLabel,
                )
                // Trailing zeros are stripped and the number is printed without an exponent: 2.000
                // shows "2", and 10.00 shows "10" rather than "1E+1".
                Text(
                    state.quantity.stripTrailingZeros().toPlainString(),
                    modifier = Modifier.automationId("modifyQuantity"),
                    style = MaterialTheme.typography.headlineSmall,
                )
                OutlinedButton(
                    onClick = onIncrement,
                    modifier = Modifier.size(56.dp).automationId("btnModifyInc"),
                    content = ComposableSingletonsItemModifyScreenKt.incrementLabel,
                )
            }
            Text(stringResource(R.string.items_discount), style = MaterialTheme.typography.titleSmall)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both chips derive their selection from the single `isPercent` flag, so exactly
                // one of them is ever shown as selected.
                FilterChip(
                    selected = state.isPercent,
                    onClick = onPercent,
                    label = { Text("%") },
                    modifier = Modifier.automationId("chipDiscountPercent"),
                )
                // The fixed-amount chip is labelled with the currency symbol provided through
                // `LocalCurrencySymbol`.
                FilterChip(
                    selected = !state.isPercent,
                    onClick = onFixed,
                    label = { Text(LocalCurrencySymbol.current) },
                    modifier = Modifier.automationId("chipDiscountFixed"),
                )
                // The field shows the raw `discountInput` string and sends every keystroke to the
                // view model; the decimal keyboard is only a hint and does not filter the
                // characters typed.
                OutlinedTextField(
                    value = state.discountInput,
                    onValueChange = onDiscountChange,
                    placeholder = ComposableSingletonsItemModifyScreenKt.discountPlaceholder,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1f).automationId("modifyDiscount"),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.items_line_total), Modifier.weight(1f))
                // The total is read as given from state; no arithmetic is done here, so it stays
                // whatever the view model last computed.
                MoneyText(
                    state.newLineTotal,
                    modifier = Modifier.automationId("modifyLineTotal"),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // The weighted spacer takes up the leftover height, which pins the Save button to the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            // As with Delete, the screen closes only after the view model sets `done`, not when
            // the button is pressed.
            Button(
                onClick = vm::save,
                modifier = Modifier.fillMaxWidth().height(56.dp).automationId("btnModifySave"),
                content = ComposableSingletonsItemModifyScreenKt.saveChangesText,
            )
        }
    }
}
