package com.garnevel.fullservice.lite.ui.pos

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.OrderCallChannel
import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TableSessionStatus
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.Uuid7
import com.garnevel.core.model.categoryChips
import com.garnevel.core.model.rescaled
import com.garnevel.core.posui.counter.CartSwipeHelpers
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.resolveScanTerm
import com.garnevel.feature.checkout.CallNumberSequencer
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.editedLineDiscount
import com.garnevel.fullservice.lite.di.AppContainer
import com.garnevel.fullservice.lite.domain.FullServiceOrderParking
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This is the catch-all label passed to categoryChips alongside the real categories.
 */
const val ALL_CATEGORIES = "All"

/** Sets the line's quantity to [newQuantity] and rescales its add-ons from the old quantity. */
fun CartLine.withQuantity(newQuantity: BigDecimal) =
    copy(quantity = newQuantity, addOnItems = addOnItems.rescaled(quantity, newQuantity))

/** Map one line's add-ons, leaving every other line untouched. */
fun PosUiState.changeAddOns(lineId: UUID, change: (List<AddOnItem>) -> List<AddOnItem>) =
    copy(cart = cart.map { ct -> if (ct.lineId == lineId) ct.copy(addOnItems = change(ct.addOnItems)) else ct })

/**
 * Upsert a saved product into the in-memory catalog and rebuild the category chips
 * from the sellable products. Replaces in place by id, appends if new.
 */
fun PosUiState.withProductSaved(p: Product): PosUiState {
    // This is -1 when the product is new. With duplicate ids, only the first match is replaced.
    val idx = allProducts.indexOfFirst { it.productId == p.productId }
    // Works on a mutable copy, so the current state's list is left unchanged.
    val updated = if (idx >= 0) allProducts.toMutableList().apply { set(idx, p) }
    else allProducts + p
    return copy(
        allProducts = updated,
        categories = categoryChips(updated.filter(Product::canSell).map(Product::category), ALL_CATEGORIES),
    )
}

/** A scanned code matched no product: keep the code for a quick add and reset the status text. */
fun PosUiState.withUnknownScan(term: String) =
    copy(pendingQuickAddBarcode = term, notice = "")

/** Drop the pending quick-add code. */
fun PosUiState.clearedQuickAdd(): PosUiState =
    copy(pendingQuickAddBarcode = null)
/**
 * POS screen state holder: catalogue, cart, the active table / takeaway and the
 * hardware scanner wiring.
 */
class PosViewModel(internal val container: AppContainer) {

    internal val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state.asStateFlow()

    val kitchenPrintFailure = container.kitchenPrintFailure

    val tenantCountry: StateFlow<String?> get() = container.country

    val moneySettings: StateFlow<OrganizationMoneySettings> get() = container.moneySettings

    val updateController: UpdateController get() = container.updateController

    private var consumedAddedTick = 0
    /**
     * One-shot feedback for the latest add-to-cart, returned once: the name of the
     * added product, or null when nothing was added since the last call.
     */
    fun consumeAddedFeedback(): String? = synchronized(this) {
        val s = _state.value
        // addedTick only grows, so each add is reported once: with ticks 4 then 5, the first call
        // returns the name and a second call before another add returns null.
        if (s.addedTick <= consumedAddedTick) return null
        consumedAddedTick = s.addedTick
        s.addedName
    }

    /** Clear the modal kitchen-print fail-alert (the "Ok" action). */
    fun clearKitchenPrintFailure() = container.clearKitchenPrintFailure()

    init { load() }

    /**
     * Built on first use, the first takeaway open.
     */
    internal val orderParking by lazy {
        FullServiceOrderParking(container.salesStore, container.takeawayLifecycle)
    }

    /**
     * Reads products off the main thread, then publishes them together with the
     * category chips and the current till.
     */
    private fun load() {
        container.scope.launch {
            val all = withContext(Dispatchers.IO) { ProductLoader(this@PosViewModel)() }
            // Chips come only from sellable products, while allProducts keeps every product for
            // scans.
            val categories = categoryChips(all.filter { it.canSell }.map { it.category }, "All")
            // Cashier + till come from the current session.
            val till = container.currentTill
            _state.update {
                it.copy(
                    loading = false,
                    allProducts = all,
                    categories = categories,
                    cashier = till.cashier.orEmpty().ifBlank { "Cashier" },
                    tillNo = till.no,
                )
            }
        }
    }

    /**
     * Refresh the cashier + till shown in the POS top bar from the current till.
     */
    fun refreshTill() {
        val till = container.currentTill
        _state.update {
            it.copy(cashier = till.cashier.orEmpty().ifBlank { "Cashier" }, tillNo = till.no)
        }
    }

    fun onBarcodeChange(value: String) = _state.update { it.copy(barcode = value, notice = "") }
    fun selectCategory(category: String) = _state.update { it.copy(selectedCategory = category) }

    /**
     * Resolve what the typed term points at and act: a product with options opens the
     * options modal, an open-amount product opens the amount keypad, any other product
     * is added; no match with an empty grid shows an inline message.
     */
    fun submitBarcode() {
        val term = _state.value.barcode.trim()
        if (term.isEmpty()) return
        val product = _state.value.allProducts.resolveScanTerm(term)
        when {
            // A product with options: let the cashier choose in the options modal.
            product != null && product.hasOptions -> _state.update {
                it.copy(pendingOptionsProductId = product.productId, barcode = "", notice = "")
            }
            // Open-amount: route to the amount keypad
            product?.type == ProductType.OpenNonGoods -> _state.update { it.copy(pendingOpenAmountProductId = product.productId, barcode = "", notice = "") }
            // The term is cleared only on a match; an unmatched term stays in the field.
            product != null -> { addToCart(product); _state.update { it.copy(barcode = "", notice = "") } }
            // No match: notify only when the grid shows nothing either.
            _state.value.visibleProducts.isEmpty() ->
                _state.update { it.copy(notice = "No product found for \"$term\".") }
        }
    }

    /** Options modal closed — drop the pending product. */
    fun consumePendingOptions() = _state.update { it.copy(pendingOptionsProductId = null) }

    /** Open-amount keypad closed — drop the pending product. */
    fun consumePendingOpenAmount() = _state.update { it.copy(pendingOpenAmountProductId = null) }

    /** [OpenNonGoodsAmountScreen] "Ok": add the line at the entered price. */
    fun addOpenAmount(product: Product, amount: BigDecimal) {
        // A zero or negative amount is dropped without a message; every accepted amount becomes a
        // new line of quantity 1.
        if (amount > BigDecimal.ZERO) _state.update { s ->
            s.copy(
                cart = s.cart + CartLine(Uuid7.next(), product.productId, product.name, BigDecimal.ONE, amount,
                    code = product.code, description = product.name, productCategory = product.category,
                    costPrice = product.buying, isOpenAmount = true),
                addedTick = s.addedTick + 1, addedName = product.name,
            )
        }
    }

    /**
     * Add a product to the cart (a no-op while parking — frozen). A PLAIN line
     * (no add-on / variance) merges into its existing plain line by quantity;
     * a CONFIGURED add goes through [addConfiguredLine] instead.
     */
    fun addToCart(product: Product) = _state.update { s ->
        // No mutation while parking: the cart is being saved.
        if (s.parking) return@update s
        // Only a plain line of the same product merges; configured lines never match here, so each
        // configured add stays its own line.
        val existing = s.cart.firstOrNull { it.productId == product.productId && it.isPlain() }
        val newCart = if (existing != null) {
            // A merge adds exactly one; a product scanned three times becomes one line of quantity
            // 3.
            s.cart.map { if (it.lineId == existing.lineId) it.withQuantity(it.quantity + BigDecimal.ONE) else it }
        } else {
            s.cart + CartLine(
                Uuid7.next(), product.productId, product.name, BigDecimal.ONE,
                product.selling,
                code = product.code,
                description = product.name,
                productCategory = product.category,
                costPrice = product.buying,
            )
        }
        s.copy(cart = newCart, addedTick = s.addedTick + 1, addedName = product.name)
    }

    /**
     * The options modal's ADD for a configured line: appends a DEDICATED line
     * — configured lines never merge — carrying the [ConfiguredLine]'s price,
     * cost price, add-ons and variance codes / ids.
     */
    fun addConfiguredLine(line: ConfiguredLine) = _state.update { s ->
        // No mutation while parking: the cart is being saved.
        if (s.parking) return@update s
        val newLine = CartLine(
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
        // A configured line without a description gets an empty name.
        s.copy(cart = s.cart + newLine,
            addedTick = s.addedTick + 1, addedName = line.description.orEmpty())
    }

    /** Set a line's quantity and discount; a quantity of zero or less removes the line. */
    fun updateLine(lineId: UUID, quantity: BigDecimal, discount: BigDecimal, discountPercent: BigDecimal? = null) = _state.update { s ->
        if (quantity <= BigDecimal.ZERO) {
            // Zero or less removes the line and the given discount is ignored.
            s.copy(cart = s.cart.filterNot { it.lineId == lineId })
        } else {
            s.copy(
                cart = s.cart.map {
                    // The percent is replaced as given, so a null clears any earlier percent.
                    if (it.lineId == lineId) it.withQuantity(quantity).copy(
                        discount = discount,
                        discountPercent = discountPercent,
                    ) else it
                },
            )
        }
    }

    fun clearCart() = _state.update { s -> s.copy(cart = emptyList()) }

    /** Swipe-to-remove the add-on at [index] of the line [lineId]. */
    fun removeAddOn(lineId: UUID, index: Int) = _state.update { s ->
        s.changeAddOns(lineId) { items -> items.filterIndexed { i, _ -> i != index } }
    }

    /** Undo a swiped add-on removal (re-insert at the recorded index). */
    fun restoreAddOn(lineId: UUID, entry: CartUndoEntry<AddOnItem>) =
        _state.update { s ->
            s.changeAddOns(lineId) { items -> CartSwipeHelpers.restoreRemoved(items, entry) }
        }

    /** Swipe-to-remove a whole cart line. */
    fun removeLine(lineId: UUID) = _state.update { s ->
        s.copy(cart = s.cart.filterNot { it.lineId == lineId })
    }

    /** Undo a swiped line removal (re-insert at the recorded index). */
    fun restoreLines(entry: CartUndoEntry<CartLine>) =
        _state.update { s ->
            s.copy(cart = CartSwipeHelpers.restoreRemoved(s.cart, entry))
        }

    /**
     * The cart line with [lineId], resolved from the current state; no state
     * mutation.
     */
    fun lineFor(lineId: UUID): CartLine? =
        _state.value.cart.firstOrNull { it.lineId == lineId }

    /** Open a choice/edit modal for [lineId], remembering its entered values. */
    fun beginChoiceEdit(lineId: UUID, quantity: BigDecimal, discount: BigDecimal, percent: BigDecimal?) {
        choiceDraft = ChoiceDraft(lineId, quantity, discount, percent)
    }

    /**
     * The cart line the edit modal must SHOW: the resolved line carrying the
     * in-flight EDIT DRAFT (qty / discount / discount-%) when the draft belongs
     * to [lineId]. No draft → the bare resolved line. Pure — no state mutation.
     */
    fun choiceLineFor(lineId: UUID): CartLine? {
        val line = lineFor(lineId) ?: return null
        // A draft for another line is ignored and the bare line is returned.
        val draft = choiceDraft?.takeIf { it.lineId == lineId } ?: return line
        return line.withQuantity(draft.quantity)
            .copy(discount = draft.discount, discountPercent = draft.percent)
    }

    /**
     * The options modal's replace: [lineId]'s line takes the configured variant,
     * price and add-ons, keeping its position. The discount is recomputed via
     * [editedLineDiscount] from the open draft's discount / percent, or the
     * line's own when no draft is open for it. Unknown line id → no-op.
     */
    fun replaceConfiguredLine(lineId: UUID, configured: ConfiguredLine) {
        // The draft is read once, before the update, so a retried update lambda sees the same
        // draft.
        val draft = choiceDraft?.takeIf { it.lineId == lineId }
        _state.update { s ->
            s.copy(
                cart = s.cart.map { line ->
                    if (line.lineId != lineId || line.productId != configured.productId) {
                        line
                    } else {
                        // A draft that is open for this line wins outright, so a draft with a null
                        // percent clears the line's percent instead of falling back to it.
                        val pct = if (draft != null) draft.percent else line.discountPercent
                        line.copy(
                            name = configured.description ?: line.name,
                            quantity = configured.quantity,
                            unitPrice = configured.unitPrice,
                            discount = editedLineDiscount(
                                draft?.discount ?: line.discount,
                                pct,
                                configured,
                            ),
                            discountPercent = pct,
                            code = configured.code,
                            description = configured.description,
                            productCategory = configured.productCategory,
                            costPrice = configured.costPrice,
                            addOnItems = configured.addOnItems,
                            varianceCodes = configured.varianceCodes,
                            varianceIds = configured.varianceIds,
                        )
                    }
                },
            )
        }
        // Cleared whether or not any line was replaced.
        choiceDraft = null
    }

    /**
     * Drop the open choice/edit modal's DRAFT, for dismiss paths that do not
     * commit through [replaceConfiguredLine].
     */
    fun cancelChoiceEdit() { choiceDraft = null }

    /**
     * Entered-but-unconfirmed values of the currently OPEN choice/edit modal,
     * applied to the line whose [ChoiceDraft.lineId] matches.
     */
    private var choiceDraft: ChoiceDraft? = null

    /**
     * Take away: open a takeaway session for [table] under [name] and go to the
     * sale ([onOpened]). [onUnavailable] fires when a held takeaway has no saved ticket.
     */
    fun openTakeaway(
        table: DiningTable, session: TableSession?, name: String, label: String,
        onOpened: () -> Unit, onUnavailable: () -> Unit,
    ) {
        // Guards against a double tap starting two opens; the opener resets it on every exit,
        // including its early return and exceptions.
        if (openingOrder) return
        openingOrder = true
        container.scope.launch {
            TakeawayOpener(this@PosViewModel, onOpened, onUnavailable, table, name, session, label)()
        }
    }

    // Ticket of the open table or takeaway; null when none is open.
    var activeTableTicketId: UUID? = null
        internal set
    // Session of the takeaway in progress, if any.
    internal var takeawaySession: TableSession? = null
    internal var openingOrder = false

    /**
     * Takeaway checkout: returns the stored session when its head was written,
     * otherwise marks the takeaway session Ordered under [ticketId] with the
     * till's cashier and the next counter call number.
     */
    fun prepareTakeaway(ticketId: UUID): TableSession? {
        val taking = takeawaySession ?: return null
        // A session already in the store is returned as it is, with its stored call number; a new
        // number is drawn only for one not yet written.
        container.tableSessionStore.getById(taking.tableSessionId)?.let { return it }
        val till = container.currentTill
        // Call numbers already used by sessions open on this table and by this till, so the
        // counter sequencer skips them.
        val passbook = container.tableSessionStore.openForTable(taking.diningTableId)
            .map { it.callNo } + container.salesStore.callNosForTill(till.salesTillId)
        val callNo = CallNumberSequencer
            .nextCallNo(passbook, OrderCallChannel.Counter)
        // The Ordered copy replaces takeawaySession, so lineItemFrom and later calls see the
        // updated session.
        return taking.copy(
            status = TableSessionStatus.Ordered, ticketId = ticketId,
            // The EMPTY_UUID sentinel means no cashier.
            waiterId = till.cashierId.takeIf { it != EMPTY_UUID },
            waiterName = till.cashier, callNo = callNo,
        ).also { takeawaySession = it }
    }

    /**
     * Load a table's open ticket onto the POS cart and make it the active table, so
     * "Cancel this Order" (which cancels [activeTableTicketId]) targets it.
     */
    fun openTable(tableNo: String, onOpened: () -> Unit = {}) {
        if (openingOrder) return
        openingOrder = true
        // Opening a table is a dine-in event — clear any previous takeaway context.
        takeawaySession = null
        container.scope.launch {
            try {
                val ticket = withContext(Dispatchers.IO) { HeldTicketLoader(this@PosViewModel, tableNo)() }
                // A table without a held ticket starts a fresh one.
                activeTableTicketId = ticket?.ticketId ?: Uuid7.next()
                // Discount percents and variance ids are kept in the lines' edit metadata.
                val metadata = ticket?.let { withContext(Dispatchers.IO) { TableLineMetadataLoader(this@PosViewModel, it)() } }.orEmpty()
                val lines = ticket?.items?.map { row ->
                    cartLineFrom(row).copy(
                        discountPercent = metadata[row.lineItemId]?.percent,
                        varianceIds = metadata[row.lineItemId]?.varianceIds.orEmpty(),
                    )
                }.orEmpty()
                // A dine-in table replaces any takeaway shown in the top bar.
                _state.update { it.copy(cart = lines, activeTable = tableNo, takeawayLabel = null) }
                onOpened()
            } finally {
                openingOrder = false
            }
        }
    }

    /**
     * Park the active table or takeaway: save its cart as the held ticket, then
     * clear it and call [onParked].
     *
     * The UI freezes FIRST — the parking flag makes cart adds a no-op — so the
     * persisted ticket cannot diverge from the lines. [clearActiveTable] runs only
     * after the write lands: a failed write leaves the cart intact and sets
     * `parkFailed`.
     */
    fun parkActiveTable(onParked: () -> Unit = {}) {
        val occupied = _state.value
        val tableNo = occupied.activeTable
        // Returns while a park is in flight, or when neither a table nor a takeaway is active.
        if (occupied.parking || (tableNo == null && takeawaySession == null)) return
        // This snapshot is what gets written; after the flag below, addToCart returns the state
        // unchanged, so no add can reach the cart before the cart is cleared.
        val items = occupied.cart
        // The ticket the open resolved, else a fresh one.
        val ticketId = activeTableTicketId ?: Uuid7.next()
        // The till is read once here so every line of the ticket gets the same till id and date.
        val till = container.currentTill
        _state.update { it.copy(parking = true, parkingFailed = false) }
        container.scope.launch {
        try {
            withContext(Dispatchers.IO) { parkActiveTableBlock(items, tableNo, ticketId, till) }
        } catch (error: Exception) {
            // Cancellation is rethrown so it ends the coroutine instead of being shown as a failed
            // park.
            if (error is CancellationException) throw error
            // Cart intact; the failure is shown so the cashier can retry.
            _state.update { it.copy(parking = false, parkingFailed = true) }
            return@launch
        }
        // Reached only after the write returned; a failed write returns above with the cart kept.
        clearActiveTable()
        onParked()
        // Ask the sync loop to push the parked ticket now.
        container.triggerDrain()
        }
    }

    /** Drop the active table / takeaway context and empty the cart. */
    fun clearActiveTable() {
        // Also drops the parking and parkFailed flags, so the cart unfreezes after a successful
        // park.
        activeTableTicketId = null
        takeawaySession = null
        _state.update {
            it.copy(cart = emptyList(), activeTable = null, takeawayLabel = null,
                parking = false, parkingFailed = false)
        }
    }

    /** The saved ticket line for a cart [line] of [ticketId] on [till]. */
    internal fun lineItemFrom(line: CartLine, ticketId: UUID, till: SalesTill): LineItem = LineItem(
        lineItemId = line.lineId,
        ticketId = ticketId,
        salesTillId = till.salesTillId,
        productId = line.productId,
        quantity = line.quantity,
        unitPrice = line.unitPrice,
        costPrice = line.costPrice,
        description = line.description,
        code = line.code,
        productCategory = line.productCategory,
        discount = line.discount,
        status = TicketStatus.Saved,
        addOnItems = line.addOnItems,
        varianceCodes = line.varianceCodes,
        date = till.date,
        timestamp = OffsetDateTime.now(),
        isTakeaway = takeawaySession != null,
    )

    /** The cart line for a saved ticket [item]; an empty line id gets a fresh one. */
    internal fun cartLineFrom(item: LineItem): CartLine = CartLine(
        item.lineItemId.takeIf { it != EMPTY_UUID } ?: Uuid7.next(),
        item.productId,
        item.description.orEmpty(),
        item.quantity,
        item.unitPrice,
        item.discount,
        code = item.code,
        description = item.description,
        productCategory = item.productCategory,
        costPrice = item.costPrice,
        addOnItems = item.addOnItems,
        varianceCodes = item.varianceCodes,
    )

    fun reload() = load()

    /** Apply an added/edited [product] to the loaded catalogue. */
    fun onProductSaved(product: Product) =
        _state.update { it.withProductSaved(product) }

    /** The quick-add request was handled — clear it. */
    fun consumeQuickAdd() =
        _state.update { it.clearedQuickAdd() }

    /**
     * Ask the unknown-scan gate about [term]: no answer marks the scan as unknown,
     * an answer is shown as the message.
     */
    private fun unknownScan(term: String) {
        container.unknownScanGate.ask(term) { answer ->
            _state.update {
                // A null answer flags the term as an unknown scan; any other answer is shown as
                // the message.
                if (answer == null) it.withUnknownScan(term)
                else it.copy(notice = answer)
            }
        }
    }

    /**
     * Hardware-scanner callback (ignored while parking): a product with options
     * opens the options modal, an open-amount product the amount keypad, any other
     * product is added; an unknown code goes to [unknownScan].
     */
    fun onHardwareScan(code: String) {
        // Scans are dropped while parking, including those that would open the options modal or
        // keypad.
        if (_state.value.parking) return
        val term = code.trim()
        if (term.isEmpty()) return
        val product = _state.value.allProducts.resolveScanTerm(term)
        when {
            product != null && product.hasOptions -> _state.update {
                it.copy(pendingOptionsProductId = product.productId, notice = "")
            }
            product?.type == ProductType.OpenNonGoods ->
                _state.update { it.copy(pendingOpenAmountProductId = product.productId, notice = "") }
            // addToCart itself also refuses while parking.
            product != null -> addToCart(product)
            else -> unknownScan(term)
        }
    }

    /** Start the hardware scanner, routing its scans to [onHardwareScan]. */
    fun startHardwareScanner() {
        container.scannerService.start(StartHardwareScannerHandler(this))
    }

    /** Stop the hardware scanner. */
    fun stopHardwareScanner() = container.scannerService.stop()

    /** Route hardware scans to [onHardwareScan] while [active]; detach the sink otherwise. */
    fun setHardwareScanActive(active: Boolean) {
        container.hardwareScanSink = if (active) SetHardwareScanActiveHandler(this) else null
    }

    /**
     * Entered values of the open edit modal, held apart from the cart until the replace commits
     * them.
     */
    private data class ChoiceDraft(
        val lineId: UUID,
        val quantity: BigDecimal,
        val discount: BigDecimal,
        val percent: BigDecimal?,
    )
}
