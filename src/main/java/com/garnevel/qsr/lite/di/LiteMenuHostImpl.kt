/*
 * Connects the menu feature's host contract to the app container. Product and add-on reads and
 * writes go to the local stores, save and remove notices go to the POS view model, and scanning
 * goes to the scanner service. A network connection is offered only while provisioning credentials
 * are stored.
 */
package com.garnevel.qsr.lite.di

import com.garnevel.core.litemenu.LiteMenuConnection
import com.garnevel.core.litemenu.LiteMenuHost
import com.garnevel.core.model.AddOn
import com.garnevel.core.model.Product

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Adapts [AppContainer]'s menu wiring onto [LiteMenuHost].
 *
 * `catalog` is the product list of [AppContainer.posViewModel]'s state, shared eagerly in
 * [scopeSource]'s scope and seeded with the current state's products.
 */
internal class LiteMenuHostImpl(
    scopeSource: AppContainer,
    private val owner: AppContainer,
) : LiteMenuHost {
    override val scope: CoroutineScope = scopeSource.scope

    /**
     * The seed is read once, at construction, so subscribers get the current products before
     * upstream emits anything. Eagerly starts collecting right away rather than waiting for the
     * first subscriber.
     */
    override val catalog: StateFlow<List<Product>> = LiteMenuProductFlow(owner.posViewModel.state)
        .stateIn(scopeSource.scope, SharingStarted.Eagerly, owner.posViewModel.state.value.allProducts)

    override val modeId: String = "qsr"

    override fun connection(): LiteMenuConnection? {
        // With no stored credentials, the method returns null and builds no connection.
        val creds = owner.provisioningStore.credentials() ?: return null
        return LiteMenuConnection(creds.baseUrl, creds.token, owner.http)
    }

    override fun loadLocal(id: UUID): Product? = owner.productStore.getById(id)

    override fun saveLocal(product: Product) = owner.productStore.upsert(product)

    override fun saveAddOnsLocal(addOns: List<AddOn>) {
        val addOnStore = owner.addOnStore
        // Add-ons are upserted one at a time in list order, so a failure partway leaves the
        // earlier ones stored.
        for (addOn in addOns) addOnStore.upsert(addOn)
    }

    override fun removeLocal(id: UUID) = owner.productStore.remove(id)

    override fun onSaved(product: Product) = owner.posViewModel.onProductSaved(product)

    /**
     * A removal reloads the whole view model, while a save passes the single product on.
     */
    override fun onRemoved(id: UUID) = owner.posViewModel.reload()

    override fun addToCart(product: Product) {
        owner.posViewModel.addToCart(product)
    }

    override fun startScanner(onCode: (String) -> Unit) = owner.scannerService.start(onCode)

    override fun stopScanner() = owner.scannerService.stop()
}
