package com.garnevel.core.litehost

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
        keys.forEach { key -> serverFree[key] = true }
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
