package stubs.backend

// Stand-in for the POS back-office server (the cloud every app of the tree talks to over HTTP).
// A small in-memory server on a loopback port, started in-process by AppShell and the tests, or
// standalone through main(). It starts from the demo tenant in seed.json and computes every
// answer from its state (BackendState): what a device posts is kept and shows in later reads.
//
// Endpoints served (device calls carry `Authorization: Bearer <apiToken>`; plain-http clients
// also send `X-Forwarded-Proto: https`, which changes nothing here):
//   POST /api/pos-devices/provision              {setupCode, appTier, redeemId?, acceptedModes?}
//        -> 200 grant {apiToken, baseUrl, deviceId, deviceName, deviceNo, storeId, storeCode,
//           storeName, organizationName, terminalMode, language, country, accountNo,
//           moneySettings, tenantStatus}; 401 {message} unknown or used code (a repeat with the
//           same redeemId gets the same grant); 409 {code: CounterTypeMismatch, message,
//           terminalMode} when the code's mode is not among acceptedModes
//   POST /api/pos-devices/provision/preview      same body -> {terminalMode, counterDisplayNameKey,
//           shopName, branchName, deviceName, language}; 401 as above; the code stays unused
//   GET  /api/pos-devices/whoami                 -> {accountNo, userName, organizationName, country,
//           stores[{storeId, storeName, storeCode}], moneySettings, tenantStatus}
//   GET  /api/pos-devices/money-settings         -> {accountNo, country, moneySettings, tenantStatus}
//   GET  /api/pos-devices/{id}/setup-database    -> application/x-sqlite3 (see SetupDatabase)
//   GET  /api/employees?$filter&$orderby&$top&$skip -> {value:[Employee]} of the device's store
//   GET  /api/employees/{id}                     -> Employee
//   GET  /api/sales-tills/next-sequence?versionDay&deviceId -> {nextSequence}
//   GET  /api/sales-tills/active?cashierId       -> {found:false} or {found:true, salesTillId, no,
//           deviceId, storeId, deviceName, branchName} for the cashier's latest till not closed
//   GET  /api/sales-tills/{id}                   -> the drained SalesTill {SalesTillId, No, ...}
//   GET  /api/receipt-designs?$top...            -> {value:[ReceiptDesign]}
//   GET  /api/kitchens?$top...                   -> {value:[Kitchen]} of the device's store
//   GET  /api/printer-configs?$top...            -> {value:[PrinterConfig]} of the device's store
//   GET  /api/product-lookup/resolve?barcode     -> {found:true, product} by code or barcode;
//           {found:false, reason:Discontinued, productId, name} for a discontinued one; {found:false}
//   GET  /api/product-lookup/search?term&top     -> {value:[Product]} whose name or code holds term
//   GET  /api/products/{id}                      -> Product
//   POST /api/products                           Product -> 201 {productId}; it joins the catalog
//           (later setup databases carry it); 409 {message} when its code is taken
//   PUT  /api/products/{id}                      Product fields -> 204; merged into the stored row
//   POST /api/terminal-sync/drain                MessagePack batch -> MessagePack
//           [success, nil, error, supersededStockTakeCount, nil, closedTillNos]; 409 JSON
//           {error: closed_till_refund, returnedReceiptNo, message} for a refund into a till
//           the back office already holds as closed
//   POST /api/error-sync/log-entries             {Error, Severity, Source, Type, ...} -> {id}
//   POST /api/terminal-cash/photos               {cashMovementId, photos[{attachmentId, fileName,
//           extension, contentBase64}]} -> {uploaded[{attachmentId, storeId}]}
//   GET  /api/public/eula?lang&audience          -> {Version, Required, Title, Updated, Sections[]}
//   GET  .../latest/version.{app}.json           -> update manifest {versionCode, versionName,
//           apkUrl, minSupported, notes, publishedUtc}

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import stubs.printer.EscPosRecorder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendStandIn private constructor(private val server: HttpServer, val state: BackendState) {

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    private val mapper: ObjectMapper = state.mapper

    /** The last requests served, newest last, for the state dump. */
    private val recent = ArrayDeque<String>()

    fun stop() {
        server.stop(0)
        (server.executor as? ExecutorService)?.shutdownNow()
    }

    /** Readable state for AppShell's `server` command. */
    fun dump(): String = synchronized(state) {
        "base URL: $baseUrl\n" + state.dump() + "recent requests:\n" + recent.joinToString("") { "  $it\n" }
    }

    // ---- plumbing -------------------------------------------------------------------------

    class Call(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
        val baseUrl: String,
    ) {
        /** The device the bearer token belongs to; set before an authenticated handler runs. */
        lateinit var deviceId: UUID
        var groups: List<String> = emptyList()
    }

    class Reply(val status: Int, val contentType: String, val body: ByteArray)

    private class Route(val method: String, pattern: String, val auth: Boolean, val handle: (Call) -> Reply) {
        val regex = Regex(pattern)
    }

    private val routes = listOf(
        Route("POST", "/api/pos-devices/provision", false, ::provision),
        Route("POST", "/api/pos-devices/provision/preview", false, ::preview),
        Route("GET", "/api/pos-devices/whoami", true, ::whoAmI),
        Route("GET", "/api/pos-devices/money-settings", true, ::moneySettings),
        Route("GET", "/api/pos-devices/([^/]+)/setup-database", true, ::setupDatabase),
        Route("GET", "/api/employees", true, ::employees),
        Route("GET", "/api/employees/([^/]+)", true, ::employee),
        Route("GET", "/api/sales-tills/next-sequence", true, ::nextTillSequence),
        Route("GET", "/api/sales-tills/active", true, ::activeTill),
        Route("GET", "/api/sales-tills/([^/]+)", true, ::salesTill),
        Route("GET", "/api/receipt-designs", true, ::receiptDesigns),
        Route("GET", "/api/kitchens", true, ::kitchens),
        Route("GET", "/api/printer-configs", true, ::printerConfigs),
        Route("GET", "/api/product-lookup/resolve", true, ::resolveProduct),
        Route("GET", "/api/product-lookup/search", true, ::searchProducts),
        Route("GET", "/api/products/([^/]+)", true, ::product),
        Route("POST", "/api/products", true, ::createProduct),
        Route("PUT", "/api/products/([^/]+)", true, ::updateProduct),
        Route("POST", "/api/terminal-sync/drain", true, ::drain),
        Route("POST", "/api/error-sync/log-entries", true, ::errorLogEntry),
        Route("POST", "/api/terminal-cash/photos", true, ::cashPhotos),
        Route("GET", "/api/public/eula", false, ::eula),
        Route("GET", ".*/latest/(version\\.[^/]+\\.json)", false, ::updateManifest),
    )

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val call = readCall(exchange)
            synchronized(state) {
                route(call).also {
                    recent.addLast("${call.method} ${exchange.requestURI} -> ${it.status}")
                    while (recent.size > RECENT_REQUESTS) recent.removeFirst()
                }
            }
        } catch (e: Exception) {
            json(500, mapper.createObjectNode().put("message", "Stand-in failure: $e"))
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { if (reply.body.isNotEmpty()) it.write(reply.body) }
    }

    private fun readCall(exchange: HttpExchange): Call {
        val uri = exchange.requestURI
        val query = LinkedHashMap<String, String>()
        uri.rawQuery?.split('&')?.forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            query[key] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.firstOrNull().orEmpty() }
        val host = headers["host"] ?: "127.0.0.1:${server.address.port}"
        return Call(exchange.requestMethod, uri.rawPath, query, headers, exchange.requestBody.readBytes(), "http://$host")
    }

    private fun route(call: Call): Reply {
        for (r in routes) {
            val m = r.regex.matchEntire(call.path) ?: continue
            if (r.method != call.method) continue
            call.groups = m.groupValues.drop(1)
            if (r.auth) {
                val token = call.headers["authorization"]?.removePrefix("Bearer ")?.trim()
                call.deviceId = token?.let { state.tokens[it] }
                    ?: return json(401, message("Invalid or expired token."))
            }
            return r.handle(call)
        }
        return json(404, message("The back-office stand-in serves no ${call.method} ${call.path}."))
    }

    private fun json(status: Int, node: JsonNode) =
        Reply(status, "application/json; charset=utf-8", mapper.writeValueAsBytes(node))

    private fun message(text: String): ObjectNode = mapper.createObjectNode().put("message", text)

    private fun readJson(call: Call): JsonNode = mapper.readTree(if (call.body.isEmpty()) "{}".toByteArray() else call.body)

    /** `$filter` (`Field eq value` joined by `and`), `$orderby`, `$skip` and `$top` over [rows]. */
    private fun odata(rows: List<ObjectNode>, query: Map<String, String>): ObjectNode {
        var result = rows
        query["\$filter"]?.takeIf { it.isNotBlank() }?.split(Regex("\\s+and\\s+", RegexOption.IGNORE_CASE))?.forEach { clause ->
            val (field, op, raw) = Regex("(\\w+)\\s+(eq|ne)\\s+(.+)", RegexOption.IGNORE_CASE).matchEntire(clause.trim())
                ?.destructured ?: return@forEach
            val value = raw.trim().removeSurrounding("'")
            result = result.filter { row ->
                // An absent flag reads as false, as the devices' decoders read it.
                val node = row.get(field)?.takeIf { !it.isNull }
                val text = node?.asText() ?: if (value == "true" || value == "false") "false" else ""
                text.equals(value, ignoreCase = true) == op.equals("eq", ignoreCase = true)
            }
        }
        query["\$orderby"]?.takeIf { it.isNotBlank() }?.let { order ->
            val field = order.substringBefore(' ')
            result = result.sortedBy { it.path(field).asText() }
            if (order.endsWith(" desc", ignoreCase = true)) result = result.reversed()
        }
        val skip = query["\$skip"]?.toIntOrNull() ?: 0
        val top = query["\$top"]?.toIntOrNull() ?: Int.MAX_VALUE
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(result.drop(skip).take(top))
        return page
    }

    private fun sameId(node: JsonNode, id: Any?): Boolean = node.asText("").equals(id?.toString(), ignoreCase = true)

    // ---- provisioning ---------------------------------------------------------------------

    // The setup code as the devices type it: letters and digits only, upper case.
    private fun setupCode(body: JsonNode): String =
        body.path("setupCode").asText("").uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

    private fun refusedCode() = json(401, message("This setup code is not valid or has already been used."))

    // A code for another kind of counter is refused before it is used up.
    private fun modeMismatch(body: JsonNode, mode: String): Reply? {
        val accepted = body.path("acceptedModes").takeIf { it.isArray } ?: return null
        if (accepted.any { it.asText().equals(mode, ignoreCase = true) }) return null
        return json(
            409,
            mapper.createObjectNode()
                .put("code", "CounterTypeMismatch")
                .put("message", "This code sets up a $mode counter, which this app cannot run.")
                .put("terminalMode", mode),
        )
    }

    private fun provision(call: Call): Reply {
        val body = readJson(call)
        val entry = state.setupCodes[setupCode(body)] ?: return refusedCode()
        val mode = state.devices[entry.deviceId]?.path("TerminalMode")?.asText().orEmpty()
        if (!entry.used) modeMismatch(body, mode)?.let { return it }
        val grant = state.redeem(entry.code, body.path("redeemId").asText(null), call.baseUrl)
            ?: return refusedCode()
        return json(200, grant)
    }

    private fun preview(call: Call): Reply {
        val body = readJson(call)
        val entry = state.setupCodes[setupCode(body)]?.takeIf { !it.used } ?: return refusedCode()
        val device = state.devices.getValue(entry.deviceId)
        val store = state.store(state.storeIdOf(entry.deviceId))
        val mode = device.path("TerminalMode").asText()
        return json(
            200,
            mapper.createObjectNode()
                .put("terminalMode", mode)
                .put("counterDisplayNameKey", "counter_${mode.lowercase()}")
                .put("shopName", state.organization.path("organizationName").asText())
                .put("branchName", store?.path("Name")?.asText())
                .put("deviceName", device.path("Name").asText())
                .put("language", state.organization.path("language").asText("en")),
        )
    }

    private fun tenantFields(node: ObjectNode): ObjectNode {
        val org = state.organization
        node.put("accountNo", org.path("accountNo").asText())
        node.put("country", org.path("country").asText())
        node.set<JsonNode>("moneySettings", org.path("moneySettings").deepCopy())
        node.put("tenantStatus", org.path("tenantStatus").asText())
        return node
    }

    private fun whoAmI(call: Call): Reply {
        val node = tenantFields(mapper.createObjectNode())
            .put("userName", "device:${call.deviceId}")
            .put("organizationName", state.organization.path("organizationName").asText())
        val stores = node.putArray("stores")
        state.store(state.storeIdOf(call.deviceId))?.let { s ->
            stores.addObject()
                .put("storeId", s.path("StoreId").asText())
                .put("storeName", s.path("Name").asText())
                .put("storeCode", s.path("Code").asText())
        }
        return json(200, node)
    }

    private fun moneySettings(call: Call): Reply = json(200, tenantFields(mapper.createObjectNode()))

    private fun setupDatabase(call: Call): Reply {
        if (!call.groups[0].equals(call.deviceId.toString(), ignoreCase = true)) {
            return json(403, message("This token belongs to another device."))
        }
        return Reply(200, "application/x-sqlite3", SetupDatabase.build(state, call.deviceId))
    }

    // ---- employees, tills, receipt designs ------------------------------------------------

    private fun storeEmployees(call: Call): List<ObjectNode> {
        val storeId = state.storeIdOf(call.deviceId)
        return state.table("Employee").filter { it.path("StoreId").asText("").isBlank() || sameId(it.path("StoreId"), storeId) }
    }

    private fun employees(call: Call): Reply = json(200, odata(storeEmployees(call), call.query))

    private fun employee(call: Call): Reply =
        storeEmployees(call).firstOrNull { sameId(it.path("EmployeeId"), call.groups[0]) }?.let { json(200, it) }
            ?: json(404, message("No employee ${call.groups[0]}."))

    private fun nextTillSequence(call: Call): Reply {
        val versionDay = call.query["versionDay"]?.toIntOrNull()
            ?: return json(400, message("versionDay is required."))
        val scope = call.query["deviceId"] ?: call.deviceId.toString()
        // Till numbers read {versionDay}-{device code}-{sequence}; the next one follows the
        // highest this device (or store) has drained for that day.
        val highest = state.syncedRows("SalesTill")
            .filter { sameId(it.path("DeviceId"), scope) || sameId(it.path("StoreId"), scope) }
            .map { it.path("No").asText("") }
            .filter { it.startsWith("$versionDay-") }
            .mapNotNull { it.substringAfterLast('-').toIntOrNull() }
            .maxOrNull() ?: 0
        return json(200, mapper.createObjectNode().put("nextSequence", highest + 1))
    }

    private fun activeTill(call: Call): Reply {
        val cashierId = call.query["cashierId"] ?: return json(400, message("cashierId is required."))
        val till = state.syncedRows("SalesTill")
            .filter { sameId(it.path("CashierId"), cashierId) && it.path("Status").asInt() != TILL_CLOSED }
            .maxByOrNull { it.path("Opened").asText("") }
            ?: return json(200, mapper.createObjectNode().put("found", false))
        val deviceId = till.path("DeviceId").asText("")
        val device = runCatching { state.devices[UUID.fromString(deviceId)] }.getOrNull()
        val store = runCatching { state.store(UUID.fromString(till.path("StoreId").asText())) }.getOrNull()
        return json(
            200,
            mapper.createObjectNode()
                .put("found", true)
                .put("salesTillId", till.path("SalesTillId").asText())
                .put("no", till.path("No").asText())
                .put("deviceId", deviceId)
                .put("storeId", till.path("StoreId").asText())
                .put("deviceName", device?.path("Name")?.asText())
                .put("branchName", store?.path("Name")?.asText()),
        )
    }

    private fun salesTill(call: Call): Reply =
        state.syncedRow("SalesTill", call.groups[0])?.let { json(200, it) }
            ?: json(404, message("No sales till ${call.groups[0]}."))

    private fun receiptDesigns(call: Call): Reply = json(200, odata(state.table("ReceiptDesign"), call.query))

    // ---- kitchens and printers of the store -----------------------------------------------

    private fun storeRows(call: Call, table: String): List<ObjectNode> {
        val storeId = state.storeIdOf(call.deviceId)
        return state.table(table).filter { it.path("StoreId").asText("").isBlank() || sameId(it.path("StoreId"), storeId) }
    }

    private fun kitchens(call: Call): Reply = json(200, odata(storeRows(call, "Kitchen"), call.query))

    private fun printerConfigs(call: Call): Reply = json(200, odata(storeRows(call, "PrinterConfig"), call.query))

    // ---- products: lookup and writes ------------------------------------------------------

    /** The catalog row whose code, or one of whose barcodes, is [code]. */
    private fun productByCode(code: String): ObjectNode? = state.table("Product").firstOrNull { p ->
        p.path("Code").asText("").equals(code, ignoreCase = true) ||
            p.path("AlternateBarcodes").any { it.path("Barcode").asText("").equals(code, ignoreCase = true) }
    }

    private fun resolveProduct(call: Call): Reply {
        val code = call.query["barcode"]?.trim().orEmpty()
        val row = productByCode(code) ?: return json(200, mapper.createObjectNode().put("found", false))
        if (row.path("IsDiscontinued").asBoolean(false)) {
            return json(
                200,
                mapper.createObjectNode()
                    .put("found", false)
                    .put("reason", "Discontinued")
                    .put("productId", row.path("ProductId").asText())
                    .put("name", row.path("Name").asText()),
            )
        }
        val node = mapper.createObjectNode().put("found", true)
        node.set<JsonNode>("product", row.deepCopy())
        return json(200, node)
    }

    private fun searchProducts(call: Call): Reply {
        val term = call.query["term"]?.trim().orEmpty()
        val rows = state.table("Product").filter {
            it.path("Name").asText("").contains(term, ignoreCase = true) || it.path("Code").asText("").contains(term, ignoreCase = true)
        }
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(rows.take(call.query["top"]?.toIntOrNull() ?: rows.size))
        return json(200, page)
    }

    private fun productRow(id: String): ObjectNode? = state.table("Product").firstOrNull { sameId(it.path("ProductId"), id) }

    private fun product(call: Call): Reply =
        productRow(call.groups[0])?.let { json(200, it) } ?: json(404, message("No product ${call.groups[0]}."))

    /** The body's fields under the catalog's own names (ProductId, Name, ...), whatever their case. */
    private fun productFields(body: JsonNode): ObjectNode {
        val known = state.table("Product").flatMap { it.fieldNames().asSequence().toList() }.toSet()
        val out = mapper.createObjectNode()
        body.fields().forEach { (key, value) ->
            out.set<JsonNode>(known.firstOrNull { it.equals(key, ignoreCase = true) } ?: key.replaceFirstChar { it.uppercase() }, value)
        }
        return out
    }

    private fun createProduct(call: Call): Reply {
        val row = productFields(readJson(call))
        val id = row.path("ProductId").asText("").ifBlank { UUID.randomUUID().toString() }
        row.put("ProductId", id)
        val code = row.path("Code").asText("")
        if (code.isNotBlank() && productByCode(code) != null) {
            return json(409, message("The code $code is already used by another product."))
        }
        if (productRow(id) != null) return json(409, message("Product $id already exists."))
        state.table("Product").add(row)
        return json(201, mapper.createObjectNode().put("productId", id))
    }

    private fun updateProduct(call: Call): Reply {
        val row = productRow(call.groups[0]) ?: return json(404, message("No product ${call.groups[0]}."))
        val changes = productFields(readJson(call))
        changes.remove("ProductId")
        row.setAll<JsonNode>(changes)
        return Reply(204, "application/json; charset=utf-8", ByteArray(0))
    }

    // ---- drain, error log, cash photos ----------------------------------------------------

    private fun drain(call: Call): Reply {
        val batch = runCatching { DrainBatch.decode(call.body) }.getOrElse {
            return json(400, message("Unreadable drain batch: ${it.message}"))
        }
        val no = state.drainMessages.size + 1
        fun answer(success: Boolean, error: String?, closed: List<String> = emptyList()): Reply {
            val reply = if (success) "ok" + (if (closed.isEmpty()) "" else " closed tills $closed") else "refused: $error"
            state.drainMessages += BackendState.DrainMessage(
                no, call.deviceId, Instant.now(), batch.rows.filterValues { it.isNotEmpty() }.mapValues { it.value.size }, reply,
            )
            return Reply(200, "application/x-msgpack", DrainBatch.reply(success, error, 0, closed))
        }
        if (batch.deviceId != call.deviceId) {
            return answer(false, "The batch names device ${batch.deviceId}, not this token's device.")
        }
        // Tills the back office already holds as closed, by id.
        val closedTills = state.syncedRows("SalesTill")
            .filter { it.path("Status").asInt() == TILL_CLOSED }
            .associateBy { it.path("SalesTillId").asText("").lowercase() }
        batch.rows["ReturnedReceipt"].orEmpty().firstOrNull { closedTills.containsKey(it.path("ReturnedTillId").asText("").lowercase()) }
            ?.let { refund ->
                val till = closedTills.getValue(refund.path("ReturnedTillId").asText().lowercase())
                answer(false, "closed_till_refund")
                return json(
                    409,
                    mapper.createObjectNode()
                        .put("error", "closed_till_refund")
                        .put("returnedReceiptNo", refund.path("No").asText())
                        .put("message", "Till ${till.path("No").asText()} is already closed; the refund cannot be added to it."),
                )
            }
        // Sales that name a till closed before this batch are kept, and the till is reported.
        val closedNos = (batch.rows["Ticket"].orEmpty() + batch.rows["Receipt"].orEmpty())
            .mapNotNull { closedTills[it.path("TillId").asText("").lowercase()]?.path("No")?.asText() }
            .distinct()
        for ((entity, rows) in batch.rows) rows.forEach { state.upsertSynced(entity, it) }
        return answer(true, null, closedNos)
    }

    private fun errorLogEntry(call: Call): Reply {
        val entry = readJson(call) as? ObjectNode ?: return json(400, message("A JSON object is expected."))
        entry.put("DeviceId", call.deviceId.toString())
        entry.put("ReceivedAt", Instant.now().toString())
        state.errorLog += entry
        return json(200, mapper.createObjectNode().put("id", state.errorLog.size))
    }

    private fun cashPhotos(call: Call): Reply {
        val body = readJson(call)
        val movementId = body.path("cashMovementId").asText("")
        val uploaded = mapper.createObjectNode()
        val list = uploaded.putArray("uploaded")
        for (photo in body.path("photos")) {
            val attachmentId = photo.path("attachmentId").asText("")
            val bytes = runCatching { Base64.getDecoder().decode(photo.path("contentBase64").asText("")) }.getOrNull()
            if (attachmentId.isBlank() || bytes == null || bytes.isEmpty()) continue
            val extension = photo.path("extension").asText("jpg").ifBlank { "jpg" }
            val storeId = "cash-photos/${UUID.randomUUID()}.$extension"
            state.cashPhotos[storeId] = BackendState.CashPhoto(
                storeId, movementId, attachmentId, photo.path("fileName").asText(""), extension, bytes,
            )
            list.addObject().put("attachmentId", attachmentId).put("storeId", storeId)
        }
        return json(200, uploaded)
    }

    // ---- public documents -----------------------------------------------------------------

    private fun eula(call: Call): Reply {
        val audience = call.query["audience"] ?: "shop"
        val lang = call.query["lang"] ?: "en"
        val docs = state.eulas.filter { it.path("Audience").asText().equals(audience, ignoreCase = true) }
        val doc = docs.firstOrNull { it.path("Lang").asText().equals(lang, ignoreCase = true) }
            ?: docs.firstOrNull { it.path("Lang").asText() == "en" }
            ?: return json(404, message("No EULA for audience $audience."))
        return json(200, doc.deepCopy().also { it.remove(listOf("Audience", "Lang")) })
    }

    private fun updateManifest(call: Call): Reply {
        val release = state.appReleases[call.groups[0]] ?: return json(404, message("No release ${call.groups[0]}."))
        val app = call.groups[0].removePrefix("version.").removeSuffix(".json")
        return json(
            200,
            mapper.createObjectNode()
                .put("versionCode", release.path("versionCode").asInt())
                .put("versionName", release.path("versionName").asText())
                .put("apkUrl", "${call.baseUrl}${call.path.substringBeforeLast('/')}/$app.apk")
                .put("minSupported", release.path("minSupported").asInt())
                .put("notes", release.path("notes").asText(null))
                .put("publishedUtc", release.path("publishedUtc").asText(null)),
        )
    }

    companion object {
        private const val RECENT_REQUESTS = 40

        /** SalesTillStatus.Closed on the wire. */
        private const val TILL_CLOSED = 2

        /**
         * Starts the stand-in on [port] of the loopback interface (0 picks a free one), seeded
         * from the classpath resource [seedResource]. [printerAddress] (host:port) fills the
         * seed's network printer addresses.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, seedResource: String = "/stubs/backend/seed.json", printerAddress: String? = null): BackendStandIn {
            val seed = BackendStandIn::class.java.getResourceAsStream(seedResource)
                ?.use { BackendState.MAPPER.readTree(it) }
                ?: error("Seed $seedResource is not on the classpath.")
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            val standIn = BackendStandIn(server, BackendState(seed, printerAddress))
            server.createContext("/") { standIn.serve(it) }
            server.start()
            return standIn
        }

        /**
         * Standalone start: the back office and a loopback ESC/POS printer; prints the base URL,
         * the setup codes and the staff PINs, then serves until stopped. `--port N` fixes the port.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toIntOrNull() } ?: 0
            val printer = EscPosRecorder.start()
            val standIn = start(port, printerAddress = printer.address)
            println("Back-office stand-in: ${standIn.baseUrl}")
            println("ESC/POS printer stand-in: ${printer.address}")
            println("Setup codes (setup link: ${standIn.baseUrl}/setup?code=CODE):")
            for (c in standIn.state.setupCodes.values) {
                val device = standIn.state.devices[c.deviceId]
                println("  ${c.code}  ${device?.path("TerminalMode")?.asText()?.padEnd(16)} ${device?.path("Name")?.asText()}")
            }
            println("Staff PINs:")
            for (e in standIn.state.table("Employee")) {
                val roles = listOf("IsCashier", "IsWaiter", "IsSupervisor", "IsAdministrator", "IsServiceProvider", "IsDiscontinued")
                    .filter { e.path(it).asBoolean() }.joinToString(" ") { it.removePrefix("Is").lowercase() }
                println("  ${e.path("Pin").asText()}  ${e.path("Name").asText().padEnd(16)} $roles")
            }
            Runtime.getRuntime().addShutdownHook(Thread { standIn.stop(); printer.stop() })
            Thread.currentThread().join()
        }
    }
}
