/*
 * Turns raw products, service definitions and packages into one sell list, then serves lookups
 * over that list. The search and serviceFor functions work on the list that build returns, and the
 * object keeps no state between calls.
 */
package com.garnevel.service.lite.domain

import com.garnevel.core.model.Employee
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.ServiceDefinition
import com.garnevel.core.model.ServicePackage
import com.garnevel.core.posui.counter.matchesScanCode

import java.util.UUID

/** Pure helpers that turn raw catalog data into the Service Lite sell list. */
object ServiceCatalog {
    /** Merges goods, services and packages into one sorted list (inactive packages excluded). */
    fun build(
        products: List<Product>,
        definitions: List<ServiceDefinition>,
        packages: List<ServicePackage>
    ): List<SellItem> {
        val definitionByProduct = definitions.associateBy { it.productId }
        // Inactive packages are dropped before indexing, so their products fall through to Service
        // or Goods. On a duplicate productId, associateBy keeps the last entry.
        val packageByProduct = packages.filter { it.isActive }.associateBy { it.productId }
        // Within each kind, items with a definition sortOrder come first. Items without one share
        // Int.MAX_VALUE and fall back to name order.
        return products.asSequence()
            .filter { it.canSell && !it.isDiscontinued }
            .map { p ->
                val pkg = packageByProduct[p.productId]
                val def = definitionByProduct[p.productId]
                // Definition outranks package, so a product with both becomes a Service carrying
                // only its definition.
                when {
                    def != null -> SellItem(p, SellKind.Service, definition = def)
                    pkg != null -> SellItem(p, SellKind.Package, servicePackage = pkg)
                    p.type == ProductType.Services -> SellItem(p, SellKind.Service) // service with no extra config
                    else -> SellItem(p, SellKind.Goods)
                }
            }
            .sortedWith(compareBy<SellItem> { it.kind.ordinal }.thenBy { it.definition?.sortOrder ?: Int.MAX_VALUE }.thenBy { it.product.name.lowercase() })
            .toList()
    }

    fun search(items: List<SellItem>, term: String): List<SellItem> {
        val q = term.trim()
        // A blank or whitespace-only term returns the list unchanged.
        if (q.isEmpty()) return items
        return items.filter { it.product.name.contains(q, ignoreCase = true) || it.product.matchesScanCode(q) }
    }

    /** Technicians / service providers eligible to perform a service. */
    fun providers(employees: List<Employee>): List<Employee> =
        employees.filter { (it.isServiceProvider || it.isTechnician) && !it.isDiscontinued }.sortedBy { it.name.lowercase() }

    /**
     * Only Service items match, so a Package with the same productId yields null.
     */
    fun serviceFor(items: List<SellItem>, productId: UUID): SellItem? =
        items.firstOrNull { it.product.productId == productId && it.kind == SellKind.Service }
}
