package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.GoldBuyBack
import com.garnevel.core.model.GoldBuyBackItem
import com.garnevel.core.model.GoldBuyBackPaymentMethod
import com.garnevel.core.model.GoldBuyBackStatus
import com.garnevel.core.model.GoldRate
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.TaxRateHistory
import java.math.BigDecimal
import java.time.LocalDate

/**
 * Maps PascalCase JSON field names to model properties by hand, so a field renamed on either side
 * must be renamed in both the encoder and the decoder.
 */
object JsonCodec {

    @JvmField
    val mapper: ObjectMapper = ObjectMapper()

    // Entries without an EffectiveFrom date are skipped.
    private fun JsonNode.taxRateHistory(name: String): List<TaxRateHistory> {
        // A missing or non-array field gives an empty list rather than an error.
        val arr = field(name)?.takeIf { it.isArray } ?: return emptyList()
        return buildList {
            for (n in arr) {
                // Dates must be ISO yyyy-MM-dd: LocalDate.parse throws on any other text, while an
                // absent or null EffectiveFrom drops the entry. A missing Rate becomes zero.
                val effectiveFrom = n.get("EffectiveFrom")?.takeIf { !it.isNull }?.asText()?.let { LocalDate.parse(it) } ?: continue
                add(
                    TaxRateHistory(
                        effectiveFrom = effectiveFrom,
                        effectiveTo = n.get("EffectiveTo")?.takeIf { !it.isNull }?.asText()?.let { LocalDate.parse(it) },
                        rate = n.get("Rate")?.takeIf { !it.isNull }?.decimalValue() ?: BigDecimal.ZERO,
                    ),
                )
            }
        }
    }

    /**
     * Malformed JSON throws JsonProcessingException, but a missing GoldRateId or Date throws
     * IllegalStateException from error(). A missing BuyPerGram or SellPerGram decodes as zero, not
     * null.
     */
    @Throws(JsonProcessingException::class)
    fun decodeGoldRate(json: String): GoldRate {
            val n = mapper.readTree(json)
            return GoldRate(
                goldRateId = n.uuid("GoldRateId") ?: error("GoldRate.GoldRateId missing"),
                date = n.date("Date") ?: error("GoldRate.Date missing"),
                purityCode = n.str("PurityCode") ?: "",
                name = n.str("Name") ?: "",
                purityFactor = n.dec("PurityFactor"),
                buyPerGram = n.dec("BuyPerGram") ?: BigDecimal.ZERO,
                sellPerGram = n.dec("SellPerGram") ?: BigDecimal.ZERO,
                defaultMakingChargePerGram = n.dec("DefaultMakingChargePerGram"),
                source = n.str("Source"),
                quotedAt = n.odt("QuotedAt"),
                setBy = n.str("SetBy"),
                storeId = n.uuid("StoreId"),
                notes = n.str("Notes"),
                isDiscontinued = n.get("IsDiscontinued")?.asBoolean() ?: false,
                version = n.intOrNull("Version"),
                quotedUnit = n.enumText("QuotedUnit", listOf("Gram", "BahtOrnament", "BahtBullion")),
                quotedBuy = n.dec("QuotedBuy"),
                quotedSell = n.dec("QuotedSell"),
                metalForm = n.enumText("MetalForm", listOf("Ornament", "Bullion", "Scrap")),
                round = n.intOrNull("Round"),
                validUntil = n.odt("ValidUntil"),
            )
        }

    /**
     * Enums are written by their constant name, so renaming a constant breaks valueOf when older
     * stored JSON is decoded.
     */
    fun encodeGoldBuyBack(b: GoldBuyBack): String {
            val n: ObjectNode = mapper.createObjectNode()

            // The id is written with a plain put, so GoldBuyBackId is always present, which
            // decodeGoldBuyBack requires.
            n.put("GoldBuyBackId", b.goldBuyBackId.toString())
            n.put("No", b.no)

            n.putDate("Date", b.date)
            n.putOdt("Timestamp", b.timestamp)
            n.putGuid("StoreId", b.storeId)
            n.putGuid("SalesTillId", b.salesTillId)
            n.putStr("TillNo", b.tillNo)
            n.putGuid("CashierId", b.cashierId)
            n.putStr("Cashier", b.cashier)
            n.putGuid("DeviceId", b.deviceId)
            n.putGuid("CustomerId", b.customerId)
            n.putStr("CustomerName", b.customerName)
            n.putStr("CustomerPhone", b.customerPhone)
            n.putStr("IcNumber", b.icNumber)
            n.putStr("PassportNumber", b.passportNumber)
            n.putStr("NationalId", b.nationalId)
            n.putStr("IdImageStoreId", b.idImageStoreId)
            val items = n.putArray("Items")
            for (it in b.items) {
                val e = items.addObject()
                e.put("GoldBuyBackItemId", it.goldBuyBackItemId.toString())
                e.put("Description", it.description)
                e.put("PurityCode", it.purityCode)
                e.putDec("GrossWeightGrams", it.grossWeightGrams)
                e.putDec("DeductionGrams", it.deductionGrams)
                e.putStr("DeductionReason", it.deductionReason)
                e.putDec("RatePerGram", it.ratePerGram)
                e.putGuid("GoldRateId", it.goldRateId)
                e.putStr("ImageStoreId", it.imageStoreId)
                e.putGuid("ProductId", it.productId)
                e.putStr("Notes", it.notes)
            }
            n.putDec("TotalAmount", b.totalAmount)
            // This must match a GoldBuyBackPaymentMethod constant exactly, because the decoder's
            // valueOf throws on unknown text.
            n.put("PaymentMethod", b.paymentMethod.name)
            n.putGuid("CashMovementId", b.cashMovementId)
            n.putGuid("OffsetTicketId", b.offsetTicketId)
            n.putStr("OffsetTicketNo", b.offsetTicketNo)
            n.put("Status", b.status.name)
            n.putStr("VoidReason", b.voidReason)
            n.putStr("VoidedBy", b.voidedBy)
            n.putOdt("VoidedAt", b.voidedAt)
            n.putStr("Notes", b.notes)
            n.putStr("SellerIdType", b.sellerIdType)
            n.putStr("SellerIdNumber", b.sellerIdNumber)
            n.putStr("SellerIdCountry", b.sellerIdCountry)

            // The TradeIn key is only written when a trade-in exists.
            b.tradeIn?.let { n.putTradeIn("TradeIn", it) }

            // The sync state travels in the same document, so a decoded copy restores SyncStatus,
            // direction, drain time and last error.
            putSync(n, b.syncStatus, b.lastSyncDirection, b.drainedTimestamp, b.lastSyncError)
            return mapper.writeValueAsString(n)
        }

    /**
     * Absent Items gives an empty list, and an item with no id gets EMPTY_UUID. GoldBuyBackId,
     * Date and Timestamp are required and throw IllegalStateException when absent. A missing
     * StoreId or SalesTillId falls back to EMPTY_UUID. Absent enums default to Cash, Completed,
     * Synced and None, while present but unknown enum text throws IllegalArgumentException.
     */
    fun decodeGoldBuyBack(json: String): GoldBuyBack {
            val n = mapper.readTree(json)
            // Named arguments evaluate in source order, so every item is parsed before the
            // required-id check can fail.
            return GoldBuyBack(
                items = n.field("Items")?.takeIf { it.isArray }?.map { e ->
                    GoldBuyBackItem(
                        goldBuyBackItemId = e.uuid("GoldBuyBackItemId") ?: EMPTY_UUID,
                        description = e.str("Description") ?: "",
                        purityCode = e.str("PurityCode") ?: "",
                        grossWeightGrams = e.dec("GrossWeightGrams") ?: BigDecimal.ZERO,
                        deductionGrams = e.dec("DeductionGrams") ?: BigDecimal.ZERO,
                        deductionReason = e.str("DeductionReason"),
                        ratePerGram = e.dec("RatePerGram") ?: BigDecimal.ZERO,
                        goldRateId = e.uuid("GoldRateId"),
                        imageStoreId = e.str("ImageStoreId"),
                        productId = e.uuid("ProductId"),
                        notes = e.str("Notes"),
                    )
                } ?: emptyList(),
                goldBuyBackId = n.uuid("GoldBuyBackId") ?: error("GoldBuyBack.GoldBuyBackId missing"),
                no = n.str("No") ?: "",
                date = n.date("Date") ?: error("GoldBuyBack.Date missing"),
                timestamp = n.odt("Timestamp") ?: error("GoldBuyBack.Timestamp missing"),
                storeId = n.uuid("StoreId") ?: EMPTY_UUID,
                salesTillId = n.uuid("SalesTillId") ?: EMPTY_UUID,
                tillNo = n.str("TillNo"),
                cashierId = n.uuid("CashierId"),
                cashier = n.str("Cashier"),
                deviceId = n.uuid("DeviceId"),
                customerId = n.uuid("CustomerId"),
                customerName = n.str("CustomerName"),
                customerPhone = n.str("CustomerPhone"),
                icNumber = n.str("IcNumber"),
                passportNumber = n.str("PassportNumber"),
                nationalId = n.str("NationalId"),
                idImageStoreId = n.str("IdImageStoreId"),
                totalAmount = n.dec("TotalAmount") ?: BigDecimal.ZERO,
                paymentMethod = n.str("PaymentMethod")?.let { GoldBuyBackPaymentMethod.valueOf(it) } ?: GoldBuyBackPaymentMethod.Cash,
                cashMovementId = n.uuid("CashMovementId"),
                offsetTicketId = n.uuid("OffsetTicketId"),
                offsetTicketNo = n.str("OffsetTicketNo"),
                status = n.str("Status")?.let { GoldBuyBackStatus.valueOf(it) } ?: GoldBuyBackStatus.Completed,
                voidReason = n.str("VoidReason"),
                voidedBy = n.str("VoidedBy"),
                voidedAt = n.odt("VoidedAt"),
                notes = n.str("Notes"),
                sellerIdType = n.str("SellerIdType"),
                sellerIdNumber = n.str("SellerIdNumber"),
                sellerIdCountry = n.str("SellerIdCountry"),
                tradeIn = n.field("TradeIn").readTradeIn(),
                syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
                lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
                drainedTimestamp = n.odt("DrainedTimestamp"),
                lastSyncError = n.str("LastSyncError"),
            )
        }
}
