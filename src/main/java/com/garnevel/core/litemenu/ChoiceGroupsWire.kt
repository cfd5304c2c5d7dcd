package com.garnevel.core.litemenu

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.litechoices.ChoiceDish
import com.garnevel.core.litechoices.GroupKind
import com.garnevel.core.litechoices.SharedChoices
import com.garnevel.core.litechoices.SharedGroup
import com.garnevel.core.litechoices.SharedOption
import com.garnevel.core.model.Product

/**
 * The Lite-catalog side of shared choice groups: decoding the groups/products response and building
 * the create, update and product-membership bodies.
 */
object ChoiceGroupsWire {

    /** A field of this node, or null when it is absent, JSON null or missing. */
    private fun JsonNode.f(name: String): JsonNode? =
        LiteMenuWire.field(this, name)?.takeIf { !it.isNull && !it.isMissingNode }

    /**
     * Parse the combined endpoint response: groups either top-level or wrapped in `Groups`, lenient
     * about absent and null fields. When the response carries no product list, fall back to the
     * sellable POS catalog rather than presenting an empty picker.
     */
    fun parse(text: String, catalog: List<Product>): ChoiceGroupsPage {
        // Blank text reads as an empty object, giving no groups and the catalog fallback for
        // dishes.
        val root = mapper.readTree(text.ifBlank { "{}" })
        val groupArray = if (root.isArray) root else root.f("Groups")
        val groups = groupArray?.toList().orEmpty().mapNotNull { group(it) }

        val productsNode = root.f("Products")
        val dishes = productsNode?.toList().orEmpty()
            .mapNotNull { node ->
                val rawKey = node.f("ProductId")?.asText()?.takeIf { it.isNotBlank() }
                    ?: node.f("Id")?.asText()
                rawKey?.let {
                    ChoiceDish(
                        key = it.lowercase(),
                        name = node.f("Name")?.asText().orEmpty(),
                        section = (node.f("Section") ?: node.f("Category"))?.asText().orEmpty(),
                    )
                }
            }.ifEmpty {
                catalog.filter { it.canSell }.map {
                    ChoiceDish(it.productId.toString().lowercase(), it.name, it.category.orEmpty())
                }
            }
        return ChoiceGroupsPage(groups, dishes)
    }

    fun group(n: JsonNode): SharedGroup? {
        // When all three id fields are absent or blank, the whole group is dropped.
        val key = (n.f("GroupId") ?: n.f("Id") ?: n.f("Key"))
            ?.asText()?.ifBlank { null } ?: return null
        val options = n.f("Options")?.toList().orEmpty().mapNotNull { option ->
            val name = option.f("Name")?.asText()?.trim().orEmpty()
            if (name.isEmpty()) return@mapNotNull null
            val included = option.f("Included")?.asBoolean(false) ?: false
            // Price may arrive as a JSON number or a string; any other type counts as no price.
            val esPrice = option.f("Price")?.takeIf { it.isNumber || it.isTextual }
                ?.let { SharedChoices.parsePrice(it.asText()) }
            SharedOption(
                name = name,
                priceText = if (included || esPrice == null) "" else SharedChoices.formatPrice(esPrice),
                included = included,
            )
        }
        val kind = GroupKind.of(n.f("Kind")?.asText())
        // Without explicit bounds a One group is exactly 1..1. Any other kind is 0..option count
        // with a max of at least 1, so three named options give 0..3 and none give 0..1.
        val min = n.f("Min")?.asInt(0) ?: (if (kind == GroupKind.One) 1 else 0)
        val max = n.f("Max")?.asInt(1) ?: (if (kind == GroupKind.One) 1 else options.size.coerceAtLeast(1))
        return SharedGroup(
            key = key,
            name = n.f("Name")?.asText().orEmpty(),
            kind = kind,
            min = min,
            max = max,
            options = options.ifEmpty { listOf(SharedOption("")) },
            fromMenu = n.f("FromMenu")?.asBoolean(false) ?: false,
            dishKeys = n.f("ProductIds")?.toList().orEmpty()
                .map { it.asText().lowercase() }.filter { it.isNotBlank() }.toSet(),
            // A group the server lists is stored there: its save updates it, its removal deletes it.
            saved = true,
        )
    }

    /** Create/update body; the product ids are included only when [withProducts] is set. */
    fun body(g: SharedGroup, withProducts: Boolean): ObjectNode {
        val node = mapper.createObjectNode()
        node.put("Name", g.name.trim())
        node.put("Kind", g.kind.wire)
        node.put("Min", g.min)
        node.put("Max", g.max)
        node.put("FromMenu", g.fromMenu)
        val options = node.putArray("Options")
        g.namedOptions.forEach { option ->
            val item = options.addObject()
            item.put("Name", option.name.trim())
            item.put("Price", option.price)
            item.put("Included", option.included)
        }
        if (withProducts) products(node, g)
        return node
    }

    /** The product-membership replacement body (`{ProductIds}`). */
    fun productsBody(g: SharedGroup): ObjectNode {
        val node = mapper.createObjectNode()
        products(node, g)
        return node
    }

    private fun products(node: ObjectNode, g: SharedGroup) {
        val ids = node.putArray("ProductIds")
        // Sorted so the same membership always serializes in the same order.
        g.dishKeys.sorted().forEach { ids.add(it) }
    }

    /**
     * BigDecimal number nodes keep their scale unnormalized, so 2.50 stays 2.50 rather than
     * becoming 2.5.
     */
    private val mapper: ObjectMapper = ObjectMapper()
        .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true))

    /**
     * The assigned id from a create response (`{Group:{GroupId:...}}` or bare `{GroupId:...}`), or null.
     */
    fun createdId(text: String): String? {
        // A malformed create response yields null instead of throwing, unlike parse.
        val root = runCatching { mapper.readTree(text.ifBlank { "{}" }) }.getOrNull() ?: return null
        val node = root.f("Group") ?: root
        return (node.f("GroupId") ?: node.f("Id"))?.asText()?.ifBlank { null }
    }

    fun write(node: ObjectNode): String = mapper.writeValueAsString(node)
}
