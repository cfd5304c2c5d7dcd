/*
 * Drives the product options screen. onAppear loads the product and its variance and add-on
 * masters, builds the groups, and prefills them either from an edited line or from included add-on
 * quantities. Each user action rewrites the single state snapshot through update. confirm
 * validates with ProductOptionsAssembler and, only when that passes, adds or replaces the
 * configured line in the POS view model. previewTotal and confirm do nothing until onAppear has
 * cached the product.
 */
package com.garnevel.coffee.lite.ui.options

import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.feature.checkout.restoreAddOnChoices
import com.garnevel.feature.checkout.restoreVarianceChoices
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
 * Builds the configured line from the current selections.
 */
fun configuredOptionsLine(p: Product, s: ProductOptionsUiState): ConfiguredLine {
    // Passes the flattened variance id set rather than the per-group map, and prices the line from
    // the state's basePrice.
    val result = ProductOptionsAssembler.buildResult(
        s.varianceGroups,
        s.addOnGroups,
        s.selectedVarianceIds,
        s.addOnQty,
        s.quantity
    )
    return ProductOptionsAssembler.configure(p, s.basePrice, result)
}

/**
 * Holds the selection state of the product options screen. Assembly and validation come from
 * ProductOptionsAssembler.
 */
class ProductOptionsViewModel(private val container: AppContainer, private val productId: UUID, private val editLineId: UUID? = null) {

    /**
     * Set only after a successful load in onAppear. It stays null when the product is missing.
     */
    private var product: Product? = null
    private val pos = container.posViewModel

    private val _state = MutableStateFlow(ProductOptionsUiState())
    val state: StateFlow<ProductOptionsUiState> = _state.asStateFlow()

    /** Loads the product and its variance and add-on masters, builds the groups and prefills them when editing a line. */
    fun onAppear() {
        // Runs in the container-wide scope. Store reads switch to Dispatchers.IO, and the results
        // are applied back in the scope's own context.
        container.scope.launch {
            val p = withContext(Dispatchers.IO) { container.productStore.getById(productId) }
            // A missing product ends loading with missing set and leaves product null.
            if (p == null) { _state.update { it.copy(loading = false, missing = true) }; return@launch }
            product = p
            // EMPTY_UUID ids are dropped, and the HashSet removes duplicates, so each master is
            // requested once.
            val varianceMasterIds = p.variances.flatMap { it.options }.map { it.varianceId }.filterTo(HashSet()) { it != EMPTY_UUID }
            val addOnIds = p.addOns.map { it.addOnId }.filterTo(HashSet()) { it != EMPTY_UUID }
            val varianceMasters = withContext(Dispatchers.IO) { container.varianceStore.byIds(varianceMasterIds) }.associateBy { it.varianceId }
            val addOnMasters = withContext(Dispatchers.IO) { container.addOnStore.byIds(addOnIds) }.associateBy { it.addOnId }
            val line = editLineId?.let { pos.choiceLineFor(it) }
            // When editing, a line id that no longer resolves is handled like a missing product
            // rather than opening an empty editor.
            if (editLineId != null && line == null) { _state.update { it.copy(loading = false, missing = true) }; return@launch }
            // The restore and included-quantity calls rebuild the groups from the same masters
            // instead of reusing the built values. Without an edited line, add-ons start from
            // includedQuantities and the item quantity starts at one.
            _state.update {
                it.copy(
                    loading = false,
                    editing = line != null,
                    editingDiscount = line?.discount ?: BigDecimal.ZERO,
                    editingPercent = line?.discountPercent,
                    productName = p.name,
                    basePrice = p.selling,
                    varianceGroups = ProductOptionsAssembler.varianceGroups(p, varianceMasters),
                    addOnGroups = ProductOptionsAssembler.addOnGroups(p, addOnMasters),
                    selectedVariance = line?.let { l -> restoreVarianceChoices(ProductOptionsAssembler.varianceGroups(p, varianceMasters), l.varianceCodes, l.varianceIds) } ?: emptyMap(),
                    addOnQty = line?.let { l -> restoreAddOnChoices(l.addOnItems, l.quantity) }
                        ?: ProductOptionsAssembler.includedQuantities(ProductOptionsAssembler.addOnGroups(p, addOnMasters)),
                    quantity = line?.quantity ?: BigDecimal.ONE,
                )
            }
        }
    }

    fun selectVariance(groupId: UUID, productVarianceId: UUID) = _state.update {
        // Tapping the variance already chosen in a group clears that group, and any other tap
        // replaces it. validationError is reset, but validationShown keeps its value.
        it.copy(selectedVariance = if (it.selectedVariance[groupId] == productVarianceId) it.selectedVariance - groupId else it.selectedVariance + (groupId to productVarianceId), validationError = "")
    }

    fun toggleAddOn(group: AddOnGroup, option: AddOnOptionView) = _state.update { s ->
        val qty = s.addOnQty.toMutableMap()
        // The group's options are all zeroed, then the tapped one is set to one unless it was
        // already on. Tapping the active option therefore leaves the group empty.
        if (group.singleSelect) {
            val already = (s.addOnQty[option.addOnId] ?: BigDecimal.ZERO).signum() > 0
            group.options.forEach { qty[it.addOnId] = BigDecimal.ZERO }
            if (!already) qty[option.addOnId] = BigDecimal.ONE
        } else {
            // Options in other groups are untouched, and any positive quantity, even one above
            // one, toggles straight to zero.
            val on = (s.addOnQty[option.addOnId] ?: BigDecimal.ZERO).signum() > 0
            qty[option.addOnId] = if (on) BigDecimal.ZERO else BigDecimal.ONE
        }
        s.copy(addOnQty = qty, validationError = "")
    }

    fun incrementAddOn(option: AddOnOptionView) = _state.update { s ->
        val cur = s.addOnQty[option.addOnId] ?: BigDecimal.ZERO
        // Capped at option.maxAllowed. With a maximum of 3, a current 2 becomes 3, while a current
        // 3 returns the state unchanged.
        if (cur >= option.maxAllowed) s else s.copy(addOnQty = s.addOnQty + (option.addOnId to cur + BigDecimal.ONE))
    }

    fun decrementAddOn(option: AddOnOptionView) = _state.update { s ->
        val cur = s.addOnQty[option.addOnId] ?: BigDecimal.ZERO
        // Floors at zero. For example, 0.5 or 1 becomes 0 and 3 becomes 2. An entry is written
        // even if none existed.
        s.copy(addOnQty = s.addOnQty + (option.addOnId to if (cur <= BigDecimal.ONE) BigDecimal.ZERO else cur - BigDecimal.ONE))
    }

    fun incrementQuantity() = _state.update { it.copy(quantity = it.quantity + BigDecimal.ONE) }

    /**
     * Quantity never drops below one. At 1 the state is returned as is.
     */
    fun decrementQuantity() = _state.update { s -> if (s.quantity > BigDecimal.ONE) s.copy(quantity = s.quantity - BigDecimal.ONE) else s }

    fun previewTotal(s: ProductOptionsUiState): BigDecimal? {
        val p = product ?: return null
        val total = ProductOptionsAssembler.previewTotal(listOf(configuredOptionsLine(p, s)))
        // A percent discount applies to the fresh preview total: 12.00 at 10 percent gives 1.200
        // off, for 10.800. Otherwise the fixed editingDiscount is used, which is zero for new
        // lines. The result is clamped at zero.
        val discount = s.editingPercent?.let { percent -> total.multiply(percent.divide(BigDecimal("100"), MathContext.DECIMAL128)) } ?: s.editingDiscount
        return (total - discount).max(BigDecimal.ZERO)
    }

    fun confirm() {
        val s = _state.value
        val p = product ?: return
        // validate returns a message or null. All checks use the snapshot taken above, so
        // concurrent updates are not seen here.
        val precheck = ProductOptionsAssembler.validate(s.varianceGroups, s.addOnGroups, s.selectedVarianceIds, s.addOnQty)
        if (precheck != null) {
            // validationShown is never reset afterwards, so group errors stay visible while the
            // user keeps editing.
            _state.update { it.copy(validationError = precheck, validationShown = true, validationProblem = ProductOptionsAssembler.problem(s.varianceGroups, s.addOnGroups, s.selectedVarianceIds, s.addOnQty)) }
            return
        }
        val line = configuredOptionsLine(p, s)
        // A null editLineId adds a new line; otherwise the line stored under that id is replaced.
        if (editLineId == null) pos.addConfiguredLine(line) else pos.replaceConfiguredLine(editLineId, line)
        // done signals the screen that the line has been committed.
        _state.update { it.copy(done = true) }
    }
}
