package com.garnevel.coffee.lite.ui.pos

import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.data.StoredParkedTicket
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Uuid7
import com.garnevel.core.model.categoryChips
import com.garnevel.core.model.isDeliveryFeeProduct
import com.garnevel.core.model.rescaled
import com.garnevel.core.posui.counter.CartSwipeHelpers
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.resolveScanTerm
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.editedLineDiscount
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Choosing this value turns category filtering off.
 */
const val ALL_CATEGORIES = "All"

/** A cart line with its add-ons rescaled to a new quantity. */
fun CartLine.withQuantity(newQuantity: BigDecimal): CartLine =
    copy(
        quantity = newQuantity,
        addOnItems = addOnItems.rescaled(quantity, newQuantity)
    )

/** Replaces the add-ons on the cart line [lineId] with the result of [change]. */
fun PosUiState.changeAddOns(
    lineId: UUID,
    change: (List<AddOnItem>) -> List<AddOnItem>
): PosUiState =
    copy(cart = cart.map { if (it.lineId == lineId) it.copy(addOnItems = change(it.addOnItems)) else it })

/** Inserts or replaces [p] and rebuilds the category chips from sellable products. */
fun PosUiState.withProductSaved(p: Product): PosUiState {
    val idx = allProducts.indexOfFirst { it.productId == p.productId }
    // An existing product keeps its list position, and a new one goes at the end.
    val next = if (idx >= 0) allProducts.toMutableList().also { it[idx] = p } else allProducts + p
    // Only sellable products supply chips, so a category whose products are all unsellable loses
    // its chip.
    val cats = categoryChips(next.filter { it.canSell }.map { it.category }, ALL_CATEGORIES)
    return copy(allProducts = next, categories = cats)
}

/** Records an unknown scan as the pending quick-add barcode and clears the notice. */
fun PosUiState.withUnknownScan(term: String): PosUiState =
    copy(pendingQuickAddBarcode = term, notice = "")

/** Clears the pending quick-add barcode. */
fun PosUiState.clearedQuickAdd(): PosUiState = copy(pendingQuickAddBarcode = null)

/**
 * Screen ViewModel: exposes [PosUiState] via a StateFlow. The counter cart lives in
 * [PosUiState].
 */
class PosViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state.asStateFlow()

    // Kitchen print dispatch failure, held on the container and read once here.
    val kitchenPrintFailure = container.kitchenPrintFailure

    // Tenant country and organization money settings, read from the container.
    val tenantCountry get() = container.country
    /**
     * These are getters, so each read sees the container's current value.
     */
    val moneySettings get() = container.moneySettings

    // App auto-update controller from the container.
    val updateController: UpdateController get() = container.updateController

    /**
     * Returns the name of a just-added line at most once per add (null otherwise).
     * Tick-guarded so a recompose doesn't double it.
     */
    fun consumeAddedFeedback(): String? = synchronized(this) {
        val s = _state.value
        // addedTick only ever grows. Comparing it with the last consumed tick returns each add
        // once, and the initial tick of 0 returns null. The synchronized block makes the read and
        // the advance one step.
        if (s.addedTick <= consumedAddedTick) null else {
            consumedAddedTick = s.addedTick
            s.addedName
        }
    }

    private var consumedAddedTick = 0

    /** User acknowledged the kitchen print failure dialog. */
    fun clearKitchenPrintFailure() = container.clearKitchenPrintFailure()

    // Draft of the cart line currently being edited in the Customize sheet: the line's
    // quantity and discount (the flat amount and the percent it came from) as of open.
    private var choiceDraft: ChoiceDraft? = null

    private data class ChoiceDraft(
        val lineId: UUID,
        val quantity: BigDecimal,
        val discount: BigDecimal,
        val percent: BigDecimal?,
    )

    init { load() }

    private fun load() {
        // Each load and reload launches its own coroutine on the container scope. Overlapping
        // loads each overwrite the catalog and ticket fields, so the last to finish wins.
        container.scope.launch {
            val products = withContext(Dispatchers.IO) {
                container.productStore.all()
                    // Delivery-fee products are left out of the counter catalog.
                    .filterNot { it.isDeliveryFeeProduct() }
            }
            val parked = withContext(Dispatchers.IO) {
                container.parkedTicketStore.all().mapNotNull { t ->
                    val cart = ParkedTicketCodec.decode(t.linesJson)
                    // A ticket whose lines decode to nothing is left out of the list but stays in
                    // the store. A total that does not parse shows as zero.
                    if (cart.isEmpty()) null
                    else SavedTicket(
                        id = t.id, name = t.name, cart = cart,
                        itemCount = t.itemCount.toInt(),
                        total = t.total.toBigDecimalOrNull() ?: BigDecimal.ZERO,
                        savedAt = t.savedAt,
                        cashier = ParkedTicketCodec.cashier(t.linesJson),
                        takeaway = ParkedTicketCodec.takeaway(t.linesJson),
                    )
                }
            }
            // Every saleable product's category becomes a chip under a leading "All".
            val categories = categoryChips(products.filter { it.canSell }.map { it.category }, "All")
            val till: SalesTill = container.currentTill
            // A null or blank cashier name shows as "Cashier".
            _state.update {
                it.copy(
                    loading = false,
                    allProducts = products,
                    savedTickets = parked,
                    categories = categories,
                    cashier = (till.cashier ?: "").ifBlank { "Cashier" },
                    tillNo = till.no,
                )
            }
        }
    }

    fun onBarcodeChange(value: String) {
        _state.update { it.copy(barcode = value, notice = "") }
    }

    /** Re-read the logged-in cashier/till from the shared [SalesTill]. */
    fun refreshTill() {
        val till: SalesTill = container.currentTill
        _state.update { it.copy(cashier = (till.cashier ?: "").ifBlank { "Cashier" }, tillNo = till.no) }
    }

    /** Select a category chip (or back to "All"). */
    fun selectCategory(category: String) {
        _state.update { it.copy(selectedCategory = category) }
    }

    /** Resolve the barcode/search term against every product, then add or stage a match.
     *  An unmatched term reports "No product found" when the visible list is empty. */
    fun submitBarcode() {
        // Surrounding whitespace is trimmed, and a blank term does nothing.
        val term = _state.value.barcode.trim()
        if (term.isEmpty()) return
        val match = _state.value.allProducts.resolveScanTerm(term)
        // Options take precedence over open-amount, and both stage a dialog instead of adding. An
        // unmatched term with results still visible changes nothing, and the text stays as a
        // filter.
        when {
            match?.hasOptions == true -> _state.update {
                it.copy(barcode = "", pendingOptionsProductId = match.productId, notice = "")
            }
            match?.type == ProductType.OpenNonGoods -> _state.update {
                it.copy(barcode = "", pendingOpenAmountProductId = match.productId, notice = "")
            }
            match != null -> {
                // The add and the clearing of the barcode field are two separate updates, so two
                // states are emitted.
                addToCart(match)
                _state.update { it.copy(barcode = "", notice = "") }
            }
            // No match: only report it when the filtered list is empty as well.
            _state.value.visibleProducts.isEmpty() ->
                _state.update { it.copy(notice = "No product found for \"$term\".") }
        }
    }

    /** The options modal asked for this once; clear it so a reopen doesn't re-trigger. */
    fun consumePendingOptions() = _state.update { it.copy(pendingOptionsProductId = null) }

    /** The open-amount dialog asked for this once; clear it. */
    fun consumePendingOpenAmount() = _state.update { it.copy(pendingOpenAmountProductId = null) }

    /** Add an open-amount (Open Non Goods) product at the typed [amount] as a charge-only
     *  line with quantity 1. */
    fun addOpenAmount(product: Product, amount: BigDecimal) {
        // A zero or negative amount is ignored without a message.
        if (amount <= BigDecimal.ZERO) return
        // An open-amount line is always quantity 1 and charge-only. It is never merged, so each
        // entry is its own line.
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
                addedTick = it.addedTick + 1,
                addedName = product.name,
            )
        }
    }

    /**
     * Add [product] to the cart, merging into an existing plain line for the same
     * product; otherwise append a new line. Bumps the add tick for the "added" feedback.
     */
    fun addToCart(product: Product) {
        _state.update {
            // Only a plain line for the same product takes the extra unit. Configured and
            // charge-only lines always stay separate.
            val existing = it.cart.firstOrNull { line -> line.productId == product.productId && line.isPlain }
            val updated = if (existing != null) {
                it.cart.map { line ->
                    if (line.lineId == existing.lineId) line.withQuantity(line.quantity + BigDecimal.ONE) else line
                }
            } else {
                it.cart + CartLine(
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
            // The tick bumps on a merge as well, so every add shows the feedback again.
            it.copy(cart = updated, addedTick = it.addedTick + 1, addedName = product.name)
        }
    }

    /**
     * Append a configured line from the option-choices modal as its OWN line (never merged
     * into a plain line), carrying its add-ons and variance. Bumps the add tick for the
     * quick-add feedback.
     */
    fun addConfiguredLine(line: ConfiguredLine) {
        // Each configured add appends a new line, even when an identical configuration is already
        // in the cart.
        _state.update {
            it.copy(
                cart = it.cart + CartLine(
                    lineId = Uuid7.next(),
                    productId = line.productId,
                    name = line.description ?: "",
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
                addedTick = it.addedTick + 1,
                addedName = line.description ?: "",
            )
        }
    }

    /** Remove one add-on pick from a line. */
    fun removeAddOn(lineId: UUID, index: Int) =
        _state.update { it.changeAddOns(lineId) { items -> items.filterIndexed { i, _ -> i != index } } }

    /** Undo an add-on removal by restoring it at the recorded index. */
    fun restoreAddOn(lineId: UUID, entry: CartUndoEntry<AddOnItem>) =
        _state.update { it.changeAddOns(lineId) { items -> CartSwipeHelpers.restoreRemoved(items, entry) } }

    /** Swipe-remove a line (no confirm). */
    fun removeLine(lineId: UUID) =
        _state.update { it.copy(cart = it.cart.filterNot { c -> c.lineId == lineId }) }

    /** Undo a swipe-removal: restore the removed lines. */
    fun restoreLines(entry: CartUndoEntry<CartLine>) =
        _state.update { it.copy(cart = CartSwipeHelpers.restoreRemoved(it.cart, entry)) }

    /** The current line for [lineId], or null if it was removed. */
    fun lineFor(lineId: UUID): CartLine? = _state.value.cart.firstOrNull { it.lineId == lineId }

    /** Seed the modal draft with the line's quantity + charged discount (the flat amount
     *  and the percent they came from) as of open. */
    fun beginChoiceEdit(lineId: UUID, quantity: BigDecimal, discount: BigDecimal, percent: BigDecimal?) {
        // Only one draft is held, so opening another line replaces it.
        choiceDraft = ChoiceDraft(lineId, quantity, discount, percent)
    }

    /** Drop the in-flight draft without touching the line. */
    fun cancelChoiceEdit() { choiceDraft = null }

    /** [lineFor] overlaid with the in-flight draft (quantity + discount), so every
     *  derived figure in the modal tracks a pending edit before Save commits. */
    fun choiceLineFor(lineId: UUID): CartLine? {
        val line = lineFor(lineId) ?: return null
        // A draft opened for another line is ignored, and this line is returned as stored.
        val draft = choiceDraft?.takeIf { it.lineId == lineId } ?: return line
        return line.withQuantity(draft.quantity).copy(discount = draft.discount, discountPercent = draft.percent)
    }

    /** SAVE from the option-choices modal: rebind configuration, quantity, price and cost
     *  while keeping the line's identity. The discount is recomputed by [editedLineDiscount]
     *  from the draft's (or the line's own) discount and percent. */
    fun replaceConfiguredLine(lineId: UUID, configured: ConfiguredLine) {
        val draft = choiceDraft?.takeIf { it.lineId == lineId }
        _state.update { s ->
            s.copy(cart = s.cart.map { line ->
                if (line.lineId == lineId && line.productId == configured.productId) {
                    val effectiveDiscount = draft?.discount ?: line.discount
                    // A draft's percent wins even when it is null, which clears a percent the line
                    // had. That is why this uses `if` and not `?:`.
                    val percent = if (draft != null) draft.percent else line.discountPercent
                    line.copy(
                        name = configured.description ?: line.name,
                        quantity = configured.quantity,
                        unitPrice = configured.unitPrice,
                        discount = editedLineDiscount(effectiveDiscount, percent, configured),
                        discountPercent = percent,
                        code = configured.code,
                        description = configured.description,
                        productCategory = configured.productCategory,
                        costPrice = configured.costPrice,
                        addOnItems = configured.addOnItems,
                        varianceCodes = configured.varianceCodes,
                        varianceIds = configured.varianceIds,
                    )
                } else line
            })
        }
        // The draft is dropped even when no line matched, so a stale draft cannot leak into the
        // next edit.
        choiceDraft = null
    }

    /** Commit a line's edited quantity + discount. A quantity at or below zero removes the line. */
    fun updateLine(lineId: UUID, quantity: BigDecimal, discount: BigDecimal, discountPercent: BigDecimal? = null) {
        _state.update { s ->
            val newList = if (quantity <= BigDecimal.ZERO) {
                // A quantity at or below zero removes the line. An unknown lineId leaves the cart
                // unchanged.
                s.cart.filterNot { it.lineId == lineId }
            } else {
                s.cart.map { line ->
                    if (line.lineId == lineId) {
                        // Callers that omit discountPercent clear any percent the line had.
                        line.withQuantity(quantity).copy(discount = discount, discountPercent = discountPercent)
                    } else {
                        line
                    }
                }
            }
            s.copy(cart = newList)
        }
    }

    /** Clear the entire cart (trash button — no confirm). The takeaway toggle is a
     *  per-ticket choice, reset with it. */
    fun clearCart() = _state.update { it.copy(cart = emptyList(), takeaway = false) }

    /** Set the takeaway-vs-dine-in toggle for the current ticket. */
    fun setTakeaway(value: Boolean) = _state.update { it.copy(takeaway = value) }

    /** Park the cart as a numbered saved ticket ("Ticket N").
     *  [onSaved] fires only after the ticket was stored. */
    fun saveCurrentTicket(onSaved: () -> Unit = {}) {
        val s = _state.value
        // The savingTicket flag stops a double tap from storing two tickets. The snapshot `s` is
        // taken before the flag is set, so the ticket is built from the cart as it was at the tap.
        if (s.cart.isEmpty() || s.savingTicket) return
        _state.update { it.copy(savingTicket = true) }

        // The next number is one above the highest among the saved tickets
        // (names without a number count as 0).
        val now = System.currentTimeMillis()
        // Ticket numbers are one above the highest "Ticket N" among the saved tickets. Names
        // without a number count as 0. For example, "Ticket 2", "Ticket 7" and "Lunch" give 8, and
        // no saved tickets give 1. Freed numbers are reused only when they sit above the rest.
        val next = (s.savedTickets.maxOfOrNull { it.name.removePrefix("Ticket ").toIntOrNull() ?: 0 } ?: 0) + 1
        val ticket = SavedTicket(
            id = Uuid7.next().toString(), name = "Ticket $next", cart = s.cart,
            itemCount = s.itemCount, total = s.total, savedAt = now,
            cashier = s.cashier, takeaway = s.takeaway,
        )
        // The ticket is built before launching, so cart edits made during the store write are not
        // included in it.
        container.scope.launch {
            val persisted = withContext(Dispatchers.IO) {
                container.parkedTicketStore.upsert(
                    StoredParkedTicket(
                        id = ticket.id, name = ticket.name,
                        linesJson = ParkedTicketCodec.encode(ticket.cart, ticket.cashier, ticket.takeaway),
                        itemCount = ticket.itemCount.toLong(),
                        total = ticket.total.toPlainString(),
                        savedAt = now,
                    ),
                )
            }
            _state.update {
                // Whether or not the store write succeeded, savingTicket is cleared. After a
                // failed write the cart is left intact, so the cashier can try again.
                if (persisted) it.withTicketSaved(ticket).copy(savingTicket = false)
                else it.copy(savingTicket = false)
            }
            // onSaved runs only after the state shows the stored ticket.
            if (persisted) onSaved()
        }
    }

    /** Activate a saved ticket once it has been deleted from the store. */
    fun activateSavedTicket(id: String, onActivated: () -> Unit = {}) {
        container.scope.launch {
            // The store delete comes first. If it fails, the ticket stays listed and onActivated
            // is not called.
            val removed = withContext(Dispatchers.IO) { container.parkedTicketStore.delete(id) }
            if (removed) {
                _state.update { it.withTicketActivated(id) }
                // onActivated runs after the ticket's cart is in the state.
                onActivated()
            }
        }
    }

    /** Cancel a saved ticket (trash): delete it from the store, then drop it from the state. */
    fun cancelSavedTicket(id: String) {
        container.scope.launch {
            val removed = withContext(Dispatchers.IO) { container.parkedTicketStore.delete(id) }
            // A ticket leaves the state only after the store confirms the delete.
            if (removed) {
                _state.update { it.withTicketCancelled(id) }
            }
        }
    }

    /** Re-load products and saved tickets. */
    fun reload() = load()

    /** Merge a freshly saved product into the live state. */
    fun onProductSaved(product: Product) {
        _state.update { it.withProductSaved(product) }
    }

    /** Acknowledge the pending quick-add state. */
    fun consumeQuickAdd() = _state.update { it.clearedQuickAdd() }

    // ── Hardware scanner (USB / keyboard-wedge barcode guns) ───────────────────

    /** Resolve [code] against the live catalog: a configurable product opens options,
     *  open-amount opens the dialog, any other match is added to the cart. An unknown
     *  code goes through [unknownScan]. */
    fun onHardwareScan(code: String) {
        val term = code.trim()
        if (term.isEmpty()) return
        val match = _state.value.allProducts.resolveScanTerm(term)
        when {
            match?.hasOptions == true ->
                _state.update { it.copy(pendingOptionsProductId = match.productId, notice = "") }
            // The null check comes before the type check, so `match.type` below is reached only
            // with a match. Hardware scans never touch the typed barcode text.
            match == null -> unknownScan(term)
            match.type == ProductType.OpenNonGoods ->
                _state.update { it.copy(pendingOpenAmountProductId = match.productId, notice = "") }
            else -> addToCart(match)
        }
    }

    /** Open the shared scanner and route its scans to [onHardwareScan]. */
    fun startHardwareScanner() {
        container.scannerService.start(::onHardwareScan)
    }

    /** Stop the shared scanner. */
    fun stopHardwareScanner() {
        container.scannerService.stop()
    }

    /** Route hardware scans to [onHardwareScan] while [active]; clear the sink otherwise. */
    fun setHardwareScanActive(active: Boolean) {
        // A null sink stops routing hardware scans to this screen.
        container.hardwareScanSink = if (active) ::onHardwareScan else null
    }

    /** Route an unresolved code through the shared gate: with no answer the state takes
     *  the unknown scan; an answer is shown as the message. */
    private fun unknownScan(term: String) {
        // The gate answers later through this callback, so the update applies to whatever the
        // state is by then.
        container.unknownScanGate.ask(term) { msg ->
            _state.update { s ->
                if (msg == null) s.withUnknownScan(term)
                else s.copy(notice = msg)
            }
        }
    }
}
