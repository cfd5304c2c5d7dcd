/*
 * Loads a product with its variance and add-on definitions, turns them into option groups in a
 * state flow, lets the user pick variances, add-ons and a quantity, and commits the result as a
 * configured sale line. onAppear must finish loading first: until it sets the product,
 * previewTotal returns null and confirm does nothing. The selection handlers only rewrite state
 * through update. configuredOptionsLine turns whatever state is current into a line through the
 * assembler, for both the preview and the commit. In edit mode the existing line's choices seed
 * the state, and confirm replaces that line instead of adding one.
 */
package com.garnevel.service.lite.ui.options

import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView
import com.garnevel.feature.checkout.restoreAddOnChoices
import com.garnevel.feature.checkout.restoreVarianceChoices
import com.garnevel.service.lite.di.AppContainer
import com.garnevel.service.lite.ui.sell.SellViewModel
import java.math.BigDecimal
import java.math.MathContext
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Assemble the configured line for [state].
 */
fun configuredOptionsLine(product: Product, state: ProductOptionsUiState): ConfiguredLine {
    // Combines the groups, chosen variance ids, add-on quantities and product quantity into one
    // result; configure then prices it from the state's basePrice, which onAppear copied from the
    // product's selling price.
    val result = ProductOptionsAssembler.buildResult(
        state.varianceGroups,
        state.addOnGroups,
        state.selectedVarianceIds,
        state.addOnQty,
        state.quantity,
    )
    return ProductOptionsAssembler.configure(product, state.basePrice, result)
}

/**
 * Drives the product options screen: loads the variance and add-on groups on open
 * ([ProductOptionsAssembler.varianceGroups] / [ProductOptionsAssembler.addOnGroups]),
 * keeps one pick per variance group, gates confirm with [ProductOptionsAssembler.validate],
 * and commits via [SellViewModel.addConfiguredLine] / [SellViewModel.replaceConfiguredLine].
 */
class ProductOptionsViewModel(
    private val container: AppContainer,
    private val productId: UUID,
    /** `null` = add a fresh line; non-null = **edit** the existing line (restores choices). */
    private val editLineId: UUID? = null,
) {
    /**
     * Set only after a successful load; stays null when the product is missing, which turns
     * previewTotal and confirm into no-ops.
     */
    private var product: Product? = null
    private val pos: SellViewModel = container.sellViewModel

    private val _state = MutableStateFlow(ProductOptionsUiState())
    val state: StateFlow<ProductOptionsUiState> = _state.asStateFlow()

    /** Whether the product-level quantity may be changed. */
    val quantityEditable: Boolean get() = pos.choicesQuantityEditable(productId)

    fun onAppear() {
        container.scope.launch {
            // Store reads are moved to Dispatchers.IO; the rest of the coroutine runs on whatever
            // dispatcher container.scope uses.
            val p = withContext(Dispatchers.IO) { container.productStore.getById(productId) }
            if (p == null) {
                _state.update { it.copy(loading = false, missing = true) }
                return@launch
            }
            product = p
            // Gathers the distinct variance ids across every option of every variance so each is
            // fetched once; EMPTY_UUID entries are never looked up.
            val varianceIds = p.variances.flatMap { it.options }.map { it.varianceId }.filter { it != EMPTY_UUID }.toHashSet()
            val addOnIds = p.addOns.map { it.addOnId }.filter { it != EMPTY_UUID }.toHashSet()
            // Keyed by id so the assembler can resolve each option to its definition; an id the
            // store does not return simply has no entry.
            val variancesById = withContext(Dispatchers.IO) { container.varianceStore.byIds(varianceIds) }.associateBy { it.varianceId }
            val addOnsById = withContext(Dispatchers.IO) { container.addOnStore.byIds(addOnIds) }.associateBy { it.addOnId }
            val existing = editLineId?.let { pos.choiceLineFor(it) }
            // Editing a line the sell screen no longer holds is reported the same way as a missing
            // product, with missing set and loading cleared.
            if (editLineId != null && existing == null) { _state.update { it.copy(loading = false, missing = true) }; return@launch }

            // Variance groups used to restore an edited line's variance choices.
            val groupsForRestore = ProductOptionsAssembler.varianceGroups(p, variancesById)
            // A fresh line starts with quantity 1, no variance picks and each add-on's included
            // quantity; an edit restores variance picks from the line's codes and ids, add-on
            // quantities from its items and quantity, and both discount fields.
            _state.update { it.copy(
                loading = false,
                editing = existing != null,
                productName = p.name, basePrice = p.selling,
                varianceGroups = ProductOptionsAssembler.varianceGroups(p, variancesById),
                addOnGroups = ProductOptionsAssembler.addOnGroups(p, addOnsById),
                selectedVariance = existing?.let { line -> restoreVarianceChoices(groupsForRestore, line.varianceCodes, line.varianceIds) } ?: emptyMap(),
                addOnQty = existing?.let { restoreAddOnChoices(it.addOnItems, it.quantity) } ?: ProductOptionsAssembler.includedQuantities(ProductOptionsAssembler.addOnGroups(p, addOnsById)),
                editingDiscount = existing?.discount ?: BigDecimal.ZERO,
                editingPercent = existing?.discountPercent,
                quantity = existing?.quantity ?: BigDecimal.ONE,
            ) }
        }
    }

    /** Tap a variance option pill; tapping the selected one deselects it. */
    fun selectVariance(groupId: UUID, productVarianceId: UUID) = _state.update { s ->
        val next = if (s.selectedVariance[groupId] == productVarianceId) s.selectedVariance - groupId
        else s.selectedVariance + (groupId to productVarianceId)
        // Any change of choice clears the previous validation message, while validationShown keeps
        // its value.
        s.copy(selectedVariance = next, validationError = "")
    }

    /** Switches an add-on on or off; in a single-select group the other options are cleared. */
    fun toggleAddOn(group: AddOnGroup, option: AddOnOptionView) = _state.update { s ->
        s.copy(addOnQty = s.addOnQty.toMutableMap().also { m ->
            if (group.singleSelect) {
                // Example with A on and B off: tapping B zeroes both and then sets B to 1; tapping
                // A zeroes both and leaves A off, so the group can end up with nothing selected.
                val wasOn = (s.addOnQty[option.addOnId] ?: BigDecimal.ZERO).signum() > 0
                // Clear all in this group, then toggle this one.
                group.options.forEach { m[it.addOnId] = BigDecimal.ZERO }
                if (!wasOn) m[option.addOnId] = BigDecimal.ONE
            } else {
                val on = (s.addOnQty[option.addOnId] ?: BigDecimal.ZERO).signum() > 0
                // Multi-select flips between 0 and 1, so an option raised higher by the steppers
                // drops straight to 0.
                m[option.addOnId] = if (on) BigDecimal.ZERO else BigDecimal.ONE
            }
        }, validationError = "")
    }

    fun incrementAddOn(option: AddOnOptionView) = _state.update { s ->
        val current = s.addOnQty[option.addOnId] ?: BigDecimal.ZERO
        // Stops at the option's maxAllowed; with a max of 3 the count goes from 2 to 3 and then
        // stays at 3.
        if (current >= option.maxAllowed) s
        else s.copy(addOnQty = s.addOnQty + (option.addOnId to (current + BigDecimal.ONE)))
    }

    fun decrementAddOn(option: AddOnOptionView) = _state.update { s ->
        val current = s.addOnQty[option.addOnId] ?: BigDecimal.ZERO
        // Never goes below zero: a count of 1 or less, including a fractional 0.5, becomes 0.
        val next = if (current <= BigDecimal.ONE) BigDecimal.ZERO else current - BigDecimal.ONE
        s.copy(addOnQty = s.addOnQty + (option.addOnId to next))
    }

    /** Product-level quantity; applied on confirm. */
    fun incrementQuantity() = _state.update {
        // quantityEditable is read from the sell view model on every tap rather than cached, so a
        // lock takes effect at once.
        if (!quantityEditable) it else it.copy(quantity = it.quantity + BigDecimal.ONE)
    }

    fun decrementQuantity() = _state.update {
        // Keeps the quantity at 1 or more, and a locked quantity ignores the button.
        if (!quantityEditable || it.quantity <= BigDecimal.ONE) it else it.copy(quantity = it.quantity - BigDecimal.ONE)
    }

    /** Line total after the discount being edited; `null` until the product is loaded. */
    fun previewTotal(s: ProductOptionsUiState): BigDecimal? {
        val p = product ?: return null
        val line = configuredOptionsLine(p, s)
        val gross = ProductOptionsAssembler.previewTotal(listOf(line))
        // A percent takes precedence over the fixed amount. Gross 20.00 at 15 percent gives 3.00
        // off; without a percent, editingDiscount is subtracted as is.
        val discount = s.editingPercent?.let { pct ->
            (gross.multiply(pct.divide(BigDecimal("100"), MathContext.DECIMAL128)) ?: s.editingDiscount)
        } ?: s.editingDiscount
        // Clamped so a discount larger than the gross shows 0 instead of a negative total.
        return (gross - discount).max(BigDecimal.ZERO)
    }

    /**
     * Validate via [ProductOptionsAssembler.validate], then
     * **add** (fresh) or **replace** (edit) on [SellViewModel], and signal `closed`.
     */
    fun confirm() {
        val s = _state.value
        val p = product ?: return
        // A non-null message blocks the commit; problem is asked separately for a structured
        // reason, which is stored next to the text.
        ProductOptionsAssembler.validate(s.varianceGroups, s.addOnGroups, s.selectedVarianceIds, s.addOnQty)
            ?.let { msg -> _state.update { it.copy(validationError = msg, validationShown = true, validationProblem = ProductOptionsAssembler.problem(s.varianceGroups, s.addOnGroups, s.selectedVarianceIds, s.addOnQty)) }; return }
        val line = configuredOptionsLine(p, s)
        // The choice between adding and replacing follows editLineId, the same value onAppear used
        // to decide whether this is an edit.
        if (editLineId == null) pos.addConfiguredLine(line) else pos.replaceConfiguredLine(editLineId, line)
        // done is raised only after the sell view model holds the line.
        _state.update { it.copy(done = true) }
    }

}
