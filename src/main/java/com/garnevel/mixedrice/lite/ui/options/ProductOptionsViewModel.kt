/*
 * Loads a product and the variance and add-on masters it refers to, exposes the user's choices as
 * a StateFlow, and turns the committed choices into a cart line. onAppear must run first, because
 * it sets the private product that previewTotal and confirm need; until then previewTotal returns
 * null and confirm does nothing. Each user action replaces the state atomically with update.
 * confirm validates the snapshot and, on success, adds or replaces a line on the shared
 * PosViewModel and marks the state done.
 */
package com.garnevel.mixedrice.lite.ui.options

import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.feature.checkout.ProductOptionsResult
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView
import com.garnevel.feature.checkout.restoreAddOnChoices
import com.garnevel.feature.checkout.restoreVarianceChoices
import com.garnevel.mixedrice.lite.di.AppContainer
import com.garnevel.mixedrice.lite.ui.pos.PosViewModel
import java.math.BigDecimal
import java.math.BigDecimal.ONE
import java.math.BigDecimal.ZERO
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
 * Build the configured line from the committed picks of an already-loaded
 * state.
 */
fun configuredOptionsLine(p: Product, s: ProductOptionsUiState): ConfiguredLine {
    // The assembler combines the committed picks, the groups and the quantity; configure then
    // prices that result from the basePrice stored in the state at load time.
    val result = ProductOptionsAssembler.buildResult(
        varianceGroups = s.varianceGroups,
        addOnGroups = s.addOnGroups,
        selectedVarianceIds = s.selectedVarianceIds,
        addOnQuantities = s.addOnQty,
        quantity = s.quantity,
    )
    return ProductOptionsAssembler.configure(p, s.basePrice, result)
}

/** State holder for the product options pop-up: variance and add-on
 *  choices, quantity, and adding (or, when [editLineId] is set, replacing)
 *  the configured cart line. */
class ProductOptionsViewModel(
    private val container: AppContainer,
    private val productId: UUID,
    private val editLineId: UUID? = null,
) {
    /**
     * Shared cart holder taken from the container; onAppear looks up the edited line through it,
     * and confirm writes the finished line to it.
     */
    private val pos: PosViewModel = container.posViewModel
    private val _state = MutableStateFlow(ProductOptionsUiState())
    val state: StateFlow<ProductOptionsUiState> = _state.asStateFlow()

    /**
     * Set only after a successful load in onAppear; previewTotal and confirm return early while it
     * is null.
     */
    private var product: Product? = null

    fun onAppear() {
        container.scope.launch {
            // If the store has no product with this id, the state is marked missing, and product
            // stays null.
            val loadedProduct = withContext(Dispatchers.IO) { container.productStore.getById(productId) }
            if (loadedProduct == null) {
                _state.update { it.copy(loading = false, missing = true) }
                return@launch
            }
            product = loadedProduct

            // Load the variance and add-on masters the product refers to in one batch each.
            val neededVarianceIds = loadedProduct.variances.flatMap { it.options }
                .map { it.varianceId }.filter { it != EMPTY_UUID }.toHashSet()
            val neededAddOnIds = loadedProduct.addOns.map { it.addOnId }
                .filter { it != EMPTY_UUID }.toHashSet()
            // Masters are keyed by their own id for lookup by the assembler; an id the store does
            // not return is simply absent from the map.
            val varianceMap = withContext(Dispatchers.IO) { container.varianceStore.byIds(neededVarianceIds) }.associateBy { it.varianceId }
            val addOnMap = withContext(Dispatchers.IO) { container.addOnStore.byIds(neededAddOnIds) }.associateBy { it.addOnId }
            // In edit mode the line must still exist in the cart; if the lookup fails, the screen
            // shows missing rather than an empty editor.
            val editLine = editLineId?.let { pos.choiceLineFor(it) }
            if (editLineId != null && editLine == null) {
                _state.update { it.copy(loading = false, missing = true) }
                return@launch
            }

            val varianceGroups = ProductOptionsAssembler.varianceGroups(loadedProduct, varianceMap)
            // One update sets loading to false together with all loaded data. When editing, the
            // variance picks, the add-on quantities and the line quantity are restored from the
            // edited line. Otherwise the add-ons start at their included quantities, no variance
            // is picked, and the quantity is one.
            _state.update {
                it.copy(
                    loading = false,
                    editing = editLine != null,
                    editingDiscount = editLine?.discount ?: ZERO,
                    editingPercent = editLine?.discountPercent,
                    productName = loadedProduct.name,
                    basePrice = loadedProduct.selling,
                    varianceGroups = ProductOptionsAssembler.varianceGroups(loadedProduct, varianceMap),
                    addOnGroups = ProductOptionsAssembler.addOnGroups(loadedProduct, addOnMap),
                    selectedVariance = editLine?.let { selectedLine -> restoreVarianceChoices(varianceGroups, selectedLine.varianceCodes, selectedLine.varianceIds) } ?: emptyMap(),
                    addOnQty = editLine?.let { selectedLine -> restoreAddOnChoices(selectedLine.addOnItems, selectedLine.quantity) }
                        ?: ProductOptionsAssembler.includedQuantities(ProductOptionsAssembler.addOnGroups(loadedProduct, addOnMap)),
                    quantity = editLine?.quantity ?: ONE,
                )
            }
        }
    }

    /**
     * Tapping the option already picked in a group removes the group's entry; any other tap
     * replaces it. For example, with A picked in group G, tapping A clears G and tapping B sets G
     * to B.
     */
    fun selectVariance(groupId: UUID, productVarianceId: UUID) = _state.update { s ->
        val next = if (s.selectedVariance[groupId] == productVarianceId) s.selectedVariance - groupId else s.selectedVariance + (groupId to productVarianceId)
        s.copy(selectedVariance = next, validationError = "")
    }

    /** Single-select groups behave like radio buttons: the tapped option is
     *  selected (or deselected if it already was) and every sibling in the
     *  group is zeroed. Other groups toggle the option between 0 and 1. */
    fun toggleAddOn(group: AddOnGroup, option: AddOnOptionView) = _state.update { s ->
        val next = s.addOnQty.toMutableMap()
        if (group.singleSelect) {
            val selected = (s.addOnQty[option.addOnId] ?: ZERO).signum() > 0
            // Every sibling is zeroed first, so at most one option stays at one; for example, with
            // B at one, tapping C leaves B at zero and C at one.
            group.options.forEach { next[it.addOnId] = ZERO }
            if (!selected) next[option.addOnId] = ONE
        } else {
            val selected = (s.addOnQty[option.addOnId] ?: ZERO).signum() > 0
            next[option.addOnId] = if (selected) ZERO else ONE
        }
        s.copy(addOnQty = next, validationError = "")
    }

    /**
     * Stops at the option's maxAllowed: with a cap of 3 and a current value of 3, the state is
     * returned unchanged. The validation message is not cleared here.
     */
    fun incrementAddOn(option: AddOnOptionView) = _state.update { s ->
        val current = s.addOnQty[option.addOnId] ?: ZERO
        if (current < option.maxAllowed) s.copy(addOnQty = s.addOnQty + (option.addOnId to (current + ONE))) else s
    }

    fun decrementAddOn(option: AddOnOptionView) = _state.update { s ->
        val current = s.addOnQty[option.addOnId] ?: ZERO
        // Floors at zero, so 1 or any smaller value becomes 0; the entry is kept at zero rather
        // than removed.
        val next = if (current <= ONE) ZERO else current - ONE
        s.copy(addOnQty = s.addOnQty + (option.addOnId to next))
    }

    fun incrementQuantity() = _state.update { it.copy(quantity = it.quantity + ONE) }
    /**
     * The line quantity never drops below one; incrementQuantity has no upper bound.
     */
    fun decrementQuantity() = _state.update { if (it.quantity > ONE) it.copy(quantity = it.quantity - ONE) else it }

    /** The configured line's total after the line's discount.
     *  Null until the product has loaded. */
    fun previewTotal(s: ProductOptionsUiState): BigDecimal? {
        val loadedProduct = product ?: return null
        val previewItem = configuredOptionsLine(loadedProduct, s)
        val subtotal = ProductOptionsAssembler.previewTotal(listOf(previewItem))
        // A percent discount takes precedence over the fixed amount. A subtotal of 12.00 with 10
        // percent gives 1.200 off and a total of 10.800; a fixed discount of 15 on 12.00 is
        // clamped to 0.
        val previewDiscount = s.editingPercent?.let { subtotal * it.divide(BigDecimal("100"), MathContext.DECIMAL128) } ?: s.editingDiscount
        return (subtotal - previewDiscount).max(ZERO)
    }

    /** Shows the missing-selection message and blocks the line while the
     *  choices are incomplete; otherwise adds or replaces the cart line. */
    fun confirm() {
        // One snapshot feeds validation, the problem details and the built line, so all three
        // agree even if the state changes meanwhile.
        val s = _state.value
        val loadedProduct = product ?: return
        val required = ProductOptionsAssembler.validate(
            s.varianceGroups,
            s.addOnGroups,
            s.selectedVarianceIds,
            s.addOnQty,
        )
        // validate returns a message when the choices are incomplete, or null otherwise. On
        // failure, validationShown is set, which also turns on the per-group hints under each
        // add-on group heading.
        if (required != null) {
            _state.update {
                it.copy(validationError = required, validationShown = true, validationProblem = ProductOptionsAssembler.problem(
                    s.varianceGroups,
                    s.addOnGroups,
                    s.selectedVarianceIds,
                    s.addOnQty,
                ))
            }
            return
        }
        val item = configuredOptionsLine(loadedProduct, s)
        // The presence of editLineId decides whether the line is added or replaces the line being
        // edited.
        if (editLineId == null) pos.addConfiguredLine(item) else pos.replaceConfiguredLine(editLineId, item)
        // Set only after the cart has changed, so the screen can close once the line is in place.
        _state.update { it.copy(done = true) }
    }
}
