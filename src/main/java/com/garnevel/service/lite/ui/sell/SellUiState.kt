package com.garnevel.service.lite.ui.sell

import com.garnevel.core.model.Customer
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.service.lite.di.ServiceSnapshot
import com.garnevel.service.lite.domain.SellItem
import com.garnevel.service.lite.domain.SellKind
import com.garnevel.service.lite.domain.ServiceCartState
import com.garnevel.service.lite.domain.ServiceCatalog

import java.math.BigDecimal
import java.util.UUID

/** Everything the Sell screen renders; computed values (visible items, payable)
 * are derived from the stored fields. */
data class SellUiState(
    val loading: Boolean = true,
    val snapshot: ServiceSnapshot = ServiceSnapshot(),
    val query: String = "",
    val filter: SellFilter = SellFilter.All,
    val cart: ServiceCartState = ServiceCartState(),
    val providerRequest: ProviderRequest? = null,
    val optionsRequest: Pair<UUID, UUID?>? = null,
    val optionIds: Map<UUID, List<UUID>> = emptyMap(),
    val eligible: Map<UUID, List<CustomerPackageBalance>> = emptyMap(),
    val customerResults: List<Customer> = emptyList(),
    val notice: SellNotice? = null,
    val addedTick: Int = 0,
) {
    /**
     * Recomputed on every read and, being declared in the body, not part of equals, hashCode or
     * copy. Search runs first, then the kind filter.
     */
    val visibleItems: List<SellItem>
        get() = ServiceCatalog.search(snapshot.items, query).filter {
            // As the filter's result, this when must cover every SellFilter value. For example,
            // Packages keeps only search results whose kind is Package.
            when (filter) {
                SellFilter.All -> true
                SellFilter.Services -> it.kind == SellKind.Service
                SellFilter.Packages -> it.kind == SellKind.Package
                SellFilter.Goods -> it.kind == SellKind.Goods
            }
        }

    /** Cart total plus the tip amount. */
    val payable: BigDecimal get() = cart.total + cart.tipAmount

    /** Name of the provider with the given id, or empty when none matches. */
    fun providerName(id: UUID): String =
        snapshot.providers.firstOrNull { it.employeeId == id }?.name ?: ""
}
