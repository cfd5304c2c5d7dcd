/*
 * Drives the product options sheet. onAppear loads the product and the variance and add-on masters
 * it references on the IO dispatcher, then fills the state in one update. The select, toggle and
 * increment/decrement methods each change that state through update. previewTotal and confirm turn
 * the current state into a ConfiguredLine. The private product field is set only in onAppear, so
 * until a load succeeds previewTotal returns null and confirm does nothing.
 */
package com.garnevel.fullservice.lite.ui.options

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.feature.checkout.restoreAddOnChoices
import com.garnevel.feature.checkout.restoreVarianceChoices
import com.garnevel.fullservice.lite.di.AppContainer
import com.garnevel.fullservice.lite.ui.pos.PosViewModel
import java.math.BigDecimal
import java.math.MathContext
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The configured [ConfiguredLine] for [p] from the screen's current selections in [s].
 */
fun configuredOptionsLine(p: Product, s: ProductOptionsUiState): ConfiguredLine {
    // Built from the state's groups, the flat set of chosen variance ids, the add-on quantities
    // and the line quantity. configure then combines this with the product and the state's base
    // price.
    val assembled = ProductOptionsAssembler.buildResult(
        s.varianceGroups,
        s.addOnGroups,
        s.selectedVarianceIds,
        s.addOnQty,
        s.quantity,
    )
    return ProductOptionsAssembler.configure(p, s.basePrice, assembled)
}

/**
 * State + behaviour for the Product Options sheet.
 *
 * Builds the variance and add-on option groups from the product, validates the
 * selections, and produces a [ConfiguredLine] (the line shape the cart consumes).
 * When [editLineId] is supplied it RESTORES that cart line's selections.
 */
class ProductOptionsViewModel(
    private val container: AppContainer,
    private val productId: UUID,
    private val editLineId: UUID? = null,
) {

    private val pos: PosViewModel = container.posViewModel

    /**
     * Starts in the loading state, with quantity one and nothing selected.
     */
    private val _state = MutableStateFlow(ProductOptionsUiState())
    val state: StateFlow<ProductOptionsUiState> = _state.asStateFlow()

    private var product: Product? = null

    /** Load the product + masters and build the option groups. */
    fun onAppear() {
        // Runs in the container's scope, so the state updates below happen only after the IO
        // lookups return.
        container.scope.launch {
            val prod = withContext(Dispatchers.IO) { container.productStore.getById(productId) }
            // An unknown product id ends loading with missing set and leaves every group empty.
            if (prod == null) {
                _state.update { it.copy(loading = false, missing = true) }
                return@launch
            }
            product = prod

            // Fetch the masters this product references, keyed by id.
            val varianceIds = prod.variances.flatMap { it.options }.map { it.varianceId }
                .filter { it != EMPTY_UUID }.toHashSet()
            // EMPTY_UUID references are dropped and repeated ids collapse in the hash sets before
            // the batch lookups.
            val addOnIds = prod.addOns.map { it.addOnId }.filter { it != EMPTY_UUID }.toHashSet()

            // associateBy keeps the last record when two records share an id.
            val varianceMap = withContext(Dispatchers.IO) { container.varianceStore.byIds(varianceIds) }
                .associateBy { it.varianceId }
            val addOnMap = withContext(Dispatchers.IO) { container.addOnStore.byIds(addOnIds) }
                .associateBy { it.addOnId }

            // In edit mode the cart line must still exist in the POS view model.
            val line = editLineId?.let { pos.choiceLineFor(it) }
            // A vanished cart line is reported the same way as an absent product.
            if (editLineId != null && line == null) {
                _state.update { it.copy(loading = false, missing = true) }
                return@launch
            }

            // Built before the update because restoring variance choices needs the groups.
            val varianceGroups = ProductOptionsAssembler.varianceGroups(prod, varianceMap)

            // For a new line, quantity is one, no variance is chosen and add-ons start at the
            // groups' included quantities. When editing, quantity, discount, percentage and
            // choices come from the cart line instead.
            _state.update {
                it.copy(
                    loading = false,
                    editing = line != null,
                    editingDiscount = line?.discount ?: BigDecimal.ZERO,
                    editingPercent = line?.discountPercent,
                    quantity = line?.quantity ?: BigDecimal.ONE,
                    selectedVariance = line?.let { l ->
                        restoreVarianceChoices(varianceGroups, l.varianceCodes, l.varianceIds)
                    } ?: emptyMap(),
                    productName = prod.name,
                    basePrice = prod.selling,
                    varianceGroups = ProductOptionsAssembler.varianceGroups(prod, varianceMap),
                    addOnGroups = ProductOptionsAssembler.addOnGroups(prod, addOnMap),
                    addOnQty = line?.let { l -> restoreAddOnChoices(l.addOnItems, l.quantity) }
                        ?: ProductOptionsAssembler.includedQuantities(ProductOptionsAssembler.addOnGroups(prod, addOnMap)),
                )
            }
        }
    }

    // ── Variances: at most one per group (tapping the selected one clears it) ──
    fun selectVariance(groupId: UUID, productVarianceId: UUID) {
        // Tapping V1 in group G when V1 is already chosen removes G's entry, while tapping V2
        // replaces it. validationError is cleared but validationShown stays true, so the group
        // hints keep updating.
        _state.update { s ->
            val isOn = s.selectedVariance[groupId] == productVarianceId
            val next = s.selectedVariance.toMutableMap()
            if (isOn) next.remove(groupId) else next[groupId] = productVarianceId
            s.copy(selectedVariance = next, validationError = "")
        }
    }

    // ── Add-ons ──────────────────────────────────────────────────────────────
    fun toggleAddOn(group: AddOnGroup, option: AddOnOptionView) {
        // In a single-select group where A is 1 and B is 0, tapping B sets both to zero and then B
        // to one. Tapping A, which is on, leaves the whole group at zero. In multi-select, any
        // positive count, even 3, flips to zero.
        _state.update { s ->
            val qty = s.addOnQty.toMutableMap()
            val current = s.addOnQty[option.addOnId] ?: BigDecimal.ZERO
            val on = current > BigDecimal.ZERO
            if (group.singleSelect) {
                // Radio: clear the whole group, then select this one (if it wasn't on).
                for (o in group.options) qty[o.addOnId] = BigDecimal.ZERO
                if (!on) qty[option.addOnId] = BigDecimal.ONE
            } else {
                qty[option.addOnId] = if (on) BigDecimal.ZERO else BigDecimal.ONE
            }
            s.copy(addOnQty = qty, validationError = "")
        }
    }

    /**
     * Stops at option.maxAllowed. For example, with a maximum of 2 and a current count of 2, the
     * same state is returned.
     */
    fun incrementAddOn(option: AddOnOptionView) {
        _state.update { s ->
            val current = s.addOnQty[option.addOnId] ?: BigDecimal.ZERO
            if (current >= option.maxAllowed) s
            else s.copy(addOnQty = s.addOnQty + (option.addOnId to current + BigDecimal.ONE))
        }
    }

    /**
     * The count never drops below zero, and the entry is kept at zero rather than removed.
     */
    fun decrementAddOn(option: AddOnOptionView) {
        _state.update { s ->
            val current = s.addOnQty[option.addOnId] ?: BigDecimal.ZERO
            val next = if (current <= BigDecimal.ONE) BigDecimal.ZERO else current - BigDecimal.ONE
            s.copy(addOnQty = s.addOnQty + (option.addOnId to next))
        }
    }

    // ── Quantity ─────────────────────────────────────────────────────────────
    fun incrementQuantity() = _state.update { it.copy(quantity = it.quantity + BigDecimal.ONE) }
    /**
     * The line quantity never goes below one through decrement, while increment has no upper
     * limit.
     */
    fun decrementQuantity() = _state.update {
        if (it.quantity <= BigDecimal.ONE) it else it.copy(quantity = it.quantity - BigDecimal.ONE)
    }

    // ── Pricing helpers ──────────────────────────────────────────────────────
    /**
     * Estimated line total, minus the carried discount: a percentage of the
     * subtotal re-derived live, else the flat edit amount. Floored at zero.
     */
    fun previewTotal(s: ProductOptionsUiState): BigDecimal? {
        val prod = product ?: return null
        val line = configuredOptionsLine(prod, s)
        val sub = ProductOptionsAssembler.previewTotal(listOf(line))
        // A percentage takes precedence over the flat amount. For example, a subtotal of 50 with a
        // 10 percent discount gives 50 × 0.1 = 5, so the total is 45.
        val discount = s.editingPercent?.let { pct ->
            sub * pct.divide(BigDecimal("100"), MathContext.DECIMAL128)
        } ?: s.editingDiscount
        val total = sub - discount
        // A flat discount of 8 on a subtotal of 5 would give −3, which is returned as 0.
        return if (total < BigDecimal.ZERO) BigDecimal.ZERO else total
    }

    /** Validate and add (or replace) the configured line in the cart. */
    fun confirm() {
        // The error message and the problem are both derived from this one snapshot.
        val s = _state.value
        val prod = product ?: return
        val err = ProductOptionsAssembler.validate(
            s.varianceGroups, s.addOnGroups, s.selectedVarianceIds, s.addOnQty,
        )
        // Failure sets validationShown, and nothing in this class sets it back to false.
        if (err != null) {
            _state.update {
                it.copy(
                    validationError = err,
                    validationShown = true,
                    validationProblem = ProductOptionsAssembler.problem(s.varianceGroups, s.addOnGroups, s.selectedVarianceIds, s.addOnQty),
                )
            }
            return
        }

        val line = configuredOptionsLine(prod, s)
        // Without editLineId the line is added; otherwise it replaces that cart line.
        if (editLineId == null) pos.addConfiguredLine(line) else pos.replaceConfiguredLine(editLineId, line)
        // done is set only after the line has been handed to the POS view model.
        _state.update { it.copy(done = true) }
    }
}
