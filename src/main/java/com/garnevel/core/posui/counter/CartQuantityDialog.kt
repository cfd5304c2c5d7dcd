package com.garnevel.core.posui.counter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.LocalMoneyKeypadRenderer
import com.garnevel.core.designsystem.components.MoneyKeypad
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.R
import java.math.BigDecimal

private const val MAX_QUANTITY_DIGITS = 6
private const val QUANTITY_DECIMALS = 3

/**
 * An empty typed string shows the line's quantity without trailing zeros (2.500 shows "2.5", 100
 * stays "100"). Typed text is shown as is, so a trailing "." stays visible while a decimal is
 * being entered.
 */
public fun displayQuantity(typed: String, quantity: BigDecimal): String =
    if (typed.isEmpty()) quantity.stripTrailingZeros().toPlainString() else typed

/**
 * Appends a keypad key to the typed quantity: at most [QUANTITY_DECIMALS] decimal places,
 * at most [MAX_QUANTITY_DIGITS] characters, and a single `.`. A lone "0" is replaced by the key.
 */
public fun applyQuantityKey(current: String, key: String): String {
    // A second "." is ignored, and a leading "." becomes "0." so the text always parses.
    if (key == ".") {
        return if ('.' in current) current else if (current.isEmpty()) "0." else "$current."
    }
    val dot = current.indexOf('.')
    // This measures the characters from the dot onward, the dot included. "1.23" gives 3 and takes
    // one more digit, while "1.234" gives 4 and takes none.
    val overDecimalLimit = dot >= 0 && current.length - dot > QUANTITY_DECIMALS
    if (overDecimalLimit || current.length >= MAX_QUANTITY_DIGITS) return current
    // A lone "0" is replaced, so typing "0" then "5" gives "5", not "05".
    return if (current == "0") key else current + key
}

/**
 * Quantity pad shown for a cart line, with +/- buttons, a keypad, an optional discount row and
 * Remove / Save buttons. Shown in a modal bottom sheet, or inline when [showAsSheet] is false.
 *
 * @param name product name shown at the top.
 * @param quantity current cart-line quantity (shown while nothing is typed).
 * @param unitPrice unit price used for the percent discount math.
 * @param totalFor computes the line total from the entered quantity.
 * @param onConfirm called with the entered quantity on Save when [onConfirmDiscount] is null.
 * @param onRemove invoked by the Remove button.
 * @param onDismiss invoked when the sheet is dismissed.
 * @param options selected options summary, shown when not blank.
 * @param onMoreOptions shows a "More options" button when set and [onConfirmDiscount] is null.
 * @param onChangeChoices when set, shows a button that calls it with (quantity, discount amount, percent or null).
 * @param discount current line discount; [originalPercent] its percent value when it was entered as a percent.
 * @param onConfirmDiscount when set, shows the discount row, subtracts the discount from the shown total, and
 * Save calls it with (quantity, discount amount, percent or null).
 * @param baseUnitPrice price shown as the per-unit "each" price.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun CartQuantityDialog(
    name: String,
    quantity: BigDecimal,
    unitPrice: BigDecimal,
    totalFor: (BigDecimal) -> BigDecimal,
    onConfirm: (BigDecimal) -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    options: String? = null,
    onMoreOptions: (() -> Unit)? = null,
    onChangeChoices: ((BigDecimal, BigDecimal, BigDecimal?) -> Unit)? = null,
    discount: BigDecimal = BigDecimal.ZERO,
    originalPercent: BigDecimal? = null,
    onConfirmDiscount: ((BigDecimal, BigDecimal, BigDecimal?) -> Unit)? = null,
    // When false, the +/- buttons are disabled and the keypad is hidden.
    quantityEditable: Boolean = true,
    showAsSheet: Boolean = true,
    baseUnitPrice: BigDecimal = unitPrice,
) {
    // The typed quantity is reset only when the name or unit price changes. A new quantity for the
    // same line keeps whatever was typed.
    var typed by remember(name, unitPrice) { mutableStateOf("") }
    // The entered quantity, falling back to the line's current quantity until the user types one.
    val qty = typed.toBigDecimalOrNull() ?: quantity
    // Discount mode: on = percent, off = fixed amount. On when editing a percent discount or when there is no discount yet.
    var discountInput by remember(name, unitPrice, discount, originalPercent) {
        // The field starts from the percent when one was entered, otherwise from a positive fixed
        // discount (5.00 shows "5"). A zero discount leaves it empty.
        mutableStateOf((originalPercent ?: discount.takeIf { it.signum() > 0 })?.stripTrailingZeros()?.toPlainString() ?: "")
    }
    var isPercentMode by remember(name, unitPrice, discount, originalPercent) { mutableStateOf(originalPercent != null || discount.signum() == 0) }
    val discountInputBd = discountInput.toBigDecimalOrNull()
    val discountNumber = discountInputBd ?: BigDecimal.ZERO
    // In percent mode the amount is qty × unitPrice × percent / 100. For example, 2 × 4.50 × 10 /
    // 100 = 0.90. Dividing by 100 always terminates, so divide() needs no rounding mode here. In
    // fixed mode the typed number is the amount itself.
    val discountAmount = if (isPercentMode) qty.multiply(unitPrice).multiply(discountNumber).divide(BigDecimal("100")) else discountNumber
    // An empty quantity is valid because qty falls back to the line's quantity. Typed values must
    // be above zero, so "0" and "0." disable Save. The discount may be empty or any non-negative
    // number.
    val inputValid = (typed.isEmpty() || (typed.toBigDecimalOrNull()?.signum() ?: 0) > 0) &&
        (discountInput.isEmpty() || (discountInputBd != null && discountInputBd.signum() >= 0))
    // With a discount row, the shown total has the discount taken off (never below zero).
    val total = totalFor(qty).let { if (onConfirmDiscount != null) it.subtract(discountAmount).max(BigDecimal.ZERO) else it }

    // The same content is used both inside the bottom sheet and inline.
    val content: @Composable () -> Unit = {
        Column(
            automationId(Modifier.fillMaxWidth().navigationBarsPadding(), "cartQtyDialog"),
        ) {
            // weight with fill = false plus scrolling lets this section shrink and scroll on short
            // screens. This keeps the Remove / Save row below it on screen.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    MoneyText(
                        total,
                        automationId(Modifier, "itemNewTotal"),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Per-unit price line.
                Text(stringResource(R.string.cart_each_format, LocalCurrencySymbol.current + NumberFormats.money(baseUnitPrice, LocalMoneyDecimalPlaces.current)), style = MaterialTheme.typography.bodySmall)

                if (!options.isNullOrBlank()) Text(options, automationId(Modifier, "linePadDetail"), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // The button is enabled only while qty is above 1, but fractions can still
                    // drop below 1 (1.5 becomes 0.5). The result is written into typed, so later
                    // keypad digits append to it: after this, "3" then key 5 gives "35".
                    IconButton(onClick = { typed = qty.subtract(BigDecimal.ONE).stripTrailingZeros().toPlainString() }, enabled = quantityEditable && qty > BigDecimal.ONE, modifier = automationId(Modifier.size(48.dp), "btnItemQtyDec"), content = CartQuantityDialogSingletons.lessIcon)
                    Text(
                        displayQuantity(typed, qty),
                        style = MaterialTheme.typography.displaySmall,
                        fontWeight = FontWeight.Bold,
                        color = if (inputValid) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = automationId(Modifier.padding(horizontal = 24.dp), "lineQuantity"),
                    )
                    // Stripping trailing zeros keeps the shown text short: 2.500 + 1 shows "3.5"
                    // rather than "3.500".
                    IconButton(onClick = { typed = qty.add(BigDecimal.ONE).stripTrailingZeros().toPlainString() }, enabled = quantityEditable, modifier = automationId(Modifier.size(48.dp), "btnItemQtyInc"), content = CartQuantityDialogSingletons.moreIcon)
                }

                if (quantityEditable) MoneyKeypad(
                    onKey = { typed = applyQuantityKey(typed, it) },
                    onDelete = { typed = typed.dropLast(1) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = if (LocalMoneyKeypadRenderer.current != null) 264.dp else 180.dp),
                    onClear = { typed = "" },
                )

                // Discount row: shown only when onConfirmDiscount is set.
                if (onConfirmDiscount != null) {
                    Text(stringResource(R.string.cart_discount), style = MaterialTheme.typography.titleSmall)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // Discount value, read as a percent or a fixed amount depending on the chips.
                        OutlinedTextField(
                            value = discountInput,
                            onValueChange = { discountInput = it },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            modifier = automationId(Modifier.weight(1f), "itemDiscountInput"),
                        )
                        // Selectable chips for percent and fixed mode.
                        FilterChip(selected = isPercentMode, onClick = { isPercentMode = true }, modifier = automationId(Modifier, "btnDiscountPercent"), label = CartQuantityDialogSingletons.percentText)
                        FilterChip(selected = !isPercentMode, onClick = { isPercentMode = false }, modifier = automationId(Modifier, "btnDiscountFixed"), label = CartQuantityDialogSingletons.currencySymbolText)
                    }
                } else if (onMoreOptions != null) {
                    // Hands off to the options editor.
                    TextButton(onClick = onMoreOptions, modifier = automationId(Modifier, "btnCartQtyMore"), content = CartQuantityDialogSingletons.moreText)
                }

                // Passes the entered quantity and discount on to the choices editor.
                if (onChangeChoices != null) {
                    OutlinedButton(
                        onClick = { onChangeChoices(qty, discountAmount, if (isPercentMode) discountNumber else null) },
                        modifier = automationId(Modifier.fillMaxWidth(), "btnChangeChoices"),
                        content = CartQuantityDialogSingletons.changeChoicesText,
                    )
                }
            }

            // Side-by-side: Remove | Save.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = onRemove,
                    modifier = automationId(Modifier.weight(1f), "btnCartQtyRemove"),
                    content = CartQuantityDialogSingletons.deleteRow,
                )
                // Save stays disabled while either the quantity or the discount text fails
                // inputValid.
                Button(
                    onClick = {
                        if (onConfirmDiscount != null) onConfirmDiscount(qty, discountAmount, if (isPercentMode) discountNumber else null) else onConfirm(qty)
                    },
                    enabled = inputValid,
                    modifier = automationId(Modifier.weight(1f), "btnEditSave"),
                    content = CartQuantityDialogSingletons.padDone,
                )
            }
        }
    }
    if (showAsSheet) {
        // Skipping the partially expanded state opens the sheet at full height, so the keypad and
        // Save button show without dragging.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
            modifier = automationId(modifier, "linePad"),
        ) { content() }
    } else {
        content()
    }
}
