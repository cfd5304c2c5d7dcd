/*
 * Shows the edit screen for one bill line and forwards every edit to ItemModifyViewModel. The view
 * model's state flow is collected into s, and every part of the screen is drawn from s. Each
 * control sends its change back to the view model, so nothing is edited locally. onAppear runs
 * when the screen enters composition. After a save or delete the view model sets done, or the line
 * may turn out to be missing; either flag makes the screen call onDone.
 */
package com.garnevel.fullservice.lite.ui.itemmodify

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.posui.automationId
import com.garnevel.fullservice.lite.R

/**
 * Edits one bill line: its quantity with − / +, a discount as a percent or a fixed amount, the
 * resulting line total, then Save changes or Delete. Calls [onDone] once the line is saved or
 * deleted, or when it is no longer in the bill.
 */
@Composable
fun ItemModifyScreen(vm: ItemModifyViewModel, onDone: () -> Unit) {
    // Collection runs only while the lifecycle is at least STARTED, and each new state recomposes
    // the screen with the latest value.
    val s by vm.state.collectAsStateWithLifecycle()
    // Unit key: the line is read once each time the screen enters composition.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Keyed on both flags, so the effect restarts whenever either one changes and calls onDone as
    // soon as one of them is true; while both are false it does nothing.
    LaunchedEffect(s.done, s.missing) { if (s.done || s.missing) onDone() }

    val singletons = `ComposableSingletons$ItemModifyScreenKt`
    LiteScaffold {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Leaves without calling save, so changes made on this screen are not saved by
                // going back.
                IconButton(
                    onClick = onDone,
                    modifier = Modifier.automationId("btnItemModifyBack"),
                    content = singletons.backIcon,
                )
                Text(
                    stringResource(R.string.items_edit_title),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(s.description, style = MaterialTheme.typography.titleMedium, modifier = Modifier.automationId("itemModifyName"))
            // The code line is drawn only when the code has at least one non-whitespace character.
            if (s.code.isNotBlank()) {
                Text(s.code, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.items_unit_price), modifier = Modifier.weight(1f))
                MoneyText(s.unitPrice)
            }
            // Quantity stepper; the view model keeps it at one or more.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.items_quantity), modifier = Modifier.weight(1f))
                // remember(vm) keeps one click object per view model across recompositions, so the
                // button is not given a new handler each time the state changes.
                OutlinedButton(
                    onClick = remember(vm) { DecrementFunction(vm) },
                    modifier = Modifier.automationId("btnItemQtyDec"),
                    content = singletons.minusText,
                )
                // BigDecimal display: 2.000 becomes "2" and 1.50 becomes "1.5"; 10.00 strips to
                // 1E+1, and toPlainString prints that as "10" rather than in exponent form.
                Text(
                    s.quantity.stripTrailingZeros().toPlainString(),
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.automationId("itemModifyQty"),
                )
                OutlinedButton(
                    onClick = remember(vm) { IncrementFunction(vm) },
                    modifier = Modifier.automationId("btnItemQtyInc"),
                    content = singletons.plusText,
                )
            }
            // Discount as a percent of the line or as a fixed amount.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.items_discount), modifier = Modifier.weight(1f))
                // Both chips read the same isPercent flag, so exactly one of them is shown as
                // selected at any time.
                FilterChip(
                    selected = s.isPercent,
                    onClick = remember(vm) { SetPercentFunction(vm) },
                    label = { Text("%") },
                    modifier = Modifier.automationId("btnDiscountPercent"),
                )
                // The fixed-amount chip is labelled with the currency symbol supplied through
                // LocalCurrencySymbol.
                FilterChip(
                    selected = !s.isPercent,
                    onClick = remember(vm) { SetFixedFunction(vm) },
                    label = { Text(LocalCurrencySymbol.current) },
                    modifier = Modifier.automationId("btnDiscountFixed"),
                )
            }
            // Shows the raw input string from state, so partial text such as "12." stays exactly
            // as typed; the decimal keyboard is only a hint and does not by itself stop other
            // characters.
            OutlinedTextField(
                value = s.discountInput,
                onValueChange = remember(vm) { OnDiscountChangeFunction(vm) },
                placeholder = singletons.zeroText,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth().automationId("itemModifyDiscount"),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.items_line_total), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // The total is read from state as given; this screen does no arithmetic on price,
                // quantity or discount.
                MoneyText(s.newLineTotal, modifier = Modifier.automationId("itemModifyTotal"), style = MaterialTheme.typography.titleMedium)
            }
            // Save and Delete are both disabled while loading is true, so neither can be tapped
            // again until the view model clears that flag; success shows up through the done flag
            // watched above.
            Button(
                onClick = vm::save,
                enabled = !s.loading,
                modifier = Modifier.fillMaxWidth().automationId("btnItemModifySave"),
                content = singletons.saveChangesText,
            )
            TextButton(
                onClick = vm::delete,
                enabled = !s.loading,
                modifier = Modifier.fillMaxWidth().automationId("btnItemModifyDelete"),
                content = singletons.deleteText,
            )
        }
    }
}
