package com.garnevel.fullservice.lite.ui.tables

import com.garnevel.core.fnbui.TABLE_NUMBER_COMPARATOR
import com.garnevel.core.fnbui.floorTables
import com.garnevel.core.fnbui.takeawayDrawer
import com.garnevel.core.fnbui.takeawayTable
import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.feature.checkout.TableOrders
import com.garnevel.fullservice.lite.di.AppContainer

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Backs the Tables screen.
 *
 * The floor tiles reconcile the configured tables against the locally
 * saved tickets; the takeaway island is loaded from the backend by
 * [loadTakeaway].
 */
class TablesViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(TablesUiState())
    val state: StateFlow<TablesUiState> = _state.asStateFlow()

    private var refreshJob: Job? = null

    /**
     * Paint the floor from the local mirror, refresh the dining tables
     * and paint again.
     */
    fun refresh() {
        // Cancel the previous refresh so its late paint cannot overwrite the result of a newer
        // one.
        refreshJob?.cancel()
        refreshJob = container.scope.launch {
            // Paint from the local mirror first, but only when it has tables.
            if (withContext(Dispatchers.IO) { configuredTables().isNotEmpty() }) paint()
            // Fresh configuration, then one more paint.
            container.refreshDiningTables()
            paint()
        }
    }

    private fun configuredTables(): List<DiningTable> =
        container.diningTableStore.activeForStore(
            container.requestContext.storeId ?: EMPTY_UUID,
        )

    private suspend fun paint() {
            // Tables and saved tickets are read in one IO hop.
            val configuredTables = withContext(Dispatchers.IO) {
                configuredTables() to container.salesStore.ticketsByStatus("Saved")
            }
            val configured = configuredTables.first
            val heldTables = TableOrders.occupied(configuredTables.second)

            // Floor plan = configured tables ∪ any held table that isn't in
            // the mirror (the held ticket would become an invisible orphan
            // otherwise).
            val floorTables = floorTables(configured).map { it.no }
            val floor = tableNumbers(floorTables, heldTables.keys).map { no ->
                val tkt = heldTables[no]
                // A free table gets total 0.00, 0 items and a null timestamp.
                FloorTable(
                    no = no,
                    occupied = tkt != null,
                    total = (tkt?.items.orEmpty())
                        .fold(BigDecimal.ZERO) { acc, it -> acc + it.subTotalAfterTax }
                        .setScale(2, RoundingMode.HALF_UP),
                    items = (tkt?.items.orEmpty()).sumOf { it.quantity }.toInt(),
                    seatedAtMs = tkt?.timestamp?.toInstant()?.toEpochMilli(),
                )
            }

            // Read the takeaway island's open orders from the local store.
            val takeawayTable = takeawayTable(configured)
            // No takeaway table configured leaves this null, which becomes an empty drawer below.
            val takeawayOrders = takeawayTable?.let { t ->
                withContext(Dispatchers.IO) {
                    takeawayDrawer(container.tableSessionStore.openForTable(t.diningTableId))
                }
            }

            // Only the floor fields and loading are replaced; resolvingTakeaway and
            // takeawayUnavailable keep their values.
            _state.update {
                it.copy(
                    tables = floor,
                    tillNo = container.currentTill.no,
                    loading = false,
                    takeawayTable = takeawayTable,
                    takeawayOrders = takeawayOrders.orEmpty(),
                )
            }
    }

    /**
     * Pull the latest state for the takeaway island from the backend
     * and update the UI.
     */
    fun loadTakeaway() {
        container.scope.launch {
            // Clearing takeawayUnavailable lets a retry hide an earlier failure.
            _state.update { it.copy(resolvingTakeaway = true, takeawayUnavailable = false) }
            val table = container.ensureTakeawayTable()
            if (table == null) {
                _state.update { it.copy(resolvingTakeaway = false, takeawayUnavailable = true) }
                return@launch
            }
            val orders = withContext(Dispatchers.IO) {
                takeawayDrawer(container.tableSessionStore.openForTable(table.diningTableId))
            }
            // Local open orders are shown before the backend reconcile, so the drawer isn't empty
            // while it runs.
            _state.update {
                it.copy(
                    takeawayTable = table,
                    takeawayOrders = orders,
                    resolvingTakeaway = false,
                )
            }
            // Reconcile against the backend's view.
            container.refreshTakeawaySessions(table.diningTableId)
            // Re-read so the UI reflects the post-refresh DB state.
            val refreshedOrders = withContext(Dispatchers.IO) {
                takeawayDrawer(container.tableSessionStore.openForTable(table.diningTableId))
            }
            _state.update { it.copy(takeawayOrders = refreshedOrders) }
        }
    }

    companion object {
        const val FALLBACK_TABLE_COUNT = 12

        /**
         * The floor-plan tiles to render: the configured table numbers
         * (trimmed, de-duplicated, natural numeric order). A held ticket whose
         * table number is not configured gets a tile appended so the order
         * stays reachable. No configured numbers → tables 1..[FALLBACK_TABLE_COUNT].
         */
        internal fun tableNumbers(configured: List<String>, heldNos: Collection<String>): List<String> {
            // The fallback applies after trimming and blank-filtering, so a list of only blank
            // numbers also yields 1..12.
            val base = configured
                .map(String::trim)
                .filter(String::isNotEmpty)
                .distinct()
                .sortedWith(TABLE_NUMBER_COMPARATOR)
                .ifEmpty { (1..FALLBACK_TABLE_COUNT).map { it.toString() } }
            // Held numbers are compared untrimmed and appended after the configured ones, so a
            // held ticket keeps a tile even when its number isn't configured. E.g. configured
            // empty, held ["14", "3"] gives "1".."12" then "14"; "3" is already present.
            val orphans = heldNos
                .filter { it !in base }
                .distinct()
                .sortedWith(TABLE_NUMBER_COMPARATOR)
            return base + orphans
        }
    }
}
