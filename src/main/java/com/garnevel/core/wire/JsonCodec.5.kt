package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.TillStockMovement
import com.garnevel.core.model.TillStockMovementType
import com.garnevel.core.model.TillStockTransfer
import java.math.BigDecimal

object JsonCodec {

    @JvmField
    val mapper: ObjectMapper = ObjectMapper()

    /**
     * An unknown Size name falls back to Thermal80 instead of throwing. CharactersPerLineOverride
     * is clamped, so a negative value such as -3 becomes 0, and an absent value also gives 0.
     * ShowCompanyRegNo passes true as its fallback, unlike the other flags. Malformed JSON throws
     * JsonProcessingException, and a missing ReceiptDesignId throws IllegalStateException.
     */
    @Throws(JsonProcessingException::class)
    fun decodeReceiptDesign(json: String): ReceiptDesign {
        val node = mapper.readTree(json)
        // Positional arguments follow the ReceiptDesign constructor order; the trailing parameters keep their defaults.
        return ReceiptDesign(
            node.uuid("ReceiptDesignId")
                ?: error("ReceiptDesign.ReceiptDesignId missing"),
            node.str("Name") ?: "",
            node.str("Code") ?: "",
            node.str("DefaultLanguage"),
            node.str("Size")?.let { runCatching { PaperSize.valueOf(it) }.getOrNull() }
                ?: PaperSize.Thermal80,
            node.intOrNull("ReceiptTextSizeDots"),
            (node.intOrNull("CharactersPerLineOverride") ?: 0).coerceAtLeast(0),
            node.bool("IsDiscontinued"),
            node.bool("ShowCompanyName"),
            node.bool("ShowLogo"),
            node.bool("ShowCompanyRegNo", true),
            node.bool("ShowStoreAddress"),
            node.bool("ShowStorePhone"),
            node.bool("ShowStoreEmail"),
            node.bool("ShowCashierName"),
            node.bool("ShowTaxNo"),
            node.bool("ShowRowNumber"),
            node.bool("ShowItemCode"),
            node.bool("ShowItemTax"),
            node.bool("ShowItemDiscount"),
            node.bool("ShowItemTotal"),
            node.bool("ShowAdditionalCharges"),
            node.bool("HideAddOnsDetails"),
            node.bool("ShowTableNumber"),
            node.bool("ShowThaiVatNo"),
            node.bool("ShowThaiVatBranchNo"),
            node.bool("ShowThaiVatSummary"),
            node.bool("ShowBuyerTaxId"),
            node.bool("ShowSstRegistrationNo"),
            node.bool("ShowTaxBreakdown"),
            node.bool("ShowFeedbackQr"),
            node.bool("ShowMyInvoisQr"),
            node.bool("ShowMemberName"),
            node.bool("ShowMembershipTier"),
            node.bool("ShowLoyaltyPointsEarned"),
            node.bool("ShowLoyaltyPointsRedeemed"),
            node.bool("ShowLoyaltyPointsBalance"),
            node.str("MyInvoisQrUrlTemplate"),
            node.str("MyInvoisQrCaption"),
            node.str("ImageStoreId"),
            node.str("FooterMessage"),
            node.str("LetterheadImageStoreId"),
            node.str("FooterImageStoreId"),
            node.str("DocumentFooterNote"),
        )
    }

    fun encodeSalesTill(t: SalesTill): String {
        val node = mapper.createObjectNode()
        // SalesTillId is written unconditionally, while the other ids go through putGuid.
        // decodeSalesTill rejects a missing SalesTillId but substitutes EMPTY_UUID for StoreId,
        // DeviceId and CashierId.
        node.put("SalesTillId", t.salesTillId.toString())
        node.putGuid("StoreId", t.storeId)
        node.putGuid("DeviceId", t.deviceId)
        node.put("No", t.no)
        node.putGuid("CashierId", t.cashierId)
        node.putStr("Cashier", t.cashier)
        node.put("Status", t.status.name)
        node.putDate("Date", t.date)
        node.putOdt("Opened", t.opened)
        node.putOdt("Closed", t.closed)
        node.putDec("TotalSales", t.totalSales)
        node.putDec("TotalCashSales", t.totalCashSales)
        node.putDec("StartingCash", t.startingCash)
        node.putDec("EndingCash", t.endingCash)
        node.putDec("TotalDrops", t.totalDrops)
        node.putDec("TotalTopUps", t.totalTopUps)
        node.putDec("TotalCashIn", t.totalCashIn)
        node.putDec("TotalCashOut", t.totalCashOut)
        // The decoders read the sync state back from SyncStatus, LastSyncDirection,
        // DrainedTimestamp and LastSyncError. An absent SyncStatus decodes as Synced and an absent
        // direction as None.
        putSync(node, t.syncStatus, t.lastSyncDirection, t.drainedTimestamp, t.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    fun decodeSalesTill(json: String): SalesTill {
        val node = mapper.readTree(json)
        // Status and the two sync enums use valueOf, which is case-sensitive and throws
        // IllegalArgumentException on an unknown name. Only an absent key falls back to a default.
        // A missing SalesTillId or Date throws IllegalStateException. TotalSales and
        // TotalCashSales stay null when absent, while the cash counters default to zero.
        return SalesTill(
            salesTillId = node.uuid("SalesTillId")
                ?: error("SalesTill.SalesTillId missing"),
            storeId = node.uuid("StoreId") ?: EMPTY_UUID,
            deviceId = node.uuid("DeviceId") ?: EMPTY_UUID,
            no = node.str("No") ?: "",
            cashierId = node.uuid("CashierId") ?: EMPTY_UUID,
            cashier = node.str("Cashier"),
            status = node.str("Status")?.let { SalesTillStatus.valueOf(it) } ?: SalesTillStatus.New,
            date = node.date("Date") ?: error("SalesTill.Date missing"),
            opened = node.odt("Opened"),
            closed = node.odt("Closed"),
            totalSales = node.dec("TotalSales"),
            totalCashSales = node.dec("TotalCashSales"),
            startingCash = node.dec("StartingCash") ?: BigDecimal.ZERO,
            endingCash = node.dec("EndingCash") ?: BigDecimal.ZERO,
            totalDrops = node.dec("TotalDrops") ?: BigDecimal.ZERO,
            totalTopUps = node.dec("TotalTopUps") ?: BigDecimal.ZERO,
            totalCashIn = node.dec("TotalCashIn") ?: BigDecimal.ZERO,
            totalCashOut = node.dec("TotalCashOut") ?: BigDecimal.ZERO,
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    // ------------------------------------------------------------------
    // Till stock movements
    // ------------------------------------------------------------------

    @Throws(JsonProcessingException::class)
    fun encodeTillStockMovement(m: TillStockMovement): String {
        val node = mapper.createObjectNode()
        // These ids are written unconditionally with toString. On decode, only TillStockMovementId
        // is required; the other ids fall back to EMPTY_UUID.
        node.put("TillStockMovementId", m.tillStockMovementId.toString())
        node.put("SalesTillId", m.salesTillId.toString())
        node.put("StoreId", m.storeId.toString())
        node.put("DeviceId", m.deviceId.toString())
        node.put("Type", m.type.name)
        node.put("ProductId", m.productId.toString())
        node.putStr("Code", m.code)
        node.putStr("Name", m.name)
        node.putDec("Quantity", m.quantity)
        node.putDec("ExpectedQuantity", m.expectedQuantity)
        node.putDec("VarianceQuantity", m.varianceQuantity)
        node.putStr("VarianceReason", m.varianceReason)
        node.putDec("UnitCost", m.unitCost)
        node.putStr("SerialNo", null)
        node.putGuid("TransferId", m.transferId)
        node.putStr("Note", m.note)
        node.putGuid("PerformedById", m.performedById)
        node.putStr("PerformedByName", m.performedByName)
        // Timestamp is written with toString, unlike the fields that use putOdt. On decode, an
        // absent value becomes JSON_EPOCH_TIME.
        node.put("Timestamp", m.timestamp.toString())
        node.putDate("Date", m.date)
        putSync(node, m.syncStatus, m.lastSyncDirection, m.drainedTimestamp, m.lastSyncError)
        return mapper.writeValueAsString(node)
    }

    @Throws(JsonProcessingException::class)
    fun decodeTillStockMovement(json: String): TillStockMovement {
        val node = mapper.readTree(json)
        // Type is matched ignoring case, so "openingcount" decodes. An absent or unknown name
        // becomes OpeningCount rather than failing. Quantity falls back to zero, and a missing
        // Timestamp or Date becomes JSON_EPOCH_TIME or JSON_EPOCH_DATE. Of the absent fields, only
        // TillStockMovementId throws.
        return TillStockMovement(
            tillStockMovementId = node.uuid("TillStockMovementId")
                ?: error("TillStockMovement.TillStockMovementId missing"),
            salesTillId = node.uuid("SalesTillId") ?: EMPTY_UUID,
            storeId = node.uuid("StoreId") ?: EMPTY_UUID,
            deviceId = node.uuid("DeviceId") ?: EMPTY_UUID,
            type = node.str("Type")?.let { wanted ->
                TillStockMovementType.entries.firstOrNull { it.name.equals(wanted, ignoreCase = true) }
            } ?: TillStockMovementType.OpeningCount,
            productId = node.uuid("ProductId") ?: EMPTY_UUID,
            code = node.str("Code"),
            name = node.str("Name"),
            quantity = node.dec("Quantity") ?: BigDecimal.ZERO,
            expectedQuantity = node.dec("ExpectedQuantity"),
            varianceQuantity = node.dec("VarianceQuantity"),
            varianceReason = node.str("VarianceReason"),
            unitCost = node.dec("UnitCost"),
            transferId = node.uuid("TransferId"),
            note = node.str("Note"),
            performedById = node.uuid("PerformedById"),
            performedByName = node.str("PerformedByName"),
            timestamp = node.odt("Timestamp") ?: JSON_EPOCH_TIME,
            date = node.date("Date") ?: JSON_EPOCH_DATE,
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    // ------------------------------------------------------------------
    // Till stock transfers
    // ------------------------------------------------------------------

    @Throws(JsonProcessingException::class)
    fun encodeTillStockTransfer(t: TillStockTransfer): String {
        val node = mapper.createObjectNode()
        node.put("TillStockTransferId", t.tillStockTransferId.toString())
        node.put("StoreId", t.storeId.toString())
        node.put("FromTillId", t.fromTillId.toString())
        node.putStr("FromTillNo", t.fromTillNo)
        node.put("ToTillId", t.toTillId.toString())
        node.putStr("ToTillNo", t.toTillNo)
        node.put("FromDeviceId", t.fromDeviceId.toString())
        node.put("ToDeviceId", t.toDeviceId.toString())
        node.put("Status", t.status.name)
        // Items keep the order of t.items. An empty list still writes an empty Items array.
        val items = node.putArray("Items")
        for (item in t.items) {
            val o = items.addObject()
            o.put("ProductId", item.productId.toString())
            o.putStr("Code", item.code)
            o.putStr("Name", item.name)
            o.putDec("Quantity", item.quantity)
            o.putDec("ReceivedQuantity", item.receivedQuantity)
        }
        node.putGuid("InitiatedById", t.initiatedById)
        node.putStr("InitiatedByName", t.initiatedByName)
        node.putOdt("InitiatedAt", t.initiatedAt)
        node.putGuid("AcceptedById", t.acceptedById)
        node.putStr("AcceptedByName", t.acceptedByName)
        node.putOdt("AcceptedAt", t.acceptedAt)
        node.putStr("Note", t.note)
        node.putDate("Date", t.date)
        putSync(node, t.syncStatus, t.lastSyncDirection, t.drainedTimestamp, t.lastSyncError)
        return mapper.writeValueAsString(node)
    }

}
