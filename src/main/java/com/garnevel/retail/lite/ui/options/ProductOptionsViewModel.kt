package com.garnevel.retail.lite.ui.options

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.feature.checkout.restoreAddOnChoices
import com.garnevel.feature.checkout.restoreVarianceChoices
import com.garnevel.retail.lite.di.AppContainer
import com.garnevel.retail.lite.ui.pos.PosViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.math.BigDecimal
import java.math.BigDecimal.ONE
import java.math.BigDecimal.ZERO
import java.util.UUID

/**
 * Loads a product with its variance and add-on masters, builds the selection
 * groups via [ProductOptionsAssembler], tracks variance / add-on / quantity
 * selections and commits the configured lines to [PosViewModel].
 *
 * When [editLineId] is non-null the VM runs in edit mode: it looks up the
 * existing line via [PosViewModel.choiceLineFor], pre-fills the group
 * selections with [restoreVarianceChoices] / [restoreAddOnChoices], pre-fills
 * the line discount and quantity, and on confirm replaces that line via
 * [PosViewModel.replaceConfiguredLine] instead of appending new ones.
 */
class ProductOptionsViewModel(
    private val container: AppContainer,
    private val productId: UUID,
    private val editLineId: UUID? = null,
) {

    private val pos: PosViewModel = container.posViewModel

    private val _state = MutableStateFlow(ProductOptionsUiState())
    val state: StateFlow<ProductOptionsUiState> = _state.asStateFlow()

    /** Fetch the product from the local store and build the selection groups. */
    fun onAppear() {
        container.scope.launch {
            // Store reads run on the IO dispatcher; the results are applied to state on the
            // launching scope.
            val found = withContext(Dispatchers.IO) { container.productStore.getById(productId) }
            if (found == null) {
                _state.update { it.copy(loading = false, missing = true) }
                return@launch
            }
            // Ids equal to EMPTY_UUID are skipped, and the HashSet removes duplicates shared
            // across groups, so each master is fetched once.
            val varianceIds = found.variances.flatMap { it.options }.map { it.varianceId }
                .filterTo(HashSet()) { it != EMPTY_UUID }
            val addOnIds = found.addOns.map { it.addOnId }.filterTo(HashSet()) { it != EMPTY_UUID }
            val resolvedVariances = withContext(Dispatchers.IO) { container.varianceStore.byIds(varianceIds) }
            val varianceMap = resolvedVariances.associateBy { it.varianceId }
            val resolvedAddOns = withContext(Dispatchers.IO) { container.addOnStore.byIds(addOnIds) }
            val addOnMap = resolvedAddOns.associateBy { it.addOnId }

            // In edit mode, look up the existing line and seed the group
            // selections from it.
            val existingChoiceLine = editLineId?.let { pos.choiceLineFor(it) }
            // An edit request whose line is no longer in the POS is shown as not found rather than
            // opening as a new item.
            if (editLineId != null && existingChoiceLine == null) {
                // Edit mode without a resolvable source line.
                _state.update { it.copy(loading = false, missing = true) }
                return@launch
            }

            val varianceGroups = ProductOptionsAssembler.varianceGroups(found, varianceMap)
            // Each restored option becomes a count of 1 below, so an edited line reopens with its
            // previous choices marked as selected.
            val preselected = existingChoiceLine?.let {
                restoreVarianceChoices(
                    groups = varianceGroups,
                    codes = it.varianceCodes,
                    ids = it.varianceIds,
                )
            } ?: emptyMap()

            _state.update {
                it.copy(
                    loading = false,
                    editing = existingChoiceLine != null,
                    editingDiscount = existingChoiceLine?.discount ?: BigDecimal.ZERO,
                    editingPercent = existingChoiceLine?.discountPercent,
                    product = found,
                    productName = found.name,
                    basePrice = found.selling,
                    varianceGroups = ProductOptionsAssembler.varianceGroups(found, varianceMap),
                    addOnGroups = ProductOptionsAssembler.addOnGroups(found, addOnMap),
                    varianceCounts = preselected.values.associateWith { 1 },
                    addOnQty = existingChoiceLine?.let {
                        restoreAddOnChoices(it.addOnItems, it.quantity)
                    } ?: ProductOptionsAssembler.includedQuantities(
                        ProductOptionsAssembler.addOnGroups(found, addOnMap),
                    ),
                    quantity = existingChoiceLine?.quantity ?: BigDecimal.ONE,
                )
            }
        }
    }

    /**
     * Tap a variance option. Outside the counter group the tap toggles the
     * option and clears the rest of its group; inside the counter group it
     * bumps the option's count by one.
     */
    fun tapVariance(groupId: UUID, productVarianceId: UUID) {
        // Only the counter group counts repeats; every other group holds at most one option with
        // count 1.
        _state.update { state ->
            if (groupId != state.counterGroupId) {
                // Clear the group's current selection, then select this
                // option unless it was already selected.
                val nextCounts = state.varianceCounts.toMutableMap()
                // Read before the group is cleared below; otherwise tapping an already selected
                // option would clear and then reselect it instead of turning it off.
                val isSelected = state.varianceCount(productVarianceId) > 0
                state.varianceGroups.firstOrNull { it.groupId == groupId }
                    ?.options?.forEach { nextCounts[it.productVarianceId] = 0 }
                if (!isSelected) nextCounts[productVarianceId] = 1
                state.copy(varianceCounts = nextCounts, validationError = "")
            } else {
                // In the counter group each tap adds one with no upper bound; decrementVariance is
                // the only way down.
                state.copy(
                    varianceCounts = state.varianceCounts +
                        (productVarianceId to (state.varianceCount(productVarianceId) + 1)),
                    validationError = "")
            }
        }
    }

    /** Decrement a selected variance option by 1, not going below 0. */
    fun decrementVariance(productVarianceId: UUID) {
        _state.update { state ->
            val next = (state.varianceCount(productVarianceId) - 1).coerceAtLeast(0)
            state.copy(varianceCounts = state.varianceCounts + (productVarianceId to next), validationError = "")
        }
    }

    /** Clear every selection in a group. */
    fun clearVariances(groupId: UUID) {
        _state.update { state ->
            val group = state.varianceGroups.firstOrNull { it.groupId == groupId } ?: return@update state
            val next = state.varianceCounts.toMutableMap()
            group.options.forEach { next[it.productVarianceId] = 0 }
            state.copy(varianceCounts = next, validationError = "")
        }
    }

    /** Toggle an add-on option, honouring its group's single-select rule. */
    fun toggleAddOn(group: AddOnGroup, option: AddOnOptionView) {
        _state.update { state ->
            val next = state.addOnQty.toMutableMap()
            val current = state.addOnQty[option.addOnId] ?: ZERO
            // Read from the old state before a single-select group is zeroed, so tapping the lit
            // option turns it off and leaves the group empty.
            val isOn = current > ZERO
            if (group.singleSelect) {
                group.options.forEach { next[it.addOnId] = ZERO }
                if (!isOn) next[option.addOnId] = ONE
            } else {
                next[option.addOnId] = if (isOn) ZERO else ONE
            }
            state.copy(addOnQty = next, validationError = "")
        }
    }

    fun incrementAddOn(option: AddOnOptionView) {
        _state.update { state ->
            val current = state.addOnQty[option.addOnId] ?: ZERO
            // At the cap the tap is ignored; with maxAllowed 3 and current 3 the quantity stays 3.
            if (current >= option.maxAllowed) return@update state
            state.copy(addOnQty = state.addOnQty + (option.addOnId to current + ONE))
        }
    }

    fun decrementAddOn(option: AddOnOptionView) {
        _state.update { state ->
            val current = state.addOnQty[option.addOnId] ?: ZERO
            // Floors at zero rather than going negative; a fractional 0.5 becomes 0, not -0.5.
            val next = if (current <= ONE) ZERO else current - ONE
            state.copy(addOnQty = state.addOnQty + (option.addOnId to next))
        }
    }

    fun incrementQuantity() {
        _state.update { it.copy(quantity = it.quantity + ONE) }
    }

    fun decrementQuantity() {
        _state.update {
            // Quantity never drops below 1 here; decrementing at 1 leaves it at 1.
            if (it.quantity > ONE) it.copy(quantity = it.quantity - ONE) else it
        }
    }

    /**
     * Validate the selections and, when valid, save the configured item and
     * dismiss:
     *
     *   - **add-new** (no [editLineId]): append the configured lines via
     *     [PosViewModel.addConfiguredLines].
     *   - **edit**: replace the existing line via
     *     [PosViewModel.replaceConfiguredLine] with the single configured line.
     *
     * On a validation problem the message and the conflicting selections
     * from [ProductOptionsAssembler.problem] are shown instead.
     */
    fun confirm() {
        // One snapshot feeds validation, the conflict list and the committed lines, so they all
        // describe the same selections.
        val state = _state.value
        // Does nothing until onAppear has loaded the product.
        state.product ?: return
        val problem = ProductOptionsAssembler.validate(
            varianceGroups = state.varianceGroups,
            addOnGroups = state.addOnGroups,
            selectedVarianceIds = state.selectedVarianceIds,
            addOnQuantities = state.addOnQty,
        )
        // On a problem nothing is committed and the screen stays open.
        if (problem != null) {
            _state.update {
                it.copy(
                    validationError = problem,
                    validationShown = true,
                    validationProblem = ProductOptionsAssembler.problem(
                        state.varianceGroups, state.addOnGroups,
                        state.selectedVarianceIds, state.addOnQty,
                    ),
                )
            }
            return
        }

        if (editLineId == null) {
            // ── add-new path ────────────────────────────────────
            val lines = state.configuredLines
            pos.addConfiguredLines(lines)
        } else {
            // ── edit path — replace the existing line with the single
            // configured line.
            val replacement = state.configuredLines.singleOrNull() ?: return
            pos.replaceConfiguredLine(editLineId, replacement)
        }
        // Reached only after a successful add or replace.
        _state.update { it.copy(done = true) }
    }
}
