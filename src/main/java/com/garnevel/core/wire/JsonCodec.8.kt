package com.garnevel.core.wire

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.CashDenomination
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.StallDay
import com.garnevel.core.model.StallDayEvent
import com.garnevel.core.model.StallDayExpense
import com.garnevel.core.model.StallDayItem
import com.garnevel.core.model.StallDayPayment
import com.garnevel.core.model.StallDayStatus
import com.garnevel.core.model.StallItemKind
import com.garnevel.core.model.StallItemSourceMode
import com.garnevel.core.model.StallRecipeLine
import com.garnevel.core.model.StallReviewStatus
import com.garnevel.core.model.StallSellMode
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import java.math.BigDecimal

object JsonCodec {
    /**
     * Must be assigned before any decode or encode call; until then every access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mapper: ObjectMapper

    /**
     * Decodes one `StallDay` document. Missing optional fields take their defaults; a missing
     * `StallDayId` or `Date` throws.
     */
    fun decodeStallDay(json: String): StallDay {
        // Malformed JSON fails here with a Jackson exception before any field is read.
        val n = mapper.readTree(json)
        // Status, SyncStatus and LastSyncDirection use a bare valueOf, so an unknown name throws
        // IllegalArgumentException. ReviewStatus falls back to None instead.
        return StallDay(
            stallDayId = n.uuid("StallDayId") ?: error("StallDay.StallDayId missing"),
            storeId = n.uuid("StoreId") ?: EMPTY_UUID,
            date = n.date("Date") ?: error("StallDay.Date missing"),
            status = n.str("Status")?.let { StallDayStatus.valueOf(it) } ?: StallDayStatus.Open,
            cashTotal = n.dec("CashTotal") ?: BigDecimal.ZERO,
            qrTotal = n.dec("QrTotal") ?: BigDecimal.ZERO,
            expectedRevenue = n.dec("ExpectedRevenue") ?: BigDecimal.ZERO,
            wasteValue = n.dec("WasteValue") ?: BigDecimal.ZERO,
            locationName = n.str("LocationName"),
            openedAt = n.odt("OpenedAt"),
            closedAt = n.odt("ClosedAt"),
            notes = n.str("Notes"),
            items = n.stallDayItems("Items"),
            expenses = n.stallDayExpenses("Expenses"),
            events = n.stallDayEvents("Events"),
            orderRequestIds = n.guidList("OrderRequestIds"),
            deliveryOrdersTotal = n.dec("DeliveryOrdersTotal") ?: BigDecimal.ZERO,
            openingCash = n.dec("OpeningCash") ?: BigDecimal.ZERO,
            openingCashCounts = n.denominations("OpeningCashCounts"),
            // null when no count was recorded.
            cashCounted = n.dec("CashCounted"),
            closingCashCounts = n.denominations("ClosingCashCounts"),
            payments = n.stallPayments("Payments"),
            // null = no reason recorded.
            cashDifferenceReason = n.str("CashDifferenceReason"),
            // absent or unknown decodes as None.
            reviewStatus = n.str("ReviewStatus")?.let { runCatching { StallReviewStatus.valueOf(it) }.getOrNull() } ?: StallReviewStatus.None,
            reviewedBy = n.str("ReviewedBy"),
            reviewedAt = n.odt("ReviewedAt"),
            reviewNote = n.str("ReviewNote"),
            // absent decodes as synced.
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    /**
     * Writes every denomination in list order, so a round trip through denominations keeps order
     * and duplicates.
     */
    private fun ObjectNode.putDenominations(name: String, items: List<CashDenomination>) {
        val arr = putArray(name)
        for (d in items) arr.addObject().apply { put("Count", d.count); putDec("Amount", d.amount); put("Code", d.code); put("Symbol", d.symbol) }
    }
    private fun JsonNode.denominations(name: String): List<CashDenomination> {
        // A missing field, or one that is not an array, yields an empty list rather than throwing.
        // The other list readers below follow the same rule.
        val arr = field(name)?.takeIf { it.isArray } ?: return emptyList()
        // Each missing element field takes a neutral value. For example, {"Count":3} decodes as
        // count 3, amount 0, and empty Code and Symbol.
        return arr.map { CashDenomination((it.intOrNull("Count") ?: 0), it.dec("Amount") ?: BigDecimal.ZERO, it.str("Code") ?: "", it.str("Symbol") ?: "") }
    }

    private fun ObjectNode.putStallPayments(name: String, items: List<StallDayPayment>) {
        val arr = putArray(name)
        for (p in items) arr.addObject().apply { put("Method", p.method); putDec("Amount", p.amount) }
    }
    private fun JsonNode.stallPayments(name: String): List<StallDayPayment> {
        val arr = field(name)?.takeIf { it.isArray } ?: return emptyList()
        // A payment without Method decodes with an empty method and a zero amount rather than
        // being dropped.
        return arr.map { StallDayPayment(it.str("Method") ?: "", it.dec("Amount") ?: BigDecimal.ZERO) }
    }
    private fun ObjectNode.putStallRecipe(name: String, items: List<StallRecipeLine>) {
        val arr = putArray(name)
        // The id is written as its string form, which uuid reads back in stallRecipe. EMPTY_UUID
        // stands in when it is absent.
        for (r in items) arr.addObject().apply { put("ComponentProductId", r.componentProductId.toString()); put("ComponentName", r.componentName); putDec("Portions", r.portions) }
    }
    private fun JsonNode.stallRecipe(name: String): List<StallRecipeLine> {
        val arr = field(name)?.takeIf { it.isArray } ?: return emptyList()
        return arr.map { StallRecipeLine(it.uuid("ComponentProductId") ?: EMPTY_UUID, it.str("ComponentName") ?: "", it.dec("Portions") ?: BigDecimal.ZERO) }
    }

    /**
     * Key names here must stay identical to those read in stallDayItems. A renamed key decodes as
     * its default, not as an error.
     */
    private fun ObjectNode.putStallDayItems(name: String, items: List<StallDayItem>) {
        val arr = putArray(name)
        for (it in items) arr.addObject().apply {
            put("ProductId", it.productId.toString()); put("ProductName", it.productName); put("Unit", it.unit)
            putDec("SellingPrice", it.sellingPrice); putDec("CostPrice", it.costPrice)
            putStr("SupplierName", it.supplierName); putGuid("SupplierId", it.supplierId)
            putDec("ReturnToSupplierQuantity", it.returnToSupplierQuantity)
            put("SourceMode", it.sourceMode.name); put("Kind", it.kind.name)
            putDec("PrepQuantity", it.prepQuantity); putDec("RemainingQuantity", it.remainingQuantity)
            put("TallyCount", it.tallyCount); putDec("WasteQuantity", it.wasteQuantity); putDec("OwnUseQuantity", it.ownUseQuantity)
            put("SellMode", it.sellMode.name); putDec("PlatesSold", it.platesSold)
            putStr("PortionUnit", it.portionUnit); putDec("PortionsPerUnit", it.portionsPerUnit)
            putStallRecipe("Recipe", it.recipe)
        }
    }
    private fun JsonNode.stallDayItems(name: String): List<StallDayItem> {
        val arr = field(name)?.takeIf { it.isArray } ?: return emptyList()
        // The first nine arguments are positional, so their order must match the StallDayItem
        // constructor. SourceMode uses a bare valueOf, so an unknown name throws, while Kind and
        // SellMode fall back to a default.
        return arr.map { StallDayItem(
            it.uuid("ProductId") ?: EMPTY_UUID, it.str("ProductName") ?: "", it.str("Unit") ?: "",
            it.dec("SellingPrice") ?: BigDecimal.ZERO, it.dec("CostPrice") ?: BigDecimal.ZERO,
            it.str("SupplierName"), it.uuid("SupplierId"), it.dec("ReturnToSupplierQuantity") ?: BigDecimal.ZERO,
            it.str("SourceMode")?.let { s -> StallItemSourceMode.valueOf(s) } ?: StallItemSourceMode.SelfPrepared,
            // absent or unknown decodes as Sold.
            kind = it.str("Kind")?.let { s -> runCatching { StallItemKind.valueOf(s) }.getOrNull() } ?: StallItemKind.Sold,
            prepQuantity = it.dec("PrepQuantity") ?: BigDecimal.ZERO,
            remainingQuantity = it.dec("RemainingQuantity") ?: BigDecimal.ZERO,
            tallyCount = it.intOrNull("TallyCount") ?: 0,
            wasteQuantity = it.dec("WasteQuantity") ?: BigDecimal.ZERO,
            ownUseQuantity = it.dec("OwnUseQuantity") ?: BigDecimal.ZERO,
            // absent or unknown decodes as Packed.
            sellMode = it.str("SellMode")?.let { s -> runCatching { StallSellMode.valueOf(s) }.getOrNull() } ?: StallSellMode.Packed,
            platesSold = it.dec("PlatesSold") ?: BigDecimal.ZERO,
            // an absent or non-positive PortionsPerUnit decodes as one.
            portionUnit = it.str("PortionUnit"), portionsPerUnit = (it.dec("PortionsPerUnit") ?: BigDecimal.ONE).takeIf { u -> u.signum() > 0 } ?: BigDecimal.ONE,
            recipe = it.stallRecipe("Recipe"),   // absent = []
        ) }
    }

    private fun ObjectNode.putStallDayExpenses(name: String, items: List<StallDayExpense>) {
        val arr = putArray(name)
        for (e in items) arr.addObject().apply { put("Category", e.category); putDec("Amount", e.amount); putStr("Note", e.note) }
    }
    private fun JsonNode.stallDayExpenses(name: String): List<StallDayExpense> {
        val arr = field(name)?.takeIf { it.isArray } ?: return emptyList()
        return arr.map { StallDayExpense(it.str("Category") ?: "", it.dec("Amount") ?: BigDecimal.ZERO, it.str("Note")) }
    }

    /**
     * Each event is written with the same put helpers as items, so key names must match whatever
     * reads Events back.
     */
    private fun ObjectNode.putStallDayEvents(name: String, items: List<StallDayEvent>) {
        val arr = putArray(name)
        for (e in items) arr.addObject().apply {
            put("Type", e.type); put("Description", e.description); putDec("Amount", e.amount); putStr("SupplierName", e.supplierName); putGuid("ReferenceId", e.referenceId); putOdt("Timestamp", e.timestamp)
        }
    }

}
