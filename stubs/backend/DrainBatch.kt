package stubs.backend

// Stand-in for the back office's terminal-sync receiver: reads the MessagePack drain batch the
// counters post to /api/terminal-sync/drain into JSON rows, and writes the MessagePack reply the
// counters' drain transport decodes (core/wire TerminalSyncResult).

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import org.msgpack.core.MessagePack
import org.msgpack.value.Value
import org.msgpack.value.ValueType
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID

object DrainBatch {

    /**
     * What each position of the batch array holds (core/wire TerminalSyncBatch): an entity name,
     * [DEVICE] for the sending device's id, or null for the positions kept empty.
     */
    val SLOTS: List<String?> = listOf(
        "SalesTill", "Ticket", "LineItem", "Payment", "KitchenOrder", "QueueTicket", "ReturnedReceipt",
        "CancellationLog", "Receipt", "CashMovement", "TableSession", "StallDay", "Customer",
        "PatientAllergy", null, "PatientConsent", "InsuranceClaim", "CustomerPackageBalance",
        "ServiceAppointment", "LoyaltyProgramPoint", "ComplianceLog", null, DEVICE, "Product", null,
        "CouponUsage", "PromotionRedemption", "UpsellEvent", "PaymentAuditLog", "StockTake",
        "CommissionRecord", "DispensedDrugLabel", "CustomerCreditLedger", "Vehicle",
        "TillStockMovement", "TillStockTransfer", "GoldBuyBack", null, "PackageWalletEntry",
        "AppointmentDeposit", "CustomerRegistration", "CustomerSnapshot", "ClinicalAlert",
    )

    const val DEVICE = "#device"

    /** Slots that carry bare ids instead of entity maps. */
    private val ID_SLOTS = setOf("CustomerRegistration", "CustomerSnapshot")

    class Decoded(val deviceId: UUID?, val rows: Map<String, List<ObjectNode>>)

    /** Reads one batch; throws on bytes that are not a batch array. */
    fun decode(bytes: ByteArray): Decoded {
        MessagePack.newDefaultUnpacker(bytes).use { u ->
            val size = u.unpackArrayHeader()
            var deviceId: UUID? = null
            val rows = LinkedHashMap<String, List<ObjectNode>>()
            for (i in 0 until size) {
                val value = u.unpackValue()
                val slot = SLOTS.getOrNull(i) ?: continue
                when {
                    slot == DEVICE -> deviceId = UUID.fromString(value.asStringValue().asString())
                    slot in ID_SLOTS -> rows[slot] = value.asArrayValue().map { id ->
                        JsonNodeFactory.instance.objectNode().put("${slot}Id", id.asStringValue().asString())
                    }
                    else -> rows[slot] = value.asArrayValue().map { toJson(it) as ObjectNode }
                }
            }
            return Decoded(deviceId, rows)
        }
    }

    /**
     * MessagePack value to a JSON tree. Guids and decimals arrive as text and stay text;
     * enum values stay numbers; a DateTimeOffset `[timestamp, offsetMinutes]` pair becomes ISO
     * text; binary becomes base64.
     */
    fun toJson(v: Value): JsonNode {
        val f = JsonNodeFactory.instance
        return when (v.valueType) {
            ValueType.NIL -> f.nullNode()
            ValueType.BOOLEAN -> f.booleanNode(v.asBooleanValue().boolean)
            ValueType.INTEGER -> v.asIntegerValue().let {
                if (it.isInLongRange) f.numberNode(it.toLong()) else f.numberNode(it.toBigInteger())
            }
            ValueType.FLOAT -> f.numberNode(v.asFloatValue().toDouble())
            ValueType.STRING -> f.textNode(v.asStringValue().asString())
            ValueType.BINARY -> f.textNode(Base64.getEncoder().encodeToString(v.asBinaryValue().asByteArray()))
            ValueType.ARRAY -> {
                val items = v.asArrayValue().list()
                if (items.size == 2 && items[0].isTimestampValue && items[1].isIntegerValue) {
                    // The counter packs wall-clock time as if it were UTC, plus its offset.
                    val wall = LocalDateTime.ofInstant(items[0].asTimestampValue().toInstant(), ZoneOffset.UTC)
                    val offset = ZoneOffset.ofTotalSeconds(items[1].asIntegerValue().toInt() * 60)
                    f.textNode(OffsetDateTime.of(wall, offset).toString())
                } else {
                    f.arrayNode().also { a -> items.forEach { a.add(toJson(it)) } }
                }
            }
            ValueType.MAP -> f.objectNode().also { o ->
                for ((k, value) in v.asMapValue().map()) {
                    o.set<JsonNode>(if (k.isStringValue) k.asStringValue().asString() else k.toJson(), toJson(value))
                }
            }
            ValueType.EXTENSION ->
                if (v.isTimestampValue) f.textNode(v.asTimestampValue().toInstant().toString())
                else f.textNode(v.toJson())
            else -> f.textNode(v.toJson())
        }
    }

    /**
     * The reply array the counter reads by position: 0 success, 2 error message,
     * 3 superseded stock-take count, 5 closed till numbers. Positions 1 and 4 are not read by
     * the counter and go out as nil.
     */
    fun reply(success: Boolean, error: String?, superseded: Int, closedTillNos: List<String>): ByteArray {
        val p = MessagePack.newDefaultBufferPacker()
        p.packArrayHeader(6)
        p.packBoolean(success)
        p.packNil()
        if (error == null) p.packNil() else p.packString(error)
        p.packInt(superseded)
        p.packNil()
        p.packArrayHeader(closedTillNos.size)
        closedTillNos.forEach { p.packString(it) }
        p.close()
        return p.toByteArray()
    }
}
