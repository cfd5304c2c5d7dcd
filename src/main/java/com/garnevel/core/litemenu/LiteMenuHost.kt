package com.garnevel.core.litemenu

import com.garnevel.core.model.AddOn
import com.garnevel.core.model.Product
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** What a host app provides to the shared Lite Menu screen. */
interface LiteMenuHost {
    /** Which Lite Menu the host pairs: Dishes by default, or Items. Drives the "Dish"/"Item"
     *  wording the shared screen draws. */
    val kind: LiteMenuKind get() = LiteMenuKind.Dishes

    /** The mode the host pairs; empty by default. */
    val modeId: String get() = ""

    /**
     * The shared screen launches its work here, so cancelling this scope cancels that work.
     */
    val scope: CoroutineScope
    /**
     * The products the screen shows. A StateFlow always holds a value, so reading it never waits.
     */
    val catalog: StateFlow<List<Product>>

    /**
     * A function, not a property, so each call may hand back the host's current credentials.
     */
    fun connection(): LiteMenuConnection?

    /** Hand a product to the host's cart. */
    fun addToCart(product: Product)

    /** Persist add-ons locally; does nothing by default. */
    fun saveAddOnsLocal(addOns: List<AddOn>) {}

    /** The local store: read, write and delete a product by id. */
    fun loadLocal(id: UUID): Product?

    fun saveLocal(product: Product)

    /**
     * onRemoved is the follow-up call after this.
     */
    fun removeLocal(id: UUID)

    /** Called after a product has been saved locally. */
    fun onSaved(product: Product)

    /** Called after a product has been removed locally. */
    fun onRemoved(id: UUID)

    /** Route barcode scans to [onCode]; does nothing by default. */
    fun startScanner(onCode: (String) -> Unit) {}

    /** Stop routing barcode scans; does nothing by default. */
    fun stopScanner() {}
}
