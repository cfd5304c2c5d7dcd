package stubs.backend

// Stand-in for the back office's shelf-restocking and stock-audit data: the state behind the
// /api/shelf-ops/ and /api/terminal-inventory/ families of BackendStandIn. Shelf placements and
// the backroom stock start from seed.json's "shelf" block; restock tasks are raised from it (a
// placement at or below its low mark gets a move task from the backroom) and every command the
// handhelds send (claim, give back, pick, place, count, report, inspection, basket claim) changes
// it, so later reads show what was done. Audit sessions are kept and their counts become the new
// stock on hand.

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID

class ShelfOpsState(private val state: BackendState, seed: JsonNode) {

    private val mapper = state.mapper

    /** One product on one shelf location. */
    class Placement(
        val placementId: UUID,
        val locationCode: String,
        val fixtureLabel: String,
        val zone: String?,
        val productId: UUID,
        val capacity: Int,
        val target: Int,
        val lowAt: Int,
        var estimate: BigDecimal,
        val packSize: Int?,
    ) {
        var confidence = "Medium"
        var lastCountQty: BigDecimal? = null
        var lastCountAt: OffsetDateTime? = null
        var lastCountBy: String? = null
    }

    class Task(val id: UUID, val placement: Placement, val kind: String, var suggested: BigDecimal, var reasonCode: String) {
        var state = "Suggested"
        var picked: BigDecimal = BigDecimal.ZERO
        var placed: BigDecimal = BigDecimal.ZERO
        val reasonArgs = LinkedHashMap<String, String>()
        var claimedById: String? = null
        var claimedByName: String? = null
        var claimedAt: OffsetDateTime? = null
        var leaseUntil: OffsetDateTime? = null
        val openedAt: OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC).withNano(0)
        var updatedAt: OffsetDateTime = openedAt
        var version = 1
        /** Change sequence number, for the changes cursor. */
        var seq = 0L
        val open: Boolean get() = state != "Completed" && state != "Cancelled"
    }

    val placements = ArrayList<Placement>()

    /** Units in the backroom, by product. */
    val backroom = LinkedHashMap<UUID, BigDecimal>()
    val tasks = LinkedHashMap<UUID, Task>()
    val sourceCode: String = seed.path("sourceLocation").asText("BACKROOM")
    val claimHoldMinutes: Int = seed.path("claimHoldMinutes").asInt(15)
    val receipts = ArrayList<String>()
    val presence = LinkedHashMap<String, ObjectNode>()
    /** Processed command keys and their answers, so a resent command gets the same answer. */
    val answered = LinkedHashMap<String, ObjectNode>()
    val auditSessions = LinkedHashMap<String, ObjectNode>()

    init {
        for (p in seed.path("placements")) {
            val location = state.table("Location").firstOrNull { it.path("Code").asText() == p.path("LocationCode").asText() }
            placements += Placement(
                placementId = UUID.fromString(p.path("PlacementId").asText()),
                locationCode = p.path("LocationCode").asText(),
                fixtureLabel = p.path("FixtureLabel").asText(location?.path("Name")?.asText().orEmpty()),
                zone = p.path("Zone").asText(null),
                productId = UUID.fromString(p.path("ProductId").asText()),
                capacity = p.path("Capacity").asInt(),
                target = p.path("Target").asInt(),
                lowAt = p.path("LowAt").asInt(),
                estimate = p.path("Estimate").decimalValue(),
                packSize = p.path("PackSize").takeIf { it.isNumber }?.asInt(),
            )
        }
        for (b in seed.path("backroom")) backroom[UUID.fromString(b.path("ProductId").asText())] = b.path("Quantity").decimalValue()
        placements.forEach { raiseIfLow(it, "EstimatedLow") }
    }

    fun now(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC).withNano(0)

    fun product(id: UUID): ObjectNode? = state.table("Product").firstOrNull { it.path("ProductId").asText().equals(id.toString(), true) }

    fun placementAt(code: String): Placement? = placements.firstOrNull { it.locationCode.equals(code.trim(), ignoreCase = true) }

    fun free(productId: UUID): BigDecimal = backroom[productId] ?: BigDecimal.ZERO

    /** Stock on hand of a product: backroom plus every shelf estimate. */
    fun onHand(productId: UUID): BigDecimal =
        placements.filter { it.productId == productId }.fold(free(productId)) { acc, p -> acc + p.estimate }

    /** Raises a move task for a placement at or below its low mark, unless one is open already. */
    fun raiseIfLow(p: Placement, reason: String, args: Map<String, String> = emptyMap()): Task? {
        if (p.estimate > BigDecimal(p.lowAt)) return null
        tasks.values.firstOrNull { it.placement === p && it.open }?.let { return it }
        val need = (BigDecimal(p.target) - p.estimate).max(BigDecimal.ZERO).min(free(p.productId))
        val task = Task(UUID.randomUUID(), p, "Move", need, reason)
        task.reasonArgs["Estimate"] = p.estimate.toPlainString()
        task.reasonArgs["Target"] = p.target.toString()
        task.reasonArgs.putAll(args)
        task.seq = (tasks.values.maxOfOrNull { it.seq } ?: 0L) + 1
        tasks[task.id] = task
        return task
    }

    fun taskJson(t: Task): ObjectNode {
        val p = t.placement
        val product = product(p.productId)
        val o = mapper.createObjectNode()
            .put("ShelfTaskId", t.id.toString())
            .put("StoreId", storeId())
            .put("Kind", t.kind)
            .put("State", t.state)
            .put("ProductId", p.productId.toString())
            .put("ProductName", product?.path("Name")?.asText())
            .put("ProductCode", product?.path("Code")?.asText())
            .put("PlacementId", p.placementId.toString())
            .put("LocationCode", p.locationCode)
            .put("Zone", p.zone)
            .put("FromLocation", sourceCode)
            .put("Suggested", t.suggested)
            .put("Picked", t.picked)
            .put("Placed", t.placed)
            .put("ReasonCode", t.reasonCode)
            .put("Confidence", p.confidence)
            .put("ClaimedById", t.claimedById)
            .put("ClaimedByName", t.claimedByName)
            .put("ClaimedAt", t.claimedAt?.toString())
            .put("LeaseUntil", t.leaseUntil?.toString())
            .put("OpenedAt", t.openedAt.toString())
            .put("UpdatedAt", t.updatedAt.toString())
            .put("Version", t.version)
        p.packSize?.let { o.put("PackSize", it) }
        val args = o.putObject("ReasonArgs")
        t.reasonArgs.forEach { (k, v) -> args.put(k, v) }
        return o
    }

    fun balanceJson(p: Placement): ObjectNode {
        val product = product(p.productId)
        return mapper.createObjectNode()
            .put("PlacementId", p.placementId.toString())
            .put("LocationCode", p.locationCode)
            .put("FixtureLabel", p.fixtureLabel)
            .put("Zone", p.zone)
            .put("Storage", "Ambient")
            .put("ProductId", p.productId.toString())
            .put("ProductName", product?.path("Name")?.asText())
            .put("ProductCode", product?.path("Code")?.asText())
            .put("Capacity", p.capacity)
            .put("Target", p.target)
            .put("LowAt", p.lowAt)
            .put("Estimate", p.estimate)
            .put("Confidence", p.confidence)
            .put("LastCountQty", p.lastCountQty)
            .put("LastCountAt", p.lastCountAt?.toString())
            .put("LastCountBy", p.lastCountBy)
            .put("SourceAvailable", free(p.productId))
            .put("Inbound", BigDecimal.ZERO)
            .put("Severity", if (p.estimate.signum() <= 0) "ConfirmedEmpty" else if (p.estimate <= BigDecimal(p.lowAt)) "EstimatedLow" else null)
            .put("Category", product?.path("Category")?.asText())
    }

    fun storeId(): String? = state.table("Store").firstOrNull()?.path("StoreId")?.asText()

    fun receipt(legs: List<Pair<String, BigDecimal>>): ObjectNode {
        val no = "SHF-%04d".format(receipts.size + 1)
        receipts += no
        val r = mapper.createObjectNode().put("ReceiptNo", no).put("ServerAt", now().toString()).put("StoreTotalChanged", false)
        val arr = r.putArray("Legs")
        legs.forEach { (code, delta) -> arr.addObject().put("LocationCode", code).put("Delta", delta) }
        return r
    }

    /** Readable summary for the stand-in's state dump. */
    fun dump(): String = buildString {
        appendLine("shelf placements:")
        for (p in placements) {
            appendLine("  ${p.locationCode} ${product(p.productId)?.path("Name")?.asText()} estimate ${p.estimate.toPlainString()} (low ${p.lowAt}, target ${p.target})" +
                (p.lastCountQty?.let { " counted ${it.toPlainString()} by ${p.lastCountBy}" } ?: ""))
        }
        appendLine("backroom: " + backroom.entries.joinToString { "${product(it.key)?.path("Name")?.asText()} ${it.value.toPlainString()}" })
        appendLine("shelf tasks:")
        for (t in tasks.values) {
            appendLine("  ${t.id.toString().take(8)} ${t.kind} ${t.placement.locationCode} ${t.state} v${t.version} suggested ${t.suggested.toPlainString()} picked ${t.picked.toPlainString()} placed ${t.placed.toPlainString()}" +
                (t.claimedByName?.let { " held by $it" } ?: "") + " reason ${t.reasonCode}")
        }
        appendLine("shelf receipts: ${receipts.size}; presence: " + presence.values.joinToString { "${it.path("EmployeeName").asText()}${if (it.path("SignedOut").asBoolean()) " (out)" else ""}" })
        appendLine("audit sessions:")
        for (s in auditSessions.values) {
            appendLine("  ${s.path("reference").asText()} by ${s.path("auditedBy").asText()} at ${s.path("location").asText()} (${s.path("purpose").asText()}): " +
                s.path("lines").joinToString { "${it.path("barcode").asText()} counted ${it.path("countedUnit").asText()} of ${it.path("computedStock").asText()}" + (it.path("reason").takeIf { r -> !r.isNull }?.let { r -> " ${r.asText()}" } ?: "") })
        }
    }
}
