package com.garnevel.feature.checkout

import com.garnevel.core.model.AddOn
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.AddOnItemOption
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductAddOnGroup
import com.garnevel.core.model.ProductVariance
import com.garnevel.core.model.Variance
import com.garnevel.core.model.perUnitTimes
import java.math.BigDecimal
import java.util.UUID

/**
 * Pure assembly of product options: turn the product's variance links / add-on links into
 * picker groups (with embedded resolved objects) and validate/build the result.
 *
 * Kept free of Android types; it works on [Product], [Variance], [AddOn], [ProductVariance]
 * and [LineItem].
 */
object ProductOptionsAssembler {

    /**
     * Groups the product's non-discontinued variances by their master variance, ordered by the
     * master's sort order. A group without a usable master name is labelled [fallbackLabel].
     */
    fun varianceGroups(
        product: Product,
        masters: Map<UUID, Variance>,
        fallbackLabel: String = "Variance",
    ): List<VarianceGroup> {
        data class MutableGroup(
            val groupId: UUID,
            val label: String,
            val sortOrder: Int,
            val options: MutableList<VarianceOptionView>,
        )

        val groups = mutableMapOf<UUID, MutableGroup>()
        // Only non-discontinued variances advance the index, so "idxN" counts shown variances, not
        // positions in product.variances.
        var index = 0
        for (pv in product.variances) {
            if (pv.isDiscontinued) continue
            // Variances with no options all share the EMPTY_UUID group.
            val varianceId = pv.options.firstOrNull()?.varianceId ?: EMPTY_UUID
            val group = groups.getOrPut(varianceId) {
                val master = masters[varianceId]
                MutableGroup(
                    groupId = varianceId,
                    label = master?.name?.ifBlank { null } ?: fallbackLabel,
                    sortOrder = master?.sortOrder ?: Int.MAX_VALUE,
                    options = mutableListOf(),
                )
            }
            // When both the option text and the code are blank or missing, the label is empty.
            val label = pv.options.firstOrNull()?.option?.ifBlank { null } ?: pv.code.orEmpty()
            group.options += VarianceOptionView(
                productVarianceId = pv.productVarianceId,
                productVariance = pv,
                label = label,
                price = pv.selling ?: BigDecimal.ZERO,
                automationId = "variance-opt-" + (pv.code?.ifBlank { null } ?: "idx$index"),
            )
            index++
        }
        // Groups without a master sort last (Int.MAX_VALUE). The sort is stable, so tied groups
        // keep the order in which their first variance appeared.
        return groups.values
            .sortedBy { it.sortOrder }
            .map {
                VarianceGroup(
                    it.groupId,
                    it.label,
                    it.sortOrder,
                    it.options,
                )
            }
    }

    /**
     * Add-on groups. Add-ons are adopted into the product's [ProductAddOnGroup] definitions
     * (partitioned by the [AddOnItemOption.group] tag, required groups first, then by sort order,
     * with single selection when `maxChoices` is 1). Anything not adopted by a definition falls
     * into a trailing multi-select fallback group labelled [fallbackLabel].
     */
    fun addOnGroups(
        product: Product,
        masters: Map<UUID, AddOn>,
        fallbackLabel: String = "Add-ons",
    ): List<AddOnGroup> {
        // Resolve every non-discontinued add-on whose code is longer than 2 to its view once.
        val views = product.addOns.mapNotNull { pao ->
            val master = masters[pao.addOnId] ?: return@mapNotNull null
            if (master.isDiscontinued) return@mapNotNull null
            if (master.code.length <= 2) return@mapNotNull null
            AddOnOptionView(
                addOnId = pao.addOnId,
                code = master.code,
                description = master.name.ifBlank { null } ?: pao.description.orEmpty(),
                unitPrice = pao.unitPrice(master),
                maxAllowed = pao.maxAllowed ?: BigDecimal("10000000"),
                taxCode = master.taxCode,
                taxId = master.taxId,
                automationId = "addon-" + master.code.ifBlank {
                    // This is reached only when the code is longer than 2 characters but all
                    // whitespace. The id with dashes removed is cut to its first 8 characters.
                    pao.addOnId.toString().replace("-", "").take(8)
                },
                included = pao.included,
            )
        }
        // With no usable add-on, no groups are returned, even if group definitions exist.
        if (views.isEmpty()) return emptyList()

        // If an add-on id appears more than once in product.addOns, its last entry's tag wins.
        val tagByAddOn = product.addOns.associate { it.addOnId to it.group }
        val adopted = mutableSetOf<UUID>()

        // Required groups (minChoices > 0) are handled first and claim matching add-ons first. If
        // two definitions share a name, the earlier one adopts every matching add-on and the later
        // one is dropped.
        val fromDefinitions = product.addOnGroups
            .sortedWith(compareBy({ if (it.minChoices > 0) 0 else 1 }, { it.sortOrder }))
            .mapNotNull { def ->
                val gvs = views.filter { tagByAddOn[it.addOnId] == def.name && it.addOnId !in adopted }
                // A definition that no live add-on matches produces no group, so its minChoices
                // never blocks validation.
                if (gvs.isEmpty()) return@mapNotNull null
                adopted += gvs.map { it.addOnId }
                val singleSelect = def.maxChoices == 1
                // In a single-select group each option is capped at a quantity of 1.
                val governed = if (singleSelect) gvs.map { it.copy(maxAllowed = BigDecimal.ONE) } else gvs
                AddOnGroup(
                    id = "ag-${def.name}",
                    label = def.name,
                    singleSelect = singleSelect,
                    options = governed,
                    minChoices = def.minChoices,
                    maxChoices = def.maxChoices,
                )
            }

        // Add-ons whose tag matches no definition name end up here. The fallback group is appended
        // after all defined groups.
        val ungrouped = views.filter { it.addOnId !in adopted }
        val fallback = if (ungrouped.isEmpty()) {
            emptyList()
        } else {
            listOf(
                AddOnGroup(
                    id = "ag-0",
                    label = fallbackLabel,
                    // The fallback bucket is multi-select.
                    singleSelect = false,
                    options = ungrouped,
                ),
            )
        }
        return fromDefinitions + fallback
    }

    /**
     * Each add-on's pre-selected quantity, derived from its [AddOnOptionView.included] flag and its
     * group's selection rule: a single-select group pre-selects at most one included option; a
     * multi group pre-selects at most `maxChoices` of them.
     */
    fun includedQuantities(addOnGroups: List<AddOnGroup>): Map<UUID, BigDecimal> {
        val quantities = HashMap<UUID, BigDecimal>()
        addOnGroups.forEach { group ->
            val received = group.options.filter { it.included }
            // A group with maxChoices 1 is treated as single-select even when singleSelect is
            // false.
            val take = if (group.singleSelect || group.maxChoices == 1) {
                received.take(1)
            } else {
                // A negative maxChoices is clamped to 0, because take() throws on a negative
                // count. With maxChoices 2 and three included options, only the first two are
                // pre-selected.
                received.take(group.maxChoices.coerceAtLeast(0))
            }
            // Each pre-selected add-on starts at quantity 1 whatever its maxAllowed.
            take.forEach { quantities[it.addOnId] = BigDecimal.ONE }
        }
        return quantities
    }

    /** Why the current selection is not yet satisfiable, for UI messaging. */
    data class ChoiceProblem(
        val label: String,
        val min: Int,
        val max: Int,
        val variance: Boolean,
    )

    /**
     * First unsatisfied choice as a [ChoiceProblem], or `null` when every required group is
     * satisfied. Uses the same gate as [validate]: a variance group needs a pick; an add-on group's
     * count of `qty>0` rows must sit inside `[minChoices, maxChoices]`.
     */
    fun problem(
        varianceGroups: List<VarianceGroup>,
        addOnGroups: List<AddOnGroup>,
        selectedVarianceIds: Set<UUID>,
        addOnQuantities: Map<UUID, BigDecimal>,
    ): ChoiceProblem? {
        /**
         * This check must stay in step with validate(). A group with no options can never be
         * satisfied and always reports a problem.
         */
        varianceGroups.firstOrNull { group ->
            group.options.isEmpty() || group.options.none { it.productVarianceId in selectedVarianceIds }
        }?.let { return ChoiceProblem(it.label, 1, 1, variance = true) }
        addOnGroups.firstOrNull { group ->
            val count = group.options.count { (addOnQuantities[it.addOnId] ?: BigDecimal.ZERO).signum() > 0 }
            count < group.minChoices || count > group.maxChoices
        }?.let {
            return ChoiceProblem(
                it.label,
                it.minChoices,
                it.maxChoices.coerceAtMost(it.options.size.coerceAtLeast(1)),
                variance = false,
            )
        }
        return null
    }

    /**
     * Returns null when every required variance group has a selection and every add-on group's count
     * of `qty>0` rows is within `[minChoices, maxChoices]`, otherwise a human-friendly error naming
     * the first offending group. The message is produced by [missingChoice] so it can be localised
     * (pass a string-resource lookup in the UI); the default is a plain English fallback for tests.
     */
    fun validate(
        varianceGroups: List<VarianceGroup>,
        addOnGroups: List<AddOnGroup>,
        selectedVarianceIds: Set<UUID>,
        addOnQuantities: Map<UUID, BigDecimal>,
        missingChoice: (groupName: String) -> String = { "Please choose an option for $it" },
    ): String? {
        // Variance groups are checked before add-on groups, so a missing variance is reported even
        // when an add-on group also fails.
        for (group in varianceGroups) {
            if (group.options.isEmpty() || group.options.none { it.productVarianceId in selectedVarianceIds }) {
                return missingChoice(group.label)
            }
        }
        for (group in addOnGroups) {
            val count = group.options.count { (addOnQuantities[it.addOnId] ?: BigDecimal.ZERO).signum() > 0 }
            if (count < group.minChoices || count > group.maxChoices) {
                return missingChoice(group.label)
            }
        }
        return null
    }

    /**
     * Build the configured result. Add-ons apply PER UNIT and so are repeated per unit of
     * [quantity] via [perUnitTimes]. A non-positive [quantity] falls back to 1.
     */
    fun buildResult(
        varianceGroups: List<VarianceGroup>,
        addOnGroups: List<AddOnGroup>,
        selectedVarianceIds: Set<UUID>,
        addOnQuantities: Map<UUID, BigDecimal>,
        quantity: BigDecimal,
    ): ProductOptionsResult {
        // Only the first selected option of each group is used. A group with nothing selected adds
        // no variance here and raises no error.
        val variances = varianceGroups.mapNotNull { group ->
            group.options.firstOrNull { it.productVarianceId in selectedVarianceIds }?.productVariance
        }
        // A quantity of 0 or less becomes 1, both for the add-on repetition and for the result's
        // quantity.
        val multiplier = if (quantity.signum() > 0) quantity else BigDecimal.ONE
        val flat = addOnItems(addOnGroups, addOnQuantities)
        return ProductOptionsResult(
            variances = variances,
            addOnItems = flat.perUnitTimes(multiplier),
            quantity = multiplier,
        )
    }

    /**
     * The add-on items for the chosen counts: each add-on with a positive count becomes one item
     * at that quantity, priced per unit.
     */
    fun addOnItems(
        addOnGroups: List<AddOnGroup>,
        addOnQuantities: Map<UUID, BigDecimal>,
    ): List<AddOnItem> =
        addOnGroups.flatMap { it.options }.mapNotNull { view ->
            val count = addOnQuantities[view.addOnId] ?: BigDecimal.ZERO
            // Non-positive counts produce no item. Discount starts at zero.
            if (count.signum() <= 0) return@mapNotNull null
            AddOnItem(
                addOnId = view.addOnId,
                quantity = count,
                unitPrice = view.unitPrice,
                taxCode = view.taxCode,
                description = view.description,
                taxId = view.taxId,
                discount = BigDecimal.ZERO,
            )
        }

    /**
     * The variance ids that have a positive selection count, as the set [buildResult] expects.
     */
    fun selectedIds(counts: Map<UUID, Int>): Set<UUID> =
        counts.filterValues { it > 0 }.keys.toHashSet()

    /** Builds a single configured line from a [ProductOptionsResult]. */
    fun configure(
        product: Product,
        basePrice: BigDecimal,
        result: ProductOptionsResult,
    ): ConfiguredLine = buildLine(product, basePrice, result.variances, result.quantity, result.addOnItems)

    /**
     * The only variance group when the product has no positive [basePrice] and every option of
     * that group carries a positive price; otherwise `null`.
     */
    fun padGroup(basePrice: BigDecimal, varianceGroups: List<VarianceGroup>): VarianceGroup? {
        // A positive base price always disables pad mode.
        if (basePrice.signum() > 0) return null
        val only = varianceGroups.singleOrNull() ?: return null
        // Pad mode needs exactly one group with at least one option, and every option must have a
        // positive price.
        return only.takeIf { it.options.isNotEmpty() && it.options.all { opt -> opt.price.signum() > 0 } }
    }

    /**
     * Turns the per-variance counts into cart lines:
     *  - With a [padGroup], each of its options counted `n>0` times becomes its own line at
     *    `n × quantity`; only the first of these lines carries the add-ons.
     *  - Otherwise (or with nothing counted in the pad group) every group's first counted option
     *    is folded into one line at `quantity`, with the add-ons repeated per unit.
     */
    fun configureAll(
        product: Product,
        basePrice: BigDecimal,
        varianceGroups: List<VarianceGroup>,
        counts: Map<UUID, Int>,
        addOnItems: List<AddOnItem>,
        quantity: BigDecimal,
    ): List<ConfiguredLine> {
        // Negative counts are treated as 0.
        fun countOf(counts: Map<UUID, Int>, productVarianceId: UUID): Int =
            (counts[productVarianceId] ?: 0).coerceAtLeast(0)

        val mult = if (quantity.signum() > 0) quantity else BigDecimal.ONE
        val padGroup = padGroup(basePrice, varianceGroups)
        // Pressed options keep the pad group's option order, which decides which line gets the
        // add-ons.
        val pressed = padGroup?.options.orEmpty().filter { countOf(counts, it.productVarianceId) > 0 }
        if (pressed.isEmpty()) {
            val picked = varianceGroups.mapNotNull { group ->
                group.options.firstOrNull { countOf(counts, it.productVarianceId) > 0 }?.productVariance
            }
            // This is the single-line path: with quantity 2, every add-on is repeated per unit via
            // perUnitTimes.
            return listOf(buildLine(product, basePrice, picked, mult, addOnItems.perUnitTimes(mult)))
        }
        // Add-ons ride once: the first configured line keeps every one, later lines run bare.
        return pressed.mapIndexed { i, option ->
            val qty = BigDecimal.valueOf(countOf(counts, option.productVarianceId).toLong()).multiply(mult)
            // In pad mode add-ons are not repeated per unit. With counts {A:2, B:1} and quantity
            // 3, A's line has quantity 6 and keeps the add-ons as passed, while B's line has
            // quantity 3 and none.
            val addOns = if (i == 0) addOnItems else emptyList()
            buildLine(
                product,
                basePrice,
                listOf(option.productVariance),
                qty,
                addOns,
            )
        }
    }

    /**
     * Preview total of the lines: each line's `quantity × unitPrice` plus every add-on's own
     * `quantity × unitPrice`. No tax and no discount.
     */
    fun previewTotal(lines: List<ConfiguredLine>): BigDecimal =
        lines.fold(BigDecimal.ZERO) { sum, line ->
            sum.add(line.unitPrice.multiply(line.quantity))
                .add(line.addOnItems.fold(BigDecimal.ZERO) { acc, it -> acc.add(it.quantity.multiply(it.unitPrice)) })
        }

    /** Shared line construction: a line over the base product, passed through the variance
     * applier with the chosen variances, then mapped to a [ConfiguredLine]. */
    private fun buildLine(
        product: Product,
        basePrice: BigDecimal,
        variances: List<ProductVariance>,
        quantity: BigDecimal,
        addOnItems: List<AddOnItem>,
    ): ConfiguredLine {
        // Reuse the variance applier for price, code, description and variance codes.
        val base = LineItem(
            productId = product.productId,
            unitPrice = basePrice,
            costPrice = product.buying,
            code = product.code,
            description = product.name,
            productCategory = product.category,
            quantity = quantity,
            addOnItems = addOnItems,
        )
        // Only price, cost, code, description and variance codes are taken from the applied line.
        // Everything else comes from the product and the arguments.
        val improved = LineVarianceApplier.apply(
            base,
            product.name,
            variances,
        )
        // The quantity and add-ons passed in are used as they are, not read back from the applied
        // line.
        return ConfiguredLine(
            productId = product.productId,
            quantity = quantity,
            unitPrice = improved.unitPrice,
            code = improved.code,
            description = improved.description,
            varianceCodes = improved.varianceCodes,
            addOnItems = addOnItems,
            productCategory = product.category,
            costPrice = improved.costPrice,
            kitchenType = product.kitchenType,
            drugCategory = product.drugCategory,
            varianceIds = variances.map { it.productVarianceId },
        )
    }
}
