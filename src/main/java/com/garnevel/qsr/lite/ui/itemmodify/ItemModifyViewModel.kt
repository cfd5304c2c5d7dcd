/*
 * Copies a cart line from the POS view model into a state flow, keeps quantity and discount edits
 * local, then writes them back or removes the line. onAppear must run first. It fills the state
 * asynchronously, reading the product on the IO dispatcher, or sets missing when the line is gone.
 * Save and delete both set done after changing the POS.
 */
package com.garnevel.qsr.lite.ui.itemmodify

import com.garnevel.qsr.lite.di.AppContainer
import com.garnevel.qsr.lite.ui.pos.PosViewModel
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
 * Editor for a single cart line of the POS; [onAppear] loads the line and
 * fills description/code from the product store.
 */
class ItemModifyViewModel(private val container: AppContainer, private val lineId: UUID) {
    private val pos: PosViewModel = container.posViewModel

    private val _state = MutableStateFlow(ItemModifyUiState(lineId = lineId))
    val state: StateFlow<ItemModifyUiState> = _state.asStateFlow()

    fun onAppear() {
        val line = pos.lineFor(lineId)
        // A line that no longer exists ends loading at once, with no product lookup.
        if (line == null) { _state.update { it.copy(loading = false, missing = true) }; return }
        container.scope.launch {
            val product = withContext(Dispatchers.IO) { container.productStore.getById(line.productId) }
            val pct = line.discount.signum() > 0
            _state.update {
                it.copy(
                    loading = false,
                    description = product?.name?.takeIf { n -> n.isNotBlank() } ?: line.name,
                    code = product?.code.orEmpty(),
                    unitPrice = line.effectiveUnitPrice,
                    quantity = line.quantity,
                    discountInput = if (pct) line.discount.stripTrailingZeros().toPlainString() else "",
                    isPercent = !pct,
                )
            }
        }
    }

    fun increment() = _state.update { it.copy(quantity = it.quantity.add(BigDecimal.ONE)) }
    /**
     * Quantity never drops below one. At 1 a decrement leaves the state unchanged, while 2.5
     * becomes 1.5.
     */
    fun decrement() = _state.update { if (it.quantity > BigDecimal.ONE) it.copy(quantity = it.quantity.subtract(BigDecimal.ONE)) else it }
    fun onDiscountChange(value: String) = _state.update { it.copy(discountInput = value) }
    fun setPercent() = _state.update { it.copy(isPercent = true) }
    fun setFixed() = _state.update { it.copy(isPercent = false) }

    fun save() {
        val s = _state.value
        // The raw input goes through only in percent mode, and becomes null when it cannot be
        // parsed.
        pos.updateLine(lineId, s.quantity, s.resolvedDiscount, s.discountInput.toBigDecimalOrNull().takeIf { s.isPercent })
        _state.update { it.copy(done = true) }
    }

    fun delete() {
        pos.removeLine(lineId)
        _state.update { it.copy(done = true) }
    }
}
