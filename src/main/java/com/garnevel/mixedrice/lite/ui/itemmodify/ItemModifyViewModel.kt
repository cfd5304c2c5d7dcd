package com.garnevel.mixedrice.lite.ui.itemmodify

import com.garnevel.mixedrice.lite.di.AppContainer
import com.garnevel.mixedrice.lite.ui.pos.PosViewModel
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the Item Modification screen. Operates directly on the live POS cart:
 * seeds its state from the selected cart line, saves through
 * [PosViewModel.updateLine] and deletes through [PosViewModel.removeLine].
 *
 * Scoped to the [lineId] passed at construction.
 */
class ItemModifyViewModel(
    private val container: AppContainer,
    private val lineId: UUID,
) {
    private val pos: PosViewModel = container.posViewModel

    /**
     * Starts with loading = true and only lineId set; onAppear fills in the rest from the cart
     * line.
     */
    private val _state = MutableStateFlow(ItemModifyUiState(lineId = lineId))
    val state: StateFlow<ItemModifyUiState> = _state.asStateFlow()

    fun onAppear() {
        // An unknown lineId ends loading with missing set and skips the product lookup.
        val line = pos.lineFor(lineId)
        if (line == null) {
            _state.update { it.copy(loading = false, missing = true) }
            return
        }
        container.scope.launch {
            // A null product falls back to the cart line's own name and an empty code.
            val product = withContext(Dispatchers.IO) { container.productStore.getById(line.productId) }
            // An existing discount is shown as a fixed amount; otherwise start in percent mode.
            val hasDiscount = line.discount.signum() > 0
            _state.update {
                it.copy(
                    loading = false,
                    description = product?.name?.takeIf(String::isNotBlank) ?: line.name,
                    code = product?.code ?: "",
                    unitPrice = line.effectiveUnitPrice,
                    quantity = line.quantity,
                    discountInput = if (hasDiscount) line.discount.stripTrailingZeros().toPlainString() else "",
                    isPercent = !hasDiscount,
                )
            }
        }
    }

    fun increment() = _state.update { it.copy(quantity = it.quantity.add(BigDecimal.ONE)) }
    /**
     * Subtracts a whole unit only while quantity is above one, so 3 goes to 2 and 1 stays 1; a
     * fractional 1.5 still becomes 0.5.
     */
    fun decrement() = _state.update {
        if (it.quantity > BigDecimal.ONE) it.copy(quantity = it.quantity.subtract(BigDecimal.ONE)) else it
    }

    fun onDiscountChange(value: String) = _state.update { it.copy(discountInput = value) }
    fun setPercent() = _state.update { it.copy(isPercent = true) }
    fun setFixed() = _state.update { it.copy(isPercent = false) }

    fun save() {
        val s = _state.value
        // The typed percentage is passed along only in percent mode.
        pos.updateLine(lineId, s.quantity, s.resolvedDiscount, if (s.isPercent) s.discountInput.toBigDecimalOrNull() else null)
        // done is set only after the cart has been written, so the screen can close on it.
        _state.update { it.copy(done = true) }
    }

    fun delete() {
        pos.removeLine(lineId)
        _state.update { it.copy(done = true) }
    }
}
