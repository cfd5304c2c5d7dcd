package com.garnevel.core.litemenu

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.MissingNode
import com.garnevel.core.model.AddOn
import com.garnevel.core.model.AddOnItemOption
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductAddOnGroup
import java.math.BigDecimal
import java.util.UUID

/**
 * Returns a copy of a local [Product] whose add-ons, add-on groups and image-set stamp
 * are taken from the server's product JSON where those fields are present; otherwise
 * the local values are kept.
 */
object LiteProductRefresh {

    fun merge(local: Product, server: JsonNode): Product {
        // An AddOns array replaces the local list even when empty, and entries without a valid
        // AddOnId are dropped. A missing, null or non-array field keeps the local add-ons.
        val addOns = ci(server, "AddOns")
            .takeIf { it.isArray }
            ?.mapNotNull { addOnOption(it) }
        // Only an absent ImageStoreId keeps the local stamp; JSON null or blank text clears it.
        val stamp = ci(server, "ImageStoreId")
        return local.copy(
            addOns = addOns ?: local.addOns,
            addOnGroups = ci(server, "AddOnGroups").takeIf { it.isArray }
                ?.map {
                    // Absent or non-numeric fields default to 0 min, 1 max and sort order 0.
                    ProductAddOnGroup(
                        name = ci(it, "Name").asText(""),
                        minChoices = ci(it, "MinChoices").asInt(0),
                        maxChoices = ci(it, "MaxChoices").asInt(1),
                        sortOrder = ci(it, "SortOrder").asInt(0))
                } ?: local.addOnGroups,
            imageStoreId = if (stamp.isMissingNode) local.imageStoreId else textOrNull(stamp),
        )
    }

    /** Distinct add-on ids referenced by a product's option links. */
    fun addOnIds(product: Product): List<UUID> =
        product.addOns.map { it.addOnId }.filter { it != EMPTY_UUID }.distinct()

    /** Builds an [AddOn] from a server add-on node, or null when it has no valid id. */
    fun addOn(n: JsonNode): AddOn? {
        // A missing, blank or malformed id skips the whole node.
        val id = uuidOrNull(ci(n, "AddOnId")) ?: return null
        return AddOn(
            addOnId = id,
            isDiscontinued = ci(n, "IsDiscontinued").asBoolean(false),
            name = ci(n, "Name").asText(""),
            code = ci(n, "Code").asText(""),
            selling = decimalOrNull(ci(n, "Selling")),
            description = textOrNull(ci(n, "Description")),
            taxCode = textOrNull(ci(n, "TaxCode")),
            taxId = uuidOrNull(ci(n, "TaxId")) ?: EMPTY_UUID,
        )
    }

    private fun addOnOption(n: JsonNode): AddOnItemOption? {
        // PriceFactor defaults to 1 and PriceAdjustment to 0 when absent or unparsable.
        val id = uuidOrNull(ci(n, "AddOnId")) ?: return null
        return AddOnItemOption(
            addOnId = id,
            minAllowed = decimalOrNull(ci(n, "MinAllowed")),
            maxAllowed = decimalOrNull(ci(n, "MaxAllowed")),
            priceFactor = decimalOrNull(ci(n, "PriceFactor")) ?: BigDecimal.ONE,
            priceAdjustment = decimalOrNull(ci(n, "PriceAdjustment")) ?: BigDecimal.ZERO,
            description = textOrNull(ci(n, "Description")),
            group = textOrNull(ci(n, "Group")),
        )
    }

    /** Field lookup that falls back to a case-insensitive name match; a [MissingNode]
     *  when the field is absent. */
    private fun ci(json: JsonNode, field: String): JsonNode {
        // An exact match wins. Otherwise the first field whose name matches ignoring case is used,
        // so "addons" finds "AddOns".
        json.get(field)?.let { return it }
        json.fields().forEach { (key, node) -> if (key.equals(field, ignoreCase = true)) return node }
        return MissingNode.getInstance()
    }

    /** Non-blank text of a node, regardless of whether it holds a string, number or
     *  boolean. Null for missing/JSON-null/blank. */
    private fun textOrNull(json: JsonNode): String? {
        if (json.isMissingNode || json.isNull) return null
        // asText turns a number into its text, e.g. 12.5 gives "12.5", which BigDecimal then keeps
        // exact.
        val text = json.asText()
        return text.takeIf { it.isNotBlank() }
    }

    /**
     * Unparsable text such as "abc" gives null instead of throwing.
     */
    private fun decimalOrNull(json: JsonNode): BigDecimal? =
        textOrNull(json)?.let { runCatching { BigDecimal(it) }.getOrNull() }

    private fun uuidOrNull(json: JsonNode): UUID? =
        textOrNull(json)?.let { runCatching { UUID.fromString(it) }.getOrNull() }
}
