package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.designsystem.components.currencySymbolForCountry
import com.garnevel.core.fnbui.KitchenPrintFailure
import com.garnevel.core.fnbui.docketWaiterName
import com.garnevel.core.fnbui.walkInCallNo
import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PortionPreset
import com.garnevel.core.model.Product
import com.garnevel.core.model.TableSessionStatus
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.usable
import com.garnevel.core.provisioning.kitchenstock.StockWarning
import com.garnevel.core.provisioning.kitchenstock.WatchedStockRules
import com.garnevel.core.provisioning.kitchenstock.WatchedStockSnapshot
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.feature.kitchen.KitchenRouter
import com.garnevel.feature.printing.TableBillLabels
import com.garnevel.feature.waiter.WaiterFlavor
import com.garnevel.feature.waiter.di.WaiterContainer
import com.garnevel.feature.waiter.domain.Uuid7
import com.garnevel.feature.waiter.printing.BillPrintOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * State holder for one active table's order.
 *
 * It owns product selection, plates, the options sheet, line edits, watched
 * stock prompts, kitchen dispatch and recall, bill requests and table actions.
 */
class OrderViewModel(internal val container: WaiterContainer) {

    /** Set while a provisional takeaway is being started, so it starts once. */
    @Volatile
    private var activatingWalkIn = false

    internal val _state = MutableStateFlow(OrderUiState())

    /** Active-order UI state consumed by the platform order view. */
    val state: StateFlow<OrderUiState> = _state.asStateFlow()

    /** The shared kitchen-send failure feed. */
    val kitchenPrintFailure: MutableStateFlow<KitchenPrintFailure?> =
        container.kitchenPrintFailure

    /** Acknowledges the kitchen-send failure banner. */
    fun clearKitchenPrintFailure() = container.clearKitchenPrintFailure()

    /** The active waiter flavor. */
    val flavor: WaiterFlavor get() = container.config.flavor

    /**
     * Stays EMPTY_UUID until onAppear runs with a selected table, and lines built earlier carry
     * that id.
     */
    private var ticketId: UUID = EMPTY_UUID
    private var ticketNo: String = ""
    /**
     * Chooses insert or update for the ticket header. It turns false only after a header write
     * succeeds, so a failed first write is inserted again on retry.
     */
    private var isNewTicket: Boolean = true

    /** Branch kitchens used to route send-to-kitchen and recall dockets. */
    internal var kitchens: List<Kitchen> = emptyList()
    /** Ids already persisted on this ticket, so a line is created once and then
     *  updated. */
    internal val persistedLineIds = mutableSetOf<UUID>()
    /** Fired lines whose sent mark is not yet stored, so the next save writes them. */
    private val unstoredSentMarkIds = mutableSetOf<UUID>()

    /** Opens or resumes the selected session's ticket, then loads the table
     *  into the order screen. */
    fun onAppear() {
        val table = container.selectedTable ?: return
        val resumedSession = container.selectedSession
        // A resumed session keeps its ticket id, so the header and lines are updated rather than
        // inserted again. A fresh table gets a new id and its first write is an insert.
        ticketId = resumedSession?.ticketId ?: Uuid7.next()
        isNewTicket = resumedSession?.ticketId == null
        // A ticket number is drawn on every appear, resumed sessions included. buildTicket stamps
        // it on every header write.
        ticketNo = container.nextTicketNo()
        container.scope.launch {
            _state.update {
                it.copy(tableNo = table.no, status = resumedSession?.status ?: it.status)
            }
            // Loads the menu, the ticket's lines and the kitchens for this table.
            onAppear(table, resumedSession)
        }
    }

    /** Clears the one-shot `done` flag after the platform has consumed navigation. */
    fun onDoneHandled() {
        _state.update { it.copy(done = false) }
    }

    /** Expands or collapses the order list. */
    fun toggleOrderExpanded() {
        _state.update { it.copy(orderExpanded = !it.orderExpanded) }
    }

    /** Clears the "item added" notice if it still belongs to this line. */
    fun clearAddedItem(lineId: UUID) {
        _state.update { if (it.addedItem?.lineId == lineId) it.copy(addedItem = null) else it }
    }

    /** Switches the catalog category. */
    fun selectCategory(category: String) {
        _state.update { it.copy(selectedCategory = category) }
    }

    /** Selects the plate that the next added line is assigned to. */
    fun setActivePlate(plateNo: Int) {
        if (!flavor.usesPlates) return
        _state.update { it.copy(activePlateNo = plateNo) }
    }

    /** Adds the next consecutive plate with no upper limit and selects it. */
    fun addPlate() {
        if (!flavor.usesPlates) return
        _state.update { state ->
            val latestPlate = state.lines.mapNotNull { it.guestNo }.filter { it > 0 }.maxOrNull() ?: 0
            // Taking the max with the active plate means an empty new plate is not handed out
            // twice. With no lines and plate 4 active, the next plate is 5.
            state.copy(activePlateNo = maxOf(latestPlate, state.activePlateNo) + 1)
        }
    }

    /**
     * Handles one product tap. Products with options open the options sheet;
     * otherwise no usable portion or a single one adds the line directly, and
     * several show the portion picker.
     */
    fun onProductTapped(product: Product) {
        // Sorted by sortOrder and then by label, so the picker order and the single-preset check
        // are stable.
        val presets = product.portionPresets.usable()
            .sortedWith(compareBy<PortionPreset>({ it.sortOrder }, { it.label }))
        when {
            product.hasOptions -> openOptions(product, presets)
            presets.isEmpty() -> requestLine(product, NO_PORTION)
            presets.size == 1 -> requestLine(product, presets.first())
            else -> _state.update { it.copy(portionProduct = product, portionPresets = presets) }
        }
    }

    // region Product options — the shared ConfiguredLine / ProductOptionsAssembler.

    /** Opens the sheet and loads this product's variances and add-ons. */
    private fun openOptions(product: Product, presets: List<PortionPreset>) {
        _state.update {
            it.copy(
                optionsProduct = product, optionsLoading = true,
                optionsBasePrice = product.selling, varianceGroups = emptyList(),
                addOnGroups = emptyList(), optionsPortions = presets,
                optionsPortion = presets.singleOrNull(), // a lone portion is preselected.
                selectedVariance = emptyMap(), addOnQty = emptyMap(),
                optionsQuantity = BigDecimal.ONE, optionsError = "",
            )
        }
        container.scope.launch { loadOptions(product) }
    }

    /** Selects a variance in a group, or clears it if already selected. */
    fun selectVariance(groupId: UUID, productVarianceId: UUID) {
        _state.update {
            val selected = it.selectedVariance
            it.copy(
                selectedVariance = if (selected[groupId] == productVarianceId) selected - groupId else selected + (groupId to productVarianceId),
                optionsError = "",
            )
        }
    }

    /** Single-select add-ons replace the group; multi-select add-ons toggle one unit. */
    fun toggleAddOn(group: AddOnGroup, option: AddOnOptionView) {
        _state.update {
            val qty = it.addOnQty.toMutableMap()
            if (group.singleSelect) {
                // The on state is read before the group is reset, so tapping the selected option
                // turns the whole group off. The other options are set to zero rather than
                // removed.
                val on = (qty[option.addOnId] ?: BigDecimal.ZERO).signum() > 0
                group.options.forEach { other -> qty[other.addOnId] = BigDecimal.ZERO }
                if (!on) qty[option.addOnId] = BigDecimal.ONE
            } else {
                val on = (qty[option.addOnId] ?: BigDecimal.ZERO).signum() > 0
                qty[option.addOnId] = if (on) BigDecimal.ZERO else BigDecimal.ONE
            }
            it.copy(addOnQty = qty, optionsError = "")
        }
    }

    /** Increments a quantity add-on within its maximum allowance. */
    fun incrementAddOn(option: AddOnOptionView) {
        _state.update {
            val current = it.addOnQty[option.addOnId] ?: BigDecimal.ZERO
            // BigDecimal comparison ignores scale here, so 2 and 2.0 count as equal to the
            // allowance.
            if (current < option.maxAllowed) {
                it.copy(addOnQty = it.addOnQty + (option.addOnId to current.add(BigDecimal.ONE)))
            } else it
        }
    }

    /** Decrements a quantity add-on, never below zero. */
    fun decrementAddOn(option: AddOnOptionView) {
        _state.update {
            val current = it.addOnQty[option.addOnId] ?: BigDecimal.ZERO
            // Anything at or below one goes to zero, so fractional quantities such as 0.5 also end
            // at zero instead of going negative.
            val next = if (current <= BigDecimal.ONE) BigDecimal.ZERO else current.subtract(BigDecimal.ONE)
            it.copy(addOnQty = it.addOnQty + (option.addOnId to next))
        }
    }

    /** Selects an options portion, or clears it when the same one is tapped again. */
    fun selectOptionsPortion(preset: PortionPreset) {
        _state.update {
            // Portions are matched by label, not by instance, so an equal preset also toggles off.
            it.copy(optionsPortion = if (it.optionsPortion?.label == preset.label) null else preset, optionsError = "")
        }
    }

    /** Increments the options flow quantity. */
    fun incrementOptionsQuantity() {
        _state.update { it.copy(optionsQuantity = it.optionsQuantity.add(BigDecimal.ONE)) }
    }

    /** Decrements the options flow quantity, never below one. */
    fun decrementOptionsQuantity() {
        _state.update {
            if (it.optionsQuantity > BigDecimal.ONE) it.copy(optionsQuantity = it.optionsQuantity.subtract(BigDecimal.ONE)) else it
        }
    }

    /** Dismisses the options sheet without appending a line. */
    fun dismissOptions() = _state.update {
        it.copy(optionsProduct = null, optionsLoading = false, varianceGroups = emptyList(), addOnGroups = emptyList(), optionsPortions = emptyList(), optionsPortion = null, selectedVariance = emptyMap(), addOnQty = emptyMap(), optionsQuantity = BigDecimal.ONE, optionsError = "")
    }

    /** Validates the options flow, builds a configured line, and appends it. */
    fun confirmOptions() {
        val current = _state.value
        val product = current.optionsProduct ?: return
        // While options load the groups are still empty, and validation would pass against
        // nothing.
        if (current.optionsLoading) return
        // A lone portion is preselected on open, so this only stops the confirm when several
        // portions exist and none is chosen.
        if (current.optionsPortions.size > 1 && current.optionsPortion == null) {
            _state.update { it.copy(optionsError = ERROR_CHOOSE_PORTION) }
            return
        }
        // validate returns a reason to show, or null when the choices are complete.
        ProductOptionsAssembler.validate(current.varianceGroups, current.addOnGroups, current.selectedVarianceIds, current.addOnQty)
            ?.let { reason -> _state.update { it.copy(optionsError = reason) }; return }
        val result = ProductOptionsAssembler.buildResult(current.varianceGroups, current.addOnGroups, current.selectedVarianceIds, current.addOnQty, current.optionsQuantity)
        val line = ProductOptionsAssembler.configure(product, current.optionsBasePrice, result)
        val portion = current.optionsPortion ?: NO_PORTION // no portion choice applies a neutral ×1.
        // If this add would push the line over its watched stock, ask before it
        // lands — the waiter may still add anyway.
        if (holdIfOver(overAdd(line.productId, line.quantity), HeldStockAction.Configured(product, line, portion))) return
        addConfiguredLine(product, line, portion)
    }

    // endregion

    /** The watched items' stock snapshot. */
    internal val watchedStock: StateFlow<WatchedStockSnapshot?>
        get() = container.watchedStock.snapshot

    /** Refreshes the watched stock snapshot. */
    suspend fun refreshWatchedStock() {
        container.watchedStock.refresh()
    }

    // region Watched stock.

    /** The warning for adding `quantity` of a product on top of the staged order, or null. */
    private fun overAdd(productId: UUID, quantity: BigDecimal): StockWarning? =
        WatchedStockRules.overAdd(
            snapshot = container.watchedStock.live(),
            lines = _state.value.lines.toStockLines(),
            productId = productId, quantity = quantity, nowMillis = container.watchedStock.now(),
        )

    /** Holds the action behind a stock prompt. `false` — there is no warning
     *  and the caller proceeds. */
    private fun holdIfOver(
        warning: StockWarning?,
        action: HeldStockAction,
    ): Boolean {
        // Returns true only when a prompt now holds the action. The caller must then stop and
        // leave the add to answerStockPrompt.
        if (warning == null) return false
        _state.update {
            // The portion picker closes while the prompt is shown.
            it.copy(stockPrompt = StockPrompt(warning, action), portionProduct = null, portionPresets = emptyList())
        }
        return true
    }

    /** Adds a line unless it first needs a stock prompt. */
    private fun requestLine(product: Product, preset: PortionPreset) {
        // A plain add is always one unit, so that is the quantity checked against watched stock.
        if (holdIfOver(overAdd(product.productId, BigDecimal.ONE), HeldStockAction.Line(product, preset))) return
        addLine(product, preset)
    }

    /** The prompt's answer: "add anyway" proceeds exactly as a non-watched
     *  add; "cancel" drops the held action. */
    fun answerStockPrompt(addAnyway: Boolean) {
        val prompt = _state.value.stockPrompt ?: return
        // The prompt is cleared before the action runs, so a repeated answer finds no prompt and
        // does nothing.
        _state.update { it.copy(stockPrompt = null) }
        if (!addAnyway) return
        when (val action = prompt.action) {
            is HeldStockAction.Line -> addLine(action.product, action.preset)
            is HeldStockAction.Configured -> addConfiguredLine(action.product, action.line, action.portion)
            is HeldStockAction.Edit -> applyLineEdit(action.lineId, action.draft, stockChecked = true)
        }
    }

    // endregion

    /** Appends a configured options line at its configured price. */
    private fun addConfiguredLine(product: Product, configured: ConfiguredLine, portion: PortionPreset) {
        val plateNo = _state.value.activePlateNo
        val line = LineItem(
            lineItemId = Uuid7.next(), ticketId = ticketId,
            salesTillId = container.waiterTill.salesTillId,
            productId = configured.productId, quantity = configured.quantity,
            unitPrice = configured.unitPrice, costPrice = configured.costPrice,
            description = configured.description ?: product.name,
            code = configured.code ?: product.code,
            productCategory = configured.productCategory,
            status = TicketStatus.New,
            kitchenType = KitchenRouter.kitchenTypeFor(product),
            guestNo = flavor.guestNoFor(plateNo),
            portionMultiplier = portion.multiplier,
            portionLabel = portion.label,
            addOnItems = configured.addOnItems,
            varianceCodes = configured.varianceCodes,
            isTakeaway = walkInStamp(container.selectedTable, container.selectedSession).isTakeaway,
            date = container.waiterTill.date, timestamp = OffsetDateTime.now(),
        )
        // The sheet closes only after the line is in state. Activation runs last, so the line
        // count it reads includes this line.
        _state.update { it.withAddedLine(line, flavor.usesPlates) }
        dismissOptions()
        activateWalkInIfNeeded()
    }

    /** The waiter picked a portion — add the line with it. */
    fun onPortionSelected(preset: PortionPreset) {
        val product = _state.value.portionProduct ?: return
        requestLine(product, preset)
    }

    /** The waiter backed out of the portion picker. */
    fun dismissPortion() =
        _state.update { it.copy(portionProduct = null, portionPresets = emptyList()) }

    /**
     * Resolves the product's price, then appends the line and closes the
     * portion picker.
     */
    private fun addLine(product: Product, preset: PortionPreset) {
        // The plate is read before the coroutine starts, so switching plates during the price
        // lookup does not move the line.
        val plateNo = _state.value.activePlateNo
        container.scope.launch {
            val price = resolvePrice(product)
            val line = LineItem(
                lineItemId = Uuid7.next(),
                ticketId = ticketId,
                salesTillId = container.waiterTill.salesTillId,
                productId = product.productId,
                quantity = BigDecimal.ONE,
                unitPrice = price,
                costPrice = product.buying,
                description = product.name,
                code = product.code,
                productCategory = product.category,
                status = TicketStatus.New,
                kitchenType = KitchenRouter.kitchenTypeFor(product),
                guestNo = flavor.guestNoFor(plateNo),
                portionMultiplier = preset.multiplier,
                portionLabel = preset.label,
                isTakeaway = walkInStamp(container.selectedTable, container.selectedSession).isTakeaway,
                date = container.waiterTill.date,
                timestamp = OffsetDateTime.now(),
            )
            _state.update {
                // The portion picker closes only after the price is resolved and the line is
                // added.
                it.withAddedLine(line, flavor.usesPlates).copy(portionProduct = null, portionPresets = emptyList())
            }
            activateWalkInIfNeeded()
        }
    }

    /** Tells the waiter that the provisional takeaway order has not started yet. */
    private fun notifyWalkInPending() {
        if (container.takeawayProvisional) {
            _state.update { it.copy(notice = NOTICE_WALKIN_NOT_STARTED) }
        }
    }

    /**
     * Starts a provisional takeaway order once it has lines. A failure lets the
     * next added line try again.
     */
    private fun activateWalkInIfNeeded() {
        // The flag is set before the coroutine launches, so a second add while the write is in
        // flight does not start a second activation.
        if (activatingWalkIn || !container.takeawayProvisional) return
        activatingWalkIn = true
        container.scope.launch {
            val result = activateWalkIn(
                provisional = container.takeawayProvisional,
                lineCount = _state.value.lines.size,
                table = container.selectedTable,
                seat = { seatWalkIn(this@OrderViewModel, it) },
            )
            // A null result and a failure both clear the flag so a later add can try again. Only
            // success keeps it set and ends the provisional state.
            when {
                result == null -> { activatingWalkIn = false }
                result.isFailure -> {
                    activatingWalkIn = false
                    _state.update { it.copy(notice = NOTICE_WALKIN_NOT_STARTED) }
                }
                else -> {
                    container.takeawayProvisional = false
                    _state.update {
                        it.copy(
                            tableNo = walkInCallNo(container.selectedTable, container.selectedSession).orEmpty(),
                        )
                    }
                }
            }
        }
    }

    /** Opens the edit panel for a line unless the order is busy. */
    fun openLineEditor(lineId: UUID) = _state.update { if (it.busy) it else it.copy(editLineId = lineId) }

    /** Leaves the edit panel without touching the draft. */
    fun dismissLineEditor() = _state.update { it.copy(editLineId = null) }

    /**
     * Applies the panel's draft to one line and closes the editor. A quantity
     * change is first checked against watched stock unless already confirmed.
     */
    fun applyLineEdit(lineId: UUID, draft: LineEdit.Draft, stockChecked: Boolean = false) {
        // Raising a watched line's quantity is an add for stock purposes —
        // the same "would exceed what was left" question, the same prompt.
        if (!stockChecked && holdIfOver(
                WatchedStockRules.overChange(
                    snapshot = container.watchedStock.live(),
                    lines = _state.value.lines.toStockLines(),
                    key = lineId.toString(),
                    newQuantity = LineEdit.clampQuantity(draft.quantity),
                    nowMillis = container.watchedStock.now(),
                ),
                HeldStockAction.Edit(lineId, draft),
            )) return
        // An edit confirmed from a stock prompt lands here too, and it also closes the editor.
        _state.update { it.copy(lines = LineEdit.apply(it.lines, lineId, draft), editLineId = null) }
    }

    /** Removes an editable line and closes the editor. */
    fun removeEditedLine(lineId: UUID) = _state.update {
        it.copy(
            lines = it.lines.filterNot { line -> line.lineItemId == lineId && LineEdit.canEdit(line) },
            editLineId = null,
        )
    }

    // region Kitchen dispatch.

    /**
     * Sends the unsent lines to the kitchen. Persists the ticket and its lines
     * first, then [KitchenRouter] buckets them by kitchen type against the
     * branch kitchens and each docket is dispatched. Only the lines of dockets
     * the kitchen accepted are marked fired, so the next tap retries the rest.
     */
    fun sendToKitchen() {
        if (!flavor.kitchenDispatch) return
        val session = container.selectedSession
        if (session == null) {
            notifyWalkInPending()
            return
        }
        val table = container.selectedTable ?: return
        val snapshot = _state.value
        if (snapshot.busy || !snapshot.hasUnsent) return
        // busy is set synchronously before the launch, so a double tap sends once. The editor
        // closes so no line changes mid-send.
        _state.update { it.copy(busy = true, notice = "", editLineId = null) }
        container.scope.launch {
            // Lines are read again inside the coroutine, so they include anything added between
            // the tap and the launch.
            val lines = _state.value.lines
            val ticket = buildTicket(lines)
            // The ticket and lines are persisted before any docket goes out. If this fails nothing
            // is routed or sent, and the unsent lines stay unsent.
            val persist = persistOrder(ticket, lines)
            if (persist.isFailure) {
                _state.update { it.copy(busy = false, notice = NOTICE_SAVE_FAILED) }
                return@launch
            }
            // Lines without a kitchen type fall back to a default kitchen type.
            val fallback = withContext(Dispatchers.IO) { fallbackType() }
            // Counter goods never reach the kitchen, so they keep no kitchen type.
            val counterLines = if (fallback == null) emptySet()
            else withContext(Dispatchers.IO) { counterGoodsIds(ticket) }
            val fallbackTicket = if (fallback == null) ticket else ticket.copy(
                items = ticket.items.map { line ->
                    if (line.kitchenType.isNullOrBlank() && line.productId !in counterLines)
                        line.copy(kitchenType = fallback) else line
                },
            )
            val routing = KitchenRouter.route(
                ticket = fallbackTicket,
                tableNumber = table.no,
                kitchenByType = { type -> kitchens.firstOrNull { it.kitchenType.equals(type, ignoreCase = true) } },
                now = OffsetDateTime.now(),
                newKitchenOrderId = { Uuid7.next() },
            )
            val attemptedOrderIds = routing.orders.map { it.kitchenOrderId }.toSet()
            // Filled with the dockets the kitchens accepted.
            val acceptedIds = mutableSetOf<UUID>()
            // Without a dispatch client nothing is accepted, so no line is marked fired and the
            // verdict reports that nothing was accepted; accepted dockets are printed as chits.
            withContext(Dispatchers.IO) { dispatchToKitchen(routing, acceptedIds) }
            // Both sets are compared. For example, 3 attempted and 3 accepted is Sent, 3 attempted
            // and 1 accepted is PartlySent, and 3 attempted and 0 accepted is NothingAccepted. No
            // attempts at all is NothingRouted.
            val verdict = KitchenSendResult.verdict(attemptedOrderIds, acceptedIds)
            // Only lines on accepted dockets come back as fired. Lines on rejected dockets stay
            // unsent and go out again on the next tap.
            val markables = KitchenSendResult.firedItems(routing.updatedItems, acceptedIds)
            val firedById = markables.associateBy { it.lineItemId }
            // The fired lines are written back with their sent marks.
            withContext(Dispatchers.IO) {
                val client = container.lineItemClient()
                    ?: run { unstoredSentMarkIds += firedById.keys; return@withContext }
                // These lines were just persisted above, so they are written as updates.
                for (line in firedById.values) {
                    if (client.upsert(line, false).isFailure) unstoredSentMarkIds += line.lineItemId
                }
            }
            // Replaces lines by id, so a line added while the send was running stays in the list
            // unchanged.
            val fired = _state.value.lines.map { firedById[it.lineItemId] ?: it }
            // A seated table becomes ordered with this ticket.
            if (session.status == TableSessionStatus.Seated) {
                val ordered = session.copy(status = TableSessionStatus.Ordered, ticketId = ticketId)
                withContext(Dispatchers.IO) {
                    container.tableSessionClient()?.update(session.tableSessionId, ordered)
                }
                // The local session becomes the ordered copy whatever the session write returned.
                container.selectedSession = ordered
            }
            withContext(Dispatchers.IO) { raiseTableUpdated(table) }
            _state.update {
                it.copy(
                    status = container.selectedSession?.status ?: it.status,
                    lines = fired,
                    busy = false,
                    notice = when (verdict) {
                        KitchenSendVerdict.Sent -> NOTICE_SENT_TO_KITCHEN
                        KitchenSendVerdict.PartlySent -> NOTICE_PARTLY_SENT
                        KitchenSendVerdict.NothingAccepted -> NOTICE_KITCHEN_UNREACHABLE
                        KitchenSendVerdict.NothingRouted -> NOTICE_NO_STATION
                    },
                )
            }
            // Every send moves stock out: re-read the watched figures.
            container.watchedStock.refresh()
        }
    }

    /** Writes the ticket header and its lines; a line is inserted once, then updated. */
    private suspend fun persistOrder(ticket: Ticket, lines: List<LineItem>): Result<Unit> =
        withContext(Dispatchers.IO) {
            val ticketClient = container.ticketWriteClient()
                ?: return@withContext Result.failure(IllegalStateException("Device is not provisioned."))
            // The header is written before any line. A header failure stops the whole save before
            // lines are touched.
            ticketClient.upsert(ticket, isNewTicket)
                .onFailure { return@withContext Result.failure(it) }
            isNewTicket = false
            val lineClient = container.lineItemClient()
                ?: return@withContext Result.failure(IllegalStateException("Device is not provisioned."))
            for (line in lines) {
                // A fired line that was already persisted is skipped. Its sent marks are written
                // by the send flow instead, unless that write did not go through.
                if (line.isSentToKitchen == true && line.lineItemId in persistedLineIds &&
                    line.lineItemId !in unstoredSentMarkIds
                ) {
                    continue // already fired and persisted.
                }
                // The first write of a line is an insert and later writes are updates. For
                // example, a line saved by a failed send is updated on the retry.
                val isInsert = line.lineItemId !in persistedLineIds
                lineClient.upsert(line, isInsert)
                    .onFailure { return@withContext Result.failure(it) }
                // An id is recorded only after its write succeeds. A failure partway leaves the
                // earlier lines recorded, so a retry updates them and inserts the rest.
                persistedLineIds += line.lineItemId
                unstoredSentMarkIds -= line.lineItemId
            }
            Result.success(Unit)
        }

    /** Builds the ticket header for the given lines. */
    private fun buildTicket(lines: List<LineItem>): Ticket {
        // The takeaway call number comes from the walk-in stamp.
        val walkIn = walkInStamp(container.selectedTable, container.selectedSession)
        return Ticket(
            ticketId = ticketId, no = ticketNo,
            callNo = walkIn.callNo,
            tillId = container.waiterTill.salesTillId, tillNo = container.waiterTill.no,
            cashierId = container.currentWaiter?.employeeId ?: EMPTY_UUID,
            cashier = container.currentWaiter?.name,
            status = TicketStatus.Saved,
            tableSessionId = container.selectedSession?.tableSessionId,
            date = container.waiterTill.date,
            timestamp = OffsetDateTime.now(),
            items = lines,
        )
    }

    // endregion

    // region Bill.

    /** Requests the check and prints the bill on this device. */
    fun sendBill(labels: TableBillLabels) {
        if (!flavor.offersBill(_state.value.isWalkIn)) return
        // The screen only finishes (done) when printing did not fail. NoPrinter still counts as
        // done, while Failed keeps the screen open so the waiter can tap again.
        commitCheckRequest { lines ->
            val outcome = printBill(lines, labels)
            val notice = when (outcome) {
                BillPrintOutcome.Printed -> NOTICE_BILL_PRINTED
                BillPrintOutcome.NoPrinter -> NOTICE_NO_PRINTER
                BillPrintOutcome.Failed -> NOTICE_PRINT_FAILED
            }
            notice to (outcome != BillPrintOutcome.Failed)
        }
    }

    /** Requests the check from the counter when this flavor does not print bills;
     *  unsent lines must reach the kitchen first. */
    fun requestBill() {
        // This is the counterpart of sendBill: flavors that print bills on the device return here.
        if (flavor.offersBill(_state.value.isWalkIn)) return
        if (!_state.value.hasUnsent) {
            commitCheckRequest { NOTICE_BILL_REQUESTED to true }
            return
        }
        // With unsent lines nothing is persisted or requested, and only the notice is shown.
        _state.update { it.copy(notice = NOTICE_SEND_BEFORE_BILL) }
    }

    /**
     * Persists the order, marks the session as check-requested, then runs
     * [after] with the saved lines for the notice and the `done` flag.
     */
    private fun commitCheckRequest(after: suspend (List<LineItem>) -> Pair<String, Boolean>) {
        val session = container.selectedSession
        if (session == null) {
            notifyWalkInPending()
            return
        }
        val table = container.selectedTable ?: return
        // Checks busy before setting it, so a second tap during a save is ignored.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, notice = "", editLineId = null) }
        container.scope.launch {
            val lines = _state.value.lines
            val persisted = persistOrder(buildTicket(lines), lines)
            if (persisted.isFailure) {
                _state.update { it.copy(busy = false, notice = NOTICE_SAVE_FAILED) }
                return@launch
            }
            val requested = session.copy(
                status = TableSessionStatus.CheckRequested,
                ticketId = session.ticketId ?: ticketId,
            )
            val linked = withContext(Dispatchers.IO) {
                container.tableSessionClient()?.update(session.tableSessionId, requested)
            }
            // A missing session client counts as a failed save, and the status is left unchanged.
            if (linked == null || linked.isFailure) {
                _state.update { it.copy(busy = false, notice = NOTICE_SAVE_FAILED) }
                return@launch
            }
            // The local session changes only after the session write succeeded.
            container.selectedSession = requested
            // [after] runs once the check request is saved, so a failed print still leaves the
            // session as CheckRequested.
            val (notice, done) = after(lines)
            withContext(Dispatchers.IO) { raiseTableUpdated(table) }
            _state.update {
                it.copy(status = TableSessionStatus.CheckRequested, busy = false, notice = notice, done = done)
            }
        }
    }

    /** Prints the bill for the given lines on this device's printer. */
    private suspend fun printBill(lines: List<LineItem>, labels: TableBillLabels): BillPrintOutcome =
        withContext(Dispatchers.IO) {
            val credentials = container.provisioningStore.credentials()
            // The store name falls back to the org name when blank or missing, and then to an
            // empty string.
            val storeName = credentials?.storeName?.takeIf { it.isNotBlank() } ?: credentials?.orgName ?: ""
            container.billPrinter.print(
                storeName,
                _state.value.tableNo,
                container.currentWaiter?.name,
                lines,
                currencySymbolForCountry(container.country.value),
                container.paperSize(),
                labels,
                callNo = walkInCallNo(container.selectedTable, container.selectedSession),
                usesPlates = flavor.usesPlates,
            )
        }

    // endregion

    // region Table actions — move / cancel.

    /**
     * Loads the store's tables for the Move picker, leaving out discontinued
     * tables and the currently selected one.
     */
    fun openMove() {
        val client = container.diningTableClient() ?: return
        container.scope.launch {
            // A null table list is treated as empty, so the picker opens with no targets.
            val tables = withContext(Dispatchers.IO) { openMoveAll(client) }
            _state.update {
                it.copy(
                    showMove = true,
                    moveTargets = (tables ?: emptyList()).filter { table ->
                        !table.isDiscontinued && table.diningTableId != container.selectedTable?.diningTableId
                    },
                )
            }
        }
    }

    /** Hides the move target picker. */
    fun dismissMove() = _state.update { it.copy(showMove = false) }

    /** Moves the selected session to another table. */
    fun confirmMove(target: DiningTable) {
        val session = container.selectedSession ?: return
        // busy is set before the launch. Both outcomes clear it, and success also hides the picker
        // and finishes the screen.
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val moved = session.copy(diningTableId = target.diningTableId)
            val saved = withContext(Dispatchers.IO) {
                container.tableSessionClient()?.update(session.tableSessionId, moved)
            }
            if (saved == null || saved.isFailure) {
                _state.update { it.copy(busy = false, notice = NOTICE_SAVE_FAILED) }
                return@launch
            }
            container.selectedSession = moved
            _state.update { it.copy(busy = false, showMove = false, done = true) }
        }
    }

    /**
     * Frees a seated table that has no lines yet. A table joined to another
     * must be freed from the counter.
     */
    fun cancelSeating() {
        val session = container.selectedSession ?: return
        val table = container.selectedTable ?: return
        // Only an idle table with no lines can be freed from here.
        if (_state.value.busy || _state.value.lines.isNotEmpty()) return
        // A session with a table group is never cancelled from this screen.
        if (session.tableGroupId != null) {
            _state.update { it.copy(notice = NOTICE_JOINED_TABLE) }
            return
        }
        _state.update { it.copy(busy = true, notice = "") }
        container.scope.launch {
            val freed = withContext(Dispatchers.IO) { container.tableSessionClient()?.update(session.tableSessionId, session.copy(status = TableSessionStatus.Available, timestamp = OffsetDateTime.now())) }
            if (freed == null || freed.isFailure) {
                _state.update { it.copy(busy = false, notice = NOTICE_SAVE_FAILED) }
                return@launch
            }
            withContext(Dispatchers.IO) { raiseTableUpdated(table) }
            _state.update { it.copy(busy = false, notice = NOTICE_TABLE_FREED, done = true) }
        }
    }

    // endregion

    // region Recall.

    /** Asks to recall a line from the kitchen. */
    fun openRecall(lineId: UUID) {
        if (!flavor.kitchenDispatch) return
        _state.update { it.copy(recallLineId = lineId) }
    }

    /** Closes the recall prompt. */
    fun dismissRecall() = _state.update { it.copy(recallLineId = null) }

    /**
     * Tells the kitchen to stop the line, then reopens it as unsent. The
     * reopened line is saved even when the kitchen could not be told.
     */
    fun confirmRecall() {
        val lineId = _state.value.recallLineId ?: return
        val line = _state.value.lines.firstOrNull { it.lineItemId == lineId } ?: return
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val told = tellKitchenToStop(line)
            // Clearing kitchenOrderId means the next send routes the line afresh, and a second
            // recall sends no cancellation for the old docket.
            val reopened = line.copy(isSentToKitchen = false, kitchenOrderId = null)
            val saved = withContext(Dispatchers.IO) {
                container.lineItemClient()?.upsert(reopened, false)
            }
            // A missing line client counts as not saved. The line then stays fired locally and the
            // prompt closes.
            if (saved != null && !saved.isFailure) {
                _state.update {
                    it.copy(
                        lines = it.lines.map { local -> if (local.lineItemId == lineId) reopened else local },
                        busy = false,
                        notice = if (told) NOTICE_RECALLED else NOTICE_RECALL_NOT_TOLD,
                        recallLineId = null,
                    )
                }
                return@launch
            }
            _state.update { it.copy(busy = false, notice = NOTICE_RECALL_NOT_SAVED, recallLineId = null) }
        }
    }

    /** Sends a cancellation docket for the line to its kitchen; `true` when accepted. */
    private suspend fun tellKitchenToStop(line: LineItem): Boolean {
        // Without a docket id, a non-blank kitchen type or a matching kitchen, no cancellation is
        // sent and the recall reports the kitchen as not told.
        if (line.kitchenOrderId == null) return false
        val kitchenType = line.kitchenType?.takeIf { it.isNotBlank() } ?: return false
        val kitchen = kitchens.firstOrNull { it.kitchenType.equals(kitchenType, ignoreCase = true) } ?: return false
        // The cancellation covers the line's full quantity.
        val cancellation = KitchenRouter.cancellationFor(
            buildTicket(_state.value.lines),
            line,
            line.quantity,
            kitchen.kitchenId,
            _state.value.tableNo,
            OffsetDateTime.now(),
            docketWaiterName(container.selectedSession, container.currentWaiter?.name),
            { Uuid7.next() },
        )
        return withContext(Dispatchers.IO) {
            val client = container.kitchenDispatchClient() ?: return@withContext false
            client.send(cancellation).isSuccess
        }
    }

    // endregion

    private companion object {
        const val ERROR_CHOOSE_PORTION = "Please choose a portion"
        const val NOTICE_BILL_PRINTED = "Bill printed"
        const val NOTICE_BILL_REQUESTED = "Bill requested - the counter has been told"
        const val NOTICE_JOINED_TABLE = "This table is joined to another - free it from the counter"
        const val NOTICE_KITCHEN_UNREACHABLE = "Saved, but the kitchen was not told - tap Send to kitchen again"
        const val NOTICE_NO_PRINTER = "Saved - no printer on this device"
        const val NOTICE_NO_STATION = "Saved, but no kitchen station matched these items - check kitchen setup"
        const val NOTICE_PARTLY_SENT = "Some items did not reach the kitchen - tap Send to kitchen again"
        const val NOTICE_PRINT_FAILED = "Saved - the printer did not respond, tap again to retry"
        const val NOTICE_RECALLED = "Item recalled - the kitchen has been told to stop"
        const val NOTICE_RECALL_NOT_SAVED = "Could not recall the item - check the connection and try again"
        const val NOTICE_RECALL_NOT_TOLD = "Item reopened, but the kitchen was not told - tell them directly"
        const val NOTICE_SAVE_FAILED = "Could not save the order - check the connection and try again"
        const val NOTICE_SEND_BEFORE_BILL = "Send the remaining items to the kitchen before requesting the bill"
        const val NOTICE_SENT_TO_KITCHEN = "Sent to kitchen"
        const val NOTICE_TABLE_FREED = "Table freed"
        const val NOTICE_WALKIN_NOT_STARTED = "Could not start the takeaway order - check the connection and add the item again"

        /** A neutral ×1 portion for products without usable portion presets. */
        val NO_PORTION = PortionPreset("", BigDecimal.ONE, true)
    }
}
