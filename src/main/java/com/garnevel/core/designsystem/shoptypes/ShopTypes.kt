package com.garnevel.core.designsystem.shoptypes

import com.garnevel.core.designsystem.R

/**
 * Catalogue of shop types used for filtering.
 * Labels are localized via Android resources; ids are stable machine keys.
 */
object ShopTypes {
    /** Maximum number of selected shop types. */
    const val limit = 5

    private val food = setOf(ShopTypeGroup.Food)
    private val shop = setOf(ShopTypeGroup.Shop)
    /**
     * Bakery and snacks use both groups, so they appear in the food and shop lists.
     */
    private val both = food + shop

    /** All shop types (food + shop) in catalogue order. */
    val catalog: List<ShopType> = listOf(
        ShopType("nasilemak", food, R.string.shop_types_label_nasilemak, R.drawable.shop_type_nasilemak),
        ShopType("campur", food, R.string.shop_types_label_campur, R.drawable.shop_type_campur),
        ShopType("mamak", food, R.string.shop_types_label_mamak, R.drawable.shop_type_mamak),
        ShopType("minang", food, R.string.shop_types_label_minang, R.drawable.shop_type_minang),
        ShopType("thai", food, R.string.shop_types_label_thai, R.drawable.shop_type_thai),
        ShopType("noodles", food, R.string.shop_types_label_noodles, R.drawable.shop_type_noodles),
        ShopType("burger", food, R.string.shop_types_label_burger, R.drawable.shop_type_burger),
        ShopType("pizza", food, R.string.shop_types_label_pizza, R.drawable.shop_type_pizza),
        ShopType("chicken", food, R.string.shop_types_label_chicken, R.drawable.shop_type_chicken),
        ShopType("satay", food, R.string.shop_types_label_satay, R.drawable.shop_type_satay),
        ShopType("seafood", food, R.string.shop_types_label_seafood, R.drawable.shop_type_seafood),
        ShopType("western", food, R.string.shop_types_label_western, R.drawable.shop_type_western),
        ShopType("dessert", food, R.string.shop_types_label_dessert, R.drawable.shop_type_dessert),
        ShopType("bakery", both, R.string.shop_types_label_bakery, R.drawable.shop_type_bakery),
        ShopType("coffee", food, R.string.shop_types_label_coffee, R.drawable.shop_type_coffee),
        ShopType("drinks", food, R.string.shop_types_label_drinks, R.drawable.shop_type_drinks),
        ShopType("snacks", both, R.string.shop_types_label_snacks, R.drawable.shop_type_snacks),
        ShopType("otherfood", food, R.string.shop_types_label_otherfood, R.drawable.shop_type_otherfood),
        ShopType("groceries", shop, R.string.shop_types_label_groceries, R.drawable.shop_type_groceries),
        ShopType("fresh", shop, R.string.shop_types_label_fresh, R.drawable.shop_type_fresh),
        ShopType("frozen", shop, R.string.shop_types_label_frozen, R.drawable.shop_type_frozen),
        ShopType("baby", shop, R.string.shop_types_label_baby, R.drawable.shop_type_baby),
        ShopType("health", shop, R.string.shop_types_label_health, R.drawable.shop_type_health),
        ShopType("household", shop, R.string.shop_types_label_household, R.drawable.shop_type_household),
        ShopType("pets", shop, R.string.shop_types_label_pets, R.drawable.shop_type_pets),
        ShopType("othershop", shop, R.string.shop_types_label_othershop, R.drawable.shop_type_othershop),
    )

    /**
     * Ids must be unique; associateBy keeps only the last entry for a repeated id.
     */
    private val byId: Map<String, ShopType> = catalog.associateBy { it.id }

    fun type(id: String): ShopType? = byId[id]

    /**
     * Resolve a persisted type id. Ids not in the catalogue are kept as an
     * unlabeled type with no groups and the generic icon.
     */
    fun savedType(id: String): ShopType =
        type(id) ?: ShopType(id, emptySet(), null, R.drawable.shop_type_all)

    /** Saved ids missing from [available], deduplicated, in selection order. */
    fun unavailableSavedTypes(selection: List<String>, available: List<ShopType>): List<ShopType> {
        val availableIds = available.map { it.id }.toSet()
        // distinct() runs first so a repeated saved id yields one entry. Catalogue ids that are
        // merely absent from available keep their label.
        return selection.distinct()
            .filterNot(availableIds::contains)
            .map(::savedType)
    }

    /** Mamak and Minang types are hidden in Thailand (country compared case-insensitively). */
    fun allowedInCountry(id: String, country: String?): Boolean =
        !country.equals("TH", ignoreCase = true) || id !in setOf("mamak", "minang")

    /**
     * Types belonging to any of [groups], filtered by [country]. The shop group
     * alone uses a fixed picker order.
     */
    fun forGroups(
        groups: Set<ShopTypeGroup>,
        country: String? = null,
    ): List<ShopType> {
        // Set equality, so only exactly {Shop} takes the fixed order; {Food, Shop} falls through
        // to catalogue order. getValue throws if a listed id leaves the catalogue, and any
        // shop-group type missing from this list is never offered in the shop picker.
        val base = if (groups == shop) {
            // Fixed order for the shop picker.
            listOf("groceries", "fresh", "frozen", "snacks", "baby",
                "health", "household", "pets", "bakery", "othershop").map { byId.getValue(it) }
        } else {
            catalog.filter { st -> st.groups.any { it in groups } }
        }
        // The country filter also applies to the fixed shop order.
        return base.filter { allowedInCountry(it.id, country) }
    }

    /**
     * All shop types currently represented by the supplied shops, plus an
     * optional current selection, preserving catalogue order.
     */
    fun available(
        shopTypes: Iterable<List<String>>,
        selection: Set<String> = emptySet(),
    ): List<ShopType> {
        // Adding the selection keeps selected types listed even when no supplied shop carries
        // them.
        val represented = shopTypes.flatten().toSet() + selection
        return catalog.filter { it.id in represented }
    }

    /**
     * Up to three types represented by the open shops that are not in the
     * current selection.
     */
    fun nearbyAlternatives(
        openShopTypes: Iterable<List<String>>,
        selection: Set<String>,
    ): List<ShopType> = available(openShopTypes)
        .filterNot { it.id in selection }
        .take(3)

    /** An empty selection matches everything; otherwise any selected id matches. */
    fun matches(
        types: List<String>,
        selection: Set<String>,
    ): Boolean =
        when {
            // An empty selection matches even a shop with no types.
            selection.isEmpty() -> true
            else -> types.any { it in selection }
        }

    /**
     * Toggle [id] in selection order. Unselecting removes it without changing
     * the remaining order; selecting appends. At [limit], a new id leaves state
     * unchanged and returns `null`.
     */
    fun toggle(
        selection: List<String>,
        id: String,
    ): List<String>? =
        when {
            // Removes every copy of id and may return an empty list. Unselecting still works when
            // the selection is at the limit.
            id in selection -> selection.filterNot { it == id }
            // With limit 5, a selection of 4 grows to 5; a sixth id returns null.
            selection.size < limit -> selection + id
            else -> null
        }

    /**
     * The first three distinct [ids] that are valid for [groups] and allowed
     * in [country].
     */
    fun suggestions(
        ids: List<String>,
        groups: Set<ShopTypeGroup>,
        country: String? = null,
    ): List<String> {
        // Output follows the order of ids, not catalogue order. Filtering before distinct() and
        // take(3) means duplicates and out-of-context ids never use up a slot. Example with the
        // food group: ["pizza","pizza","groceries","burger","thai"] gives
        // ["pizza","burger","thai"].
        val contextIds = forGroups(groups, country).map(ShopType::id).toSet()
        return ids
            .filter { it in contextIds }
            .distinct()
            .take(3)
    }
}
