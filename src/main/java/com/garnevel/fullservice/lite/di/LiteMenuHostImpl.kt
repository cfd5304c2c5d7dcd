package com.garnevel.fullservice.lite.di

import com.garnevel.core.litemenu.LiteMenuConnection
import com.garnevel.core.litemenu.LiteMenuHost
import com.garnevel.core.model.AddOn
import com.garnevel.core.model.Product
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import java.util.UUID

/** Bridges the lite Menu feature ([LiteMenuHost]) to this flavor's POS engine and
 *  provisioned connection.
 *
 *  [container] supplies the scope; [outer] supplies the POS engine, stores, scanner and
 *  connection. The catalog flow is sourced from the POS engine's state. [modeId] resolves
 *  to `fnb`. */
class LiteMenuHostImpl internal constructor(private val container: AppContainer, private val outer: AppContainer) : LiteMenuHost {
    /** The container's scope. */
    override val scope: CoroutineScope = container.scope

    /** POS engine's current catalog, shared eagerly. */
    override val catalog: StateFlow<List<Product>> =
        ProductsFlow(outer.posViewModel.state).stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = outer.posViewModel.state.value.allProducts,
            )

    /** This flavor's business mode. */
    override val modeId: String
        get() = "fnb"

    /** Real connection from provisioning, or null while unprovisioned. */
    override fun connection(): LiteMenuConnection? {
        // A new connection is built from the current credentials on every call, so changed
        // credentials apply on the next call.
        val creds = outer.provisioningStore.credentials() ?: return null
        return LiteMenuConnection(baseUrl = creds.baseUrl, token = creds.token, http = outer.http)
    }

    /** Reads the product from the local product store. */
    override fun loadLocal(id: UUID): Product? {
        return outer.productStore.getById(id)
    }

    /** Writes the product to the local product store only. */
    override fun saveLocal(product: Product) {
        // Does not notify the POS engine; onSaved does that as a separate step.
        outer.productStore.upsert(product)
    }

    /** Upserts each add-on into the local add-on store. */
    override fun saveAddOnsLocal(addOns: List<AddOn>) {
        val store = outer.addOnStore
        // Add-ons are saved one by one, so a throw midway leaves the earlier ones stored.
        addOns.forEach { store.upsert(it) }
    }

    /** Removes the product from the local product store. */
    override fun removeLocal(id: UUID): Unit {
        outer.productStore.remove(id)
    }

    /** Hands the saved product to the POS engine. */
    override fun onSaved(product: Product): Unit {
        outer.posViewModel.onProductSaved(product)
    }

    /** Reloads the POS engine after a product is removed. */
    override fun onRemoved(id: UUID): Unit {
        // The whole engine is reloaded; the removed id is not passed on.
        outer.posViewModel.reload()
    }

    /** Routes a tapped product through POS' existing add-to-cart flow. */
    override fun addToCart(product: Product): Unit {
        outer.posViewModel.addToCart(product)
    }

    /** Starts the scanner service shared with the POS engine. */
    override fun startScanner(onCode: (String) -> Unit): Unit {
        outer.scannerService.start(onCode)
    }

    override fun stopScanner(): Unit {
        // Stops the same service instance that startScanner started, which the POS engine also
        // uses.
        outer.scannerService.stop()
    }
}
