/*
 * Renders the line editor from the view model's state flow and sends every control back to the
 * view model, so the screen keeps no edit state of its own. The first composition calls onAppear,
 * and while state reports loading, only the header and a spinner are composed. The quantity,
 * discount-mode and discount-text handlers are built once per view model instance, so
 * recompositions pass the same callback objects. Save and delete do not close the screen directly:
 * their result reaches onDone through the done and missing flags, which an effect watches.
 */
package com.garnevel.mixedrice.lite.ui.itemmodify

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import com.garnevel.mixedrice.lite.R
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.posui.automationId

/**
 * Edits one cart line: its quantity (never below one here) and a line discount typed either as a
 * percent or as a fixed amount, with the new line total shown live. Save writes both back to the
 * line; delete removes it. [onDone] runs once the edit is saved or deleted, or when the line has
 * left the cart.
 */
@Composable
fun ItemModifyScreen(viewModel: ItemModifyViewModel, onDone: () -> Unit) {
    // Collected with lifecycle awareness, so updates pause while the screen is below STARTED.
    // Every field read below comes from this snapshot.
    val s by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so onAppear runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.onAppear() }
    // Restarts whenever either flag changes. While both stay false it does nothing, and a flag
    // that is already true when the screen first composes calls onDone straight away.
    LaunchedEffect(s.done, s.missing) { if (s.done || s.missing) onDone() }
    // Each handler is remembered against the view model, so a new view model instance gets new
    // handlers while recompositions reuse the existing objects.
    val decrement = remember(viewModel) { ItemModifyDecrement(viewModel) }
    val increment = remember(viewModel) { ItemModifyIncrement(viewModel) }
    val onDiscountChange = remember(viewModel) { ItemModifyOnDiscountChange(viewModel) }
    val setPercent = remember(viewModel) { ItemModifySetPercent(viewModel) }
    val setFixed = remember(viewModel) { ItemModifySetFixed(viewModel) }

    LiteScaffold {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back calls onDone without calling save, so this button does not send pending
                // quantity or discount edits to the view model's save path.
                IconButton(
                    onClick = onDone,
                    modifier = Modifier.automationId("btnItemModifyBack"),
                    content = ComposableSingletonsItemModifyScreenKt.backIcon,
                )
                Column(Modifier.weight(1f)) {
                    Text(s.description, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    if (s.code.isNotBlank()) {
                        Text(
                            s.code,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            // During loading, the return exits only the Column lambda, so the header above stays
            // visible while the fields and action buttons below are not composed.
            if (s.loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                return@Column
            }
            Column(
                Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.items_unit_price), modifier = Modifier.weight(1f))
                    MoneyText(s.unitPrice, style = MaterialTheme.typography.titleMedium)
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.items_quantity), modifier = Modifier.weight(1f))
                    OutlinedButton(
                        onClick = decrement,
                        contentPadding = PaddingValues(0.dp),
                        modifier = Modifier.size(56.dp).automationId("btnItemQtyDec"),
                        content = ComposableSingletonsItemModifyScreenKt.minusText,
                    )
                    // stripTrailingZeros followed by toPlainString shows 2.000 as 2 and 1.50 as
                    // 1.5. A stripped 10 becomes 1E+1, and toPlainString prints it back as 10.
                    Text(
                        s.quantity.stripTrailingZeros().toPlainString(),
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.automationId("itemQty"),
                    )
                    OutlinedButton(
                        onClick = increment,
                        contentPadding = PaddingValues(0.dp),
                        modifier = Modifier.size(56.dp).automationId("btnItemQtyInc"),
                        content = ComposableSingletonsItemModifyScreenKt.plusText,
                    )
                }
                Text(stringResource(R.string.items_discount), style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Both chips read the one isPercent flag, true selecting the % chip and false
                    // the currency chip, so exactly one of them is highlighted at any time.
                    FilterChip(
                        selected = s.isPercent,
                        onClick = setPercent,
                        label = { Text("%") },
                        modifier = Modifier.automationId("btnDiscountPercent"),
                    )
                    FilterChip(
                        selected = !s.isPercent,
                        onClick = setFixed,
                        label = { Text(LocalCurrencySymbol.current) },
                        modifier = Modifier.automationId("btnDiscountFixed"),
                    )
                    // The field shows the raw typed text. Parsing and the line-total recalculation
                    // happen in the view model through onDiscountChange. KeyboardType.Decimal only
                    // picks the soft keyboard layout and does not filter input, so the handler
                    // receives whatever text is typed or pasted.
                    OutlinedTextField(
                        value = s.discountInput,
                        onValueChange = onDiscountChange,
                        singleLine = true,
                        placeholder = ComposableSingletonsItemModifyScreenKt.zeroText,
                        label = { Text(stringResource(R.string.items_discount)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f).automationId("itemDiscount"),
                    )
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.items_line_total),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // newLineTotal is read from state, so it follows each quantity or discount
                    // change once the view model has published the new value.
                    MoneyText(
                        s.newLineTotal,
                        modifier = Modifier.automationId("itemLineTotal"),
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Delete and save call the view model directly. The screen leaves only when the
                // resulting state sets done or missing and the effect near the top calls onDone.
                TextButton(
                    onClick = viewModel::delete,
                    modifier = Modifier.heightIn(min = 56.dp).automationId("btnItemDelete"),
                    content = ComposableSingletonsItemModifyScreenKt.deleteText,
                )
                Button(
                    onClick = viewModel::save,
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp).automationId("btnItemSave"),
                    content = ComposableSingletonsItemModifyScreenKt.saveChangesText,
                )
            }
        }
    }
}
