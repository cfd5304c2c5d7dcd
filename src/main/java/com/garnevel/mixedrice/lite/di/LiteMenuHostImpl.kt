/*
 * Connects the shared lite menu module to this app's container: it mirrors the POS product catalog
 * as a state flow, builds a server connection from provisioning credentials, and routes local
 * store writes, POS updates and scanner control to the container.
 */
package com.garnevel.mixedrice.lite.di

import com.garnevel.core.litemenu.LiteMenuConnection
import com.garnevel.core.litemenu.LiteMenuHost
import com.garnevel.core.model.AddOn
import com.garnevel.core.model.Product

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class LiteMenuHostImpl(
    container: AppContainer,
    private val app: AppContainer,
) : LiteMenuHost {
    override val scope: CoroutineScope = container.scope

    /**
     * Seeded with the current POS products, so value is usable before the first emission; Eagerly
     * keeps collecting in scope until that scope is cancelled.
     */
    override val catalog: StateFlow<List<Product>> = AllProductsFlow(app.posViewModel.state)
        .stateIn(scope, SharingStarted.Eagerly, app.posViewModel.state.value.allProducts)

    override val modeId: String = "campur"

    override fun connection(): LiteMenuConnection? {
        // Without stored credentials no connection is offered and null is returned.
        val c = app.provisioningStore.credentials() ?: return null
        return LiteMenuConnection(c.baseUrl, c.token, app.http)
    }

    override fun loadLocal(id: UUID): Product? = app.productStore.getById(id)

    override fun saveLocal(product: Product) = app.productStore.upsert(product)

    override fun saveAddOnsLocal(addOns: List<AddOn>) {
        val store = app.addOnStore
        addOns.forEach { store.upsert(it) }
    }

    override fun removeLocal(id: UUID) {
        app.productStore.remove(id)
    }

    override fun onSaved(product: Product) = app.posViewModel.onProductSaved(product)

    /**
     * Removal reloads the whole POS state instead of patching one product.
     */
    override fun onRemoved(id: UUID) = app.posViewModel.reload()

    override fun addToCart(product: Product) = app.posViewModel.addToCart(product)

    override fun startScanner(onCode: (String) -> Unit) = app.scannerService.start(onCode)

    override fun stopScanner() = app.scannerService.stop()
}
