package com.garnevel.retail.lite.ui.itemmodify

import com.garnevel.retail.lite.di.AppContainer
import com.garnevel.retail.lite.ui.pos.PosViewModel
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
 * Commit-on-exit modify screen: edits an existing cart line in local state,
 * releasing to the cart via [PosViewModel.updateLine] on Done.
 */
class ItemModifyViewModel(
    private val container: AppContainer,
    private val lineId: UUID,
) {
    private val pos = container.posViewModel

    private val _state = MutableStateFlow(ItemModifyUiState(loading = true, lineId = lineId))
    val state: StateFlow<ItemModifyUiState> = _state.asStateFlow()

    /** Load the cart line + its product description/code. */
    fun onAppear() {
        // A line no longer in the cart marks the screen missing and skips the product lookup.
        val line = pos.lineFor(lineId) ?: run {
            _state.update { it.copy(loading = false, missing = true) }
            return
        }
        container.scope.launch {
            // The lookup runs off the main thread; a missing product or a blank name falls back to
            // the line's own name.
            val product = withContext(Dispatchers.IO) { container.productStore.getById(line.productId) }
            val hadDiscount = line.discount > BigDecimal.ZERO
            _state.update {
                it.copy(
                    loading = false,
                    description = product?.name?.takeIf(String::isNotBlank) ?: line.name,
                    code = product?.code ?: "",
                    unitPrice = line.effectiveUnitPrice,
                    quantity = line.quantity,
                    // An existing discount reopens as a fixed amount; with none,
                    // the screen starts in percent mode.
                    discountInput = if (hadDiscount) {
                        // stripTrailingZeros alone turns 10.00 into 1E+1; toPlainString renders it
                        // as "10", and 2.50 as "2.5".
                        line.discount.stripTrailingZeros().toPlainString()
                    } else {
                        ""
                    },
                    isPercent = !hadDiscount,
                )
            }
        }
    }

    fun increment() {
        _state.update { it.copy(quantity = it.quantity + BigDecimal.ONE) }
    }

    fun decrement() {
        // Floor at 1 — never a zero-qty line.
        _state.update { if (it.quantity > BigDecimal.ONE) it.copy(quantity = it.quantity - BigDecimal.ONE) else it }
    }

    /**
     * Stored as typed; it is parsed only when the discount is read.
     */
    fun onDiscountChange(value: String) {
        _state.update { it.copy(discountInput = value) }
    }

    /** Toggle the discount to percent / fixed-amount mode, keeping the entered number. */
    fun setPercent() {
        _state.update { it.copy(isPercent = true) }
    }

    fun setFixed() {
        _state.update { it.copy(isPercent = false) }
    }

    /** Done: apply the draft to the cart line, then signal completion. */
    fun save() {
        // One snapshot, so quantity, discount and mode all come from the same state.
        val s = _state.value
        // Until the line has loaded the draft holds placeholders, which must not overwrite it.
        if (s.loading) return
        // In percent mode, text that does not parse still sends a null rate, just as fixed mode
        // does.
        pos.updateLine(
            lineId = lineId,
            quantity = s.quantity,
            discount = s.resolvedDiscount,
            // Percent mode keeps the entered rate; fixed mode passes no rate.
            discountPercent = if (s.isPercent) s.discountInput.toBigDecimalOrNull() else null,
        )
        // done is set only after the cart line has been updated.
        _state.update { it.copy(done = true) }
    }

    /** Delete From Cart: remove the line, then signal completion. */
    fun delete() {
        pos.removeLine(lineId)
        _state.update { it.copy(done = true) }
    }
}
