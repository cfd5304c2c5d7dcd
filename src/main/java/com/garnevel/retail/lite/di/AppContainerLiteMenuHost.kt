package com.garnevel.retail.lite.di

import com.garnevel.core.litemenu.LiteMenuConnection
import com.garnevel.core.litemenu.LiteMenuHost
import com.garnevel.core.litemenu.LiteMenuKind
import com.garnevel.core.model.Product

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

// Lite Menu host for retail: the catalog follows the POS view-model state, while
// edits go to the local product store and additions go to the POS cart.
class AppContainerLiteMenuHost internal constructor(
    scopeOwner: AppContainer,
    private val app: AppContainer,
) : LiteMenuHost {
    /**
     * The catalog below starts eagerly in this scope and keeps collecting POS state until that
     * scope is cancelled. As a StateFlow, it skips product lists equal to the current one.
     */
    override val scope: CoroutineScope = scopeOwner.scope

    /** Reactive catalog: initial value = the current `allProducts`, then re-emits on
     *  every PosUiState change. */
    override val catalog: StateFlow<List<Product>> =
        AppContainerLiteMenuProductsFlow(app.posViewModel.state)
            .stateIn(
                scope,
                SharingStarted.Eagerly,
                app.posViewModel.state.value.allProducts,
            )

    override val kind: LiteMenuKind = LiteMenuKind.Items
    override val modeId: String = "retail"
    /**
     * Null until provisioning has stored credentials, so callers cannot reach the remote menu
     * before then.
     */
    override fun connection(): LiteMenuConnection? =
        app.provisioningStore.credentials()?.let {
            LiteMenuConnection(baseUrl = it.baseUrl, token = it.token, http = app.http)
        }

    /** Local product store access. */
    override fun loadLocal(id: UUID): Product? = app.productStore.getById(id)
    /**
     * Writes and removals only touch the local product store. The POS view model changes only
     * through onSaved and onRemoved.
     */
    override fun saveLocal(product: Product) = app.productStore.upsert(product)
    override fun removeLocal(id: UUID) = app.productStore.remove(id)

    /** Notifies the POS view model after a save. */
    override fun onSaved(product: Product) = app.posViewModel.onProductSaved(product)
    /** Full state refresh after a remove. */
    override fun onRemoved(id: UUID) = app.posViewModel.reload()
    /** Adds the product to the POS cart. */
    override fun addToCart(product: Product) = app.posViewModel.addToCart(product)

    /** Scanning delegates to the scanner service. */
    override fun startScanner(onCode: (String) -> Unit) = app.scannerService.start(onCode)
    override fun stopScanner() = app.scannerService.stop()
}
