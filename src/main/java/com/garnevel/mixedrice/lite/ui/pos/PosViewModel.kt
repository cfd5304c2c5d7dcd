package com.garnevel.mixedrice.lite.ui.pos

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.data.StoredParkedTicket
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.PortionPreset
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.Uuid7
import com.garnevel.core.model.categoryChips
import com.garnevel.core.model.isDeliveryFeeProduct
import com.garnevel.core.posui.counter.CartSwipeHelpers
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.resolveScanTerm
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.editedLineDiscount
import com.garnevel.mixedrice.lite.di.AppContainer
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
 * Holds the counter screen state in one StateFlow; other than the ticket and edit-choice drafts,
 * every change is a copy of the previous PosUiState.
 */
class PosViewModel(private val container: AppContainer) {
    /**
     * Writes go through update {}, which reruns its block if another write lands first, so each
     * block must derive its result only from the state it is given.
     */
    private val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state.asStateFlow()

    /** Latest kitchen print failure, if any. */
    val kitchenPrintFailure = container.kitchenPrintFailure

    /** Tenant's country setting. */
    val tenantCountry get() = container.country

    val moneySettings get() = container.moneySettings

    val updateController: UpdateController get() = container.updateController

    /**
     * Highest addedTick already handed out by consumeAddedFeedback; starts at 0 so the first add
     * (tick 1) reports.
     */
    private var consumedAddedTick = 0

    /**
     * Returns the name of the last added item once per add, or null. [PosUiState.addedTick]
     * increases with each add, so a repeated add of the same product still reports.
     */
    fun consumeAddedFeedback(): String? = synchronized(this) {
        val current = _state.value
        // Ticks at or below the consumed one were already reported, so a second call for the same
        // add returns null.
        if (current.addedTick <= consumedAddedTick) {
            null
        } else {
            consumedAddedTick = current.addedTick
            current.addedName
        }
    }

    fun clearKitchenPrintFailure() = container.clearKitchenPrintFailure()

    init {
        // Loading starts at construction; the state keeps isLoading until products and parked
        // tickets are read.
        load()
    }

    private fun load() {
        container.scope.launch {
            // All stored products except delivery-fee rows.
            val products = withContext(Dispatchers.IO) {
                container.productStore.all().filter { !it.isDeliveryFeeProduct() }
            }
            val parked = withContext(Dispatchers.IO) {
                container.parkedTicketStore.all().mapNotNull { row ->
                    val lines = ParkedTicketCodec.decode(row.linesJson)
                    // A parked row whose lines decode to nothing is dropped from the list rather
                    // than shown as an empty ticket.
                    if (lines.isEmpty()) null else SavedTicket(
                        id = row.id,
                        name = row.name,
                        cart = lines,
                        itemCount = row.itemCount.toInt(),
                        total = row.total.toBigDecimalOrNull() ?: BigDecimal.ZERO,
                        savedAt = row.savedAt,
                        cashier = ParkedTicketCodec.cashier(row.linesJson),
                        takeaway = ParkedTicketCodec.takeaway(row.linesJson),
                    )
                }
            }
            // Chips come only from sellable products, while allProducts still keeps the unsellable
            // ones for scan lookup.
            val chips = categoryChips(products.filter { it.canSell }.map { it.category }, "All")
            val till = container.currentTill
            // Fall back to "Cashier" when the till has no cashier name.
            val cashier = till.cashier?.takeIf { it.isNotBlank() } ?: "Cashier"
            _state.update {
                it.copy(
                    loading = false,
                    allProducts = products,
                    savedTickets = parked,
                    categories = chips,
                    cashier = cashier,
                    tillNo = till.no,
                )
            }
        }
    }

    /** Refreshes the header cashier and till number from the current till. */
    fun refreshTill() {
        val till = container.currentTill
        // Same "Cashier" fallback as load, so the header never shows a blank cashier.
        val cashier = till.cashier?.takeIf { it.isNotBlank() } ?: "Cashier"
        _state.update { it.copy(cashier = cashier, tillNo = till.no) }
    }

    fun onBarcodeChange(value: String) = _state.update { it.copy(barcode = value, notice = "") }

    fun selectCategory(category: String) = _state.update { it.copy(selectedCategory = category) }

    /**
     * Resolve the barcode field via [resolveScanTerm]: options-bearing products open the picker,
     * open-price products the price prompt, others are added to the cart. With no match and no
     * visible products, a notice is shown.
     */
    fun submitBarcode() {
        val raw = _state.value.barcode.trim()
        // Blank input is ignored without a notice.
        if (raw.isEmpty()) return
        val match = _state.value.allProducts.resolveScanTerm(raw)
        when {
            match == null -> {
                // The barcode text is left in place on a miss so it can be corrected; the notice
                // only appears when nothing is visible.
                if (_state.value.visibleProducts.isEmpty()) {
                    _state.update { it.copy(notice = "No product found for \"$raw\".") }
                }
            }
            // Options are checked before the open-price type, so an open-price product with
            // options goes to the picker.
            match.hasOptions -> _state.update { it.copy(barcode = "", pendingOptionsProductId = match.productId, notice = "") }
            match.type == ProductType.OpenNonGoods -> _state.update { it.copy(barcode = "", pendingOpenAmountProductId = match.productId, notice = "") }
            else -> {
                addToCart(match)
                _state.update { it.copy(barcode = "", notice = "") }
            }
        }
    }

    /** Clear the picker request (sheet was shown/dismissed). */
    fun consumePendingOptions() = _state.update { it.copy(pendingOptionsProductId = null) }

    /** Clear the price-prompt request (sheet was shown/dismissed). */
    fun consumePendingOpenAmount() = _state.update { it.copy(pendingOpenAmountProductId = null) }

    /** Priced an open item — add a 1-unit line at the entered amount (variance-less). */
    fun addOpenAmount(product: Product, amount: BigDecimal) {
        // A zero or negative amount adds nothing.
        if (amount.signum() <= 0) return
        // Marked as an open amount, so a later addToCart for this product starts its own row
        // instead of adding one to this line at the entered price.
        _state.update { state -> state.copy(cart = state.cart + CartLine(lineId = Uuid7.next(), productId = product.productId, name = product.name, quantity = BigDecimal.ONE, unitPrice = amount, code = product.code, description = product.name, productCategory = product.category, costPrice = product.buying, isOpenAmount = true), addedTick = state.addedTick + 1, addedName = product.name) }
    }

    fun addToCart(product: Product) {
        _state.update { state ->
            val existing = state.cart.firstOrNull { it.productId == product.productId && it.isPlain }
            val newCart = if (existing != null) {
                state.cart.map { line -> if (line.lineId == existing.lineId) line.withQuantity(line.quantity + BigDecimal.ONE) else line }
            } else {
                state.cart + CartLine(
                    lineId = Uuid7.next(),
                    productId = product.productId,
                    name = product.name,
                    quantity = BigDecimal.ONE,
                    unitPrice = product.selling,
                    code = product.code,
                    description = product.name,
                    productCategory = product.category,
                    costPrice = product.buying,
                )
            }
            // addedTick rises even when an existing line was merged, so the add feedback still
            // fires.
            state.copy(cart = newCart, addedTick = state.addedTick + 1, addedName = product.name)
        }
    }

    /** Add a configured (options) line as its own cart row. */
    fun addConfiguredLine(line: ConfiguredLine) {
        _state.update { state ->
            state.copy(cart = state.cart + CartLine(lineId = Uuid7.next(), productId = line.productId, name = line.description ?: "", quantity = line.quantity, unitPrice = line.unitPrice, code = line.code, description = line.description, productCategory = line.productCategory, costPrice = line.costPrice, addOnItems = line.addOnItems, varianceCodes = line.varianceCodes, varianceIds = line.varianceIds), addedTick = state.addedTick + 1, addedName = line.description ?: "") }
    }

    /** Add a portion line carrying the preset's multiplier and label. */
    fun addPortionedLine(product: Product, preset: PortionPreset, quantity: BigDecimal = BigDecimal.ONE) {
        // A blank preset label keeps the bare product name and stores a null label.
        _state.update { state -> state.copy(cart = state.cart + CartLine(lineId = Uuid7.next(), productId = product.productId, name = if (preset.label.isBlank()) product.name else "${product.name} (${preset.label})", quantity = quantity, unitPrice = product.selling, code = product.code, description = product.name, productCategory = product.category, costPrice = product.buying, portionMultiplier = preset.multiplier, portionLabel = preset.label.ifBlank { null }), addedTick = state.addedTick + 1, addedName = product.name) }
    }

    /** Swipe a modifier off a cart line. Never deletes the parent — only the one extra. */
    fun removeAddOn(lineId: UUID, index: Int) = _state.update { it.changeAddOns(lineId) { list -> list.filterIndexed { i, _ -> i != index } } }

    /** Undo a modifier swipe — restore the add-on at its indexed position. */
    fun restoreAddOn(lineId: UUID, entry: CartUndoEntry<AddOnItem>) = _state.update { it.changeAddOns(lineId) { list -> CartSwipeHelpers.restoreRemoved(list, entry) } }

    fun removeLine(lineId: UUID) = _state.update { it.copy(cart = it.cart.filterNot { line -> line.lineId == lineId }) }

    /** Swipe-undo: put a removed line back at its exact position. */
    fun restoreLines(entry: CartUndoEntry<CartLine>) = _state.update {
        it.copy(cart = CartSwipeHelpers.restoreRemoved(it.cart, entry))
    }

    /** The cart line with this id, or null. */
    fun lineFor(lineId: UUID): CartLine? = _state.value.cart.firstOrNull { it.lineId == lineId }

    /** Entry snapshot for the edit-choice step: the line's qty, discount and percent. */
    private data class ChoiceDraft(val lineId: UUID, val quantity: BigDecimal, val discount: BigDecimal, val percent: BigDecimal?)

    private var choiceDraft: ChoiceDraft? = null

    /** Open the line into the edit-choice step, snapshotting qty + discount + percent. */
    fun beginChoiceEdit(lineId: UUID, quantity: BigDecimal, discount: BigDecimal, percent: BigDecimal?) {
        choiceDraft = ChoiceDraft(lineId, quantity, discount, percent)
    }

    /** Cancel the edit: clear the draft, touch nothing. */
    fun cancelChoiceEdit() {
        choiceDraft = null
    }

    /**
     * The line for the edit-choice step: with a draft for this line, its snapshotted qty and
     * discount applied; otherwise the line as is; null if the line is gone.
     */
    fun choiceLineFor(lineId: UUID): CartLine? {
        val line = lineFor(lineId) ?: return null
        // A draft left over from another line is ignored.
        val d = choiceDraft?.takeIf { it.lineId == lineId } ?: return line
        return line.withQuantity(d.quantity).copy(discount = d.discount, discountPercent = d.percent)
    }

    /**
     * Reconfigure in place: replace the configured fields, keep lineId + productId, and carry the
     * draft's discount (or the line's own) through [editedLineDiscount].
     */
    fun replaceConfiguredLine(lineId: UUID, configured: ConfiguredLine) {
        // Only a draft for this same line applies.
        val draft = choiceDraft?.takeIf { it.lineId == lineId }
        _state.update { state ->
            state.copy(cart = state.cart.map { line ->
                if (line.lineId != lineId || line.productId != configured.productId) return@map line
                line.copy(
                    name = configured.description ?: line.name,
                    quantity = configured.quantity,
                    unitPrice = configured.unitPrice,
                    discount = editedLineDiscount(draft?.discount ?: line.discount, draft?.percent ?: line.discountPercent, configured),
                    discountPercent = draft?.percent ?: line.discountPercent,
                    code = configured.code,
                    description = configured.description,
                    productCategory = configured.productCategory,
                    costPrice = configured.costPrice,
                    addOnItems = configured.addOnItems,
                    varianceCodes = configured.varianceCodes,
                    varianceIds = configured.varianceIds,
                )
            })
        }
        // Cleared even when no line matched, so a stale draft cannot apply to a later edit.
        choiceDraft = null
    }

    // A quantity of zero or less removes the line.
    fun updateLine(lineId: UUID, quantity: BigDecimal, discount: BigDecimal, discountPercent: BigDecimal? = null) {
        _state.update { state ->
            if (quantity <= BigDecimal.ZERO) {
                state.copy(cart = state.cart.filterNot { it.lineId == lineId })
            } else {
                state.copy(
                    cart = state.cart.map { line ->
                        if (line.lineId != lineId) line
                        else line.withQuantity(quantity).copy(discount = discount, discountPercent = discountPercent)
                    },
                )
            }
        }
    }

    /**
     * Takeaway is reset with the cart so the next order starts as dine-in.
     */
    fun clearCart() = _state.update { it.copy(cart = emptyList(), takeaway = false) }

    /** Flags the current cart as takeaway. */
    fun setTakeaway(value: Boolean) = _state.update { it.copy(takeaway = value) }

    /**
     * Park the current cart as a named ticket. No-op when the cart is empty or a save is
     * already running.
     */
    fun saveCurrentTicket(onSaved: () -> Unit = {}) {
        // The ticket is built from this snapshot; cart changes made while the save runs are not
        // included.
        val state = _state.value
        if (state.cart.isEmpty() || state.savingTicket) return
        // Set before the store write and cleared on both outcomes, so a failed upsert does not
        // block later saves.
        _state.update { it.copy(savingTicket = true) }
        val now = System.currentTimeMillis()
        // Next number is max-existing + 1 (not list size).
        val n = (state.savedTickets.maxOfOrNull { it.name.removePrefix("Ticket ").toIntOrNull() ?: 0 } ?: 0) + 1
        val newTicket = SavedTicket(
            id = Uuid7.next().toString(),
            name = "Ticket $n",
            cart = state.cart,
            itemCount = state.itemCount,
            total = state.total,
            savedAt = now,
            cashier = state.cashier,
            takeaway = state.takeaway,
        )
        val stored = StoredParkedTicket(
            id = newTicket.id,
            name = newTicket.name,
            linesJson = ParkedTicketCodec.encode(newTicket.cart, newTicket.cashier, newTicket.takeaway),
            itemCount = newTicket.itemCount.toLong(),
            total = newTicket.total.toPlainString(),
            savedAt = now,
        )
        container.scope.launch {
            val saved = withContext(Dispatchers.IO) { container.parkedTicketStore.upsert(stored) }
            // On failure only the saving flag changes, and the cart stays in place.
            _state.update { s ->
                if (saved) s.withTicketSaved(newTicket).copy(savingTicket = false) else s.copy(savingTicket = false)
            }
            // Only report success once the ticket is stored.
            if (saved) onSaved()
        }
    }

    /** Activate a parked ticket: delete it from the store, then apply it to the state. */
    fun activateSavedTicket(id: String, onActivated: () -> Unit = {}) {
        container.scope.launch {
            // The store delete comes first; if it fails the state and callback are left untouched,
            // so the ticket is not activated twice.
            val removed = withContext(Dispatchers.IO) { container.parkedTicketStore.delete(id) }
            if (removed) {
                _state.update { it.withTicketActivated(id) }
                onActivated()
            }
        }
    }

    /** Cancel a parked ticket: delete it from the store. */
    fun cancelSavedTicket(id: String) {
        container.scope.launch {
            val removed = withContext(Dispatchers.IO) { container.parkedTicketStore.delete(id) }
            if (removed) _state.update { it.withTicketCancelled(id) }
        }
    }

    /** Reload products and parked tickets. */
    fun reload() = load()

    /** Apply a saved product to the local state. */
    fun onProductSaved(product: Product) = _state.update { it.withProductSaved(product) }

    /** Consume a pending quick-add request (one-shot). */
    fun consumeQuickAdd() = _state.update { it.clearedQuickAdd() }

    private fun unknownScan(term: String) {
        container.unknownScanGate.ask(term) { notice ->
            _state.update { if (notice == null) it.withUnknownScan(term) else it.copy(notice = notice) }
        }
    }

    /**
     * Route a hardware scan through the same dispatch the barcode field uses. Plain items add
     * directly; an unknown code goes to the unknown-scan gate.
     */
    fun onHardwareScan(code: String) {
        // Unlike submitBarcode, this never reads or clears the barcode field and never shows a
        // not-found notice itself.
        val term = code.trim()
        if (term.isEmpty()) return
        val match = _state.value.allProducts.resolveScanTerm(term)
        when {
            match == null -> unknownScan(term)
            match.hasOptions -> _state.update { it.copy(pendingOptionsProductId = match.productId, notice = "") }
            match.type == ProductType.OpenNonGoods -> _state.update { it.copy(pendingOpenAmountProductId = match.productId, notice = "") }
            else -> addToCart(match)
        }
    }

    /** Start the hardware scanner, routing its scans to [onHardwareScan]. */
    fun startHardwareScanner() = container.scannerService.start(::onHardwareScan)

    fun stopHardwareScanner() = container.scannerService.stop()

    /** Route hardware scans to [onHardwareScan] while active; otherwise detach the sink. */
    fun setHardwareScanActive(active: Boolean) {
        container.hardwareScanSink = if (active) ::onHardwareScan else null
    }
}
