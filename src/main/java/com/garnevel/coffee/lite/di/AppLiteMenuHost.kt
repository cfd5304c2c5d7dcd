/*
 * Bridges the app container to LiteMenuHost. Local reads, writes and removals go to the product
 * and add-on stores, and saves, removals and cart additions also reach the point-of-sale view
 * model. The catalog follows that view model's state, and a remote connection exists only after
 * provisioning.
 */
package com.garnevel.coffee.lite.di

import com.garnevel.core.litemenu.LiteMenuConnection
import com.garnevel.core.litemenu.LiteMenuHost
import com.garnevel.core.model.AddOn
import com.garnevel.core.model.Product

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class AppLiteMenuHost(
    scopeSource: AppContainer,
    private val owner: AppContainer,
) : LiteMenuHost {
    override val scope: CoroutineScope = scopeSource.scope
    override val modeId: String = "coffee"

    /**
     * Collected eagerly in the container scope and seeded with the current product list, so it
     * holds a value before the view model emits again.
     */
    override val catalog: StateFlow<List<Product>> =
        MappedProductsFlow(owner.posViewModel.state).stateIn(
            scopeSource.scope,
            SharingStarted.Eagerly,
            owner.posViewModel.state.value.allProducts,
        )

    /**
     * Yields null until the provisioning store has credentials.
     */
    override fun connection(): LiteMenuConnection? {
        val c = owner.provisioningStore.credentials() ?: return null
        return LiteMenuConnection(c.baseUrl, c.token, owner.http)
    }

    override fun loadLocal(id: UUID): Product? = owner.productStore.getById(id)
    override fun saveLocal(product: Product) { owner.productStore.upsert(product) }
    override fun saveAddOnsLocal(addOns: List<AddOn>) {
        val addOnStore = owner.addOnStore
        addOns.forEach { addOnStore.upsert(it) }
    }

    override fun removeLocal(id: UUID) { owner.productStore.remove(id) }
    override fun onSaved(product: Product) { owner.posViewModel.onProductSaved(product) }
    /**
     * A removal triggers a full view model reload rather than an update by id.
     */
    override fun onRemoved(id: UUID) { owner.posViewModel.reload() }
    override fun addToCart(product: Product) { owner.posViewModel.addToCart(product) }
    override fun startScanner(onCode: (String) -> Unit) { owner.scannerService.start(onCode) }
    override fun stopScanner() { owner.scannerService.stop() }
}
