package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.GoldRate
import com.garnevel.core.model.StallDay
import com.garnevel.core.model.StockTake
import com.garnevel.core.model.StockTakeStatus
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.Tax
import com.garnevel.core.model.TaxScheme
import com.garnevel.core.model.TillStockTransfer
import com.garnevel.core.model.TillStockTransferStatus
import java.math.BigDecimal

/**
 * Hand-written Jackson codec for the entities' wire form. Keys are written and
 * read as PascalCase names.
 */
class JsonCodec {

  companion object {
    @JvmField
    val mapper: ObjectMapper = ObjectMapper()
  }

  // Optional fields fall back to defaults when absent; a missing transfer id throws.
  @Throws(JsonProcessingException::class)
  fun decodeTillStockTransfer(json: String): TillStockTransfer {
    // Malformed JSON fails here with a JsonProcessingException before any field is read.
    val node = mapper.readTree(json)
    // Absent ids decode as `EMPTY_UUID` rather than null, so the result cannot tell a missing id
    // from one that was sent as `EMPTY_UUID`. Status matching ignores case and falls back to
    // `Pending`. The sync enums below use `valueOf`, which is case-sensitive and throws
    // IllegalArgumentException on an unknown name.
    return TillStockTransfer(
      tillStockTransferId = checkNotNull(node.uuid("TillStockTransferId")) {
        "TillStockTransfer.TillStockTransferId missing"
      },
      storeId = node.uuid("StoreId") ?: EMPTY_UUID,
      fromTillId = node.uuid("FromTillId") ?: EMPTY_UUID,
      fromTillNo = node.str("FromTillNo"),
      toTillId = node.uuid("ToTillId") ?: EMPTY_UUID,
      toTillNo = node.str("ToTillNo"),
      fromDeviceId = node.uuid("FromDeviceId") ?: EMPTY_UUID,
      toDeviceId = node.uuid("ToDeviceId") ?: EMPTY_UUID,
      status = node.str("Status")?.let { s ->
        TillStockTransferStatus.entries.firstOrNull { it.name.equals(s, ignoreCase = true) }
      } ?: TillStockTransferStatus.Pending,
      items = node.tillStockTransferItems("Items"),
      initiatedById = node.uuid("InitiatedById"),
      initiatedByName = node.str("InitiatedByName"),
      initiatedAt = node.odt("InitiatedAt"),
      acceptedById = node.uuid("AcceptedById"),
      acceptedByName = node.str("AcceptedByName"),
      acceptedAt = node.odt("AcceptedAt"),
      note = node.str("Note"),
      date = node.date("Date") ?: JSON_EPOCH_DATE,
      syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
      lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) }
        ?: SyncDirection.None,
      drainedTimestamp = node.odt("DrainedTimestamp"),
      lastSyncError = node.str("LastSyncError"),
    )
  }

  fun encodeStockTake(stockTake: StockTake): String {
    val root = mapper.createObjectNode()
    // The id is always written, because decoding fails without StockTakeId, ProductId, ClosingDate
    // and Timestamp.
    root.put("StockTakeId", stockTake.stockTakeId.toString())
    root.put("IsCountContribution", stockTake.isCountContribution)
    root.put("ReplacesExistingCounts", stockTake.replacesExistingCounts)
    root.putDate("ReplacesCountsFrom", stockTake.replacesCountsFrom)
    root.put("ProductId", stockTake.productId.toString())
    root.putGuid("StoreId", stockTake.storeId)
    root.put("ProductCode", stockTake.productCode)
    root.put("Name", stockTake.name)
    root.putStr("ProductCategory", stockTake.productCategory)
    root.putStr("Location", stockTake.location)
    root.putDec("Unit", stockTake.unit)
    root.putDec("ExpectedUnit", stockTake.expectedUnit)
    root.putDec("CountedUnit", stockTake.countedUnit)
    root.putDec("VarianceUnit", stockTake.varianceUnit)
    root.putDec("CostPrice", stockTake.costPrice)
    // Status is written by enum name because `decodeStockTake` reads it back with `valueOf`, which
    // needs the exact name.
    root.put("Status", stockTake.status.name)
    root.putGuid("InventoryAdjustmentId", stockTake.inventoryAdjustmentId)
    root.putDate("ClosingDate", stockTake.closingDate)
    root.putOdt("Timestamp", stockTake.timestamp)
    root.putStr("TakenBy", stockTake.takenBy)
    root.putOdt("SubmittedAt", stockTake.submittedAt)
    root.putStr("SubmittedBy", stockTake.submittedBy)
    root.putStr("BatchNo", stockTake.batchNo)
    root.putStr("SerialNo", stockTake.serialNo)
    root.putStr("Note", stockTake.note)
    root.putOdt("CountedAt", stockTake.countedAt)
    root.putDec("PhysicalCount", stockTake.physicalCount)
    root.putDec("MovedInSinceClose", stockTake.movedInSinceClose)
    root.putDec("MovedOutSinceClose", stockTake.movedOutSinceClose)
    root.putGuid("TakenByEmployeeId", stockTake.takenByEmployeeId)
    // The sync keys written here must match the names the decoders read. On decode, a missing
    // SyncStatus becomes `Synced` and a missing LastSyncDirection becomes `None`.
    putSync(
      root,
      stockTake.syncStatus,
      stockTake.lastSyncDirection,
      stockTake.drainedTimestamp,
      stockTake.lastSyncError,
    )
    return mapper.writeValueAsString(root)
  }

  fun decodeStockTake(json: String): StockTake {
    // Missing required keys throw IllegalStateException.
    val node = mapper.readTree(json)
    // Unit, VarianceUnit and CostPrice default to zero, but ExpectedUnit and CountedUnit stay
    // null, so a missing count stays distinguishable from a zero count. An unknown Status or sync
    // name throws IllegalArgumentException from `valueOf`, unlike the lenient scheme lookup in
    // `taxScheme`.
    return StockTake(
      stockTakeId = checkNotNull(node.uuid("StockTakeId")) { "StockTake.StockTakeId missing" },
      isCountContribution = node.get("IsCountContribution")?.asBoolean(false) ?: false,
      replacesExistingCounts = node.get("ReplacesExistingCounts")?.asBoolean(false) ?: false,
      replacesCountsFrom = node.date("ReplacesCountsFrom"),
      productId = checkNotNull(node.uuid("ProductId")) { "StockTake.ProductId missing" },
      storeId = node.uuid("StoreId"),
      productCode = node.str("ProductCode").orEmpty(),
      name = node.str("Name").orEmpty(),
      productCategory = node.str("ProductCategory"),
      location = node.str("Location"),
      unit = node.dec("Unit") ?: BigDecimal.ZERO,
      expectedUnit = node.dec("ExpectedUnit"),
      countedUnit = node.dec("CountedUnit"),
      varianceUnit = node.dec("VarianceUnit") ?: BigDecimal.ZERO,
      costPrice = node.dec("CostPrice") ?: BigDecimal.ZERO,
      status = node.str("Status")?.let { StockTakeStatus.valueOf(it) } ?: StockTakeStatus.Open,
      inventoryAdjustmentId = node.uuid("InventoryAdjustmentId"),
      closingDate = checkNotNull(node.date("ClosingDate")) { "StockTake.ClosingDate missing" },
      timestamp = checkNotNull(node.odt("Timestamp")) { "StockTake.Timestamp missing" },
      takenBy = node.str("TakenBy"),
      submittedAt = node.odt("SubmittedAt"),
      submittedBy = node.str("SubmittedBy"),
      batchNo = node.str("BatchNo"),
      serialNo = node.str("SerialNo"),
      note = node.str("Note"),
      countedAt = node.odt("CountedAt"),
      physicalCount = node.dec("PhysicalCount"),
      movedInSinceClose = node.dec("MovedInSinceClose"),
      movedOutSinceClose = node.dec("MovedOutSinceClose"),
      takenByEmployeeId = node.uuid("TakenByEmployeeId"),
      syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
      lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) }
        ?: SyncDirection.None,
      drainedTimestamp = node.odt("DrainedTimestamp"),
      lastSyncError = node.str("LastSyncError"),
    )
  }

  @Throws(JsonProcessingException::class)
  fun encodeStallDay(stallDay: StallDay): String {
    val root = mapper.createObjectNode()
    // The id and Status are written unconditionally. The optional fields go through the put
    // helpers, while the key names must stay PascalCase to match the readers.
    root.put("StallDayId", stallDay.stallDayId.toString())
    root.putGuid("StoreId", stallDay.storeId)
    root.putDate("Date", stallDay.date)
    root.put("Status", stallDay.status.name)
    root.putDec("CashTotal", stallDay.cashTotal)
    root.putDec("QrTotal", stallDay.qrTotal)
    root.putDec("ExpectedRevenue", stallDay.expectedRevenue)
    root.putDec("WasteValue", stallDay.wasteValue)
    root.putStr("LocationName", stallDay.locationName)
    root.putOdt("OpenedAt", stallDay.openedAt)
    root.putOdt("ClosedAt", stallDay.closedAt)
    root.putStr("Notes", stallDay.notes)
    root.putStallDayItems("Items", stallDay.items)
    root.putStallDayExpenses("Expenses", stallDay.expenses)
    root.putStallDayEvents("Events", stallDay.events)
    root.putGuidArray("OrderRequestIds", stallDay.orderRequestIds)
    root.putDec("DeliveryOrdersTotal", stallDay.deliveryOrdersTotal)
    root.putDec("OpeningCash", stallDay.openingCash)
    root.putDenominations("OpeningCashCounts", stallDay.openingCashCounts)
    root.putDec("CashCounted", stallDay.cashCounted)
    root.putDenominations("ClosingCashCounts", stallDay.closingCashCounts)
    root.putStallPayments("Payments", stallDay.payments)
    root.putStr("CashDifferenceReason", stallDay.cashDifferenceReason)
    // ReviewStatus is written by enum name, so renaming an entry changes the wire value.
    root.put("ReviewStatus", stallDay.reviewStatus.name)
    root.putStr("ReviewedBy", stallDay.reviewedBy)
    root.putOdt("ReviewedAt", stallDay.reviewedAt)
    root.putStr("ReviewNote", stallDay.reviewNote)
    putSync(
      root,
      stallDay.syncStatus,
      stallDay.lastSyncDirection,
      stallDay.drainedTimestamp,
      stallDay.lastSyncError,
    )
    return mapper.writeValueAsString(root)
  }

  fun encodeGoldRate(goldRate: GoldRate): String {
    // Version and Round are written only when set.
    val root = mapper.createObjectNode()
    root.put("GoldRateId", goldRate.goldRateId.toString())
    root.putDate("Date", goldRate.date)
    root.put("PurityCode", goldRate.purityCode)
    root.put("Name", goldRate.name)
    root.putDec("PurityFactor", goldRate.purityFactor)
    root.putDec("BuyPerGram", goldRate.buyPerGram)
    root.putDec("SellPerGram", goldRate.sellPerGram)
    root.putDec("DefaultMakingChargePerGram", goldRate.defaultMakingChargePerGram)
    root.putStr("Source", goldRate.source)
    root.putOdt("QuotedAt", goldRate.quotedAt)
    root.putStr("SetBy", goldRate.setBy)
    root.putGuid("StoreId", goldRate.storeId)
    root.putStr("Notes", goldRate.notes)
    root.put("IsDiscontinued", goldRate.isDiscontinued)
    goldRate.version?.let { root.put("Version", it) }
    root.putStr("QuotedUnit", goldRate.quotedUnit)
    root.putDec("QuotedBuy", goldRate.quotedBuy)
    root.putDec("QuotedSell", goldRate.quotedSell)
    root.putStr("MetalForm", goldRate.metalForm)
    goldRate.round?.let { root.put("Round", it) }
    root.putOdt("ValidUntil", goldRate.validUntil)
    return mapper.writeValueAsString(root)
  }

  fun encodeTax(tax: Tax): String {
    val root = mapper.createObjectNode()
    root.put("TaxId", tax.taxId.toString())
    root.put("Name", tax.name)
    root.put("Code", tax.code)
    root.put("Note", tax.note)
    root.put("ApplyOnReceipt", tax.applyOnReceipt)
    root.put("IsDiscontinued", tax.isDiscontinued)
    root.putDec("Rate", tax.rate)
    root.putEnumName("Scheme", tax.scheme)
    val history = root.putArray("RateHistory")
    tax.rateHistory.forEach { rh ->
      val e = history.addObject()
      e.put("EffectiveFrom", rh.effectiveFrom.toString())
      // EffectiveTo is written as an explicit JSON null rather than left out, so every history
      // entry carries the same keys.
      if (rh.effectiveTo == null) e.putNull("EffectiveTo") else e.put("EffectiveTo", rh.effectiveTo.toString())
      e.put("Rate", rh.rate)
    }
    return mapper.writeValueAsString(root)
  }

  @Throws(JsonProcessingException::class)
  fun decodeTax(json: String): Tax {
    // A missing TaxId throws IllegalStateException.
    val node = mapper.readTree(json)
    // A missing Rate decodes as zero and a missing Scheme as `Standard`, so a sparse payload still
    // yields a usable Tax.
    return Tax(
      taxId = checkNotNull(node.uuid("TaxId")) { "Tax.TaxId missing" },
      name = node.str("Name").orEmpty(),
      code = node.str("Code").orEmpty(),
      note = node.str("Note").orEmpty(),
      applyOnReceipt = node.bool("ApplyOnReceipt"),
      isDiscontinued = node.bool("IsDiscontinued"),
      rate = node.dec("Rate") ?: BigDecimal.ZERO,
      scheme = node.taxScheme("Scheme"),
      rateHistory = node.taxRateHistory("RateHistory"),
    )
  }

  // Accepts the scheme as its numeric code or as a case-insensitive name;
  // an absent or unknown value decodes as `Standard`.
  private fun JsonNode.taxScheme(name: String): TaxScheme {
    // An absent field returns `Standard` before any type check, so only a present value reaches
    // the number and text branches.
    val n = field(name) ?: return TaxScheme.Standard
    // A numeric scheme is compared with each entry's `cs`, not its ordinal. A number with no
    // matching entry falls back to `Standard` rather than throwing.
    if (n.isNumber) return TaxScheme.entries.firstOrNull { it.cs == n.asInt() } ?: TaxScheme.Standard
    val text = n.asText()
    return TaxScheme.entries.firstOrNull { it.name.equals(text, ignoreCase = true) }
      ?: TaxScheme.Standard
  }
}
