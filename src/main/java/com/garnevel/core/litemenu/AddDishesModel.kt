package com.garnevel.core.litemenu

import com.garnevel.core.model.Product
import java.math.BigDecimal
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The Add-dishes flow's behaviour: type, read, review.
 * Screen sets call these and show [state]. */
class AddDishesModel(private val host: LiteMenuHost) {
    internal val repo = DishRepository(host)

    companion object {
        /** A restaurant owner PIN is six digits. */
        const val OWNER_PIN_LENGTH: Int = 6

        /** The usable digits of what was typed: digits only, at
         * most six. */
        fun cleanPin(input: String): String =
            input.filter { it in '0'..'9' }.take(OWNER_PIN_LENGTH)
    }

    data class UiState(
        val way: AddWay = AddWay.Type,
        // Typed item
        val name: String = "",
        val price: String = "",
        val category: String = "",
        val knownCategories: List<String> = emptyList(),
        val typeError: DishFormError? = null,
        val saveError: DishSaveError? = null,
        val saving: Boolean = false,
        val added: List<Pair<String, BigDecimal>> = emptyList(),
        // Photo
        val photo: PhotoStep = PhotoStep.Ready(null, loadingOffer = false),

        val scanPhase: com.garnevel.core.designsystem.components.MenuScanPhase =
            com.garnevel.core.designsystem.components.MenuScanPhase.Idle,

        // Stuck-credit top-up
        val topUpBusy: Boolean = false,
        val topUpAsk: BigDecimal? = null,
        val topUpError: TopUpLinkResult? = null,
        val openUrl: String? = null,
        // Shared
        val needPriceCount: Int = 0,
        val notOnline: Int = 0,
        val closed: Boolean = false,
    )

    internal val _state = MutableStateFlow(
        UiState(knownCategories = DishForm.knownCategories(host.catalog.value.map { it.category })),
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Each read of this property builds a new LiteMenuApi from the current connection, and gives
     * null when there is none.
     */
    private val api: LiteMenuApi?
        get() = host.connection()?.let { LiteMenuApi(it) }

    /**
     * Put a newly added product online. A failure other than
     * "Restricted" is counted in [UiState.notOnline].
     */
    internal suspend fun listOnline(p: Product) {
        // The product already exists at this point; a failed listing is only counted, and a
        // "Restricted" refusal is not counted at all.
        repo.setOnline(p.productId, true).onFailure { e ->
            if ((e as? LiteMenuHttpException)?.reason != "Restricted") {
                _state.update { it.copy(notOnline = it.notOnline + 1) }
            }
        }
    }

    /**
     * Switch the way dishes are added. Coming to a photo page that
     * is ready loads the credit offer.
     */
    fun selectWay(way: AddWay) {
        _state.update { it.copy(way = way, saveError = null) }
        if (way == AddWay.Photo && _state.value.photo is PhotoStep.Ready) loadOffer()
    }

    // --- Type page ---

    fun onName(v: String) = _state.update { it.copy(name = v, typeError = null, saveError = null) }
    fun onPrice(v: String) = _state.update { it.copy(price = v, typeError = null, saveError = null) }
    fun onCategory(v: String) = _state.update {
        // Choosing the selected category again (in any letter case) clears it, so the chip works
        // as a toggle.
        it.copy(category = if (it.category.equals(v, ignoreCase = true)) "" else v)
    }

    /**
     * "Done" doubles as "save what is on the form". If the form
     * still has any information, we add it before leaving, so a
     * dish is never lost to a trip out.
     */
    fun done(onDone: () -> Unit) {
        val s = _state.value
        // saving is set before any coroutine starts, so a second tap during a save is ignored
        // here.
        if (s.saving) return
        // A category on its own does not count as information; it stays behind and nothing is
        // saved.
        if (s.way == AddWay.Type && (s.name.isNotBlank() || s.price.isNotBlank())) {
            addTyped(closeAfter = true)
        } else {
            onDone()
        }
    }

    /** The screen has taken the close signal; do not repeat it on
     * the next recomposition. */
    fun consumeClosed() = _state.update { it.copy(closed = false) }

    /**
     * Add the item, then clear the form for the next one.
     *
     * The list and the category list update only once the server
     * has accepted the item.
     */
    fun addTyped(closeAfter: Boolean = false) {
        val s = _state.value
        if (s.saving) return
        DishForm.validate(s.name, s.price)?.let { err ->
            _state.update { it.copy(typeError = err) }
            return
        }
        val price = DishForm.parsePrice(s.price) ?: return
        _state.update { it.copy(saving = true, saveError = null) }
        host.scope.launch {
            // Uses the form as it was when the tap happened, not any later edits.
            repo.create(s.name, "", s.category, price).fold(
                onSuccess = { product ->
                    listOnline(product)
                    _state.update { cur ->
                        cur.copy(
                            name = "", price = "",
                            knownCategories = DishForm.knownCategories(
                                cur.knownCategories + product.category),
                            saving = false,
                            added = cur.added + (product.name to product.selling),
                            closed = closeAfter,
                        )
                    }
                },
                onFailure = { _state.update { cur -> cur.copy(saveError = repo.error(it), saving = false) } },
            )
        }
    }

    /** Figure the price-list allowance out. */
    fun loadOffer() {
        // A single local copy means the null check and the later use refer to the same instance.
        val api = api
        if (api == null) {
            _state.update {

                // Without a connection, no offer can be fetched, so the page shows Ready with no
                // offer and no loading state.
                it.copy(photo = PhotoStep.Ready(null, loadingOffer = false))
            }
            return
        }
        _state.update { it.copy(photo = PhotoStep.Ready(null, loadingOffer = true)) }
        host.scope.launch { fetchOffer(api) }
    }

    /**
     * The bar while a price list is read. It advances every 250 ms
     * until [finishRead] or [cancelRead] stops it.
     */
    private fun startScanTicker(photoBytes: ByteArray?) {
        // Cancelling the earlier ticker stops two loops from advancing the same bar at twice the
        // speed.
        scanTickerJob?.cancel()
        val start = com.garnevel.core.designsystem.components.MenuScanProgressRules.start(photoBytes)
        _state.update { it.copy(photo = PhotoStep.Reading, saveError = null, scanPhase = start) }
        scanTickerJob = host.scope.launch {
            while (isActive) {

                delay(250)
                // Always read the current value and only advance
                // from scanning, so a step the read job has just set
                // is not overwritten.
                _state.update { cur ->
                    val next = if (cur.scanPhase is com.garnevel.core.designsystem.components.MenuScanPhase.Scanning)
                        cur.scanPhase.let {
                            // The step matches the delay above, so the bar advances by the time
                            // that actually passed.
                            com.garnevel.core.designsystem.components.MenuScanProgressRules.advance(it, 250)
                        } else cur.scanPhase
                    cur.copy(
                        scanPhase = next,
                    )
                }
            }
        }
    }

    /** Stop an active bar and finish the flow's page in one
     * state, so the settled state never shows both. */
    internal fun finishRead(
        step: PhotoStep,
        scanPhase: com.garnevel.core.designsystem.components.MenuScanPhase,
    ) {
        // Once the page is settled the ticker has no more work, and cancelling it stops the loop
        // for good.
        scanTickerJob?.cancel()
        scanTickerJob = null
        // Clearing readJob means a later cancelRead does not cancel a job that has already
        // finished.
        readJob = null
        _state.update { it.copy(photo = step, scanPhase = scanPhase) }
    }

    private var scanTickerJob: kotlinx.coroutines.Job? = null

    /**
     * Ask the server to read the photo. The rows already on the
     * review page are carried into the new review.
     */
    fun read(photo: ByteArray, mime: String) {
        val api = api
        if (api == null) {
            val setup = com.garnevel.core.designsystem.components.MenuScanErrorKind.NotSetUp
            _state.update {
                it.copy(
                    photo = PhotoStep.Failed(offline = false, reason = "NotSetUp"),
                    scanPhase =
                        com.garnevel.core.designsystem.components.MenuScanProgressRules.fail(setup),
                )
            }
            return
        }
        // Take the rows before startScanTicker sets the page to Reading. After that, reviewRows()
        // returns an empty list and the earlier rows would be lost.
        val carried = reviewRows()
        // cancelRead uses this list to go back to the earlier review.
        keptBeforeRead = carried
        // A read still running could finish after this one and overwrite its page, so it is
        // cancelled first.
        readJob?.cancel()

        startScanTicker(photo)
        readJob = host.scope.launch {
            // Items shops send the photo through readItems with a fixed file name; all other shops
            // use readMenu.
            val result = if (host.kind == LiteMenuKind.Items)
                api.readItems(photo, fileName = "list.jpg", mime = mime)
            else api.readMenu(photo, mime)
            when (result) {
                is MenuReadResult.Read -> {
                    // Later reads must not reuse keys, because editRow finds a row by key. The
                    // next read's starting value rises by the number of rows made here; three rows
                    // take it from 0 to 3.
                    val incoming = AddPlan.rowsOf(result.dishes, nextKey).also { nextKey += it.size }
                    // Carried rows come first and new rows follow. If both are empty, the page
                    // shows NothingRead rather than an empty review.
                    val merged = carried + incoming
                    if (merged.isEmpty()) finishRead(
                        PhotoStep.Failed(offline = false, reason = "NothingRead"),
                        com.garnevel.core.designsystem.components.MenuScanProgressRules.fail(
                            com.garnevel.core.designsystem.components.MenuScanErrorKind.NothingRead))
                    else finishRead(PhotoStep.Review(merged, result.credit),
                        com.garnevel.core.designsystem.components.MenuScanPhase.Idle)
                }
                is MenuReadResult.NoCredit -> {
                    // If fetching the offer fails, it becomes null, and the NoCredit page still
                    // keeps the carried rows.
                    val offer = api.credit().getOrNull()
                    finishRead(PhotoStep.NoCredit(result, offer, carried),
                        com.garnevel.core.designsystem.components.MenuScanPhase.Idle)
                }
                is MenuReadResult.Refused -> finishRead(PhotoStep.Failed(false, result.reason),
                    com.garnevel.core.designsystem.components.MenuScanProgressRules.fail(
                        com.garnevel.core.designsystem.components.MenuScanErrorKind.ServerFailed))
                MenuReadResult.Offline -> finishRead(PhotoStep.Failed(offline = true, reason = null),
                    com.garnevel.core.designsystem.components.MenuScanProgressRules.fail(
                        com.garnevel.core.designsystem.components.MenuScanErrorKind.Offline))
            }
        }
    }

    internal var nextKey = 0
    /** The in-flight read, kept so it can be cancelled. */
    private var readJob: kotlinx.coroutines.Job? = null
    /**
     * Rows read so far, kept while another list is read. If that
     * read is then abandoned, the review page returns to what was
     * on it rather than to a blank photo page.
     */
    private var keptBeforeRead: List<ReadRow> = emptyList()

    internal fun reviewRows(): List<ReadRow> = when (val p = _state.value.photo) {
        is PhotoStep.Review -> p.rows
        is PhotoStep.NoCredit -> p.rows
        else -> emptyList()
    }

    fun editRow(key: Int, name: String? = null, price: String? = null, include: Boolean? = null) {
        _state.update { cur ->
            val photo = when (val p = cur.photo) {
                is PhotoStep.Review -> p.copy(rows = replaceRow(p.rows, key, name, price, include))
                is PhotoStep.NoCredit -> p.copy(rows = replaceRow(p.rows, key, name, price, include))
                else -> p
            }
            // Editing the review must clear the Needs price note
            // immediately.
            cur.copy(photo = photo, needPriceCount = 0)
        }
    }

    private fun replaceRow(
        rows: List<ReadRow>, key: Int,
        name: String?, price: String?, include: Boolean?,
    ) = rows.map { r ->

        if (r.key != key) r else r.copy(
            name = name ?: r.name, price = price ?: r.price, include = include ?: r.include,
        )
    }

    /**
     * Ask the server to read a picked price-list file. Only an
     * image is handed to the scan bar.
     */
    fun readFile(bytes: ByteArray, fileName: String, mime: String) {
        val api = api
        if (api == null) {
            val setup = com.garnevel.core.designsystem.components.MenuScanErrorKind.NotSetUp
            _state.update {
                it.copy(
                    photo = PhotoStep.Failed(offline = false, reason = "NotSetUp"),
                    scanPhase =
                        com.garnevel.core.designsystem.components.MenuScanProgressRules.fail(setup),
                )
            }
            return
        }
        val carried = reviewRows()
        keptBeforeRead = carried
        readJob?.cancel()
        val isImage = mime.startsWith("image/")
        // A file that is not an image starts the bar with null in place of photo bytes.
        startScanTicker(if (isImage) bytes else null)
        readJob = host.scope.launch { readItemsFromFile(api, bytes, fileName, mime, carried) }
    }

    /** Abandon an in-progress read. */
    fun cancelRead() {
        readJob?.cancel()
        readJob = null
        scanTickerJob?.cancel()
        scanTickerJob = null
        // The credit is not known after a cancel, so the restored review carries null.
        val back: PhotoStep =
            if (keptBeforeRead.isNotEmpty()) PhotoStep.Review(keptBeforeRead, null)
            else PhotoStep.Ready(null, false)
        _state.update { it.copy(photo = back, scanPhase =
            com.garnevel.core.designsystem.components.MenuScanProgressRules.cancel()) }
        // Only a return to the blank photo page needs the offer loaded again.
        if (back is PhotoStep.Ready) loadOffer()
    }

    /** The picked file was not an image the device could read. */
    fun photoUnreadable() = _state.update {
        it.copy(
            photo = PhotoStep.Failed(offline = false, reason = "NotAnImage"),
            scanPhase = com.garnevel.core.designsystem.components.MenuScanProgressRules.fail(
                com.garnevel.core.designsystem.components.MenuScanErrorKind.Unreadable),
        )
    }

    /** Save the reviewed rows that can be added. */
    fun addReviewed() {
        if (_state.value.saving) return
        val plan = AddPlan.of(reviewRows())
        // Nothing is saved; the count tells the user how many rows still need a price.
        if (plan.toAdd.isEmpty()) {
            // Nothing to add: report how many rows still need a price.
            _state.update { it.copy(needPriceCount = plan.needPrice.size) }
            return
        }
        // Clears any earlier "needs price" note before the save starts.
        _state.update { it.copy(saving = true, saveError = null, needPriceCount = 0) }
        host.scope.launch { createReviewedRows(plan) }
    }

    /** Open the top-up for [amount], clearing an earlier error. */
    fun askTopUp(amount: BigDecimal) {
        _state.update { it.copy(topUpAsk = amount, topUpError = null) }
    }

    fun cancelTopUp() = _state.update { it.copy(topUpAsk = null, topUpError = null) }

    /**
     * Add the credits to this shop.
     *
     * The owner PIN's length is checked here before anything is
     * sent to the server.
     */
    fun topUp(ownerPin: String) {
        val amount = _state.value.topUpAsk ?: return
        if (_state.value.topUpBusy) return
        // Only the length is checked here; a five-digit PIN gives PinMissing without a network
        // call.
        if (ownerPin.length != OWNER_PIN_LENGTH) {
            _state.update { it.copy(topUpError = TopUpLinkResult.PinMissing) }
            return
        }
        val api = api
        if (api == null) {
            // No connection: report the failure.
            _state.update { it.copy(topUpError = TopUpLinkResult.Failed) }
            return
        }
        _state.update { it.copy(topUpBusy = true, topUpError = null) }
        host.scope.launch { requestTopUpLink(api, amount, ownerPin) }
    }

    fun consumeOpenUrl() = _state.update { it.copy(openUrl = null) }

    /** Land on the review page with the rows that are still there,
     * or load the credit offer again when there are none. */
    fun recheckCredit() {
        val kept = reviewRows()
        // The restored review has a null credit; with no rows left, the credit offer is loaded
        // instead.
        if (kept.isNotEmpty()) _state.update { it.copy(photo = PhotoStep.Review(kept, null)) }
        else loadOffer()
    }

    /** Reset the scan bar and load the credit offer again. */
    fun retryPhoto() {
        // The bar is reset to Idle before the offer loads, so a failed scan's state is not carried
        // over.
        _state.update { it.copy(scanPhase = com.garnevel.core.designsystem.components.MenuScanPhase.Idle) }
        loadOffer()
    }

}
