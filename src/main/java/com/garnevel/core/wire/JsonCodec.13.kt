package com.garnevel.core.wire

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.LoyaltyProgramPoint
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentAuditLog
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.UpsellEvent
import com.garnevel.core.model.UpsellOutcome
import com.garnevel.core.model.UpsellPairing
import com.garnevel.core.model.UpsellSourceType
import com.garnevel.core.model.UpsellTriggerType
import java.math.BigDecimal

// This file shows one part of the JsonCodec object: the codecs for upsell pairings,
// upsell events, payment audit logs, loyalty points, line items and payments.
// Members declared in other parts that this part uses:
//   private fun writeLineItem(node: ObjectNode, li: LineItem)
//   private fun readLineItem(node: JsonNode): LineItem
//   private fun writePayment(node: ObjectNode, p: Payment)
//   private fun readPayment(node: JsonNode): Payment
//   private fun putSync(node: ObjectNode, status: SyncStatus, direction: SyncDirection, time: OffsetDateTime?, error: String?)
object JsonCodec {

    @JvmField
    val mapper: ObjectMapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder().build())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .changeDefaultPropertyInclusion {
            // Nulls are left out of serialized objects and out of collection and map contents, so
            // consumers see an absent key rather than an explicit null.
            it.withValueInclusion(JsonInclude.Include.NON_NULL).withContentInclusion(JsonInclude.Include.NON_NULL)
        }
        .build()

    // ---------- UpsellPairing ----------

    @Throws(JsonProcessingException::class)
    fun decodeUpsellPairing(json: String): UpsellPairing {
        val n = mapper.readTree(json)
        // A missing UpsellPairingId throws IllegalStateException, and every other field is
        // optional. Priority defaults to 0, and enumOrFirst is given Product as the TriggerType
        // fallback.
        return UpsellPairing(
            upsellPairingId = uuid(n, "UpsellPairingId") ?: error("UpsellPairing.UpsellPairingId missing"),
            triggerType = enumOrFirst(str(n, "TriggerType"), UpsellTriggerType.entries, UpsellTriggerType.Product),
            triggerProductId = uuid(n, "TriggerProductId"),
            triggerProductName = str(n, "TriggerProductName"),
            triggerCategory = str(n, "TriggerCategory"),
            suggestProductId = uuid(n, "SuggestProductId") ?: EMPTY_UUID,
            suggestProductName = str(n, "SuggestProductName"),
            promotionId = uuid(n, "PromotionId"),
            script = str(n, "Script"),
            displayReason = str(n, "DisplayReason"),
            priority = intOrNull(n, "Priority") ?: 0,
            isActive = bool(n, "IsActive", true),
            channels = strList(n, "Channels"),
            validFrom = date(n, "ValidFrom"),
            validTo = date(n, "ValidTo"),
            stayUntilCheckout = bool(n, "StayUntilCheckout", true),
        )
    }

    // ---------- UpsellEvent ----------

    @Throws(JsonProcessingException::class)
    fun encodeUpsellEvent(e: UpsellEvent): String {
        val n = mapper.createObjectNode()
        // Key names are PascalCase and must match the ones decodeUpsellEvent reads. Ids go out as
        // UUID text, and the decoder turns a missing one into EMPTY_UUID.
        n.put("UpsellEventId", e.upsellEventId.toString())
        n.put("TicketId", e.ticketId.toString())
        n.put("StoreId", e.storeId.toString())
        n.put("TillId", e.tillId.toString())
        n.put("CashierId", e.cashierId)
        putGuid(n, "CustomerId", e.customerId)
        putDate(n, "BusinessDate", e.businessDate)
        putOdt(n, "Timestamp", e.timestamp)
        n.put("SuggestedProductId", e.suggestedProductId.toString())
        n.put("SuggestedProductName", e.suggestedProductName)
        n.put("SourceType", e.sourceType.name)
        n.put("SourceId", e.sourceId.toString())
        n.put("Outcome", e.outcome.name)
        putDec(n, "Revenue", e.revenue)
        n.put("Channel", e.channel)
        return mapper.writeValueAsString(n)
    }

    @Throws(JsonProcessingException::class)
    fun decodeUpsellEvent(json: String): UpsellEvent {
        val n = mapper.readTree(json)
        // Only UpsellEventId is required. A missing Timestamp or Revenue stays null, other absent
        // ids become EMPTY_UUID, and absent strings become empty.
        return UpsellEvent(
            upsellEventId = uuid(n, "UpsellEventId") ?: error("UpsellEvent.UpsellEventId missing"),
            ticketId = uuid(n, "TicketId") ?: EMPTY_UUID,
            storeId = uuid(n, "StoreId") ?: EMPTY_UUID,
            tillId = uuid(n, "TillId") ?: EMPTY_UUID,
            cashierId = str(n, "CashierId") ?: "",
            customerId = uuid(n, "CustomerId"),
            businessDate = date(n, "BusinessDate") ?: JSON_EPOCH_DATE,
            timestamp = odt(n, "Timestamp"),
            suggestedProductId = uuid(n, "SuggestedProductId") ?: EMPTY_UUID,
            suggestedProductName = str(n, "SuggestedProductName") ?: "",
            sourceType = enumOrFirst(str(n, "SourceType"), UpsellSourceType.entries, UpsellSourceType.Pairing),
            sourceId = uuid(n, "SourceId") ?: EMPTY_UUID,
            outcome = enumOrFirst(str(n, "Outcome"), UpsellOutcome.entries, UpsellOutcome.Shown),
            revenue = dec(n, "Revenue"),
            channel = str(n, "Channel") ?: "",
        )
    }

    // ---------- PaymentAuditLog ----------

    @Throws(JsonProcessingException::class)
    fun encodePaymentAuditLog(a: PaymentAuditLog): String {
        val n = mapper.createObjectNode()
        // These keys must stay in step with decodePaymentAuditLog, which maps each missing string
        // here to an empty string.
        n.put("PaymentAuditLogId", a.paymentAuditLogId.toString())
        n.put("PaymentId", a.paymentId.toString())
        n.put("FromStatus", a.fromStatus)
        n.put("ToStatus", a.toStatus)
        n.put("Source", a.source)
        n.put("ReferenceNo", a.referenceNo)
        putGuid(n, "SupervisorId", a.supervisorId)
        n.put("SupervisorName", a.supervisorName)
        n.put("Reason", a.reason)
        putStr(n, "GatewayResponseJson", a.gatewayResponseJson)
        putOdt(n, "Timestamp", a.timestamp)
        // The sync fields share the putSync layout. The decoder reads them back from SyncStatus,
        // LastSyncDirection, DrainedTimestamp and LastSyncError.
        putSync(n, a.syncStatus, a.lastSyncDirection, a.drainedTimestamp, a.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    @Throws(JsonProcessingException::class)
    fun decodePaymentAuditLog(json: String): PaymentAuditLog {
        val n = mapper.readTree(json)
        // An unrecognised SyncStatus or LastSyncDirection string is swallowed by runCatching and
        // decodes as Synced or None, the same as an absent one. A missing PaymentAuditLogId throws
        // IllegalStateException from error(), not JsonProcessingException.
        return PaymentAuditLog(
            paymentAuditLogId = uuid(n, "PaymentAuditLogId") ?: error("PaymentAuditLog.PaymentAuditLogId missing"),
            paymentId = uuid(n, "PaymentId") ?: EMPTY_UUID,
            fromStatus = str(n, "FromStatus") ?: "",
            toStatus = str(n, "ToStatus") ?: "",
            source = str(n, "Source") ?: "",
            referenceNo = str(n, "ReferenceNo") ?: "",
            supervisorId = uuid(n, "SupervisorId"),
            supervisorName = str(n, "SupervisorName") ?: "",
            reason = str(n, "Reason") ?: "",
            gatewayResponseJson = str(n, "GatewayResponseJson"),
            timestamp = odt(n, "Timestamp") ?: JSON_EPOCH_TIME,
            syncStatus = str(n, "SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = str(n, "LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = odt(n, "DrainedTimestamp"),
            lastSyncError = str(n, "LastSyncError"),
        )
    }

    // ---------- LoyaltyProgramPoint ----------

    @Throws(JsonProcessingException::class)
    fun encodeLoyaltyProgramPoint(p: LoyaltyProgramPoint): String {
        val n = mapper.createObjectNode()
        n.put("LoyaltyProgramPointId", p.loyaltyProgramPointId.toString())
        n.put("LoyaltyProgramId", p.loyaltyProgramId.toString())
        n.put("CustomerId", p.customerId.toString())
        n.put("ProgramCode", p.programCode)
        n.put("TicketNo", p.ticketNo)
        putGuid(n, "TicketId", p.ticketId)
        // On decode each absent points field becomes zero, so a missing BalanceAfter reads the
        // same as a true zero balance.
        putDec(n, "PointsIn", p.pointsIn)
        putDec(n, "PointsOut", p.pointsOut)
        putDec(n, "BalanceAfter", p.balanceAfter)
        n.put("ReferenceNo", p.referenceNo)
        n.put("Remarks", p.remarks)
        putDate(n, "Date", p.date)
        putOdt(n, "Timestamp", p.timestamp)
        putSync(n, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    @Throws(JsonProcessingException::class)
    fun decodeLoyaltyProgramPoint(json: String): LoyaltyProgramPoint {
        val n = mapper.readTree(json)
        // Unlike the audit-log decoder, SyncStatus and LastSyncDirection go through plain valueOf
        // here, so an unrecognised string throws IllegalArgumentException. Only an absent field
        // falls back to Synced or None.
        return LoyaltyProgramPoint(
            loyaltyProgramPointId = uuid(n, "LoyaltyProgramPointId") ?: error("LoyaltyProgramPoint.LoyaltyProgramPointId missing"),
            loyaltyProgramId = uuid(n, "LoyaltyProgramId") ?: EMPTY_UUID,
            customerId = uuid(n, "CustomerId") ?: EMPTY_UUID,
            programCode = str(n, "ProgramCode") ?: "",
            ticketNo = str(n, "TicketNo") ?: "",
            ticketId = uuid(n, "TicketId"),
            pointsIn = dec(n, "PointsIn") ?: BigDecimal.ZERO,
            pointsOut = dec(n, "PointsOut") ?: BigDecimal.ZERO,
            balanceAfter = dec(n, "BalanceAfter") ?: BigDecimal.ZERO,
            referenceNo = str(n, "ReferenceNo") ?: "",
            remarks = str(n, "Remarks") ?: "",
            date = date(n, "Date") ?: JSON_EPOCH_DATE,
            timestamp = odt(n, "Timestamp") ?: JSON_EPOCH_TIME,
            syncStatus = str(n, "SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = str(n, "LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = odt(n, "DrainedTimestamp"),
            lastSyncError = str(n, "LastSyncError"),
        )
    }

    // ---------- ticket line items ----------

    fun encodeLineItem(li: LineItem): String {
        // encodeLineItem and the three functions below carry no @Throws. Java callers therefore
        // see no declared JsonProcessingException, even though readTree and writeValueAsString can
        // throw it.
        val n = mapper.createObjectNode()
        writeLineItem(n, li)
        return mapper.writeValueAsString(n)
    }

    fun decodeLineItem(json: String): LineItem {
        val n = mapper.readTree(json)
        return readLineItem(n)
    }

    // ---------- payment lines ----------

    fun encodePayment(p: Payment): String {
        val n = mapper.createObjectNode()
        writePayment(n, p)
        return mapper.writeValueAsString(n)
    }

    fun decodePayment(json: String): Payment {
        val n = mapper.readTree(json)
        return readPayment(n)
    }
}
