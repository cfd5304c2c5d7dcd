package com.garnevel.count.ui.count

import com.garnevel.core.model.Product
import com.garnevel.core.model.StockTake
import com.garnevel.core.sync.PackOption
import com.garnevel.core.sync.ProductLookup
import com.garnevel.count.domain.CountSession
import com.garnevel.count.domain.CountTape
import com.garnevel.count.domain.EarlierCount
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/** Everything the screen shows. Plain data -- the screen just renders it. */
data class CountUiState(
    val storeName: String = "",
    val barcode: String = "",
    val status: String = "",
    val recent: List<StockTake> = emptyList(),
    val rowsLoaded: Boolean = false,
    val sharedCounts: List<StockTake> = emptyList(),
    val sharedPhase: SharedCountsPhase = SharedCountsPhase.Connecting,
    val sharedUpdatedAt: OffsetDateTime? = null,
    val sharedError: String? = null,
    // The active session, if a count's going.
    val session: CountSession? = null,
    // A product the lookup found but we haven't been told how many yet.
    val pending: Product? = null,
    val tape: CountTape = CountTape(),
    val packs: List<PackOption> = emptyList(),
    val savedCount: BigDecimal? = null,
    // A code the lookup didn't recognise -- asking for a name.
    val unknownCode: String? = null,
    val newProductName: String = "",
    val newProductPrompt: String = "",
    val busy: Boolean = false,
    val activeCode: String = "",
    /** Scans ignored while the last lookup was still running. */
    val ignoredScan: String? = null,
    val failedLookup: FailedLookup? = null,
    val lastSaved: SavedCount? = null,
    /** A scan found a product, but the back office no longer sells it. */
    val retiredScan: RetiredScan? = null,
    /** A retired product deliberately left out of this count. */
    val leftOutScan: LeftOutScan? = null,
    /** Products that have been discontinued. */
    val discontinuedIds: Set<UUID> = emptySet(),
    val newProductDuplicate: Boolean = false,
    val showManualEntry: Boolean = false,
    /** Saves accepted but not yet proven by the backend. */
    val pendingPost: Long = 0L,
    val showSearch: Boolean = false,
    val searchTerm: String = "",
    val searchResults: List<ProductLookup> = emptyList(),
    val searching: Boolean = false,
    val searchOffline: Boolean = false,
    val searchMessage: String = "",
    val countedQuery: String = "",
    val countSaveSequence: Long = 0,
    /**
     * Counts not recorded -- the back office already has a
     * submitted count for the item.
     */
    val supersededCount: Int = 0,
    /** The result of the last roll back. */
    val lastRollBack: RollBackSummary? = null,
    val rollBackOffline: Boolean = false,
    val laterSubmittedClose: LocalDate? = null,
    val earlier: Map<UUID, EarlierCount> = emptyMap(),
    val overlap: OverlapPrompt? = null,
) {
    /** What the list shows -- the local rows merged with the shared counts. */
    val displayRows: List<StockTake> by lazy {
        // Computed once per instance from the rows it holds; each copy() makes a new instance and
        // builds the merge again.
        mergeCountRows(recent, sharedCounts)
    }
    /** Counted products, filtered by [countedQuery]. */
    val countedProducts: List<CountedProductGroup>
        get() = groupCountedProducts(displayRows, countedQuery)
    val showCountPanel: Boolean get() = pending != null
    val showNewProductPanel: Boolean get() = unknownCode != null
    // One pack gives nothing to choose between, so chips show only from two packs up.
    val showPackChips: Boolean get() = packs.size > 1
    // Null when there are no packs or the tape's index is past the end of the list.
    val activePack: PackOption? get() = packs.getOrNull(tape.activePackIndex)
    // Several rows for one product count as one item.
    val itemCount: Int get() = displayRows.map { it.productId }.distinct().size
    val totalQuantity: BigDecimal
        get() = displayRows.fold(BigDecimal.ZERO) { sum, row -> sum + (row.physicalCount ?: row.countedUnit ?: BigDecimal.ZERO) }
    val supersededMessage: String
        get() = when (supersededCount) {
            0 -> ""
            1 -> "1 count was not recorded -- the back office already has a submitted " +
                "count for that item. Check it again."
            else -> "$supersededCount counts were not recorded -- the back office " +
                "already has a submitted count for those items. Check them again."
        }
}
