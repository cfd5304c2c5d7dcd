/*
 * Drives the edit screen for one cart line. onAppear reads the line from the shared point-of-sale
 * view model and its product from the store. The setters then copy the state held in a StateFlow.
 * save or delete writes the result back to the cart and sets done. Until onAppear's load finishes,
 * the state keeps defaults such as quantity one and an empty discount.
 */
package com.garnevel.coffee.lite.ui.itemmodify

import com.garnevel.coffee.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.math.BigDecimal
import java.util.UUID

class ItemModifyViewModel(
    private val container: AppContainer,
    private val lineId: UUID,
) {
    private val pos = container.posViewModel
    private val _state = MutableStateFlow(ItemModifyUiState(lineId = lineId))
    val state: StateFlow<ItemModifyUiState> = _state.asStateFlow()

    fun onAppear() {
        // A line no longer in the cart ends loading at once with missing set, and no product
        // lookup is made.
        val line = pos.lineFor(lineId)
        if (line == null) {
            _state.update { it.copy(loading = false, missing = true) }
            return
        }
        container.scope.launch {
            // The lookup runs off the main thread; a null product falls back to the line's name
            // and an empty code.
            val product = withContext(Dispatchers.IO) { container.productStore.getById(line.productId) }
            _state.update {
                it.copy(
                    loading = false,
                    description = product?.name?.takeIf(String::isNotBlank) ?: line.name,
                    code = product?.code.orEmpty(),
                    unitPrice = line.effectiveUnitPrice,
                    quantity = line.quantity,
                    // Pre-fill an existing discount as a fixed amount; otherwise start empty in percent mode.
                    discountInput = if (line.discount.signum() > 0) line.discount.stripTrailingZeros().toPlainString() else "",
                    isPercent = line.discount.signum() <= 0,
                )
            }
        }
    }

    fun increment() = _state.update { it.copy(quantity = it.quantity + BigDecimal.ONE) }
    /**
     * Quantity never goes below one here: at 1 the state is returned unchanged.
     */
    fun decrement() = _state.update { if (it.quantity > BigDecimal.ONE) it.copy(quantity = it.quantity - BigDecimal.ONE) else it }

    fun onDiscountChange(value: String) = _state.update { it.copy(discountInput = value) }
    fun setPercent() = _state.update { it.copy(isPercent = true) }
    fun setFixed() = _state.update { it.copy(isPercent = false) }

    /** Writes quantity and discount back to the cart line and marks the screen done. */
    fun save() {
        val s = _state.value
        pos.updateLine(
            lineId,
            s.quantity,
            s.resolvedDiscount,
            if (s.isPercent) s.discountInput.toBigDecimalOrNull() else null,
        )
        _state.update { it.copy(done = true) }
    }

    fun delete() {
        pos.removeLine(lineId)
        _state.update { it.copy(done = true) }
    }
}
