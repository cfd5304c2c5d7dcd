package com.garnevel.core.litehost

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.mutableStateMapOf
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
import com.garnevel.core.model.ProductType
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds a product that would ring at $0 until the till either prices it or
 * marks it free on purpose. The round trips against the store are injected
 * as lambdas.
 */
class LitePriceGate(
    private val free: LiteFreeItems,
    /**
     * Persists a price for the product at the store; the [Result] carries the
     * saved product, which is then handed to the sale.
     */
    private val savePrice: suspend (Product, BigDecimal) -> Result<Product>,
    /**
     * Persists "this sells for $0 on purpose" at the store. Null when there is
     * nowhere to persist it, so the device-wide memory is all there is.
     */
    private val saveFree: (suspend (Product) -> Result<Unit>)? = null,
    /** Where [markFree]'s write is launched. */
    private val writeScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /** An item held for its price: the product, the sale it would ring, and
     *  whether the pad is saving or the last save failed. */
    data class Ask(
        val product: Product,
        val proceed: (Product) -> Unit,
        val saving: Boolean = false,
        val failed: Boolean = false,
    )

    /**
     * Lookups in isFree lowercase the product id before reading this map.
     */
    private val serverFree = mutableStateMapOf<String, Boolean>()

    /** The current ask, or null while no price pad is open. */
    var asking: Ask? by mutableStateOf(null)
        private set

    /** Load the store's "free on purpose" keys into the gate. Replaces the
     *  prior set; a failed load keeps the set on hand. */
    suspend fun loadServerFree(load: suspend () -> Result<Set<String>>) {
        // A failed load returns before the clear, keeping the keys already held.
        val keys = load().getOrNull() ?: return
        serverFree.clear()
        keys.forEach { key -> serverFree[key.lowercase()] = true }
    }

    /** Whether [product] must be priced before it can ring at all. A free
     *  item is not asked again. */
    fun needsPrice(product: Product): Boolean = when {
        // signum ignores scale, so 0 and 0.00 both count as zero; any negative price skips the
        // pad.
        product.selling.signum() != 0 -> false
        product.hasOptions -> false
        product.pricedByVariance -> false
        product.pricedAtTill -> false
        product.type == ProductType.OpenNonGoods -> false
        isFree(product.productId.toString()) -> false
        else -> true
    }

    /** The scan arrived: a priced item rings as it always has; an unknown
     *  one is held for its price instead. Returns true iff held. */
    fun onTap(product: Product, proceed: (Product) -> Unit): Boolean {
        if (!needsPrice(product)) return false
        asking = Ask(product, proceed)
        return true
    }

    /** Price [priceText] (a decimal string, as the till types one), persist
     *  it to the store, then hand the saved product to the ring exactly as a
     *  scan would have. Returns whether it did; a failed write leaves the
     *  pad open, marked as failed. */
    suspend fun save(priceText: String): Boolean {
        val ask = asking ?: return false
        // Unparseable text returns without touching the ask, so the pad stays as it was.
        val newPrice = parsePrice(priceText) ?: return false
        // Shows progress and clears any earlier failure while the write is in flight.
        asking = ask.copy(saving = true, failed = false)
        val saved = savePrice(ask.product, newPrice).getOrNull()
        if (saved == null) {
            // The same product and proceed are kept, so the till can retry with another price.
            asking = ask.copy(saving = false, failed = true)
            return false
        }
        // Cleared before proceed runs, so an ask opened from inside proceed is not wiped
        // afterwards.
        asking = null
        ask.proceed(saved)
        return true
    }

    /** "Free on purpose": remembers the item as free on this device, rings it
     *  as-is, then writes it free at the store. Returns the store write's job,
     *  or null when nothing is held or there is no store to write to. */
    fun markFree(): Job? {
        val ask = asking ?: return null
        // Cleared before proceed runs, so an ask opened from inside proceed is not wiped
        // afterwards.
        asking = null
        val key = ask.product.productId.toString()
        free.markFree(key)
        // The in-memory set is updated before the store write, so needsPrice stops asking at once
        // even if the write later fails.
        serverFree[key.lowercase()] = true
        ask.proceed(ask.product)
        val persist = saveFree ?: return null
        // The write runs under a SupervisorJob by default, so one failed write does not cancel the
        // others. The caller may join the returned job.
        return writeScope.launch {
            persist(ask.product).onFailure { error ->
                runCatching {
                    Log.w("LitePriceGate", "FreeOnPurpose not saved; this phone remembers it", error)
                }
            }
        }
    }

    /** Leave the pad without ringing. */
    fun close() {
        asking = null
    }

    private fun isFree(productId: String): Boolean =
        serverFree[productId.lowercase()] == true || free.isFree(productId)

    companion object {
        /** The typed price with ',' read as '.', or null unless it parses and
         *  lies above zero and at most 999999.99. */
        fun parsePrice(text: String): BigDecimal? {
            val n = runCatching { BigDecimal(text.trim().replace(',', '.')) }.getOrNull()
                ?: return null
            // For example, "1,50" gives 1.50; "0", "-2" and "1000000" give null, as does text that
            // BigDecimal rejects.
            return n.takeIf { it.signum() > 0 && it <= BigDecimal("999999.99") }
        }
    }
}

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
            free = PrefsLiteFreeItems(context, modeId),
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
@OptIn(ExperimentalMaterial3Api::class)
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
                label = `ComposableSingletons$LitePriceGateKt`.priceFieldLabel,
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
                content = `ComposableSingletons$LitePriceGateKt`.freeText,
            )
            TextButton(
                onClick = { gate.close() },
                modifier = Modifier.fillMaxWidth().semantics { testTag = "priceNeededClose" },
                content = `ComposableSingletons$LitePriceGateKt`.closeText,
            )
        }
    }
}
