/*
 * Runs the Item Modify form for one bill line. onAppear loads the form from the shared
 * PosViewModel line and the product store. The quantity and discount methods change only local
 * state. save or delete write the result to the POS and set done.
 */
package com.garnevel.fullservice.lite.ui.itemmodify

import com.garnevel.fullservice.lite.di.AppContainer
import com.garnevel.fullservice.lite.ui.pos.PosViewModel
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Edits one bill line. */
class ItemModifyViewModel(private val container: AppContainer, private val lineId: UUID) {

    private val pos: PosViewModel = container.posViewModel
    private val _state = MutableStateFlow(ItemModifyUiState(lineId = lineId))
    val state: StateFlow<ItemModifyUiState> = _state.asStateFlow()

    fun onAppear() {
        val line = pos.lineFor(lineId)
        // If the POS no longer has this line, loading stops with missing set and no product lookup
        // runs.
        if (line == null) {
            _state.update { it.copy(loading = false, missing = true) }
            return
        }
        container.scope.launch {
            // The product lookup runs on the IO dispatcher. With no product, the description falls
            // back to the line name and the code stays empty.
            val product = withContext(Dispatchers.IO) { container.productStore.getById(line.productId) }
            // A line that already carries a discount opens in fixed-amount mode.
            val isPercent = line.discount.signum() <= 0
            // In fixed mode the stored discount appears without trailing zeros, so 2.50 shows as
            // "2.5". Percent mode starts with an empty field.
            _state.update {
                it.copy(
                    loading = false,
                    description = product?.name?.takeIf { n -> n.isNotBlank() } ?: line.name,
                    code = product?.code ?: "",
                    unitPrice = line.effectiveUnitPrice,
                    quantity = line.quantity,
                    discountInput = if (isPercent) "" else line.discount.stripTrailingZeros().toPlainString(),
                    isPercent = isPercent,
                )
            }
        }
    }

    fun increment() = _state.update { it.copy(quantity = it.quantity + BigDecimal.ONE) }
    /**
     * Quantity can't go below one here; at 1 the state is left unchanged.
     */
    fun decrement() = _state.update { s ->
        if (s.quantity > BigDecimal.ONE) s.copy(quantity = s.quantity - BigDecimal.ONE) else s
    }

    fun onDiscountChange(value: String) = _state.update { it.copy(discountInput = value) }
    fun setPercent() = _state.update { it.copy(isPercent = true) }
    fun setFixed() = _state.update { it.copy(isPercent = false) }

    /** Applies quantity and discount to the line, then closes. */
    fun save() {
        // The POS gets the resolved absolute amount plus the typed percent. The percent is null in
        // fixed mode or when the text doesn't parse.
        val s = _state.value
        pos.updateLine(
            lineId,
            s.quantity,
            s.resolvedDiscount,
            if (s.isPercent) s.discountInput.toBigDecimalOrNull() else null,
        )
        _state.update { it.copy(done = true) }
    }

    /** Removes the line from the bill, then closes. */
    fun delete() {
        pos.removeLine(lineId)
        _state.update { it.copy(done = true) }
    }
}
