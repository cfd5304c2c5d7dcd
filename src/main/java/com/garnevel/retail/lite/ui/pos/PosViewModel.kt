package com.garnevel.retail.lite.ui.pos

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.data.StoredParkedTicket
import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.Tax
import com.garnevel.core.model.Uuid7
import com.garnevel.core.model.categoryChips
import com.garnevel.core.model.rescaled
import com.garnevel.core.model.isDeliveryFeeProduct
import com.garnevel.core.posui.counter.CartSwipeHelpers
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.resolveScanTerm
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.editedLineDiscount
import com.garnevel.retail.lite.di.AppContainer

import java.math.BigDecimal
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Register screen view-model: the catalogue (products + saved tickets), the live cart, and the
 *  till session (cashier, till number and date of the current till). */
class PosViewModel(
    private val container: AppContainer,
) {
    private val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state.asStateFlow()

    val tenantCountry: StateFlow<String?> get() = container.country

    /** Money settings of the organization. */
    val moneySettings: StateFlow<OrganizationMoneySettings> get() = container.moneySettings

    val updateController: UpdateController get() = container.updateController

    /** Tax rules keyed by id, published into the state on every load. */
    @Volatile private var taxRules: Map<UUID, Tax> = emptyMap()

    /** Count of [PosUiState.addedTick] increments already serviced (cart-add feedback). */
    private var consumedAddedTick = 0

    /** Returns the item name when an add-to-cart event arrived since the last call (consumed),
     *  else null. Synchronized because the tick counter is a plain field, unlike `_state`. */
    @Synchronized
    fun consumeAddedFeedback(): String? {
        val snapshot = _state.value
        // Several adds between two calls collapse into one feedback carrying the latest name. With
        // addedTick 5 and consumedAddedTick 3, this returns the name from the fifth add and stores
        // 5, so a second call returns null.
        if (snapshot.addedTick <= consumedAddedTick) return null
        consumedAddedTick = snapshot.addedTick
        return snapshot.addedName
    }

    init {
        load()
    }

    /** Reads products, tax rules and saved tickets on the IO dispatcher and publishes them
     *  together with the till session. The cart, the barcode field and the selected category
     *  are kept. */
    private fun load() {
        container.scope.launch {
            val (products, savedTickets) = withContext(Dispatchers.IO) {
                val loaded = container.productStore
                    .all()
                    .filterNot { it.isDeliveryFeeProduct() } // delivery-fee products never show on the register
                // Written on the IO dispatcher and read after withContext returns to publish it;
                // the field is @Volatile so that read sees this write.
                taxRules = container.taxStore.all().associateBy { it.taxId }
                // Tickets that fail to decode are skipped.
                val tickets = container.parkedTicketStore.all().mapNotNull { stored ->
                    runCatching {
                        // A decode that throws is caught by runCatching and the ticket is dropped,
                        // so one bad row does not empty the list.
                        val lines = ParkedTicketCodec.decode(stored.linesJson)
                        // When the stored total string does not parse, the total is rebuilt as the
                        // sum of line totals. Lines of 2.50 and 4.00 give 6.50.
                        SavedTicket(
                            id = stored.id,
                            name = stored.name,
                            cart = lines,
                            itemCount = stored.itemCount.toInt(),
                            total = stored.total.toBigDecimalOrNull()
                                ?: lines.fold(BigDecimal.ZERO) { acc, line -> acc.add(line.lineTotal) },
                            savedAt = stored.savedAt,
                        )
                    }.getOrNull()
                }
                loaded to tickets
            }
            // Chips come only from sellable products, so a category whose products all have
            // canSell false gets no chip.
            val categories = categoryChips(products.filter { it.canSell }.map { it.category }, "All")
            val till = container.currentTill
            // This copies into the current state, so the cart, barcode and selected category
            // survive a reload.
            _state.update { current ->
                current.copy(
                    loading = false,
                    allProducts = products,
                    savedTickets = savedTickets,
                    categories = categories,
                    cashier = till.cashier.orEmpty().ifBlank { "Cashier" },
                    tillNo = till.no,
                    taxRules = taxRules,
                    businessDate = till.date,
                )
            }
        }
    }

    /** Screen-shown hook: refreshes the till session (cashier, till number and date) without
     *  touching the cart or the catalogue. */
    fun onShown() {
        val till = container.currentTill
        _state.update {
            // Unlike refreshTill, this also refreshes businessDate.
            it.copy(cashier = till.cashier.orEmpty().ifBlank { "Cashier" }, tillNo = till.no, businessDate = till.date)
        }
    }

    fun onBarcodeChange(value: String) {
        // Track what is typed but never auto-add on text change.
        _state.update { it.copy(barcode = value, notice = "") }
    }

    fun refreshTill() {
        val till = container.currentTill
        _state.update {
            // businessDate is left as it was; only cashier and till number change.
            it.copy(cashier = till.cashier.orEmpty().ifBlank { "Cashier" }, tillNo = till.no)
        }
    }

    fun selectCategory(category: String) = _state.update {
        it.copy(selectedCategory = category)
    }

    fun submitBarcode() {
        val term = _state.value.barcode.trim()
        if (term.isEmpty()) return
        val match = _state.value.allProducts.resolveScanTerm(term)
        // Branch order matters. A product with options goes to the options dialog even when it is
        // also OpenNonGoods.
        when {
            // Products with options open the options dialog instead of being added.
            match?.hasOptions == true -> _state.update {
                it.copy(barcode = "", pendingOptionsProductId = match.productId, notice = "")
            }
            // Open non-goods need a typed amount, so they open the open-amount dialog.
            match?.type == ProductType.OpenNonGoods -> _state.update {
                it.copy(barcode = "", pendingOpenAmountProductId = match.productId, notice = "")
            }
            match != null -> {
                addToCart(match)
                // The barcode is cleared in a second update after addToCart's own update.
                _state.update { it.copy(barcode = "", notice = "") }
            }
            // Nothing matched and nothing is visible: keep the typed term in the field and say so.
            _state.value.visibleProducts.isEmpty() -> _state.update {
                it.copy(notice = "No product found for \"$term\".")
            }
        }
    }

    /** Consumes the one-shot "open the options dialog" signal after the screen opens it. */
    fun consumePendingOptions() =
        _state.update { it.copy(pendingOptionsProductId = null) }

    fun consumePendingOpenAmount() =
        _state.update { it.copy(pendingOpenAmountProductId = null) }

    /** Adds an open non-goods item at the typed amount (quantity 1); amounts of zero or less
     *  are ignored. */
    fun addOpenAmount(product: Product, amount: BigDecimal) {
        // BigDecimal comparison ignores scale, so 0.00 is rejected like 0.
        if (amount <= BigDecimal.ZERO) return
        _state.update { state ->
            val line = CartLine(
                lineId = Uuid7.next(),
                productId = product.productId,
                name = product.name,
                quantity = BigDecimal.ONE,
                unitPrice = amount,
                code = product.code,
                description = product.name,
                productCategory = product.category,
                costPrice = product.buying,
                isOpenAmount = true,
            )
            // Open-amount lines are always appended and never merged, because each carries its own
            // typed price.
            state.copy(
                cart = state.cart + line,
                addedTick = state.addedTick + 1,
                addedName = product.name,
            )
        }
    }

    /** Add-to-cart: increments the existing plain line for the product, else appends a new one. */
    fun addToCart(product: Product) = _state.update { state ->
        val newLines = state.cart.let { cart ->
            // Only plain lines merge; lines carrying options stay separate.
            val existing = cart.firstOrNull { it.productId == product.productId && it.isPlain() }
            // Only the first matching plain line is incremented; the match is made by lineId, so
            // any other plain line for the product is untouched.
            if (existing != null) {
                cart.map {
                    if (it.lineId == existing.lineId) it.withQuantity(it.quantity + BigDecimal.ONE) else it
                }
            } else {
                cart + CartLine(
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
        }
        // addedTick rises on both the merge and the append path, so feedback fires either way.
        state.copy(cart = newLines, addedTick = state.addedTick + 1, addedName = product.name)
    }

    /** The configuration dialog's confirmed lines each become their OWN cart line (no merging),
     *  carrying the configured description, price, code, category, cost and add-ons. */
    fun addConfiguredLines(lines: List<ConfiguredLine>) = _state.update { state ->
        if (lines.isEmpty()) state
        else state.copy(
            cart = state.cart + lines.map { line ->
                CartLine(
                    lineId = Uuid7.next(),
                    productId = line.productId,
                    name = line.description.orEmpty(),
                    quantity = line.quantity,
                    unitPrice = line.unitPrice,
                    code = line.code,
                    description = line.description,
                    productCategory = line.productCategory,
                    costPrice = line.costPrice,
                    addOnItems = line.addOnItems,
                    varianceCodes = line.varianceCodes,
                    varianceIds = line.varianceIds,
                )
            },
            addedTick = state.addedTick + 1,
            addedName = lines.first().description.orEmpty(),
        )
    }

    /**
     * An unknown lineId leaves the cart unchanged.
     */
    fun removeLine(lineId: java.util.UUID) = _state.update { state ->
        state.copy(cart = state.cart.filterNot { it.lineId == lineId })
    }

    /** Swipe-undo restore: puts removed lines back into the cart (see `CartSwipeHelpers`). */
    fun restoreLines(entry: CartUndoEntry<CartLine>) =
        _state.update { state ->
            state.copy(cart = CartSwipeHelpers.restoreRemoved(state.cart, entry))
        }

    // ── OPTION EDITING ────────────────────────────────────────────────────

    /** The live line behind a dialog seed, or null. */
    fun lineFor(lineId: java.util.UUID): CartLine? = _state.value.cart.firstOrNull { it.lineId == lineId }

    /** Quantity, discount amount and percent chosen on the choice sheet for one line. The
     *  configuration dialog is seeded with them through `choiceLineFor`, and
     *  `replaceConfiguredLine` applies them to the result and clears the draft. One line is
     *  edited at a time, so a single slot is enough. */
    private data class ChoiceDraft(
        val lineId: java.util.UUID,
        val quantity: java.math.BigDecimal,
        val discount: java.math.BigDecimal,
        val percent: java.math.BigDecimal?,
    )

    /**
     * A single slot: starting an edit on another line replaces the draft for the previous line.
     */
    private var choiceDraft: ChoiceDraft? = null

    fun beginChoiceEdit(
        lineId: java.util.UUID,
        quantity: java.math.BigDecimal,
        discount: java.math.BigDecimal,
        percent: java.math.BigDecimal?,
    ) {
        choiceDraft = ChoiceDraft(lineId, quantity, discount, percent)
    }

    fun cancelChoiceEdit() {
        choiceDraft = null
    }

    /** The dialog seed: the live line carrying any chosen quantity and discount. It never
     *  changes the cart, so a cancelled edit leaves the original line. */
    fun choiceLineFor(lineId: java.util.UUID): CartLine? {
        val line = lineFor(lineId)
        // A draft left over from a different line is ignored, so it never leaks into this seed.
        val draft = choiceDraft?.takeIf { it.lineId == lineId }
        return if (line == null || draft == null) {
            line
        } else {
            line.withQuantity(draft.quantity).copy(
                discount = draft.discount,
                discountPercent = draft.percent,
            )
        }
    }

    /** Replaces the configuration of the existing line [lineId] with [configured], keeping the
     *  line's identity and position. A pending choice draft for that line supplies the discount
     *  and percent; the draft is cleared afterwards. */
    fun replaceConfiguredLine(lineId: java.util.UUID, configured: ConfiguredLine) {
        // The draft is read once, outside update, because the update lambda may run more than
        // once.
        val draft = choiceDraft?.takeIf { it.lineId == lineId }
        // A line is only rewritten when both the lineId and the productId match; otherwise the
        // cart is unchanged, but the draft is still cleared.
        _state.update { state ->
            state.copy(
                cart = state.cart.map { line ->
                    if (line.lineId != lineId || line.productId != configured.productId) line
                    else line.copy(
                        name = configured.description ?: line.name,
                        quantity = configured.quantity,
                        unitPrice = configured.unitPrice,
                        discount = editedLineDiscount(
                            draft?.discount ?: line.discount,
                            if (draft != null) draft.percent else line.discountPercent,
                            configured,
                        ),
                        discountPercent = if (draft != null) draft.percent else line.discountPercent,
                        code = configured.code,
                        description = configured.description,
                        productCategory = configured.productCategory,
                        costPrice = configured.costPrice,
                        addOnItems = configured.addOnItems,
                        varianceCodes = configured.varianceCodes,
                        varianceIds = configured.varianceIds,
                    )
                },
            )
        }
        // Cleared whether or not any line was replaced.
        choiceDraft = null
    }

    /** Writes a new quantity and discount onto an existing line; a quantity of zero or less
     *  removes the line. */
    fun updateLine(
        lineId: java.util.UUID,
        quantity: java.math.BigDecimal,
        discount: java.math.BigDecimal,
        discountPercent: java.math.BigDecimal? = null,
    ) = _state.update { state ->
        if (quantity <= java.math.BigDecimal.ZERO) {
            // A quantity of zero or less removes the line instead of storing it.
            state.copy(cart = state.cart.filterNot { it.lineId == lineId })
        } else {
            state.copy(
                cart = state.cart.map {
                    if (it.lineId == lineId) {
                        // discountPercent defaults to null, so a caller that passes no percent
                        // clears any earlier one.
                        it.withQuantity(quantity).copy(discount = discount, discountPercent = discountPercent)
                    } else it
                },
            )
        }
    }

    /** Clears the CART only — saved tickets stay. */
    fun clearCart() = _state.update { it.copy(cart = emptyList()) }

    /** Saves the cart as a named ticket in the parked-ticket store; [onSaved] runs on success,
     *  otherwise a message is shown. Ignored while the cart is empty or a save is running. */
    fun saveCurrentTicket(onSaved: () -> Unit = {}) {
        val snapshot = _state.value
        // Guards against an empty cart and against a second tap while a save is running.
        if (snapshot.cart.isEmpty() || snapshot.savingTicket) return
        val ticket = SavedTicket(
            id = Uuid7.next().toString(),
            name = "Ticket ${snapshot.savedTickets.size + 1}",
            cart = snapshot.cart,
            itemCount = snapshot.itemCount,
            total = snapshot.total,
            savedAt = System.currentTimeMillis(),
            cashier = snapshot.cashier,
        )
        // savingTicket is set before the launch so the guard above sees it on an immediate second
        // call.
        _state.update { it.copy(savingTicket = true, notice = "") }
        container.scope.launch {
            val saved = withContext(Dispatchers.IO) {
                container.parkedTicketStore.upsert(
                    StoredParkedTicket(
                        id = ticket.id,
                        name = ticket.name,
                        linesJson = ParkedTicketCodec.encode(ticket.cart, ticket.cashier),
                        itemCount = ticket.itemCount.toLong(),
                        total = ticket.total.toPlainString(),
                        savedAt = ticket.savedAt,
                    ),
                )
            }
            if (saved) {
                _state.update { it.withTicketSaved(ticket) }
                onSaved()
            } else {
                // Only the failure path resets savingTicket here.
                _state.update { it.copy(savingTicket = false, notice = "Ticket could not be saved.") }
            }
        }
    }

    // ── SAVED TICKETS ─────────────────────────────────────────────────────

    /** Deletes ticket [id] from the parked-ticket store and restores it into the state;
     *  [onActivated] runs on success, otherwise a message is shown. Unknown ids are ignored. */
    fun activateSavedTicket(id: String, onActivated: () -> Unit = {}) {
        // The id is checked against the current state before any store delete is attempted.
        if (_state.value.savedTickets.none { it.id == id }) return
        container.scope.launch {
            val deleted = withContext(Dispatchers.IO) {
                container.parkedTicketStore.delete(id)
            }
            // State changes only after the store delete succeeds. A failed delete keeps the ticket
            // both stored and listed.
            if (deleted) {
                _state.update { it.withTicketActivated(id) }
                onActivated()
            } else {
                _state.update { it.copy(notice = "Ticket could not be restored.") }
            }
        }
    }

    /** Deletes ticket [id] from the parked-ticket store and drops it from the state; a failed
     *  delete shows a message. Unknown ids are ignored. */
    fun cancelSavedTicket(id: String) {
        if (_state.value.savedTickets.none { it.id == id }) return
        container.scope.launch {
            val deleted = withContext(Dispatchers.IO) {
                container.parkedTicketStore.delete(id)
            }
            // The ticket stays listed until the store confirms the delete.
            if (deleted) {
                _state.update { it.withTicketCancelled(id) }
            } else {
                _state.update { it.copy(notice = "Ticket could not be cancelled.") }
            }
        }
    }

    /** Reads the catalogue and saved tickets again. */
    fun reload() = load()

    /** A product was saved from the quick-add sheet — patch it into the live state. */
    fun onProductSaved(product: Product) = _state.update { it.withProductSaved(product) }

    /** Clears the one-shot quick-add suggestion once it was presented. */
    fun consumeQuickAdd() = _state.update { it.clearedQuickAdd() }

    // ── HARDWARE SCANNER ──────────────────────────────────────────────────

    /** Asks the unknown-scan gate about [term]: a returned message is shown, otherwise the scan
     *  is recorded as unknown in the state. */
    private fun unknownScan(term: String) {
        // The callback may arrive later. A null message records the term as an unknown scan;
        // otherwise the message is shown.
        container.unknownScanGate.ask(term) { message ->
            _state.update { if (message == null) it.withUnknownScan(term) else it.copy(notice = message) }
        }
    }

    /** Handles a scanned code like a submitted barcode, without touching the barcode field;
     *  codes that match nothing go to the unknown-scan gate. */
    fun onHardwareScan(code: String) {
        val term = code.trim()
        if (term.isEmpty()) return
        val match = _state.value.allProducts.resolveScanTerm(term)
        // Same branch order as submitBarcode, but the barcode field is never touched, and an
        // unmatched code always goes to the gate, whatever products are visible.
        when {
            match?.hasOptions == true -> _state.update {
                it.copy(pendingOptionsProductId = match.productId, notice = "")
            }
            match?.type == ProductType.OpenNonGoods -> _state.update {
                it.copy(pendingOpenAmountProductId = match.productId, notice = "")
            }
            match != null -> addToCart(match)
            else -> unknownScan(term)
        }
    }

    /** Starts the hardware scanner service, delivering scans to [onHardwareScan]. */
    fun startHardwareScanner() = container.scannerService.start(::onHardwareScan)

    fun stopHardwareScanner() = container.scannerService.stop()

    /** While [active], hardware scans are routed to this view-model; otherwise the sink is cleared. */
    fun setHardwareScanActive(active: Boolean) {
        // The sink holds a reference to this view-model until it is set inactive.
        container.hardwareScanSink = if (active) ::onHardwareScan else null
    }
}

/**
 * Change this line's quantity to [newQuantity], rescaling any embedded add-on items to the new
 * quantity. The unit [CartLine.unitPrice] is never changed here.
 */
internal fun CartLine.withQuantity(newQuantity: BigDecimal): CartLine =
    copy(
        quantity = newQuantity,
        addOnItems = addOnItems.rescaled(from = quantity, to = newQuantity),
    )

/**
 * Return a copy of the state with [p] saved into the full catalog — replacing the product with the
 * same id in place, or appending it as a new one — and the category chips rebuilt from the sellable
 * products (so a new category shows up as a chip).
 */
internal fun PosUiState.withProductSaved(p: Product): PosUiState {
    // Replacing at the found index keeps the product's place in the list. Only the first product
    // with this id is replaced, and an unknown id is appended at the end.
    val updated = allProducts.indexOfFirst { it.productId == p.productId }.let { i ->
        if (i >= 0) allProducts.toMutableList().also { it[i] = p } else allProducts + p
    }
    // Chips are built only from products with canSell, so a product that can't be sold adds no
    // chip for its category.
    return copy(
        allProducts = updated,
        categories = categoryChips(updated.filter { it.canSell }.map { it.category }, ALL_CATEGORIES),
    )
}

/**
 * The quick-add sheet closed (Save or Cancel): clears [PosUiState.pendingQuickAddBarcode].
 */
internal fun PosUiState.clearedQuickAdd(): PosUiState =
    copy(pendingQuickAddBarcode = null)

/**
 * Record a scanned [term] that matched nothing as the barcode awaiting the quick-add prompt.
 */
internal fun PosUiState.withUnknownScan(term: String): PosUiState =
    copy(pendingQuickAddBarcode = term)

/** Sentinel "All" category chip. */
const val ALL_CATEGORIES = "All"
