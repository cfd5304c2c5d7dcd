package com.garnevel.core.wire

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.garnevel.core.model.DrugCategory
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.GiftCollectionStatus
import com.garnevel.core.model.GiftType
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.TaxScheme
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.UomType
import com.garnevel.core.model.WeightUom
import java.math.BigDecimal

/**
 * JSON codec for the POS models. Each field is written and read under a fixed PascalCase key.
 */
class JsonCodec {

    /** Decodes a [ReturnedReceipt] from JSON. Enums decode by exact name; absent non-nullables fall to domain defaults. */
    fun decodeReturnedReceipt(json: String): ReturnedReceipt {
        // readTree throws on malformed JSON before any field is read, so no partial receipt is
        // ever built.
        val n = mapper.readTree(json)
        // ReturnedReceiptId is the only required key. Without it, error() throws
        // IllegalStateException. Other missing ids become EMPTY_UUID, amounts become zero, and
        // sync state becomes Synced/None. A receipt with no sync keys therefore counts as already
        // synced.
        return ReturnedReceipt(
            returnedReceiptId = n.uuid("ReturnedReceiptId") ?: error("ReturnedReceipt.ReturnedReceiptId missing"),
            receiptId = n.uuid("ReceiptId") ?: EMPTY_UUID,
            receiptNo = n.str("ReceiptNo"),
            ticketId = n.uuid("TicketId") ?: EMPTY_UUID,
            ticketNo = n.str("TicketNo"),
            no = n.str("No"),
            date = n.date("Date") ?: JSON_EPOCH_DATE,
            timestamp = n.odt("Timestamp") ?: JSON_EPOCH_TIME,
            returnedItems = n.returnedLineItems("ReturnedItems"),
            refundPayments = n.payments("RefundPayments"),
            roundingAdjustment = n.dec("RoundingAdjustment") ?: BigDecimal.ZERO,
            originalTillNo = n.str("OriginalTillNo"),
            originalTillId = n.uuid("OriginalTillId") ?: EMPTY_UUID,
            returnedTillId = n.uuid("ReturnedTillId") ?: EMPTY_UUID,
            returnedTillNo = n.str("ReturnedTillNo"),
            customerId = n.uuid("CustomerId") ?: EMPTY_UUID,
            originalCashier = n.str("OriginalCashier"),
            returnedCashier = n.str("ReturnedCashier"),
            originalCashierId = n.uuid("OriginalCashierId") ?: EMPTY_UUID,
            returnedCashierId = n.uuid("ReturnedCashierId") ?: EMPTY_UUID,
            reason = n.str("Reason"),
            comment = n.str("Comment"),
            supervisorId = n.uuid("SupervisorId"),
            supervisorName = n.str("SupervisorName"),
            exchangeTicketId = n.uuid("ExchangeTicketId"),
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    /** Writes one line item under its JSON keys. */
    private fun ObjectNode.writeLineItem(li: LineItem) {
        // ObjectNode keeps insertion order, so the output key order follows the order of these
        // calls. The reader looks keys up by name and does not depend on that order.
        val n = this
        n.put("LineItemId", li.lineItemId.toString()); n.put("TicketId", li.ticketId.toString())
        n.put("ReceiptId", li.receiptId.toString()); n.put("SalesTillId", li.salesTillId.toString())
        n.put("ProductId", li.productId.toString()); n.putDec("Quantity", li.quantity)
        n.putDec("UnitPrice", li.unitPrice); n.putDec("CostPrice", li.costPrice)
        n.putStr("Description", li.description); n.putStr("Code", li.code)
        n.putStr("ProductCategory", li.productCategory); n.putDec("Discount", li.discount)
        n.putDec("Tax", li.tax); n.putDec("TaxRate", li.taxRate)
        n.putEnumName("TaxScheme", li.taxScheme); n.putStr("TaxCategoryCode", li.taxCategoryCode)
        n.putGuid("TaxId", li.taxId)
        // Nullable flags are written as explicit JSON null so the key is always present. Null
        // stays distinct from false on the wire.
        if (li.priceIncludesTax == null) n.putNull("PriceIncludesTax") else n.put("PriceIncludesTax", li.priceIncludesTax)
        // A zero share (including a scaled zero such as 0.00) is left out, and the reader maps an
        // absent key to BigDecimal.ZERO. The value survives a round trip, but its scale does not:
        // 0.00 comes back as 0.
        if (li.billDiscountShare.signum() != 0) n.putDec("BillDiscountShare", li.billDiscountShare)
        // Status and UomType are non-null and written by exact constant name. The reader uses
        // valueOf, so renaming a constant makes previously stored JSON throw
        // IllegalArgumentException on decode.
        n.put("Status", li.status.name); n.putAddOns("AddOnItems", li.addOnItems)
        n.putStrArray("VarianceCodes", li.varianceCodes); n.putDate("Date", li.date); n.putOdt("Timestamp", li.timestamp)
        if (li.guestNo == null) n.putNull("GuestNo") else n.put("GuestNo", li.guestNo)
        // PortionMultiplier is always written. On read, only its absence triggers the ONE
        // fallback.
        n.putDec("PortionMultiplier", li.portionMultiplier); n.putStr("PortionLabel", li.portionLabel)
        n.putStr("KitchenType", li.kitchenType); n.put("IsTakeaway", li.isTakeaway)
        if (li.isSentToKitchen == null) n.putNull("IsSentToKitchen") else n.put("IsSentToKitchen", li.isSentToKitchen)
        n.putGuid("KitchenOrderId", li.kitchenOrderId); n.putStr("Notes", li.notes)
        n.putGuid("InventoryLotId", li.inventoryLotId); n.putStr("BatchNo", li.batchNo)
        n.putDate("BatchExpiryDate", li.batchExpiryDate); n.putStr("SerialNo", li.serialNo)
        n.putEnumName("DrugCategory", li.drugCategory); n.put("IsMarketPrice", li.isMarketPrice)
        n.put("UomType", li.uomType.name); n.putEnumName("WeightUom", li.weightUom)
        n.putDec("TaxableAmount", li.taxableAmount); n.putJewellery("Jewellery", li.jewellery)
        n.putGuid("BundleLineItemId", li.bundleLineItemId); n.putStr("BundleSlotName", li.bundleSlotName)
        n.putDec("PriceAdjustment", li.priceAdjustment); n.put("IsBundleParent", li.isBundleParent)
        n.putEnumName("GiftType", li.giftType); n.putEnumName("GiftCollectionStatus", li.giftCollectionStatus)
        // Service fields
        n.putGuid("ServiceProviderId", li.serviceProviderId); n.putStr("ServiceProviderName", li.serviceProviderName)
        // Service ids are written only under ServicePackageBalanceId. PackageBalanceId is accepted
        // on read but never produced by this writer.
        n.putGuid("AssistantId", li.assistantId); n.putStr("AssistantName", li.assistantName)
        n.putGuid("ServicePackageBalanceId", li.servicePackageBalanceId); n.putGuid("ServicePackageId", li.servicePackageId)
        n.putDec("ServicePackageOriginalUnitPrice", li.servicePackageOriginalUnitPrice)
        n.putGuid("ServicePackageOperationId", li.servicePackageOperationId)
        // A null session count is left out rather than written as JSON null, unlike GuestNo. The
        // reader's intOrNull treats the absent key as null, so both forms decode the same way.
        li.servicePackageExpectedUsedSessions?.let { n.put("ServicePackageExpectedUsedSessions", it) }
        // Sync state
        putSync(n, li.syncStatus, li.lastSyncDirection, li.drainedTimestamp, li.lastSyncError)
    }

    /**
     * This method never fails on a missing key: every non-nullable field has a fallback. An
     * unknown enum name still throws from valueOf. PortionMultiplier falls back to ONE rather than
     * zero, so a line written without it keeps its full quantity instead of being zeroed out.
     */
    private fun JsonNode.readLineItem(): LineItem {
        val n = this
        return LineItem(
            lineItemId = n.uuid("LineItemId") ?: EMPTY_UUID,
            ticketId = n.uuid("TicketId") ?: EMPTY_UUID,
            receiptId = n.uuid("ReceiptId") ?: EMPTY_UUID,
            salesTillId = n.uuid("SalesTillId") ?: EMPTY_UUID,
            productId = n.uuid("ProductId") ?: EMPTY_UUID,
            quantity = n.dec("Quantity") ?: BigDecimal.ZERO,
            unitPrice = n.dec("UnitPrice") ?: BigDecimal.ZERO,
            costPrice = n.dec("CostPrice") ?: BigDecimal.ZERO,
            description = n.str("Description"),
            code = n.str("Code"),
            productCategory = n.str("ProductCategory"),
            discount = n.dec("Discount") ?: BigDecimal.ZERO,
            tax = n.dec("Tax") ?: BigDecimal.ZERO,
            taxRate = n.dec("TaxRate") ?: BigDecimal.ZERO,
            taxScheme = n.str("TaxScheme")?.let { TaxScheme.valueOf(it) },
            taxCategoryCode = n.str("TaxCategoryCode"),
            taxId = n.uuid("TaxId"),
            priceIncludesTax = n.boolOrNull("PriceIncludesTax"),
            billDiscountShare = n.dec("BillDiscountShare") ?: BigDecimal.ZERO,
            status = n.str("Status")?.let { TicketStatus.valueOf(it) } ?: TicketStatus.Completed,
            addOnItems = n.addOns("AddOnItems"),
            varianceCodes = n.strList("VarianceCodes"),
            date = n.date("Date") ?: JSON_EPOCH_DATE,
            timestamp = n.odt("Timestamp") ?: JSON_EPOCH_TIME,
            guestNo = n.intOrNull("GuestNo"),
            portionMultiplier = n.dec("PortionMultiplier") ?: BigDecimal.ONE,
            portionLabel = n.str("PortionLabel"),
            kitchenType = n.str("KitchenType"),
            isTakeaway = n.bool("IsTakeaway"),
            isSentToKitchen = n.boolOrNull("IsSentToKitchen"),
            kitchenOrderId = n.uuid("KitchenOrderId"),
            notes = n.str("Notes"),
            inventoryLotId = n.uuid("InventoryLotId"),
            batchNo = n.str("BatchNo"),
            batchExpiryDate = n.date("BatchExpiryDate"),
            serialNo = n.str("SerialNo"),
            drugCategory = n.str("DrugCategory")?.let { DrugCategory.valueOf(it) },
            isMarketPrice = n.bool("IsMarketPrice"),
            uomType = n.str("UomType")?.let { UomType.valueOf(it) } ?: UomType.None,
            weightUom = n.str("WeightUom")?.let { WeightUom.valueOf(it) },
            taxableAmount = n.dec("TaxableAmount"),
            jewellery = readJewellery(n.field("Jewellery")),
            bundleLineItemId = n.uuid("BundleLineItemId"),
            bundleSlotName = n.str("BundleSlotName"),
            priceAdjustment = n.dec("PriceAdjustment") ?: BigDecimal.ZERO,
            isBundleParent = n.bool("IsBundleParent"),
            giftType = n.str("GiftType")?.let { GiftType.valueOf(it) },
            giftCollectionStatus = n.str("GiftCollectionStatus")?.let { GiftCollectionStatus.valueOf(it) },
            // Service fields; ServicePackageBalanceId falls back to the `PackageBalanceId` key when absent.
            serviceProviderId = n.uuid("ServiceProviderId"),
            serviceProviderName = n.str("ServiceProviderName"),
            assistantId = n.uuid("AssistantId"),
            assistantName = n.str("AssistantName"),
            servicePackageBalanceId = n.uuid("ServicePackageBalanceId") ?: n.uuid("PackageBalanceId"),
            servicePackageId = n.uuid("ServicePackageId"),
            servicePackageOriginalUnitPrice = n.dec("ServicePackageOriginalUnitPrice"),
            servicePackageOperationId = n.uuid("ServicePackageOperationId"),
            servicePackageExpectedUsedSessions = n.intOrNull("ServicePackageExpectedUsedSessions"),
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    /**
     * One mapper is shared by every JsonCodec instance. Jackson's ObjectMapper may be used
     * concurrently once configuration is finished, which is why it must not be reconfigured here.
     */
    companion object {
        // Shared ObjectMapper with JavaTimeModule registered; not mutated after setup.
        @JvmField
        val mapper = ObjectMapper().registerModule(JavaTimeModule())
    }
}
