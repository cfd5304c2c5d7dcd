package com.garnevel.retail.lite.ui.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.model.Product
import com.garnevel.core.posui.automationId
import com.garnevel.retail.lite.R
import java.math.BigDecimal

// Pieces of the register kept beside PosScreen.kt: the compiler gathers a file's state-free
// composable lambdas into ComposableSingletons$<File>Kt, and PosScreen's are the ones in
// ComposableSingletons.PosScreenKt.kt.

/** A category chip shows the category's own name. */
internal val posCategoryLabel: @Composable (String) -> String = { it }

/**
 * Amount entry for an open-amount product: digits and one decimal point; Create adds the line,
 * amounts that don't parse or are not above zero are not accepted.
 */
@Composable
internal fun OpenAmountDialog(
    product: Product,
    amountText: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (BigDecimal) -> Unit,
) {
    val amount = amountText.value.toBigDecimalOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(product.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.pos_enter_amount))
                OutlinedTextField(
                    value = amountText.value,
                    onValueChange = { typed ->
                        amountText.value = typed.filter { it.isDigit() || it == '.' }
                    },
                    prefix = { Text(LocalCurrencySymbol.current) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.automationId("openAmountField"),
                )
                TextButton(
                    onClick = { amountText.value = amountText.value.dropLast(1) },
                    content = `ComposableSingletons$PosScreenKt`.deleteDigitText,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { amount?.let(onConfirm) },
                enabled = amount != null && amount > BigDecimal.ZERO,
                modifier = Modifier.automationId("btnOpenAmountAdd"),
                content = `ComposableSingletons$PosScreenKt`.createOpenAmountText,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = `ComposableSingletons$PosScreenKt`.cancelOpenAmountText)
        },
    )
}
