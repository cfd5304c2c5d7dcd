package com.garnevel.qsr.lite.ui.pos

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.fnbui.KitchenPrintFailure
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.CashMovementAttachment
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.Employee
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.Uuid7
import com.garnevel.core.model.categoryChips
import com.garnevel.core.posui.cash.CashCapture
import com.garnevel.core.posui.counter.CartSwipeHelpers
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.LineEditMetadata
import com.garnevel.core.posui.counter.resolveScanTerm
import com.garnevel.core.posui.manager.CancelAuthConfig
import com.garnevel.core.posui.manager.cashOutAuth
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.editedLineDiscount
import com.garnevel.feature.checkout.withCounterServiceMode
import com.garnevel.qsr.lite.di.AppContainer
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Plain view model for the QSR Lite POS screen: holds the catalogue, cart and dialog state in a
 * raw `MutableStateFlow`, exposed read-only as [state].
 */
class PosViewModel(internal val container: AppContainer) {

    private val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state.asStateFlow()

    /** Tenant country, read live from the container. */
    val tenantCountry: StateFlow<String?> get() = container.country

    val moneySettings: StateFlow<OrganizationMoneySettings> get() = container.moneySettings

    /** The last added-tick already reported by [consumeAddedFeedback]. Read and advanced under
     *  [synchronized] so two callers can't both report the same add. */
    private var consumedAddedTick: Int = 0
    /**
     * addedTick counts every add. This returns the name once per increase, and several adds
     * between calls report only the latest name. For example, with addedTick 3 and
     * consumedAddedTick 1, it returns addedName and stores 3. A second call then returns null.
     */
    fun consumeAddedFeedback(): String? = synchronized(this) {
        val current = _state.value
        if (current.addedTick > consumedAddedTick) {
            consumedAddedTick = current.addedTick
            current.addedName
        } else {
            null
        }
    }

    /** Update lifecycle controller handed out by the container. */
    val updateController: UpdateController get() = container.updateController

    /** The most recent kitchen-print failure, or null. */
    val kitchenPrintFailure: MutableStateFlow<KitchenPrintFailure?> = container.kitchenPrintFailure

    fun clearKitchenPrintFailure() {
        container.clearKitchenPrintFailure()
    }

    /** Draft primary key of the in-flight order. `null` = none yet (Save allocates a new UUID);
     *  once set, further saves reuse it so they upsert the same Ticket. */
    var activeTicketId: UUID? = null
        private set

    init {
        load()
    }

    /**
     * Loads the product catalogue off the main thread, builds the category chips from the
     * sellable products, and publishes them with the till's cashier and number.
     */
    private fun load() {
        container.scope.launch {
            val products = withContext(Dispatchers.IO) { loadProducts() }
            // Chips come only from sellable products, with "All" as the catch-all label.
            val categoryChips = categoryChips(products.filter { it.canSell }.map { it.category }, "All")
            val till = container.currentTill
            _state.update { it.copy(
                    loading = false,
                    allProducts = products,
                    categories = categoryChips,
                    cashier = till.cashier.orEmpty().ifBlank { "Cashier" },
                    tillNo = till.no,
                ) }
        }
    }

    fun onBarcodeChange(value: String) = _state.update { it.copy(barcode = value, notice = "") }

    /** Re-reads the cashier name and till number from the current till. */
    fun refreshTill() {
        val till = container.currentTill
        _state.update { it.copy(
            cashier = till.cashier.orEmpty().ifBlank { "Cashier" },
            tillNo = till.no,
        ) }
    }

    /** Selects a top-bar [category] chip (or "All") to filter the product grid. */
    fun selectCategory(category: String) = _state.update { it.copy(selectedCategory = category) }

    /**
     * Scan / Enter on the top-bar barcode field. A matching product either opens its options
     * picker, opens the open-amount dialog, or is added to the cart; in each case the field is
     * cleared. A code that matches nothing leaves the field as typed, and shows a "no product"
     * note only when the product grid is empty.
     */
    fun submitBarcode() {
        val code = _state.value.barcode.trim()
        if (code.isEmpty()) return
        val hit = _state.value.allProducts.resolveScanTerm(code)
        if (hit == null) {
            // A miss keeps the typed code in the field. The note appears only when nothing in the
            // grid is visible.
            if (_state.value.visibleProducts.isEmpty()) {
                _state.update { it.copy(notice = "No product found for \"$code\".") }
            }
            return
        }
        when {
            // Modifier products open the options picker; straight sale adds directly.
            hit.hasOptions ->
                _state.update { it.copy(barcode = "", pendingOptionsProductId = hit.productId, notice = "") }
            // Open / non-Goods products need an amount typed before they can be sold — route
            // the cashier to the open-amount dialog instead of adding a zero-priced line.
            hit.type == ProductType.OpenNonGoods ->
                _state.update { it.copy(barcode = "", pendingOpenAmountProductId = hit.productId, notice = "") }
            // Products with sales channels go through the same options picker.
            hit.hasSalesChannels ->
                _state.update { it.copy(barcode = "", pendingOptionsProductId = hit.productId, notice = "") }
            else -> {
                addToCart(hit)
                _state.update { it.copy(barcode = "", notice = "") }
            }
        }
    }

    /** Clears the pending options request once the UI has opened it. */
    fun consumePendingOptions() = _state.update { it.copy(pendingOptionsProductId = null) }

    /** Cash-out supervisor re-auth config: set only when `pos.cash-out.require-supervisor` is
     *  true, otherwise null (no PIN prompt). Read fresh on every access. */
    val cashOutAuthConfig: CancelAuthConfig?
        get() = if (container.settingBoolOrNull("pos.cash-out.require-supervisor") == true)
            /**
             * The setting is read on every access, so a change applies to the next prompt.
             */
            cashOutAuth(true) else null

    /** App-wide supervisor-PIN attempt limiter for the gated dialogs. */
    val cashOutAuthLimiter: PinAttemptLimiter get() = container.cashOutAuthLimiter

    /** Demo employees for the auth screen's demo hint. */
    fun demoAuthRoster(): (suspend (Boolean) -> List<DemoRosterRow>)? = container.demoAuthRoster()

    /** Resolve an ACTIVE Supervisor from a typed PIN (repo read on IO), or null. */
    suspend fun resolveSupervisor(pin: String): Employee? {
        // A blank PIN returns null without reading the store.
        if (pin.isBlank()) return null
        val employee = withContext(Dispatchers.IO) { container.employeeStore.findByPin(pin) }
            ?: return null
        // A PIN holder who is not a supervisor, or is discontinued, resolves to null.
        return employee.takeIf { it.isSupervisor && !it.isDiscontinued }
    }

    /** The PIN holder, if it is the till's current cashier and still active; otherwise null. */
    suspend fun resolveCurrentCashier(pin: String): Employee? {
        if (pin.isBlank()) return null
        val employee = withContext(Dispatchers.IO) { container.employeeStore.findByPin(pin) }
            ?: return null
        // The match is against the till's cashier at the moment of the call.
        return employee.takeIf { it.employeeId == container.currentTill.cashierId && !it.isDiscontinued }
    }

    /** All cash movements recorded for the current till, read on IO. */
    suspend fun tillCashMovements(): List<CashMovement> = withContext(Dispatchers.IO) {
        container.cashMovementStore.forTill(container.currentTill.salesTillId)
    }

    /** Persist a captured cash-in / cash-out on [AppContainer.scope], then trigger the outbox
     *  drain. A zero/negative amount is dropped. */
    fun recordCashMovement(type: CashMovementType, capture: CashCapture) {
        // Zero or negative amounts are dropped without any message.
        if (capture.amount <= BigDecimal.ZERO) return
        val till = container.currentTill
        // The movement is built before the launch, so its time, date and cashier match the moment
        // of recording.
        val movement = CashMovement(
            cashMovementId = Uuid7.next(),
            salesTillId = till.salesTillId,
            type = type,
            directAmount = capture.amount,
            category = capture.category,
            title = capture.movementTitle,
            note = capture.note,
            attachments = capture.photoPaths.map { path ->
                CashMovementAttachment(attachmentId = Uuid7.next(), fileName = path.substringAfterLast('/'), localPath = path)
            },
            timestamp = OffsetDateTime.now(),
            date = LocalDate.now(),
            performedById = till.cashierId,
            performedByName = till.cashier,
        )
        container.scope.launch {
            // The drain is triggered only after the write returns. If the write throws, no drain
            // happens.
            withContext(Dispatchers.IO) { recordCashMovement(movement) }
            container.triggerDrain()
        }
    }

    fun consumePendingOpenAmount() = _state.update { it.copy(pendingOpenAmountProductId = null) }

    /** Adds an open / non-Goods product at a cashier-typed [amount] as its own line. */
    fun addOpenAmount(product: Product, amount: BigDecimal) {
        // Open-amount lines never merge, so every typed amount stays a separate line at quantity
        // 1.
        if (amount <= BigDecimal.ZERO) return
        _state.update {
            it.copy(
                cart = it.cart + CartLine(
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
                ),
                addedTick = it.addedTick + 1, addedName = product.name,
            )
        }
    }

    fun addToCart(product: Product) {
        _state.update {
            // Auto-merge into the first PLAIN cart line for this product (custom lines never merge).
            val plain = it.cart.firstOrNull { l -> l.productId == product.productId && l.isPlain }
            val next = if (plain != null) {
                it.cart.map { l -> if (l.lineId == plain.lineId) l.withQuantity(l.quantity + BigDecimal.ONE) else l }
            } else {
                it.cart + CartLine(
                    lineId = Uuid7.next(), productId = product.productId, name = product.name,
                    quantity = BigDecimal.ONE, unitPrice = product.selling,
                    code = product.code, description = product.name, productCategory = product.category, costPrice = product.buying,
                )
            }
            it.copy(cart = next, addedTick = it.addedTick + 1, addedName = product.name)
        }
    }

    /**
     * Append a checkout-configured line. The line id is minted once here, at cart-add.
     */
    fun addConfiguredLine(line: ConfiguredLine) {
        _state.update {
            // A configured line with no description gets an empty name.
            val name = line.description ?: ""
            it.copy(
                cart = it.cart + CartLine(
                    lineId = Uuid7.next(),
                    productId = line.productId,
                    name = name,
                    quantity = line.quantity,
                    unitPrice = line.unitPrice,
                    code = line.code,
                    description = line.description,
                    productCategory = line.productCategory,
                    costPrice = line.costPrice,
                    addOnItems = line.addOnItems,
                    varianceCodes = line.varianceCodes,
                    varianceIds = line.varianceIds,
                ),
                addedTick = it.addedTick + 1, addedName = name,
            )
        }
    }

    /** Drop one add-on from a line by index. */
    fun removeAddOn(lineId: UUID, index: Int) {
        _state.update {
            // An index outside the list removes nothing.
            it.changeAddOns(lineId) { items ->
                items.filterIndexed { i, _ -> i != index }
            }
        }
    }

    /** Undo add-on swipe: re-insert one add-on at its captured index. */
    fun restoreAddOn(lineId: UUID, entry: CartUndoEntry<AddOnItem>) {
        _state.update {
            it.changeAddOns(lineId) { items -> CartSwipeHelpers.restoreRemoved(items, entry) }
        }
    }

    fun removeLine(lineId: UUID) { _state.update { it.copy(cart = it.cart.filterNot { l -> l.lineId == lineId }) } }

    /** Undo line swipe: re-insert one line at its captured index. */
    fun restoreLines(entry: CartUndoEntry<CartLine>) {
        _state.update { it.copy(cart = CartSwipeHelpers.restoreRemoved(it.cart, entry)) }
    }

    /** Number of saved orders pending for the current store. */
    suspend fun savedQueueCount(): Int = withContext(Dispatchers.IO) {
        container.queueOrders.pending(container.currentTill.storeId).size
    }

    /** The current cart line, or null when it is not in the cart. */
    fun lineFor(lineId: UUID): CartLine? = _state.value.cart.firstOrNull { it.lineId == lineId }

    /**
     * Snapshot of the open line editor's quantity / discount / percent, layered onto the line
     * while the editor is open and applied when it commits.
     */
    private var choiceDraft: ChoiceDraft? = null

    /** One open editor's snapshot (qty / disc / pct). */
    private data class ChoiceDraft(
        val lineId: UUID, val quantity: BigDecimal, val discount: BigDecimal,
        val percent: BigDecimal?,
    )

    fun beginChoiceEdit(lineId: UUID, quantity: BigDecimal, discount: BigDecimal, percent: BigDecimal?) {
        choiceDraft = ChoiceDraft(lineId, quantity, discount, percent)
    }

    fun cancelChoiceEdit() { choiceDraft = null }

    /** The line as the open editor should render it: snapshot fields layered on the cart copy. */
    fun choiceLineFor(lineId: UUID): CartLine? {
        val base = lineFor(lineId) ?: return null
        // A draft for a different line is ignored, so the line renders exactly as it sits in the
        // cart.
        val draft = choiceDraft?.takeIf { it.lineId == lineId } ?: return base
        return base.withQuantity(draft.quantity).copy(
            discount = draft.discount,
            discountPercent = draft.percent,
        )
    }

    /**
     * Apply a "Done" from the checkout choice modal: rebuild the matching line in place (same
     * lineId) from [configured], keeping the open editor's discount snapshot. A line whose
     * product doesn't match [configured] is left unchanged.
     */
    fun replaceConfiguredLine(lineId: UUID, configured: ConfiguredLine) {
        // Only a draft opened for this same line supplies the discount. Otherwise the line keeps
        // its current discount and percent.
        val draft = choiceDraft?.takeIf { it.lineId == lineId }
        _state.update {
            it.copy(cart = it.cart.map { line ->
                if (line.lineId == lineId && line.productId == configured.productId) {
                    val disc = draft?.discount ?: line.discount
                    // The draft percent is taken even when it is null, because null means the
                    // editor holds a flat discount. Falling back with ?: would bring back the
                    // line's old percent.
                    val pct = if (draft != null) draft.percent else line.discountPercent
                    line.copy(
                        name = configured.description ?: line.name,
                        quantity = configured.quantity,
                        unitPrice = configured.unitPrice,
                        discount = editedLineDiscount(disc, pct, configured),
                        discountPercent = pct,
                        code = configured.code,
                        description = configured.description,
                        productCategory = configured.productCategory,
                        costPrice = configured.costPrice,
                        addOnItems = configured.addOnItems,
                        varianceCodes = configured.varianceCodes,
                        varianceIds = configured.varianceIds, // modifier-tag REPLACE (not append)
                    )
                } else line
            })
        }
        // The draft is dropped after the update whether or not any line matched, so a stale
        // snapshot never carries over to the next edit.
        choiceDraft = null
    }

    /** Edit a cart line's quantity (0 removes it) and its flat discount. */
    fun updateLine(lineId: UUID, quantity: BigDecimal, discount: BigDecimal, discountPercent: BigDecimal? = null) {
        _state.update {
            // A quantity of zero or less removes the line entirely, including its discount.
            val next = if (quantity <= BigDecimal.ZERO) {
                it.cart.filterNot { l -> l.lineId == lineId }
            } else {
                it.cart.map { l -> if (l.lineId == lineId) l.withQuantity(quantity).copy(discount = discount, discountPercent = discountPercent) else l }
            }
            it.copy(cart = next)
        }
    }

    /** Clears the running order and resets the takeaway toggle. */
    fun clearCart() { _state.update { it.copy(cart = emptyList(), takeaway = false) } }

    /** Sets the takeaway toggle. */
    fun setTakeaway(value: Boolean) { _state.update { it.copy(takeaway = value) } }

    /**
     * Starts a new order when the cart is empty: forgets the in-flight draft `ticketId` so the
     * next Save allocates a fresh one, and resets the takeaway toggle, the held-order marker and
     * the failure flag.
     */
    fun newOrder() {
        // When the cart still holds lines, nothing is reset, so an unfinished order keeps its
        // draft ticket id.
        if (_state.value.cart.isEmpty()) {
            activeTicketId = null
            _state.update { it.copy(takeaway = false, activeQueue = null, queueError = false) }
        }
    }

    /** Opens a SAVED order into the cart for editing. Lines are rebuilt via [cartLineFrom] with
     *  their saved edit metadata, and the order's call number becomes the active queue marker.
     *  No-op while another save/open is in flight; a failure sets the failure flag. */
    fun openOrder(ticket: Ticket, onOpened: () -> Unit) {
        // While a save or another open is in flight, this call is ignored and does not queue.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, queueError = false) }
        container.scope.launch {
            try {
                val full = withContext(Dispatchers.IO) { loadHeldTicket(ticket) }
                // Only a SAVED draft can be reopened for editing.
                if (full == null || full.status != TicketStatus.Saved) error("Check failed.")
                val meta = withContext(Dispatchers.IO) { loadLineMetadata(full) }
                // Adopting the opened ticket's id makes the next save upsert that ticket instead
                // of allocating a new one.
                activeTicketId = full.ticketId
                _state.update { it.copy(
                    cart = full.items.map { item ->
                        val saved = meta[item.lineItemId]
                        cartLineFrom(item).copy(
                            discountPercent = saved?.percent,
                            varianceIds = saved?.varianceIds ?: emptyList(),
                        )
                    },
                    activeQueue = full.callNo,
                    takeaway = (full.delivery == DeliveryOptions.PickUp),
                    busy = false,
                ) }
                // onOpened runs after the cart is published, so the caller already sees the
                // rebuilt order.
                onOpened()
            } catch (_: Exception) {
                _state.update { it.copy(busy = false, queueError = true) }
            }
        }
    }

    /** Save the in-flight order under its draft ticketId (reused across saves, so a second save
     *  updates the same Ticket). On success the cart clears and [onSaved] runs; print=true also
     *  prints the order chit. No-op while busy or on an empty cart. */
    fun saveOrder(print: Boolean, onSaved: () -> Unit) {
        // The state is read once here and passed to commitDraft, so the ticket holds the cart as
        // it was at the tap. Edits made while the write runs are not included.
        val current = _state.value
        // Because busy is set right after this check, a second tap during a save returns here
        // instead of starting a parallel write.
        if (current.busy || current.cart.isEmpty()) return
        _state.update { it.copy(busy = true, queueError = false) }
        // The id is allocated and stored before the write starts, and it is kept when the save
        // fails. A retry therefore upserts the same Ticket instead of creating a second one.
        val ticketId = activeTicketId ?: Uuid7.next()
        activeTicketId = ticketId
        val till = container.currentTill
        container.scope.launch {
            try {
                val commitTicket = withContext(Dispatchers.IO) { commitDraft(ticketId, till, current) }
                // clearActiveOrder also resets busy and drops the ticket id, so the next order
                // starts fresh. The chit is printed from the returned ticket because the cart is
                // already empty by then.
                clearActiveOrder()
                onSaved()
                if (print) container.printOrderChit(commitTicket)
            } catch (_: Exception) {
                // Keep the cart and flag the failure.
                _state.update { it.copy(busy = false, queueError = true) }
            }
        }
    }

    /**
     * Save the in-flight order, then hand over to checkout via [onReady] once its call number is
     * known. When an order is already held in the editor (activeQueue set) it goes straight to
     * [onReady] without saving again. No-op while busy or on an empty cart.
     */
    fun saveThenCheckout(onReady: () -> Unit) {
        val current = _state.value
        if (current.busy || current.cart.isEmpty()) return
        // An order that already has a call number has been committed, so this path goes to payment
        // without writing it again.
        if (current.activeQueue != null) { onReady(); return } // already held: straight to payment
        _state.update { it.copy(busy = true, queueError = false) }
        val ticketId = activeTicketId ?: Uuid7.next()
        activeTicketId = ticketId
        val till = container.currentTill
        container.scope.launch {
            try {
                val commitTicket = withContext(Dispatchers.IO) { commitDraft(ticketId, till, current) }
                // The cart stays in place for checkout. Only the call number from the saved ticket
                // and the cleared busy flag are published.
                _state.update { it.copy(activeQueue = commitTicket.callNo, busy = false) }
                onReady()
            } catch (_: Exception) {
                _state.update { it.copy(busy = false, queueError = true) }
            }
        }
    }

    /** Persist [snapshot]'s cart under [ticketId]; returns the saved ticket. */
    internal fun commitDraft(ticketId: UUID, till: SalesTill, snapshot: PosUiState): Ticket {
        val items = snapshot.cart.map { l ->
            lineItemFrom(l, ticketId, till).copy(isTakeaway = snapshot.takeaway)
        }
        // The call number is passed blank. Callers read it from the ticket that save returns.
        val ticket = container.queueOrders.save(
            Ticket(ticketId = ticketId, callNo = "", tillId = till.salesTillId, tillNo = till.no,
                cashierId = till.cashierId, cashier = till.cashier, status = TicketStatus.Saved,
                date = till.date, timestamp = OffsetDateTime.now(), items = items)
                .withCounterServiceMode(snapshot.takeaway),
            deviceNo = container.provisioningStore.credentials()?.deviceNo
                ?: error("Missing device"),
            storeId = till.storeId,
        )
        // Persist the editor-only line state (discount percent + varianceIds) keyed by line item.
        // `items` and `snapshot.cart` are index-aligned, so zip pairs them directly.
        container.lineEditMetadata.save(
            ticketId,
            items.zip(snapshot.cart).map { (item, line) ->
                item to LineEditMetadata(line.discountPercent, line.varianceIds)
            },
        )
        return ticket
    }

    fun refreshNextNumber() {
        container.scope.launch {
            val next = withContext(Dispatchers.IO) { fetchNextNumber() }
            _state.update { it.copy(nextQueue = next) }
        }
    }

    /** Ask the shell to open the cart sheet. */
    fun requestCartSheet() { _state.update { it.copy(cartSheetRequested = true) } }

    /** Consume the one-shot request flag after the shell opens the sheet. */
    fun consumeCartSheetRequest() { _state.update { it.copy(cartSheetRequested = false) } }

    /** Reset the in-flight order draft tracker and clear the cart, takeaway toggle, held-order
     *  marker and busy flag. */
    fun clearActiveOrder() {
        activeTicketId = null
        // Besides the cart, this clears busy, so the save path relies on it to re-enable input.
        _state.update { it.copy(cart = emptyList(), takeaway = false, activeQueue = null, busy = false) }
    }

    private fun lineItemFrom(line: CartLine, ticketId: UUID, till: SalesTill): LineItem = LineItem(
        lineItemId = line.lineId, ticketId = ticketId, salesTillId = till.salesTillId,
        productId = line.productId,
        quantity = line.quantity, unitPrice = line.unitPrice, costPrice = line.costPrice,
        description = line.description, code = line.code, productCategory = line.productCategory,
        discount = line.discount, status = TicketStatus.Saved,
        addOnItems = line.addOnItems, varianceCodes = line.varianceCodes,
        date = till.date, timestamp = OffsetDateTime.now(),
    )

    /**
     * A line item without a description gets an empty cart name.
     */
    private fun cartLineFrom(item: LineItem): CartLine = CartLine(
        lineId = item.lineItemId, productId = item.productId,
        name = item.description ?: "",
        quantity = item.quantity, unitPrice = item.unitPrice, discount = item.discount,
        code = item.code, description = item.description, productCategory = item.productCategory,
        costPrice = item.costPrice, addOnItems = item.addOnItems,
        varianceCodes = item.varianceCodes,
    )

    /** Re-reads the catalogue and till identity. */
    fun reload() = load()

    /** Folds a just-saved [product] into the catalogue state. */
    fun onProductSaved(product: Product) {
        _state.update { it.withProductSaved(product) }
    }

    /** Clears the one-shot quick-add navigation request once the screen has consumed it. */
    fun consumeQuickAdd() {
        _state.update { it.clearedQuickAdd() }
    }

    /**
     * Hands an unknown scanned [code] to the app-scope unknown-scan gate. A null answer records
     * the unknown scan on the state; any other answer is shown as the error message.
     */
    private fun unknownScan(code: String) {
        container.unknownScanGate.ask(code) { answer ->
            _state.update {
                if (answer == null) it.withUnknownScan(code)
                else it.copy(notice = answer)
            }
        }
    }

    /** Hardware-scan entry: routes a scanned code like [submitBarcode] without touching the
     *  barcode field; a code that matches no product goes to the unknown-scan gate. */
    fun onHardwareScan(code: String) {
        val c = code.trim(); if (c.isEmpty()) return
        // Unlike submitBarcode, a miss here is handed to the unknown-scan gate instead of showing
        // a note.
        val hit = _state.value.allProducts.resolveScanTerm(c) ?: run {
            unknownScan(c)
            return
        }
        when {
            // The barcode field is left as it is, because this scan never came from it.
            hit.hasOptions -> _state.update { it.copy(pendingOptionsProductId = hit.productId, notice = "") }
            hit.type == ProductType.OpenNonGoods -> _state.update { it.copy(pendingOpenAmountProductId = hit.productId, notice = "") }
            hit.hasSalesChannels -> _state.update { it.copy(pendingOptionsProductId = hit.productId, notice = "") }
            else -> addToCart(hit)
        }
    }

    /** Starts the hardware scanner service, feeding its scans into [onHardwareScan]. */
    fun startHardwareScanner() {
        container.scannerService.start(::onHardwareScan)
    }

    fun stopHardwareScanner() {
        container.scannerService.stop()
    }

    /** Points the container's hardware-scan sink at [onHardwareScan] while [active], else clears it. */
    fun setHardwareScanActive(active: Boolean) {
        // Passing null clears the sink, so hardware scans stop reaching this view model.
        container.hardwareScanSink = if (active) ::onHardwareScan else null
    }
}
