package com.garnevel.core.litehost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garnevel.core.model.Product
import java.math.BigDecimal
import kotlinx.coroutines.launch

/** The lite price-needed gate, or null when none is provided. */
val LocalLitePriceGate = staticCompositionLocalOf<LitePriceGate?> { null }

/** POS: remember a [LitePriceGate] for [modeId]. When [loadFree] is supplied, the server's free
 *  items are loaded once for each remembered gate. */
@Composable
fun rememberLitePriceGate(
    modeId: String,
    saveFree: (suspend (Product) -> Result<Unit>)? = null,
    loadFree: (suspend () -> Result<Set<String>>)? = null,
    savePrice: suspend (Product, BigDecimal) -> Result<Product>,
): LitePriceGate {
    // Application context, so the remembered prefs store does not keep the Activity alive.
    val context = LocalContext.current.applicationContext
    // Keyed only on modeId, so the gate and the savePrice/saveFree lambdas it captured stay the
    // same across recompositions. Lambdas passed later are ignored until modeId changes and a new
    // gate and prefs store are built.
    val gate = remember(modeId) {
        LitePriceGate(
            freeItems = PrefsLiteFreeItems(context, modeId),
            savePrice = savePrice,
            saveFree = saveFree,
        )
    }
    // Pull the free list from the server when a reader was supplied.
    if (loadFree != null) {
        // Keyed on the gate, so the server list loads once per gate, not on every recomposition. A
        // new loadFree lambda does not restart it, and a modeId change cancels the old load.
        LaunchedEffect(gate) { gate.loadServerFree(loadFree) }
    }
    return gate
}

/**
 * POS: provide [gate] to [content] and show the price-needed sheet over it while the gate is asking.
 */
@Composable
fun ProvideLitePriceGate(
    gate: LitePriceGate,
    currencySymbol: String,
    content: @Composable () -> Unit,
) {
    // A static local, so swapping the gate recomposes all of content.
    CompositionLocalProvider(LocalLitePriceGate provides gate, content = content)
    // This is composed after content, so it draws on top, and only while an ask is pending.
    gate.asking?.let { ask -> PriceNeededSheet(gate, ask, currencySymbol) }
}

/**
 * The price-needed bottom sheet. A local price field, then:
 *  • Save — if the entry parses via [LitePriceGate.parsePrice], persist it via [LitePriceGate.save];
 *    otherwise show an inline error.
 *  • Free — mark this item free via [LitePriceGate.markFree].
 *  • Close — dismiss via [LitePriceGate.close].
 */
@Composable
private fun PriceNeededSheet(
    gate: LitePriceGate,
    ask: LitePriceGate.Ask,
    currencySymbol: String,
) {
    // This scope belongs to the sheet. If asking becomes null and the sheet leaves composition, a
    // running save is cancelled.
    val scope = rememberCoroutineScope()
    // Keyed on the product id, so a new ask for another product starts with an empty field and no
    // error.
    var input by remember(ask.product.productId) { mutableStateOf("") }
    var invalid by remember(ask.product.productId) { mutableStateOf(false) }

    // A swipe or outside tap dismisses the sheet the same way Close does.
    ModalBottomSheet(
        onDismissRequest = { gate.close() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                stringResource(R.string.litehost_price_needed_title, ask.product.name),
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleLarge,
            )
            // Decimal keyboard; keeps only digits and separators, at most 9 characters.
            OutlinedTextField(
                value = input,
                onValueChange = { v -> input = v.filter { it.isDigit() || it == '.' || it == ',' }.take(9); invalid = false },
                modifier = Modifier.fillMaxWidth().semantics { testTag = "priceNeededField" },
                label = { Text(stringResource(R.string.litehost_price_needed_label)) },
                prefix = { Text("$currencySymbol ") },
                singleLine = true,
                isError = invalid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            if (invalid) {
                Text(
                    stringResource(R.string.litehost_price_needed_invalid),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Save failures reported by the gate show here, separate from the local parse error
            // above.
            if (ask.failed) {
                Text(
                    stringResource(R.string.litehost_price_needed_failed),
                    color = MaterialTheme.colorScheme.error,
                )
            }

            val pillShape = RoundedCornerShape(16.dp)
            // Primary: save the entered price through the gate.
            Button(
                onClick = {
                    if (!ask.saving) {
                        // The input is parsed here only to show the inline error without
                        // launching. gate.save still gets the raw text and parses it again.
                        if (LitePriceGate.parsePrice(input) == null) {
                            invalid = true
                        } else scope.launch { gate.save(input) }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp).semantics { testTag = "priceNeededSave" },
                shape = pillShape,
            ) {
                // While saving, the spinner replaces the label and the onClick guard ignores
                // repeat taps.
                if (ask.saving) {
                    CircularProgressIndicator(modifier = Modifier.height(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.litehost_price_needed_save), fontWeight = FontWeight.Bold)
                }
            }
            // Mark this item free.
            TextButton(
                onClick = { gate.markFree() },
                modifier = Modifier.fillMaxWidth().semantics { testTag = "priceNeededFree" },
            ) {
                Text(stringResource(R.string.litehost_price_needed_free))
            }
            TextButton(
                onClick = { gate.close() },
                modifier = Modifier.fillMaxWidth().semantics { testTag = "priceNeededClose" },
            ) {
                Text(stringResource(R.string.litehost_price_needed_close))
            }
        }
    }
}
