package stubs.backend

// Stand-in for the back office's data: the state behind BackendStandIn, the in-memory
// replacement of the POS back-office server. It starts from a seed tenant (seed.json) and keeps
// everything the devices send; every answer of the server is computed from it.

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant
import java.util.UUID

class BackendState(seed: JsonNode, printerAddress: String? = null) {

    val mapper: ObjectMapper = MAPPER

    /** Tenant facts: name, account number, country, language, status and money settings. */
    val organization: ObjectNode = seed.path("organization").deepCopy()

    /** Devices the back office knows (PosDevice rows plus their `TerminalMode`), by id. */
    val devices = LinkedHashMap<UUID, ObjectNode>()

    /** One-time setup codes, by code. */
    val setupCodes = LinkedHashMap<String, SetupCode>()

    /** Issued bearer tokens and the device each belongs to. */
    val tokens = HashMap<String, UUID>()

    /** Catalog tables in the back office's PascalCase wire shape, by table name. */
    val entities = LinkedHashMap<String, MutableList<ObjectNode>>()

    /** Rows received through the drain, by entity name, then by lowercase id. */
    val synced = LinkedHashMap<String, LinkedHashMap<String, ObjectNode>>()

    /** Every drain batch received, in arrival order. */
    val drainMessages = ArrayList<DrainMessage>()

    /** Crash and handled-failure reports posted by the devices. */
    val errorLog = ArrayList<ObjectNode>()

    /** Cash-movement photos, by the image-store id handed back to the device. */
    val cashPhotos = LinkedHashMap<String, CashPhoto>()

    /** EULA documents (with their `Audience` and `Lang`). */
    val eulas: List<ObjectNode>

    /** The shelf-restocking seed (placements, backroom stock), read by ShelfOpsState. */
    val shelfSeed: JsonNode = seed.path("shelf")

    /** Published app releases, by manifest file name. */
    val appReleases = LinkedHashMap<String, ObjectNode>()

    init {
        for (d in seed.path("devices")) {
            val device = d.deepCopy<ObjectNode>()
            devices[UUID.fromString(device.path("PosDeviceId").asText())] = device
        }
        for (c in seed.path("setupCodes")) {
            val code = c.path("code").asText()
            setupCodes[code] = SetupCode(code, UUID.fromString(c.path("deviceId").asText()))
        }
        seed.path("entities").fields().forEach { (table, rows) ->
            entities[table] = rows.map { row ->
                row.deepCopy<ObjectNode>().also { copy ->
                    // The printer stand-in's port is only known once it runs.
                    if (copy.path("Address").asText() == "{printer}") {
                        copy.put("Address", printerAddress ?: "127.0.0.1:9100")
                    }
                }
            }.toMutableList()
        }
        eulas = seed.path("eula").map { it.deepCopy<ObjectNode>() }
        for (r in seed.path("appReleases")) appReleases[r.path("file").asText()] = r.deepCopy()
    }

    class SetupCode(val code: String, val deviceId: UUID) {
        /** The redeem attempt that used this code, and the grant it got; null while unused. */
        var redeemId: String? = null
        var grant: ObjectNode? = null
        val used: Boolean get() = grant != null
    }

    class DrainMessage(
        val no: Int,
        val deviceId: UUID,
        val receivedAt: Instant,
        val counts: Map<String, Int>,
        val reply: String,
    )

    class CashPhoto(
        val storeId: String,
        val cashMovementId: String,
        val attachmentId: String,
        val fileName: String,
        val extension: String,
        val bytes: ByteArray,
    )

    fun table(name: String): MutableList<ObjectNode> = entities.getOrPut(name) { ArrayList() }

    fun store(storeId: UUID?): ObjectNode? =
        table("Store").firstOrNull { it.path("StoreId").asText().equals(storeId?.toString(), ignoreCase = true) }

    fun storeIdOf(deviceId: UUID): UUID? =
        devices[deviceId]?.path("StoreId")?.asText()?.takeIf { it.isNotBlank() }?.let(UUID::fromString)

    fun syncedRows(entity: String): Collection<ObjectNode> = synced[entity]?.values ?: emptyList()

    fun syncedRow(entity: String, id: String): ObjectNode? = synced[entity]?.get(id.lowercase())

    /** Keeps [row] as the latest copy of its entity; later copies of the same id replace it. */
    fun upsertSynced(entity: String, row: ObjectNode) {
        val id = row.path("${entity}Id").asText("").lowercase()
        val rows = synced.getOrPut(entity) { LinkedHashMap() }
        rows[id.ifBlank { "#${rows.size + 1}" }] = row
    }

    /**
     * Redeems [code] for a token. A second call with the same [redeemId] gets the same grant
     * back; any other use of a used code is refused (null).
     */
    fun redeem(code: String, redeemId: String?, baseUrl: String): ObjectNode? {
        val entry = setupCodes[code] ?: return null
        if (entry.used) {
            return entry.grant?.takeIf { redeemId != null && redeemId == entry.redeemId }
        }
        val device = devices[entry.deviceId] ?: return null
        val storeId = storeIdOf(entry.deviceId)
        val store = store(storeId)
        val token = "pos_" + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = entry.deviceId
        val grant = mapper.createObjectNode()
            .put("apiToken", token)
            .put("baseUrl", baseUrl)
            .put("organizationName", organization.path("organizationName").asText())
            .put("deviceId", entry.deviceId.toString())
            .put("deviceName", device.path("Name").asText())
            .put("deviceNo", device.path("No").asText())
            .put("storeId", storeId?.toString())
            .put("storeCode", store?.path("Code")?.asText())
            .put("storeName", store?.path("Name")?.asText())
            .put("terminalMode", device.path("TerminalMode").asText())
            .put("language", organization.path("language").asText("en"))
            .put("country", organization.path("country").asText())
            .put("accountNo", organization.path("accountNo").asText())
            .put("tenantStatus", organization.path("tenantStatus").asText())
        grant.set<JsonNode>("moneySettings", organization.path("moneySettings").deepCopy())
        entry.redeemId = redeemId
        entry.grant = grant
        return grant
    }

    /** Readable summary for AppShell's `server` command. */
    fun dump(): String = buildString {
        appendLine("tenant: ${organization.path("organizationName").asText()} (${organization.path("accountNo").asText()})")
        appendLine("setup codes:")
        for (c in setupCodes.values) {
            val device = devices[c.deviceId]
            appendLine("  ${c.code}  ${device?.path("TerminalMode")?.asText()}  ${device?.path("Name")?.asText()}  ${if (c.used) "used" else "unused"}")
        }
        appendLine("tokens issued: ${tokens.size}")
        appendLine("drain messages: ${drainMessages.size}")
        for (m in drainMessages) {
            val counts = m.counts.entries.joinToString(", ") { "${it.key} ${it.value}" }
            appendLine("  #${m.no} ${m.receivedAt} device ${m.deviceId}: ${counts.ifEmpty { "empty" }} -> ${m.reply}")
        }
        for ((entity, rows) in synced) {
            appendLine("$entity (${rows.size}):")
            for (row in rows.values) appendLine("  ${summary(entity, row)}")
        }
        appendLine("error log entries: ${errorLog.size}")
        for (e in errorLog) appendLine("  ${e.path("Timestamp").asText()} ${e.path("Source").asText()} ${e.path("Type").asText()}")
        appendLine("cash photos: ${cashPhotos.size}")
        for (p in cashPhotos.values) appendLine("  ${p.storeId} movement ${p.cashMovementId} ${p.fileName} (${p.bytes.size} bytes)")
    }

    // One line per synced row: its number or id, then the fields a person looks for first.
    private fun summary(entity: String, row: ObjectNode): String {
        val parts = ArrayList<String>()
        parts += row.path("No").asText("").ifBlank { row.path("${entity}Id").asText("") }
        for (field in listOf("TillNo", "TicketNo", "Cashier", "Description", "Quantity", "UnitPrice", "Total", "Amount", "Status", "Name", "Location", "PhysicalCount", "CountedUnit", "TakenBy")) {
            val v = row.get(field) ?: continue
            if (!v.isNull && !v.isContainerNode) parts += "$field=${v.asText()}"
        }
        return parts.joinToString(" ")
    }

    companion object {
        /** Reads and writes money as written: 2.50 stays 2.50. */
        val MAPPER: ObjectMapper = JsonMapper.builder()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .nodeFactory(JsonNodeFactory.withExactBigDecimals(true))
            .build()
    }
}
