package com.garnevel.core.litemenu

import com.fasterxml.jackson.databind.JsonNode
import com.garnevel.core.litechoices.GroupKind
import com.garnevel.core.litechoices.SharedGroup
import com.garnevel.core.litechoices.SharedOption

/**
 * A product's choice groups, in the order they are sold.
 *
 * Stateless.
 */
object DishGroups {

    /** The field, or null when it is absent or JSON null. */
    private fun JsonNode.nonNull(field: String): JsonNode? =
        LiteMenuWire.field(this, field)?.takeUnless { it.isNull || it.isMissingNode }

    /**
     * Names and keys are compared ignoring case and surrounding spaces, so " Cheese " matches
     * "cheese".
     */
    private fun String.key() = trim().lowercase()

    /** Compulsory groups first, then by SortOrder; otherwise the list's own order is kept. */
    private fun List<JsonNode>.optionsFirst(): List<JsonNode> =
        withIndex()
            .sortedWith(
                compareBy(
                    { if ((it.value.nonNull("MinChoices")?.asInt(0) ?: 0) > 0) 0 else 1 },
                    { it.value.nonNull("SortOrder")?.asInt(0) ?: 0 },
                    { it.index },
                ),
            )
            .map { it.value }

    /** The non-blank names of a product's groups, in the order they are presented. */
    fun order(product: JsonNode?): List<String> =
        product?.nonNull("AddOnGroups")?.toList().orEmpty()
            .optionsFirst()
            .mapNotNull { it.nonNull("Name")?.asText()?.takeIf(String::isNotBlank) }

    /**
     * A dish's shared groups.
     *
     * With a product, these are the product's groups that name a shared group,
     * taken from the shop when it has them and built from the product otherwise.
     * Without one, the shop's groups listing [dishKey]; when there are none, the
     * groups referenced by the menu item.
     */
    fun shared(
        product: JsonNode?,
        shop: List<SharedGroup>?,
        dishKey: String,
        menuItem: JsonNode? = null,
    ): List<SharedGroup> {
        // When shop keys clash after normalising, the later shop group wins.
        val byKey = shop.orEmpty().associateBy { it.key.key() }
        // With a product, the result never falls back to the shop's dish listing or the menu item,
        // even when it comes out empty.
        if (product != null) {
            return product.nonNull("AddOns")?.toList().orEmpty()
                .let { options ->
                    product.nonNull("AddOnGroups")?.toList().orEmpty()
                        .optionsFirst()
                        .mapNotNull { group ->
                            val id = group.nonNull("SharedGroupId")?.asText()?.takeIf { it.isNotBlank() }
                                ?: return@mapNotNull null
                            // A shop group with a matching key takes precedence over one built
                            // from the product's own fields.
                            byKey[id.key()] ?: fromProduct(id, group.nonNull("Name")?.asText().orEmpty(), group, options)
                        }
                }
        }
        // A null shop, or no shop group listing this dish, falls through to the menu item's
        // references.
        shop?.let { shared -> shared.filter { dishKey.key() in it.dishKeys.map { entry -> entry.key() } }.takeIf { it.isNotEmpty() } }?.let { return it }
        // GroupId is preferred over Id; references with neither, or with a blank one, are dropped.
        return menuItem?.nonNull("SharedGroups")?.toList().orEmpty().mapNotNull { ref ->
            val id = (ref.nonNull("GroupId") ?: ref.nonNull("Id"))?.asText()?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            // An unknown reference becomes an optional group of at most one choice, with no
            // options.
            byKey[id.key()] ?: SharedGroup(key = id, name = ref.nonNull("Name")?.asText().orEmpty(), kind = GroupKind.Many, min = 0, max = 1, options = emptyList(), fromMenu = true)
        }
    }

    /**
     * Only a MaxChoices of 1, or none, makes a single-choice group; 0 or 3 both give Many. Options
     * are those whose Group matches the group name.
     */
    private fun fromProduct(id: String, name: String, group: JsonNode, options: List<JsonNode>): SharedGroup = SharedGroup(
        key = id,
        name = name,
        kind = if ((group.nonNull("MaxChoices")?.asInt(1) ?: 1) == 1) GroupKind.One else GroupKind.Many,
        min = group.nonNull("MinChoices")?.asInt(0) ?: 0,
        max = group.nonNull("MaxChoices")?.asInt(1) ?: 1,
        options = options.filter { opts -> opts.nonNull("Group")?.asText().orEmpty().key() == name.key() }.mapNotNull { opts ->
            val option = opts.nonNull("Description")?.asText()?.trim().orEmpty().takeIf(String::isNotEmpty) ?: return@mapNotNull null
            // Options without a non-blank Description are skipped; Included defaults to false.
            SharedOption(option, "", included = opts.nonNull("Included")?.asBoolean(false) == true)
        },
        fromMenu = true,
    )

    /**
     * Own and shared groups merged into one list: first the groups named in
     * [order], then the shared groups left over, then the own groups left over.
     */
    fun rows(
        order: List<String>,
        own: List<DishChoiceGroup>,
        shared: List<SharedGroup>,
    ): List<DishGroupRow> {
        val sharedUsed = mutableSetOf<Int>()
        val ownUsed = mutableSetOf<Int>()
        val rows = mutableListOf<DishGroupRow>()
        // Each name claims at most one group, so a repeated name claims the next group with that
        // name. A shared group wins over an own group of the same name, and names matching nothing
        // add no row.
        order.forEach { name ->
            // A name goes to the first unused shared group carrying it, else to
            // the first unused own group.
            shared.indices.firstOrNull { it !in sharedUsed && shared[it].name.key() == name.key() }?.let { at ->
                sharedUsed += at
                rows += DishGroupRow.Shared(shared[at])
            } ?: own.indices.firstOrNull { it !in ownUsed && own[it].name.key() == name.key() }?.let { at ->
                ownUsed += at
                rows += DishGroupRow.Own(at, own[at])
            }
        }
        // Leftovers keep their input order, all shared groups before any own group.
        shared.indices.filter { it !in sharedUsed }.forEach { at -> rows += DishGroupRow.Shared(shared[at]) }
        own.indices.filter { it !in ownUsed }.forEach { at -> rows += DishGroupRow.Own(at, own[at]) }
        return rows
    }

    /**
     * Own and shared groups sorted by their slots. A group without a slot goes
     * after the slotted ones, shared groups before own groups.
     */
    fun arranged(
        own: List<DishChoiceGroup>,
        ownSlots: List<Int>,
        shared: List<SharedGroup>,
        sharedSlots: Map<String, Int>,
    ): List<DishGroupRow> = (
        shared.mapIndexed { at, group -> (sharedSlots[group.key] ?: 10_000 + at) to (DishGroupRow.Shared(group) as DishGroupRow) } +
            own.mapIndexed { at, group -> (ownSlots.getOrNull(at)?.takeIf { it >= 0 } ?: 20_000 + at) to (DishGroupRow.Own(at, group) as DishGroupRow) }
        ).sortedBy { it.first }.map { it.second }

    /**
     * The row position of each own group (-1 when it has no row) and of each
     * shared group by key.
     */
    fun slots(rows: List<DishGroupRow>, ownCount: Int): Pair<List<Int>, Map<String, Int>> {
        val own = (0 until ownCount).map { index ->
            rows.indexOfFirst { it is DishGroupRow.Own && it.index == index }
        }
        // A shared key on several rows maps to its last row.
        val shared = buildMap {
            rows.forEachIndexed { index, row ->
                if (row is DishGroupRow.Shared) put(row.group.key, index)
            }
        }
        return own to shared
    }

    /** The rows' non-blank group names, trimmed and comma-separated. */
    fun names(rows: List<DishGroupRow>): String =
        rows.map { it.name.trim() }.filter(String::isNotEmpty).joinToString(", ")
}
