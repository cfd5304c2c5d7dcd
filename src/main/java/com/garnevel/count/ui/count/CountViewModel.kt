package com.garnevel.count.ui.count

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.StockTakeStore
import com.garnevel.core.data.normalizeScanCode
import com.garnevel.core.model.Product
import com.garnevel.core.model.StockTake
import com.garnevel.core.model.StockTakeStatus
import com.garnevel.core.sync.PackOption
import com.garnevel.core.sync.ProductLookup
import com.garnevel.core.sync.ScanResolution
import com.garnevel.count.di.AppContainer
import com.garnevel.count.domain.ConflictResolution
import com.garnevel.count.domain.CountSession
import com.garnevel.count.domain.CountTape
import com.garnevel.count.domain.DuplicateProductCodeException
import com.garnevel.count.domain.EarlierCount
import com.garnevel.count.domain.StockTakeRecorder
import com.garnevel.count.domain.earlierCounts
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The stock count workspace: capture counts on the entry keypad, follow the
 * store's shared counts, save with overlap handling, hold products left out
 * of the count, search the catalogue and add brand-new products.
 *
 * Store and network IO runs on the IO dispatcher.
 */
class CountViewModel(internal val container: AppContainer) {

    /**
     * The session whose earlier counts were loaded. It is reset in finishSession so the next
     * session fetches again even if it compares equal.
     */
    private var earlierLoadedFor: CountSession? = null

    // Incremented on every back-dated save; a roll-back preview is applied
    // only while its token still matches, so the latest save wins.
    private var saveSequence = 0L

    /**
     * Cancelled on each keystroke, on dismiss and when a result is picked, so only the latest
     * term's results land.
     */
    private var searchJob: Job? = null

    /**
     * The store id is read through the lambda on each record, so re-provisioning takes effect
     * without rebuilding the recorder.
     */
    internal val recorder = StockTakeRecorder(
        container.productStore,
        container.stockTakeStore,
        container.outbox,
        { container.provisioningStore.credentials()?.storeId },
        drainRecorder(container),
    )

    internal val _state = MutableStateFlow(CountUiState())

    val state: StateFlow<CountUiState> = _state.asStateFlow()

    private val sharedRefreshMutex = Mutex()

    // Product id -> discontinued flag, learned from lookups and local rows.
    internal val discontinuedKnown = ConcurrentHashMap<UUID, Boolean>()

    val updateController: UpdateController get() = container.updateController

    /** Local stock-take archive for this store. */
    private val stockTakes: StockTakeStore get() = container.stockTakeStore

    internal val outbox: MessageOutbox get() = container.outbox

    init {
        syncSupersededCount()
        // Every completed drain cycle re-reads the local rows and queue size, the superseded tally
        // and the shared counts.
        container.scope.launch {
            container.drainCompleted.collect(CountRefreshCollector(this@CountViewModel))
        }
    }

    /**
     * Only ids not yet known are read from the store. A product missing locally stays unknown and
     * is tried again on the next load.
     */
    private fun learnDiscontinued(rows: List<StockTake>) {
        rows.map { it.productId }.distinct()
            .filterNot(discontinuedKnown::containsKey)
            .forEach { id -> container.productStore.getById(id)?.let { discontinuedKnown[id] = it.isDiscontinued } }
    }

    internal fun noteDiscontinued(product: Product) {
        discontinuedKnown[product.productId] = product.isDiscontinued
    }

    /**
     * Only products flagged discontinued; known-false ids are left out.
     */
    internal fun discontinuedIds(): Set<UUID> =
        discontinuedKnown.filterValues { it }.keys.toSet()

    /** Re-sync the banner state from the durable store. */
    internal fun syncSupersededCount() {
        _state.update { it.copy(supersededCount = container.supersededCountStore.current()) }
    }

    // -- session lifecycle ---------------------------------------------

    /** Reload rows and the live session off the main thread. */
    fun onAppear() {
        container.scope.launch {
            // The rows and the session are read in separate IO hops.
            val (storeName, rows) = storeNameAndRows()
            val (session, pendingPost) = withContext(Dispatchers.IO) { onAppearSnapshot(this@CountViewModel) }
            _state.update {
                // Shared-counts data is kept only while the session is unchanged.
                val sameSession = it.session == session
                it.copy(
                    storeName = storeName,
                    recent = rows,
                    rowsLoaded = true,
                    sharedCounts = if (sameSession) it.sharedCounts else emptyList(),
                    sharedPhase = if (sameSession) it.sharedPhase else SharedCountsPhase.Connecting,
                    sharedUpdatedAt = if (sameSession) it.sharedUpdatedAt else null,
                    sharedError = if (sameSession) it.sharedError else null,
                    session = session,
                    discontinuedIds = discontinuedIds(),
                    pendingPost = pendingPost,
                    earlier = if (sameSession) it.earlier else emptyMap(),
                )
            }
            syncSupersededCount()
        }
    }

    /** Re-read the local archive, filtered to the live session + store. */
    internal fun refreshRows() {
        container.scope.launch {
            val (rows, pendingPost) = withContext(Dispatchers.IO) { refreshSnapshot(this@CountViewModel) }
            _state.update {
                it.copy(
                    recent = rows,
                    rowsLoaded = true,
                    discontinuedIds = discontinuedIds(),
                    pendingPost = pendingPost,
                )
            }
        }
    }

    // -- the Shared Counts panel ---------------------------------------

    /** Retry affordance: back to "Connecting..." and re-pull. */
    fun retrySharedCounts() {
        if (_state.value.session == null) return
        _state.update { it.copy(sharedPhase = SharedCountsPhase.Connecting) }
        container.scope.launch { refreshSharedCounts() }
    }

    /**
     * One poll cycle: drain the outbox first when something is pending, then
     * pull the shared list, then the earlier closing dates' counts.
     */
    suspend fun pollSharedCounts() {
        // Pending posts are drained first so counts this device just saved are sent before the
        // shared list is pulled.
        if (_state.value.pendingPost > 0L) container.drainNow()
        refreshSharedCounts()
        loadEarlierCounts()
    }

    /**
     * Fetch the joined earlier closing dates' rows once per session; a failure
     * just leaves them out.
     */
    private suspend fun loadEarlierCounts() {
        val session = _state.value.session ?: return
        val dates = session.join?.joinedDates.orEmpty()
        // Skipped when nothing is joined, or when this exact session (compared with ==) was
        // already loaded.
        if (dates.isEmpty() || earlierLoadedFor == session) return
        try {
            val client = container.sharedCountsClient() ?: return
            val storeId = container.provisioningStore.credentials()?.storeId
            // One fetch per joined date, flattened into a single list. If any date fails, the
            // catch drops every date and earlierLoadedFor stays unset, so the next poll retries.
            val blocks = dates.flatMap { date -> client.fetch(date, storeId, null, true) }
            // Session changed under us - don't bind stale rows.
            if (_state.value.session != session) return
            earlierLoadedFor = session
            _state.update {
                it.copy(earlier = earlierCounts(blocks, dates, storeId))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            return
        }
    }

    /**
     * Fetch the shared counts for the live session. The result is applied only
     * if the session and the store are still the ones the fetch was made for.
     */
    suspend fun refreshSharedCounts() {
        // Serializes retry and poll fetches. A return inside withLock still releases the lock.
        sharedRefreshMutex.withLock {
            val session = _state.value.session ?: return
            val storeId = container.provisioningStore.credentials()?.storeId
            try {
                val client = container.sharedCountsClient()
                    ?: throw IllegalStateException("Device is not provisioned")
                val rows = client.fetch(session.closingDate, storeId, session.location)
                // Both the session and the store id are checked again after the fetch, because
                // either can change while it is in flight. A stale result is then dropped
                // silently.
                if (_state.value.session == session &&
                    container.provisioningStore.credentials()?.storeId == storeId
                ) {
                    _state.update { current ->
                        current.copy(
                            sharedCounts = rows.filter {
                                // Rows are filtered again to this closing date and store, even
                                // though the fetch asked for them. Rows from other dates or stores
                                // never reach the panel.
                                it.closingDate == session.closingDate && it.storeId == storeId
                            },
                            sharedPhase = SharedCountsPhase.Live,
                            sharedUpdatedAt = OffsetDateTime.now(),
                            sharedError = null,
                        )
                    }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // The error is shown only for the session it was fetched for. Existing rows and
                // the last update time are kept.
                if (_state.value.session == session) {
                    // Rows are kept on a failed poll.
                    _state.update {
                        it.copy(
                            sharedPhase = SharedCountsPhase.Offline,
                            sharedError = e.message.orEmpty(),
                        )
                    }
                }
            }
        }
    }

    /** Rows for the live session, from the local archive (IO dispatcher). */
    internal fun loadRows(): List<StockTake> {
        val session = container.countSessionStore.current() ?: return emptyList()
        val credentials = container.provisioningStore.credentials()
        // Reads the whole archive, then narrows it to the session and store. This runs on the IO
        // dispatcher, which also covers the product reads in learnDiscontinued.
        return sessionRows(stockTakes.recent(Long.MAX_VALUE), session, credentials?.storeId)
            .also(::learnDiscontinued)
    }

    // -- capture ---------------------------------------------------------

    fun onBarcodeChange(value: String) {
        _state.update { it.copy(barcode = value) }
    }

    fun onCountedQueryChange(value: String) {
        _state.update { it.copy(countedQuery = value) }
    }

    fun onNewProductNameChange(value: String) {
        _state.update { it.copy(newProductName = value) }
    }

    fun openManualEntry() {
        _state.update { it.copy(barcode = "", showManualEntry = true) }
    }

    fun dismissManualEntry() {
        _state.update { it.copy(barcode = "", showManualEntry = false) }
    }

    /** Hardware-scanner entry point: normalize the code before matching. */
    fun onHardwareScan(code: String) = submit(normalizeScanCode(code))

    /** Toggle hardware-scan routing into this model. */
    fun setHardwareScanActive(active: Boolean) {
        container.hardwareScanSink = if (active) hardwareScanCallback(this) else null
    }

    fun submitBarcode() = submit(normalizeScanCode(_state.value.barcode))

    /**
     * The shared scan pipeline: try the local product store first, otherwise
     * resolve over the network, then open the capture (or the left-out hold).
     */
    private fun submit(code: String) {
        // An empty code, e.g. a blank keypad entry, is ignored.
        if (code.isEmpty()) return
        if (_state.value.busy) {
            // A lookup is running - park this scan.
            _state.update { it.copy(ignoredScan = code) }
            return
        }
        // busy is set before the coroutine launches, so a second scan arriving before the lookup
        // starts is parked, not run alongside.
        _state.update {
            it.copy(
                barcode = "",
                status = "",
                busy = true,
                activeCode = code,
                ignoredScan = null,
                failedLookup = null,
                lastSaved = null,
                retiredScan = null,
                leftOutScan = null,
                showManualEntry = false,
            )
        }
        container.scope.launch {
            try {
                val cached = withContext(Dispatchers.IO) { findCachedProduct(this@CountViewModel, code) }
                if (cached != null) {
                    // A local hit uses the single base pack at index 0, i.e. factor 1.
                    captureOrHold(ProductLookup(cached, basePackFor(cached), 0))
                    // Runs in the background after capture opens, so the scan never waits on the
                    // network.
                    container.scope.launch { confirmMirrorHit(code, cached) }
                } else {
                    val resolution = resolveOnline(code)
                    if (resolution is ScanResolution.Found) {
                        captureOrHold(resolution.lookup)
                    } else {
                        // The lookup is over: busy is dropped here as on every other way out.
                        _state.update { it.afterScanMiss(code, resolution).copy(busy = false) }
                    }
                }
                _state.update { it.copy(activeCode = "") }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        status = "",
                        busy = false,
                        activeCode = "",
                        failedLookup = FailedLookup(code, e.message ?: ""),
                    )
                }
            }
        }
    }

    fun retryFailedLookup() {
        val code = _state.value.failedLookup?.code ?: return
        _state.update { it.copy(failedLookup = null) }
        submit(code)
    }

    fun dismissScanNotice() {
        _state.update {
            it.copy(
                ignoredScan = null,
                failedLookup = null,
                lastSaved = null,
                retiredScan = null,
                leftOutScan = null,
            )
        }
    }

    /**
     * Opens capture for the held product, bypassing the left-out check in captureOrHold.
     */
    fun countLeftOutAnyway() {
        val held = _state.value.leftOutScan ?: return
        _state.update { it.copy(leftOutScan = null) }
        container.scope.launch { beginCapture(held.lookup) }
    }

    /**
     * A product left out of the count is held behind a prompt; any other
     * product goes straight into capture.
     */
    private suspend fun captureOrHold(resolved: ProductLookup) {
        if (!resolved.product.isLeftOutOfCount) {
            beginCapture(resolved)
        } else {
            // The held product's flag is learned here, since beginCapture is not reached.
            noteDiscontinued(resolved.product)
            _state.update {
                it.copy(
                    status = "",
                    unknownCode = null,
                    busy = false,
                    leftOutScan = LeftOutScan(resolved),
                    discontinuedIds = discontinuedIds(),
                    newProductDuplicate = false,
                )
            }
        }
    }

    /**
     * Resolve a code over the network; a found product is stored locally and
     * its discontinued flag learned.
     */
    private suspend fun resolveOnline(code: String): ScanResolution {
        val client = container.productLookupClient()
            ?: throw IllegalStateException(
                "Device is not provisioned (missing server URL or token). Re-provision from Settings."
            )
        val found = client.resolveScan(code)
        if (found is ScanResolution.Found) {
            // Stored locally so later scans of this code resolve without the network.
            withContext(Dispatchers.IO) {
                container.productStore.upsert(found.lookup.product)
                noteDiscontinued(found.lookup.product)
            }
        }
        return found
    }

    /**
     * A single pack under the product's own code with factor 1.
     */
    internal fun basePackFor(product: Product): List<PackOption> =
        listOf(PackOption(product.code, BigDecimal.ONE))

    // -- capture pad -----------------------------------------------------

    fun digit(d: String) {
        _state.update { it.copy(tape = it.tape.digit(d)) }
    }

    /** `+`: push the current entry as a positive segment. */
    fun plus() {
        _state.update { it.copy(tape = it.tape.push(1, it.packs)) }
    }

    /** `-`: push the current entry as a negative segment. See [plus]. */
    fun minus() {
        _state.update { it.copy(tape = it.tape.push(-1, it.packs)) }
    }

    fun clearCount() {
        _state.update { it.copy(tape = it.tape.clearEntry()) }
    }

    fun deleteDigit() {
        _state.update { it.copy(tape = it.tape.backspace()) }
    }

    fun selectPack(index: Int) {
        _state.update { it.copy(tape = it.tape.selectPack(index)) }
    }

    fun removeTapeEntry(index: Int) {
        _state.update { it.copy(tape = it.tape.removeAt(index)) }
    }

    fun confirmCount() = saveCount(decided = null)

    fun chooseOverlap(choice: ConflictResolution) {
        _state.update { it.copy(overlap = it.overlap?.copy(choice = choice)) }
    }

    fun dismissOverlap() {
        _state.update { it.copy(overlap = null) }
    }

    fun confirmOverlap() {
        val prompt = _state.value.overlap ?: return
        _state.update { it.copy(overlap = null) }
        // Abandon discards the capture, as cancel does, instead of saving.
        if (prompt.choice == ConflictResolution.Abandon) {
            cancel()
            return
        }
        saveCount(decided = prompt.choice)
    }

    /**
     * Save the pending count. A count the back office already submitted for
     * this location is blocked; an overlap with an earlier count is asked
     * about before saving.
     */
    private fun saveCount(decided: ConflictResolution?) {
        val product = _state.value.pending ?: return
        if (_state.value.busy) return
        // Based on the last shared-counts poll. It blocks only a Submitted row for the same
        // product at this session's location.
        val blocked = _state.value.sharedCounts.any {
            it.productId == product.productId &&
                it.location == _state.value.session?.location &&
                it.status == StockTakeStatus.Submitted
        }
        if (blocked) {
            _state.update { it.copy(status = "The back office has already submitted this count.") }
            return
        }
        // flush yields null for an empty or unreadable entry. Zero passes and is saved as a count.
        val value = _state.value.tape.flush(_state.value.packs)
        // Empty, garbage, or negative - save nothing.
        if (value == null || value < BigDecimal.ZERO) {
            _state.update { it.copy(status = "Enter a valid count.") }
            return
        }
        _state.update { it.copy(status = "Saving...", busy = true) }
        container.scope.launch {
            try {
                val earlier = _state.value.earlier
                val outcome: SaveOutcome = withContext(Dispatchers.IO) {
                    // Throws if the session was cleared meanwhile, which the catch below reports
                    // as "Save failed". Asks about an overlap only while no decision has been
                    // made; the second call from confirmOverlap carries the choice and records
                    // directly. Rows and the queue size are re-read after recording, so the new
                    // row and its pending post show at once.
                    saveOutcome(this@CountViewModel, decided, product, earlier, value)
                }
                if (outcome is SaveOutcome.Ask) {
                    _state.update {
                        it.copy(
                            status = "",
                            busy = false,
                            overlap = OverlapPrompt(product, outcome.earlier, value),
                        )
                    }
                    return@launch
                }
                val (session, take, rows, pendingPost) = outcome as SaveOutcome.Saved
                _state.update {
                    it.copy(
                        status = "",
                        recent = rows,
                        pending = null,
                        tape = CountTape(),
                        packs = emptyList(),
                        savedCount = null,
                        busy = false,
                        failedLookup = null,
                        lastSaved = SavedCount(product.productId, product.name, value),
                        pendingPost = pendingPost,
                        // Keep the counted filter only while it still matches the saved product.
                        countedQuery = if (matchesCountedQuery(product.name, product.code, it.countedQuery)) {
                            it.countedQuery
                        } else {
                            ""
                        },
                        countSaveSequence = it.countSaveSequence + 1L,
                    )
                }
                if (session.isBackDated) {
                    // The token is taken after the state update and compared after the preview's
                    // IO hop. If back-dated saves 1 and 2 happen in quick succession, preview 1
                    // returns with token 1 while saveSequence is 2, so it is dropped.
                    val saveToken = ++saveSequence
                    container.scope.launch { rollBackPreview(this@CountViewModel, take, session, product, saveToken) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(status = "Save failed: ${e.message}", busy = false) }
            }
        }
    }

    /**
     * Fetch the roll-back preview for a back-dated save and show it, unless a
     * newer save has happened in the meantime.
     */
    internal suspend fun previewRollBack(row: StockTake, session: CountSession, productName: String, token: Long) {
        val preview = withContext(Dispatchers.IO) {
            // No client yields null, which shows the card as unavailable.
            val client = container.rollBackPreviewClient() ?: return@withContext null
            client.preview(
                row.productId,
                container.provisioningStore.credentials()?.storeId,
                session.closingDate,
                session.countedAt,
                row.physicalCount ?: BigDecimal.ZERO,
            )
        }
        if (token != saveSequence) return
        if (preview == null) {
            _state.update { it.copy(lastRollBack = null, rollBackOffline = true) }
            return
        }
        _state.update {
            it.copy(
                lastRollBack = RollBackSummary(
                    productName,
                    row.physicalCount ?: BigDecimal.ZERO,
                    preview.movedIn,
                    preview.movedOut,
                    preview.countedUnit,
                    session.closingDate,
                    session.countedAt,
                ),
                rollBackOffline = false,
                laterSubmittedClose = latchLaterSubmittedClose(
                    it.laterSubmittedClose,
                    preview.latestSubmittedClose,
                    session.closingDate,
                ),
            )
        }
    }

    // -- search ----------------------------------------------------------

    fun openSearch() {
        _state.update {
            it.copy(
                showSearch = true,
                searchTerm = "",
                searchResults = emptyList(),
                searchOffline = false,
                searchMessage = "",
            )
        }
    }

    fun dismissSearch() {
        searchJob?.cancel()
        _state.update {
            it.copy(
                showSearch = false,
                searchTerm = "",
                searchResults = emptyList(),
                searching = false,
            )
        }
    }

    /**
     * Debounced search: the catalogue online, falling back to the products on
     * this device when the network fails.
     */
    fun onSearchTermChange(value: String) {
        _state.update { it.copy(searchTerm = value) }
        searchJob?.cancel()
        // Fewer than 2 characters after trimming, e.g. " a ", clears results without searching.
        if (value.trim().length < 2) {
            _state.update { it.copy(searchResults = emptyList(), searching = false, searchMessage = "") }
            return
        }
        searchJob = container.scope.launch {
            // A keystroke within 250 ms cancels this job during the delay, so only a pause starts
            // a search.
            delay(SEARCH_DEBOUNCE_MS)
            _state.update { it.copy(searching = true, searchMessage = "") }
            val term = value.trim()
            val online = runCatching {
                val client = container.productLookupClient()
                    ?: throw IllegalStateException("Device is not provisioned (missing server URL or token).")
                withContext(Dispatchers.IO) { searchOnline(client, term) }
            }
            // runCatching also captures cancellation. Rethrowing it stops a cancelled search from
            // falling through to the local search and overwriting newer results.
            online.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            val results = online.getOrElse {
                withContext(Dispatchers.IO) { searchResults(this@CountViewModel, term) }
            }
            results.forEach { noteDiscontinued(it.product) }
            // Any online failure counts as offline, including a device that is not provisioned.
            val offline = online.isFailure
            _state.update {
                it.copy(
                    discontinuedIds = discontinuedIds(),
                    searchResults = results,
                    searching = false,
                    searchOffline = offline,
                    searchMessage = when {
                        offline && results.isEmpty() ->
                            "Offline, and nothing on this device matches. Connect to search the catalogue."
                        offline -> "Offline - showing only items counted on this device."
                        results.isEmpty() -> "No product matches \"$term\"."
                        else -> ""
                    },
                )
            }
        }
    }

    fun countSearchResult(result: ProductLookup) {
        // Cancels an in-flight search so its results cannot repopulate the closed panel.
        searchJob?.cancel()
        _state.update {
            it.copy(
                showSearch = false,
                searchTerm = "",
                searchResults = emptyList(),
            )
        }
        container.scope.launch {
            // Stored before capture so later scans of this product hit the local store.
            upsertSearchResult(result)
            noteDiscontinued(result.product)
            captureOrHold(result)
        }
    }

    // -- new product -------------------------------------------------------

    fun saveNewProduct() {
        val code = _state.value.unknownCode ?: return
        val name = _state.value.newProductName.trim()
        if (name.isEmpty()) {
            _state.update { it.copy(status = "Enter a product name.") }
            return
        }
        // The name check comes first, so an empty name is reported even while busy.
        if (_state.value.busy) return
        _state.update { it.copy(status = "Adding...", busy = true, newProductDuplicate = false) }
        container.scope.launch {
            try {
                val product = withContext(Dispatchers.IO) { createProductSnapshot(this@CountViewModel, name, code) }
                beginCapture(ProductLookup(product, basePackFor(product)))
            } catch (e: DuplicateProductCodeException) {
                _state.update { it.copy(status = "", busy = false, newProductDuplicate = true) }
            } catch (e: Exception) {
                _state.update { it.copy(status = "Could not add product: ${e.message}", busy = false) }
            }
        }
    }

    // -- closing -----------------------------------------------------------

    fun cancel() {
        _state.update {
            it.copy(
                status = "",
                pending = null,
                tape = CountTape(),
                packs = emptyList(),
                savedCount = null,
                unknownCode = null,
                newProductDuplicate = false,
                overlap = null,
            )
        }
    }

    fun dismissSupersededWarning() {
        // The durable store is cleared first, so syncSupersededCount does not bring the banner
        // back.
        container.supersededCountStore.clear()
        _state.update { it.copy(supersededCount = 0) }
    }

    fun dismissRollBackCard() {
        _state.update { it.copy(lastRollBack = null, rollBackOffline = false) }
    }

    fun finishSession(onFinished: () -> Unit) {
        container.scope.launch {
            withContext(Dispatchers.IO) { finishSession() }
            earlierLoadedFor = null
            _state.update { finishedCountState() }
            onFinished()
        }
    }

    /**
     * Open the capture pad for a product, starting from this device's earlier
     * count for it when the selected pack is the base unit.
     */
    internal suspend fun beginCapture(resolved: ProductLookup) {
        val product = resolved.product
        noteDiscontinued(product)
        val existing = withContext(Dispatchers.IO) {
            container.countSessionStore.current()?.let { ownCountRows(loadRows(), it) } ?: emptyList()
        }
        val row = existing.firstOrNull { it.productId == product.productId }
        // Clamps the matched index into the pack list, e.g. index 5 with 3 packs gives 2. An empty
        // list gives 0.
        val packIndex = resolved.matchedIndex.coerceIn(0, (resolved.packs.size - 1).coerceAtLeast(0))
        // A missing pack counts as factor 1.
        val factor = resolved.packs.getOrNull(packIndex)?.factor ?: BigDecimal.ONE
        // The physical count is preferred, falling back to the counted unit.
        val previous = row?.physicalCount ?: row?.countedUnit
        // compareTo rather than equals, because BigDecimal.equals also compares scale and "1.0"
        // would not match ONE. The earlier count is in base units, so it prefills only when the
        // selected pack is the base unit. With a 12-pack selected, a previous 24 would otherwise
        // read as 24 packs, which is 288 units.
        val start = if (previous != null && factor.compareTo(BigDecimal.ONE) == 0) previous else null
        _state.update {
            it.copy(
                status = "",
                pending = product,
                tape = CountTape.startingFrom(start).selectPack(packIndex),
                packs = resolved.packs,
                savedCount = previous,
                unknownCode = null,
                busy = false,
                discontinuedIds = discontinuedIds(),
                newProductDuplicate = false,
            )
        }
    }

    private companion object {
        const val SEARCH_DEBOUNCE_MS = 250L
    }

    /**
     * Ask carries the earlier count for the prompt. Saved carries everything the state update
     * needs, all computed on the IO dispatcher.
     */
    internal sealed interface SaveOutcome {
        data class Ask(val earlier: EarlierCount) : SaveOutcome

        data class Saved(
            val session: CountSession,
            val row: StockTake,
            val rows: List<StockTake>,
            val pendingPost: Long,
        ) : SaveOutcome
    }
}
