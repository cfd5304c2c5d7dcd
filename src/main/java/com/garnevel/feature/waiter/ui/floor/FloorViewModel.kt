package com.garnevel.feature.waiter.ui.floor

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.fnbui.FloorTile
import com.garnevel.core.fnbui.TableTarget
import com.garnevel.core.fnbui.TakeawayOrder
import com.garnevel.feature.waiter.WaiterFlavor
import com.garnevel.feature.waiter.di.WaiterContainer
import com.garnevel.feature.waiter.ui.seat.seatTable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Loads the **live floor**: the store's tables joined to their recent sessions,
 * grouped into zones, plus the takeaway orders.
 *
 * The table read is required (a failure paints the error state), but the sessions
 * and employee reads are best-effort -- if the sessions read fails the floor still
 * paints, every table just reads as idle.
 */
internal class FloorViewModel(private val container: WaiterContainer) {

    private val _state = MutableStateFlow(FloorUiState(waiterName = container.currentWaiter?.name.orEmpty()))
    val state: StateFlow<FloorUiState> = _state.asStateFlow()

    /** The in-app updater. */
    val updateController: UpdateController get() = container.updateController

    /** The shop this device is paired to (empty when unprovisioned). */
    val storeName: String get() = container.provisioningStore.credentials()?.storeName.orEmpty()

    /**
     * Whether the shop's configured F&B mode doesn't match this APK's flavor. See
     * [WaiterContainer.fnbModeMismatch].
     */
    val fnbModeMismatch: StateFlow<Boolean?> get() = container.fnbModeMismatch

    /** The flavor this APK was built for. */
    val flavor: WaiterFlavor get() = container.config.flavor

    init {
        // Mirrors the store's takeaway capability into [state] as it arrives.
        container.scope.launch {
            // Collects for as long as container.scope lives. An unchanged value keeps the same
            // state instance.
            container.takeawayEnabled.collect { value ->
                _state.update {
                    if (it.takeawaySupported == value) it
                    else it.copy(takeawaySupported = value)
                }
            }
        }
    }

    fun refresh() {
        // Runs before any client is fetched, so the clients below are built under the current
        // tenant context.
        container.ensureTenantContext()
        val client = container.diningTableClient()
        // A null table client means the device is unprovisioned, so this paints the error state
        // without a network call and clears the loading flag.
        if (client == null) {
            _state.update {
                it.copy(
                    loading = false, syncing = false, offline = true,
                    notice = "Device is not provisioned.", empty = true,
                    waiterName = container.currentWaiter?.name.orEmpty(),
                )
            }
            return
        }
        // Either client may be null; each then reads as an empty success, so the floor still
        // paints, with every table idle and the roster cache kept.
        val sessions = container.tableSessionClient()
        val employees = container.employeeClient()

        container.scope.launch {
            _state.update { it.copy(loading = true, waiterName = container.currentWaiter?.name.orEmpty()) }
            val storeId = container.requestContext.storeId

            // The three reads run one after another, each on Dispatchers.IO, and each failure is
            // carried in its Result rather than thrown.
            val tablesResult = withContext(Dispatchers.IO) { client.list(storeId) }
            val sessionsResult = withContext(Dispatchers.IO) {
                sessions?.recent() ?: Result.success(emptyList())
            }
            val employeesResult = withContext(Dispatchers.IO) {
                employees?.list() ?: Result.success(emptyList())
            }

            // Only cache the roster on a real (non-empty) answer, so a failed
            // refresh never wipes the cached one.
            employeesResult.getOrNull()?.takeIf { it.isNotEmpty() }
                ?.let { container.employees.value = it }

            // Discontinued tables are hidden from the floor.
            val visibleTables = (tablesResult.getOrElse { emptyList() })
                .filterNot { it.isDiscontinued }
            val sessionsList = sessionsResult.getOrElse { emptyList() }
            val split = splitFloor(visibleTables, sessionsList)

            // Overwritten on every refresh that reaches here, so startTakeaway and recallTakeaway
            // select the takeaway table from the latest load.
            container.takeawayTable = split.takeawayTable

            // hasFailed tracks only the table read. The error text shows only when that read
            // failed and no table is left to show.
            _state.update {
                it.copy(
                    loading = false, syncing = false,
                    zones = split.zones, takeaway = split.takeaway,
                    offline = tablesResult.isFailure,
                    notice = if (visibleTables.isEmpty() && tablesResult.isFailure) {
                        "Couldn't reach the server."
                    } else {
                        ""
                    },
                    waiterName = container.currentWaiter?.name.orEmpty(),
                    empty = visibleTables.isEmpty(),
                )
            }
        }
    }

    /**
     * What a tile tap means, decided off the live session population:
     * an idle table seats a guest; an active one resumes its order. Also stashes the
     * selected table/session for the destination screen to read.
     */
    fun onTableTapped(tile: FloorTile): TableTarget {
        container.selectedTable = tile.table
        // A tile marked active but carrying no session is treated as idle and goes to seating.
        return if (tile.isActive && tile.session != null) {
            container.selectedSession = tile.session
            TableTarget.Order
        } else {
            container.selectedSession = null
            TableTarget.Seat
        }
    }

    /**
     * The "Skip seating form by default" toggle -- whether a tap seats the table
     * immediately (see [seatWithoutForm]) instead of navigating to the seating form.
     */
    fun skipSeatingForm(): Boolean = container.skipSeatingForm.value

    /**
     * Seats [tile] immediately with the device's defaults, no seating form at
     * all -- the skip-form-by-default fast path (see [skipSeatingForm]). Chains
     * to the order screen (via [FloorUiState.seated]) once the server confirms
     * the seat. A failure surfaces as [FloorUiState.notice] and leaves the
     * floor in place.
     */
    fun seatWithoutForm(tile: FloorTile) {
        // A tap while a seat is already in flight is ignored, so one table isn't seated twice.
        if (_state.value.seating) return
        // Clears any earlier error so a retry doesn't still show the old message.
        _state.update { it.copy(seating = true, notice = "") }
        container.scope.launch {
            container.seatTable(tile.table, null, null)
                .onSuccess {
                    // seated stays true until onSeatedHandled clears it, so the screen navigates
                    // once per seat.
                    _state.update { it.copy(seating = false, seated = true) }
                }
                .onFailure {
                    _state.update {
                        it.copy(seating = false, notice = "Couldn't seat the table -- try again.")
                    }
                }
        }
    }

    /** Acknowledges [FloorUiState.seated] after the screen has navigated onward (one-shot event). */
    fun onSeatedHandled() {
        _state.update { it.copy(seated = false) }
    }

    /** Opens the takeaway drawer ([FloorUiState.takeawayDrawerOpen]). */
    fun openTakeawayDrawer() {
        _state.update { it.copy(takeawayDrawerOpen = true) }
    }

    /** Dismisses the takeaway drawer. */
    fun closeTakeawayDrawer() {
        _state.update { it.copy(takeawayDrawerOpen = false) }
    }

    /**
     * Starts a new takeaway order on the takeaway table with no session yet,
     * marked as [WaiterContainer.takeawayProvisional].
     */
    fun startTakeaway() {
        container.selectedTable = container.takeawayTable
        container.selectedSession = null
        // Marks a new order with no session yet. recallTakeaway clears this flag because a
        // recalled ticket already has one.
        container.takeawayProvisional = true
        _state.update { it.copy(takeawayDrawerOpen = false) }
    }

    /** Recalls one takeaway ticket: selects the takeaway table and the order's session. */
    fun recallTakeaway(order: TakeawayOrder) {
        container.selectedTable = container.takeawayTable
        container.selectedSession = order.session
        container.takeawayProvisional = false
        _state.update { it.copy(takeawayDrawerOpen = false) }
    }
}
