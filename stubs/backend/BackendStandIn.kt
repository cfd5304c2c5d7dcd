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
//   GET  /api/dining-tables?$top&$skip           -> {value:[DiningTable]} of the device's store
//   POST /api/fnb/takeaway-table?storeId         -> the store's takeaway table (Type Takeaway),
//           made on the first call
//   GET  /api/table-sessions/recent?$top         -> {value:[TableSession]}: the drained sessions
//           of the store's tables, newest first
//   POST /api/fb/order-requests                  {StoreId, CustomerName, Method, Lines[...]} (what
//           the online shop posts for a customer) -> 201 the order request, Pending
//   GET  /api/fb/order-requests/today?storeId    -> {value:[OrderRequest]} placed today
//   GET  /api/fb/order-requests/{id}             -> OrderRequest
//   POST /api/fb/order-requests/{id}/{step}      accept | paid-send-to-kitchen | ready | dispatch |
//           complete | delivered | payment-received | cancel -> 204; the order's Status moves
//           (and StatusHistory grows); the queue's own steps, riders and payment slips: see
//           "online orders queue" below
//   POST /api/terminal-sync/drain                MessagePack batch -> MessagePack
//           [success, nil, error, supersededStockTakeCount, nil, closedTillNos]; 409 JSON
//           {error: closed_till_refund, returnedReceiptNo, message} for a refund into a till
//           the back office already holds as closed
//   POST /api/error-sync/log-entries             {Error, Severity, Source, Type, ...} -> {id}
//   POST /api/terminal-cash/photos               {cashMovementId, photos[{attachmentId, fileName,
//           extension, contentBase64}]} -> {uploaded[{attachmentId, storeId}]}
//   POST /api/employees/verify-pin               {pin} -> {employeeId, name}; 401 {message} for a PIN no
//           current employee of the device's store holds
//   GET  /api/locations                          -> {value:[{LocationId, Code, Name, Kind}]} of the store
//   GET  /api/product-lookup/resolve?barcode     -> {found:true, product{productId, name, code, sku,
//           category, buying, selling, isDiscontinued, isLeftOutOfCount, trackInventory, type?,
//           barcodes[{barcode, factor, label}]}}; {found:false, reason:Discontinued, productId,
//           name} for a discontinued product; {found:false} for a code nobody holds. Catalog rows
//           and products the devices drained are both looked up (code, sku, alternate barcodes)
//   GET  /api/product-lookup/search?term&top     -> {value:[product]} whose name, code or sku holds term
//   GET  /api/stock-takes/counting-capabilities  -> {Contributions:true, Progress:true}
//   GET  /api/stock-takes/counts?closingDate&storeId&location&allLocations&liveOnly -> [StockTake]
//           the drained counts of that close (all locations unless allLocations is false and a
//           location is given; liveOnly leaves out submitted ones), in the devices' JSON shape
//   GET  /api/stock-takes/progress?storeId       -> {Today, InProgress{From, LatestDate, Dates[],
//           Counts, Products} or null, LastSaleAt}: the store's drained counts not yet submitted
//   POST /api/terminal-inventory/rollback-preview {productId, storeId?, closingDate, countedAt,
//           physicalCount} -> {success, countedUnit, movedIn, movedOut, latestSubmittedClose}: the
//           stock at close = counted - moved in + moved out between the close and the count, the
//           moves out being the drained sale lines of the product (no goods receipts reach the
//           stand-in, so nothing moves in)
//   POST /api/terminal-inventory/rollback-preview/batch {storeId?, closingDate, items[{productId,
//           countedAt, physicalCount}]} -> {success, items[{productId, countedUnit, movedIn, movedOut}]}
//   GET  /api/public/eula?lang&audience          -> {Version, Required, Title, Updated, Sections[]}
//   GET  .../latest/version.{app}.json           -> update manifest {versionCode, versionName,
//           apkUrl, minSupported, notes, publishedUtc}
//   POST /api/terminal-inventory/verify-pin      {pin} -> {success, lockedOut, error,
//           employee{employeeId, name, roles}}; a wrong PIN is success:false (five in a row lock out)
//   GET  /api/terminal-inventory/employees       -> {employees[{employeeId, name, pin}]} of the store
//   GET  /api/terminal-inventory/stock-audit/worklist?storeId&limit&category -> {items[{productId,
//           productCode, productName, category, barcode, computedStock, ...}], totalCandidates,
//           truncated, categories} of the stock-tracked products (on hand = backroom + shelves)
//   POST /api/terminal-inventory/stock-audit/sessions {auditSessionId, lines[...]} -> {success,
//           auditSessionId, reference, variances, netVarianceValue}; counts become the stock on
//           hand; a resent session gets its first answer
//   /api/shelf-ops/ (ShelfOpsState): GET tasks?storeId&employeeId&openOnly, GET tasks/{id},
//           GET changes?after (cursor, changed tasks, low-shelf alerts), GET scan?code (Location,
//           Source, Product or Unknown with the placements), GET locations/{code}, GET balances,
//           GET settings, POST presence; commands with a stamp {IdempotencyKey, ExpectedVersion,
//           EmployeeId, EmployeeName, ...} answer {Outcome, Code, Args, Task?, Receipt?, Count?}:
//           POST tasks/{id}/claim|release|pick|place, POST counts, POST reports, and the batches
//           POST inspections and POST basket/claim -> {Results[...]}
//   GET  /api/public/khai-{app}/auth/providers?country -> {Google, GoogleWebClientId, Line}: the
//           sign-in providers offered to owners in that country
//   GET  /api/lite/owner-pin/account             -> {NeedsLink}: true while no owner account is
//           linked to the tenant
//   POST /api/terminal-members/{id}/name         {EmployeeId, TillId, Name} -> 200 {CustomerId, Name};
//           403 when the employee may not rename members, 404 for an unknown member
// Service desk data (definitions, packages, schedules, members, balances, the day's appointments)
// goes out in the setup database; appointments, members and balances the devices drain come back
// into it, so the next setup database carries the desk's own changes.

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import stubs.printer.EscPosRecorder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.math.BigDecimal
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendStandIn private constructor(private val server: HttpServer, val state: BackendState) {

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    private val mapper: ObjectMapper = state.mapper

    /** Shelf placements, restock tasks and audit sessions (seed.json's "shelf" block). */
    private val shelf = ShelfOpsState(state, state.shelfSeed)

    /** The last requests served, newest last, for the state dump. */
    private val recent = ArrayDeque<String>()

    fun stop() {
        server.stop(0)
        (server.executor as? ExecutorService)?.shutdownNow()
    }

    /** Readable state for AppShell's `server` command. */
    fun dump(): String = synchronized(state) {
        "base URL: $baseUrl\n" + state.dump() + shelf.dump() + "recent requests:\n" + recent.joinToString("") { "  $it\n" }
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
        Route("POST", "/api/employees/verify-pin", true, ::verifyPin),
        Route("GET", "/api/employees/([^/]+)", true, ::employee),
        Route("GET", "/api/locations", true, ::locations),
        Route("GET", "/api/product-lookup/resolve", true, ::resolveProduct),
        Route("GET", "/api/product-lookup/search", true, ::searchProducts),
        Route("GET", "/api/stock-takes/counting-capabilities", true, ::countingCapabilities),
        Route("GET", "/api/stock-takes/counts", true, ::stockTakeCounts),
        Route("GET", "/api/stock-takes/progress", true, ::stockTakeProgress),
        Route("POST", "/api/terminal-inventory/rollback-preview", true, ::rollBackPreview),
        Route("POST", "/api/terminal-inventory/rollback-preview/batch", true, ::rollBackPreviewBatch),
        Route("GET", "/api/sales-tills/next-sequence", true, ::nextTillSequence),
        Route("GET", "/api/sales-tills/active", true, ::activeTill),
        Route("GET", "/api/sales-tills/([^/]+)", true, ::salesTill),
        Route("GET", "/api/receipt-designs", true, ::receiptDesigns),
        Route("GET", "/api/kitchens", true, ::kitchens),
        Route("GET", "/api/printer-configs", true, ::printerConfigs),
        Route("GET", "/api/products/([^/]+)", true, ::product),
        Route("POST", "/api/products", true, ::createProduct),
        Route("PUT", "/api/products/([^/]+)", true, ::updateProduct),
        Route("GET", "/api/dining-tables", true, ::diningTables),
        Route("POST", "/api/fnb/takeaway-table", true, ::takeawayTable),
        Route("GET", "/api/table-sessions/recent", true, ::recentTableSessions),
        // online orders queue (feature/onlineorders): riders, the queue's own steps, payment slips
        Route("GET", "/api/fb/order-requests/riders", true, ::orderRiders),
        Route("GET", "/api/fb/order-requests/([^/]+)/payment-proof", true, ::paymentProof),
        Route("POST", "/api/fb/order-requests/([^/]+)/payment-proof", true, ::attachPaymentProof),
        Route("POST", "/api/fb/order-requests/([^/]+)/(reject|preparing|deliver|paid-collected|assign-rider|advance|undo)", true, ::queueStep),
        Route("POST", "/api/fb/order-requests", false, ::placeOrderRequest),
        Route("GET", "/api/fb/order-requests/today", true, ::todayOrderRequests),
        Route("GET", "/api/fb/order-requests/([^/]+)", true, ::orderRequest),
        Route("POST", "/api/fb/order-requests/([^/]+)/([a-z-]+)", true, ::orderRequestStep),
        Route("POST", "/api/terminal-sync/drain", true, ::drain),
        Route("POST", "/api/error-sync/log-entries", true, ::errorLogEntry),
        Route("POST", "/api/terminal-cash/photos", true, ::cashPhotos),
        Route("GET", "/api/public/eula", false, ::eula),
        Route("GET", ".*/latest/(version\\.[^/]+\\.json)", false, ::updateManifest),
        Route("POST", "/api/terminal-inventory/verify-pin", true, ::verifyInventoryPin),
        Route("GET", "/api/terminal-inventory/employees", true, ::inventoryEmployees),
        Route("GET", "/api/terminal-inventory/stock-audit/worklist", true, ::auditWorklist),
        Route("POST", "/api/terminal-inventory/stock-audit/sessions", true, ::auditSession),
        Route("GET", "/api/shelf-ops/tasks", true, ::shelfTasks),
        Route("GET", "/api/shelf-ops/tasks/([^/]+)", true, ::shelfTask),
        Route("POST", "/api/shelf-ops/tasks/([^/]+)/(claim|release|pick|place)", true, ::shelfTaskCommand),
        Route("GET", "/api/shelf-ops/changes", true, ::shelfChanges),
        Route("GET", "/api/shelf-ops/scan", true, ::shelfScan),
        Route("GET", "/api/shelf-ops/locations/([^/]+)", true, ::shelfLocation),
        Route("GET", "/api/shelf-ops/balances", true, ::shelfBalances),
        Route("GET", "/api/shelf-ops/settings", true, ::shelfSettings),
        Route("POST", "/api/shelf-ops/presence", true, ::shelfPresence),
        Route("POST", "/api/shelf-ops/counts", true, ::shelfCount),
        Route("POST", "/api/shelf-ops/reports", true, ::shelfReport),
        Route("POST", "/api/shelf-ops/inspections", true, ::shelfInspection),
        Route("POST", "/api/shelf-ops/basket/claim", true, ::shelfBasketClaim),
        Route("GET", "/api/public/khai-([^/]+)/auth/providers", false, ::authProviders),
        Route("GET", "/api/lite/owner-pin/account", true, ::ownerAccount),
        Route("POST", "/api/terminal-members/([^/]+)/name", true, ::renameMember),
        // Waiter handheld (feature/waiter): floor, seating, tickets, lines, kitchen dockets.
        Route("GET", "/api/stores", true, ::stores),
        Route("GET", "/api/seating-options", true, ::seatingOptions),
        Route("POST", "/api/table-sessions", true, ::seatSession),
        Route("PUT", "/api/table-sessions/([^/]+)", true, ::updateSession),
        Route("POST", "/api/tickets", true, ::createTicket),
        Route("PUT", "/api/tickets/([^/]+)", true, ::updateTicket),
        Route("GET", "/api/line-items", true, ::lineItems),
        Route("POST", "/api/line-items", true, ::createLineItem),
        Route("PUT", "/api/line-items/([^/]+)", true, ::updateLineItem),
        Route("DELETE", "/api/line-items/([^/]+)", true, ::deleteLineItem),
        Route("POST", "/api/fnb/kitchen-orders/sync", true, ::kitchenOrder),
        Route("POST", "/api/fnb/table-events", true, ::tableEvent),
        Route("GET", "/api/kitchen-stock/watched", true, ::watchedStock),
        // first screens: the Lite sign-up's sign-in
        Route("GET", "/api/public/lite-signup/config", false, ::signUpConfig),
        Route("POST", "/api/public/lite-signup/auth/otp/start", false, ::startSignUpCode),
        Route("POST", "/api/public/lite-signup/auth/otp/verify", false, ::verifySignUpCode),
        // retail's own app orders (retail/lite/apporders): settings, QR, till, pause, handover
        Route("GET", "/api/lite/app-orders/settings", true, ::appOrderSettings),
        Route("PUT", "/api/lite/app-orders/settings", true, ::saveAppOrderSettings),
        Route("POST", "/api/lite/app-orders/(qr|till|pause|resume)", true, ::appOrderSwitch),
        Route("POST", "/api/lite/app-orders/orders/([^/]+)/(handover|delivered)", true, ::appOrderStep),
    )

    init {
        placeDiary()
    }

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

    private fun verifyPin(call: Call): Reply {
        val pin = readJson(call).path("pin").asText("")
        val employee = storeEmployees(call).firstOrNull {
            pin.isNotEmpty() && it.path("Pin").asText() == pin && !it.path("IsDiscontinued").asBoolean(false)
        } ?: return json(401, message("Wrong PIN."))
        return json(
            200,
            mapper.createObjectNode()
                .put("employeeId", employee.path("EmployeeId").asText())
                .put("name", employee.path("Name").asText()),
        )
    }

    private fun locations(call: Call): Reply {
        val storeId = state.storeIdOf(call.deviceId)
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(state.table("Location").filter { sameId(it.path("StoreId"), storeId) })
        return json(200, page)
    }

    // ---- stock counts: product lookup, shared counts, progress, roll-back preview --------

    /** Catalog products and the products the devices drained (newer copies win), by id. */
    private fun products(): List<ObjectNode> {
        val byId = LinkedHashMap<String, ObjectNode>()
        for (p in state.table("Product") + state.syncedRows("Product")) byId[p.path("ProductId").asText().lowercase()] = p
        return byId.values.toList()
    }

    /** The product [row] in the product-lookup shape. */
    private fun lookupProduct(row: ObjectNode): ObjectNode {
        val node = mapper.createObjectNode()
            .put("productId", row.path("ProductId").asText())
            .put("name", row.path("Name").asText(""))
            .put("code", row.path("Code").asText(""))
            .put("sku", row.path("Sku").asText(null))
            .put("category", row.path("Category").asText(null))
            .put("isDiscontinued", row.path("IsDiscontinued").asBoolean(false))
            .put("isLeftOutOfCount", row.path("IsLeftOutOfCount").asBoolean(false))
            .put("trackInventory", row.path("TrackInventory").asBoolean(true))
        node.set<JsonNode>("buying", decimal(row.path("Buying")))
        node.set<JsonNode>("selling", decimal(row.path("Selling")))
        // The catalog names the type; drained rows carry its number, which the lookup leaves out.
        row.get("Type")?.takeIf { it.isTextual }?.let { node.put("type", it.asText()) }
        val barcodes = node.putArray("barcodes")
        barcodes.addObject().put("barcode", row.path("Code").asText("")).put("factor", 1)
        for (alt in row.path("AlternateBarcodes")) {
            barcodes.addObject().put("barcode", alt.path("Barcode").asText("")).put("factor", 1)
                .put("label", alt.path("VendorName").asText(null))
        }
        return node
    }

    private fun decimal(node: JsonNode): JsonNode =
        node.asText("").toBigDecimalOrNull()?.let { mapper.nodeFactory.numberNode(it) } ?: mapper.nodeFactory.numberNode(0)

    private fun answersTo(row: JsonNode, code: String): Boolean =
        listOf(row.path("Code").asText(""), row.path("Sku").asText("")).any { it.isNotBlank() && it.equals(code, ignoreCase = true) } ||
            row.path("AlternateBarcodes").any { it.path("Barcode").asText("").equals(code, ignoreCase = true) }

    private fun resolveProduct(call: Call): Reply {
        val code = call.query["barcode"].orEmpty().trim()
        val row = products().firstOrNull { answersTo(it, code) }
            ?: return json(200, mapper.createObjectNode().put("found", false))
        if (row.path("IsDiscontinued").asBoolean(false)) {
            return json(
                200,
                mapper.createObjectNode().put("found", false).put("reason", "Discontinued")
                    .put("productId", row.path("ProductId").asText()).put("name", row.path("Name").asText("")),
            )
        }
        val answer = mapper.createObjectNode().put("found", true)
        answer.set<JsonNode>("product", lookupProduct(row))
        return json(200, answer)
    }

    private fun searchProducts(call: Call): Reply {
        val term = call.query["term"].orEmpty().trim()
        val top = call.query["top"]?.toIntOrNull() ?: 25
        val hits = products().filter { row ->
            term.isNotEmpty() && listOf("Name", "Code", "Sku").any { row.path(it).asText("").contains(term, ignoreCase = true) }
        }
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(hits.take(top).map(::lookupProduct))
        return json(200, page)
    }

    private fun countingCapabilities(call: Call): Reply =
        json(200, mapper.createObjectNode().put("Contributions", true).put("Progress", true))

    /** A drained StockTake row in the devices' JSON shape (names for enums, numbers for amounts, ISO dates). */
    private fun stockTakeJson(row: ObjectNode): ObjectNode {
        val out = mapper.createObjectNode()
        row.fields().forEach { (key, value) ->
            when {
                key in SYNC_FIELDS -> Unit
                key == "Status" -> out.put(key, STOCK_TAKE_STATUS.getOrElse(value.asInt()) { "Open" })
                key in DATE_ONLY_FIELDS -> if (value.isNull) out.putNull(key) else out.put(key, dayOf(value).toString())
                key in DECIMAL_FIELDS -> if (value.isNull) out.putNull(key) else out.set<JsonNode>(key, decimal(value))
                else -> out.set<JsonNode>(key, value)
            }
        }
        return out
    }

    /** A DateOnly on the wire: days since 0001-01-01, or ISO text. */
    private fun dayOf(node: JsonNode): LocalDate =
        if (node.isNumber) LocalDate.ofEpochDay(node.asLong() - DAY_NUMBER_OF_EPOCH) else LocalDate.parse(node.asText().take(10))

    private fun storeStockTakes(storeId: String?): List<ObjectNode> =
        state.syncedRows("StockTake").filter { storeId == null || sameId(it.path("StoreId"), storeId) }

    private fun stockTakeCounts(call: Call): Reply {
        val closingDate = call.query["closingDate"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: return json(400, message("closingDate is required."))
        val storeId = call.query["storeId"] ?: state.storeIdOf(call.deviceId)?.toString()
        val location = call.query["location"]?.takeIf { call.query["allLocations"] != "true" }
        val liveOnly = call.query["liveOnly"] == "true"
        val rows = storeStockTakes(storeId).filter { row ->
            dayOf(row.path("ClosingDate")) == closingDate &&
                (location == null || row.path("Location").asText("") == location) &&
                !(liveOnly && row.path("Status").asInt() == STOCK_TAKE_SUBMITTED)
        }
        return json(200, mapper.createArrayNode().addAll(rows.map(::stockTakeJson)))
    }

    private fun stockTakeProgress(call: Call): Reply {
        val storeId = call.query["storeId"] ?: state.storeIdOf(call.deviceId)?.toString()
        val open = storeStockTakes(storeId).filter { it.path("Status").asInt() != STOCK_TAKE_SUBMITTED }
        val answer = mapper.createObjectNode().put("Today", LocalDate.now().toString())
        val dates = open.map { dayOf(it.path("ClosingDate")) }.distinct().sorted()
        if (dates.isEmpty()) {
            answer.putNull("InProgress")
        } else {
            val progress = answer.putObject("InProgress")
                .put("From", dates.first().toString())
                .put("LatestDate", dates.last().toString())
                .put("Counts", open.size)
                .put("Products", open.map { it.path("ProductId").asText().lowercase() }.distinct().size)
            progress.putArray("Dates").also { a -> dates.forEach { a.add(it.toString()) } }
        }
        answer.put("LastSaleAt", state.syncedRows("Ticket").mapNotNull { odt(it.path("Timestamp")) }.maxOrNull()?.toString())
        return json(200, answer)
    }

    private fun odt(node: JsonNode): OffsetDateTime? = runCatching { OffsetDateTime.parse(node.asText()) }.getOrNull()

    /**
     * What moved in and out of [productId] after [closingDate] ended and up to [countedAt]: the
     * drained sale lines of tickets stamped in between move it out; nothing moves it in here.
     */
    private fun movedSinceClose(productId: String, closingDate: LocalDate, countedAt: OffsetDateTime): Pair<BigDecimal, BigDecimal> {
        val closeEnds = closingDate.plusDays(1).atStartOfDay().atOffset(countedAt.offset)
        val tickets = state.syncedRows("Ticket")
            .filter { t -> odt(t.path("Timestamp"))?.let { it >= closeEnds && it <= countedAt } == true }
            .map { it.path("TicketId").asText().lowercase() }
            .toSet()
        val out = state.syncedRows("LineItem")
            .filter { sameId(it.path("ProductId"), productId) && it.path("TicketId").asText().lowercase() in tickets }
            .fold(BigDecimal.ZERO) { sum, line -> sum + (line.path("Quantity").asText("0").toBigDecimalOrNull() ?: BigDecimal.ZERO) }
        return BigDecimal.ZERO to out
    }

    /** The preview of one item: the figures and the stock at close they give. */
    private fun preview(productId: String, closingDate: LocalDate, countedAt: OffsetDateTime, counted: BigDecimal): ObjectNode {
        val (movedIn, movedOut) = movedSinceClose(productId, closingDate, countedAt)
        val node = mapper.createObjectNode().put("productId", productId)
        node.set<JsonNode>("countedUnit", mapper.nodeFactory.numberNode(counted - movedIn + movedOut))
        node.set<JsonNode>("movedIn", mapper.nodeFactory.numberNode(movedIn))
        node.set<JsonNode>("movedOut", mapper.nodeFactory.numberNode(movedOut))
        return node
    }

    private fun rollBackPreview(call: Call): Reply {
        val body = readJson(call)
        val productId = body.path("productId").asText("")
        val closingDate = runCatching { LocalDate.parse(body.path("closingDate").asText()) }.getOrNull()
        val countedAt = odt(body.path("countedAt"))
        if (productId.isBlank() || closingDate == null || countedAt == null) {
            return json(400, mapper.createObjectNode().put("success", false).put("message", "productId, closingDate and countedAt are required."))
        }
        val storeId = body.path("storeId").asText(null) ?: state.storeIdOf(call.deviceId)?.toString()
        val counted = body.path("physicalCount").asText("0").toBigDecimalOrNull() ?: BigDecimal.ZERO
        val answer = preview(productId, closingDate, countedAt, counted).put("success", true)
        // The latest close the back office already submitted a count of this product for.
        val submitted = storeStockTakes(storeId)
            .filter { sameId(it.path("ProductId"), productId) && it.path("Status").asInt() == STOCK_TAKE_SUBMITTED }
            .maxOfOrNull { dayOf(it.path("ClosingDate")) }
        answer.put("latestSubmittedClose", submitted?.toString())
        return json(200, answer)
    }

    private fun rollBackPreviewBatch(call: Call): Reply {
        val body = readJson(call)
        val closingDate = runCatching { LocalDate.parse(body.path("closingDate").asText()) }.getOrNull()
            ?: return json(400, mapper.createObjectNode().put("success", false).put("message", "closingDate is required."))
        val answer = mapper.createObjectNode().put("success", true)
        val items = answer.putArray("items")
        for (item in body.path("items")) {
            val countedAt = odt(item.path("countedAt")) ?: continue
            val counted = item.path("physicalCount").asText("0").toBigDecimalOrNull() ?: BigDecimal.ZERO
            items.add(preview(item.path("productId").asText(""), closingDate, countedAt, counted))
        }
        return json(200, answer)
    }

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

    // ---- dining tables and their sessions -------------------------------------------------

    private fun diningTables(call: Call): Reply = json(200, odata(storeRows(call, "DiningTable"), call.query))

    private fun takeawayTable(call: Call): Reply {
        val storeId = call.query["storeId"]?.takeIf { it.isNotBlank() } ?: state.storeIdOf(call.deviceId)?.toString()
            ?: return json(400, message("storeId is required."))
        val tables = state.table("DiningTable")
        val existing = tables.firstOrNull {
            sameId(it.path("StoreId"), storeId) && it.path("Type").asText("").equals("Takeaway", ignoreCase = true) &&
                !it.path("IsDiscontinued").asBoolean(false)
        }
        if (existing != null) return json(200, existing)
        val made = mapper.createObjectNode()
            .put("DiningTableId", UUID.randomUUID().toString())
            .put("StoreId", storeId)
            .put("No", "TA")
            .put("Location", "Takeaway")
            .put("Type", "Takeaway")
            .put("CanBeReserved", false)
        tables += made
        return json(200, made)
    }

    private fun recentTableSessions(call: Call): Reply {
        val tableIds = storeRows(call, "DiningTable").map { it.path("DiningTableId").asText("").lowercase() }.toSet()
        val rows = state.syncedRows("TableSession")
            .filter { it.path("DiningTableId").asText("").lowercase() in tableIds }
            .sortedByDescending { it.path("Timestamp").asText("") }
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(rows.take(call.query["\$top"]?.toIntOrNull() ?: rows.size))
        return json(200, page)
    }

    // ---- order requests (online shop orders for the counter) ------------------------------

    private fun orderRow(id: String): ObjectNode? = state.table("OrderRequest").firstOrNull { sameId(it.path("OrderRequestId"), id) }

    private fun placeOrderRequest(call: Call): Reply {
        val order = readJson(call) as? ObjectNode ?: return json(400, message("A JSON object is expected."))
        val storeId = order.path("StoreId").asText("")
        if (state.store(runCatching { UUID.fromString(storeId) }.getOrNull()) == null) return json(400, message("Unknown StoreId $storeId."))
        val now = java.time.OffsetDateTime.now()
        val orders = state.table("OrderRequest")
        order.put("OrderRequestId", order.path("OrderRequestId").asText("").ifBlank { UUID.randomUUID().toString() })
        order.put("OrderNo", "A%03d".format(orders.count { sameId(it.path("StoreId"), storeId) } + 1))
        order.put("Status", "Pending")
        order.put("OrderMade", now.toString())
        order.put("Date", now.toLocalDate().toString())
        orders += order
        return json(201, order)
    }

    private fun todayOrderRequests(call: Call): Reply {
        val storeId = call.query["storeId"] ?: state.storeIdOf(call.deviceId)?.toString()
        val today = java.time.LocalDate.now().toString()
        val rows = state.table("OrderRequest").filter { sameId(it.path("StoreId"), storeId) && it.path("Date").asText("") == today }
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(rows)
        return json(200, page)
    }

    private fun orderRequest(call: Call): Reply =
        orderRow(call.groups[0])?.let { json(200, it) } ?: json(404, message("No order request ${call.groups[0]}."))

    private fun orderRequestStep(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val body = readJson(call)
        val now = java.time.OffsetDateTime.now().toString()
        val status = when (call.groups[1]) {
            "accept", "paid-send-to-kitchen" -> {
                order.put("AcceptedAt", now)
                body.path("ReadyInMinutes").takeIf { it.isInt }?.let { order.put("KitchenReadyInMinutes", it.asInt()) }
                "Accepted"
            }
            "ready" -> "ReadyForPickup"
            "dispatch" -> "OutForDelivery"
            "delivered" -> "Delivered"
            "complete" -> "Completed"
            "cancel" -> {
                order.put("ResolutionReason", body.path("Reason").asText(""))
                "Cancelled"
            }
            "payment-received" -> {
                order.put("PaymentStatus", "Verified")
                order.put("PaymentVerifiedAt", now)
                body.path("Staff").takeIf { it.isTextual }?.let { order.put("PaymentVerifiedBy", it.asText()) }
                null
            }
            else -> return json(404, message("No step ${call.groups[1]} for an order request."))
        }
        if (status != null) moveOrder(order, status, body.path("Staff").asText(null))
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
        adoptServiceRows(batch.rows)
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

    // ---- owner accounts, members, service desk ---------------------------------------------

    /** Owner accounts linked to the tenant, by account number; none in the seed. */
    private val ownerAccounts = HashMap<String, ObjectNode>()

    // Google is offered everywhere, LINE only in Thailand, where owners sign in with it.
    private fun authProviders(call: Call): Reply {
        val country = call.query["country"]?.uppercase() ?: state.organization.path("country").asText()
        return json(
            200,
            mapper.createObjectNode()
                .put("Google", true)
                .put("GoogleWebClientId", "stand-in-${call.groups[0]}.apps.example")
                .put("Line", country == "TH"),
        )
    }

    private fun ownerAccount(call: Call): Reply =
        json(200, mapper.createObjectNode().put("NeedsLink", !ownerAccounts.containsKey(state.organization.path("accountNo").asText())))

    // A member's name is changed by an employee allowed to rename members; the new name goes into
    // the member table the setup database is built from.
    private fun renameMember(call: Call): Reply {
        val body = readJson(call)
        val employee = storeEmployees(call).firstOrNull { sameId(it.path("EmployeeId"), body.path("EmployeeId").asText()) }
        if (employee == null || !employee.path("CanEditMemberName").asBoolean() || employee.path("IsDiscontinued").asBoolean()) {
            return json(403, message("This employee may not rename members."))
        }
        val name = body.path("Name").asText("").trim()
        if (name.isEmpty()) return json(400, message("Name is required."))
        val member = state.table("Customer").firstOrNull { sameId(it.path("CustomerId"), call.groups[0]) }
            ?: return json(404, message("No member ${call.groups[0]}."))
        member.put("Name", name)
        return json(200, mapper.createObjectNode().put("CustomerId", member.path("CustomerId").asText()).put("Name", name))
    }

    /**
     * The seed's appointments give a time of day (`At`); they are put on today's date in the
     * store's time zone, so the desk always opens on a day with bookings.
     */
    private fun placeDiary() {
        for (row in state.table("ServiceAppointment")) {
            val at = row.path("At").asText("").takeIf { it.isNotBlank() } ?: continue
            val storeZone = state.table("Store").firstOrNull()?.path("TimeZoneId")?.asText()?.takeIf { it.isNotBlank() }
            val zone = storeZone?.let { ZoneId.of(it) } ?: ZoneId.systemDefault()
            val start = LocalDate.now(zone).atTime(LocalTime.parse(at)).atZone(zone).toOffsetDateTime()
            row.put("StartTime", start.toString())
            row.put("EndTime", start.plusMinutes(row.path("Duration").asLong(30)).toString())
            row.remove("At")
        }
    }

    /**
     * Appointments, members and package balances a device drained replace their rows in the
     * tables the setup database is built from. The drain carries enums as numbers; the tables
     * hold their names.
     */
    private fun adoptServiceRows(rows: Map<String, List<ObjectNode>>) {
        for (drained in rows["ServiceAppointment"].orEmpty()) {
            val row = tableRow(drained, "ServiceAppointment",
                listOf("CustomerId", "EmployeeId", "ProductId", "ServiceDefinitionId", "TicketId", "StartTime", "EndTime",
                    "Duration", "CustomerName", "CustomerPhone", "Notes", "CancellationReason", "DepositAmount",
                    "DepositPaid", "RebookedFromAppointmentId"))
            drained.get("Status")?.takeIf { it.isNumber }?.let { row.put("Status", APPOINTMENT_STATUS.getOrNull(it.asInt())) }
            drained.get("Source")?.takeIf { it.isNumber }?.let { row.put("Source", APPOINTMENT_SOURCE.getOrNull(it.asInt())) }
        }
        for (drained in rows["Customer"].orEmpty()) {
            tableRow(drained, "Customer", listOf("Name", "Telephone", "Category", "Tier", "MembershipTier"))
        }
        for (drained in rows["CustomerPackageBalance"].orEmpty()) {
            val row = tableRow(drained, "CustomerPackageBalance",
                listOf("CustomerId", "ServicePackageId", "TicketId", "TotalSessions", "UsedSessions", "PurchaseDate",
                    "ExpiryDate", "PackageName", "ServiceProductId", "ServiceName", "PricePaid", "SinglePrice",
                    "ReceiptNo", "CustomerName", "CustomerPhone", "RefundedAmount", "LedgerTracked"))
            drained.get("Status")?.takeIf { it.isNumber }?.let { row.put("Status", PACKAGE_STATUS.getOrNull(it.asInt())) }
        }
    }

    /** The table row of [drained]'s id (added when new) with [fields] copied over. */
    private fun tableRow(drained: ObjectNode, table: String, fields: List<String>): ObjectNode {
        val id = drained.path("${table}Id").asText("")
        val row = state.table(table).firstOrNull { sameId(it.path("${table}Id"), id) }
            ?: mapper.createObjectNode().put("${table}Id", id).also { state.table(table) += it }
        for (field in fields) drained.get(field)?.let { row.set<JsonNode>(field, it.deepCopy()) }
        return row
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

    // ---- terminal inventory: PIN, roster, stock audit ----------------------------------------

    /** Wrong PINs in a row, by device; five lock the device's PIN pad out. */
    private val pinFailures = HashMap<UUID, Int>()

    private fun verifyInventoryPin(call: Call): Reply {
        val pin = readJson(call).path("pin").asText("")
        val reply = mapper.createObjectNode()
        if ((pinFailures[call.deviceId] ?: 0) >= PIN_LOCKOUT) {
            return json(200, reply.put("success", false).put("lockedOut", true).put("error", "Too many wrong PINs."))
        }
        val employee = storeEmployees(call).firstOrNull { it.path("Pin").asText() == pin && !it.path("IsDiscontinued").asBoolean() }
        if (employee == null) {
            val failures = (pinFailures[call.deviceId] ?: 0) + 1
            pinFailures[call.deviceId] = failures
            return json(200, reply.put("success", false).put("lockedOut", failures >= PIN_LOCKOUT).put("error", "Wrong PIN."))
        }
        pinFailures.remove(call.deviceId)
        reply.put("success", true).put("lockedOut", false)
        val e = reply.putObject("employee")
            .put("employeeId", employee.path("EmployeeId").asText())
            .put("name", employee.path("Name").asText())
        val roles = e.putArray("roles")
        listOf("IsCashier", "IsWaiter", "IsSupervisor", "IsAdministrator").filter { employee.path(it).asBoolean() }
            .forEach { roles.add(it.removePrefix("Is")) }
        return json(200, reply)
    }

    private fun inventoryEmployees(call: Call): Reply {
        val reply = mapper.createObjectNode()
        val list = reply.putArray("employees")
        storeEmployees(call).filter { !it.path("IsDiscontinued").asBoolean() }.forEach {
            list.addObject().put("employeeId", it.path("EmployeeId").asText()).put("name", it.path("Name").asText()).put("pin", it.path("Pin").asText())
        }
        return json(200, reply)
    }

    private fun auditWorklist(call: Call): Reply {
        val wanted = call.query["category"]?.takeIf { it.isNotBlank() }
        val products = state.table("Product").filter { it.path("TrackInventory").asBoolean() }
            .filter { wanted == null || it.path("Category").asText() == wanted }
        val limit = call.query["limit"]?.toIntOrNull() ?: products.size
        val reply = mapper.createObjectNode().put("totalCandidates", products.size).put("truncated", products.size > limit)
        val items = reply.putArray("items")
        for (p in products.take(limit)) {
            val id = UUID.fromString(p.path("ProductId").asText())
            items.addObject()
                .put("productId", id.toString())
                .put("productCode", p.path("Sku").asText(p.path("Code").asText()))
                .put("productName", p.path("Name").asText())
                .put("category", p.path("Category").asText(null))
                .put("barcode", p.path("Code").asText())
                .put("computedStock", shelf.onHand(id))
                .put("lastCountedUnit", shelf.placements.firstOrNull { it.productId == id }?.lastCountQty ?: java.math.BigDecimal.ZERO)
                .put("purchasedSinceLast", java.math.BigDecimal.ZERO)
                .put("soldSinceLast", java.math.BigDecimal.ZERO)
                .put("unitCost", p.path("Buying").decimalValue())
                .put("isDiscontinued", p.path("IsDiscontinued").asBoolean())
        }
        val categories = reply.putArray("categories")
        products.map { it.path("Category").asText() }.filter { it.isNotBlank() }.distinct().sorted().forEach { categories.add(it) }
        return json(200, reply)
    }

    private fun auditSession(call: Call): Reply {
        val body = readJson(call) as? ObjectNode ?: return json(400, message("A JSON object is expected."))
        val id = body.path("auditSessionId").asText("")
        if (id.isBlank() || !body.path("lines").isArray) return json(400, message("auditSessionId and lines are required."))
        shelf.auditSessions[id.lowercase()]?.let { return json(200, it.path("answer")) }
        var variances = 0
        var net = java.math.BigDecimal.ZERO
        for (line in body.path("lines")) {
            val productId = runCatching { UUID.fromString(line.path("productId").asText()) }.getOrNull() ?: continue
            val counted = line.path("countedUnit").decimalValue()
            val variance = counted - shelf.onHand(productId)
            if (variance.signum() != 0) {
                variances++
                net += variance * (shelf.product(productId)?.path("Buying")?.decimalValue() ?: java.math.BigDecimal.ZERO)
                // The count is the stock on hand now; the difference is booked against the backroom.
                shelf.backroom[productId] = (shelf.free(productId) + variance).max(java.math.BigDecimal.ZERO)
            }
        }
        val reference = "AUD-%04d".format(shelf.auditSessions.size + 1)
        val answer = mapper.createObjectNode().put("success", true).put("auditSessionId", id).put("reference", reference)
            .put("variances", variances).put("netVarianceValue", net)
        body.put("reference", reference).set<JsonNode>("answer", answer)
        shelf.auditSessions[id.lowercase()] = body
        return json(200, answer)
    }

    // ---- shelf ops --------------------------------------------------------------------------

    private fun shelfTasks(call: Call): Reply {
        val openOnly = call.query["openOnly"]?.toBoolean() ?: true
        val employee = call.query["employeeId"]
        val list = mapper.createArrayNode()
        shelf.tasks.values.filter { !openOnly || it.open }
            .filter { employee == null || it.claimedById.equals(employee, ignoreCase = true) }
            .forEach { list.add(shelf.taskJson(it)) }
        return json(200, list)
    }

    private fun shelfTask(call: Call): Reply =
        shelfTaskById(call.groups[0])?.let { json(200, shelf.taskJson(it)) } ?: json(404, message("No shelf task ${call.groups[0]}."))

    private fun shelfTaskById(id: String): ShelfOpsState.Task? = runCatching { shelf.tasks[UUID.fromString(id)] }.getOrNull()

    private fun shelfChanges(call: Call): Reply {
        val after = call.query["after"]?.toLongOrNull() ?: 0L
        val reply = mapper.createObjectNode()
            .put("Cursor", (shelf.tasks.values.maxOfOrNull { it.seq } ?: 0L).toString())
            .put("ServerAt", shelf.now().toString())
        val tasks = reply.putArray("Tasks")
        shelf.tasks.values.filter { it.seq > after }.forEach { tasks.add(shelf.taskJson(it)) }
        val alerts = reply.putArray("Alerts")
        for (p in shelf.placements) {
            val balance = shelf.balanceJson(p)
            if (balance.path("Severity").isNull) continue
            alerts.addObject()
                .put("ShelfAlertId", p.placementId.toString())
                .put("LocationCode", p.locationCode)
                .put("Zone", p.zone)
                .put("ProductId", p.productId.toString())
                .put("ProductName", balance.path("ProductName").asText())
                .put("Severity", balance.path("Severity").asText())
                .put("Estimate", p.estimate)
                .put("TaskId", shelf.tasks.values.firstOrNull { it.placement === p && it.open }?.id?.toString())
        }
        return json(200, reply)
    }

    private fun shelfScan(call: Call): Reply {
        val code = call.query["code"].orEmpty().trim()
        val reply = mapper.createObjectNode().put("Code", code)
        val placements = reply.putArray("Placements")
        val placement = shelf.placementAt(code)
        val product = state.table("Product").firstOrNull {
            it.path("Code").asText().equals(code, true) || it.path("Sku").asText().equals(code, true) ||
                it.path("AlternateBarcodes").any { b -> b.path("Barcode").asText() == code }
        }
        when {
            code.equals(shelf.sourceCode, ignoreCase = true) -> reply.put("Kind", "Source").put("LocationCode", shelf.sourceCode)
            placement != null -> {
                reply.put("Kind", "Location").put("LocationCode", placement.locationCode).put("PlacementId", placement.placementId.toString())
                    .put("ProductId", placement.productId.toString()).put("ProductName", shelf.product(placement.productId)?.path("Name")?.asText())
                placement.packSize?.let { reply.put("PackSize", it) }
                placements.add(shelf.balanceJson(placement))
            }
            product != null -> {
                val id = UUID.fromString(product.path("ProductId").asText())
                reply.put("Kind", "Product").put("ProductId", id.toString()).put("ProductName", product.path("Name").asText())
                shelf.placements.filter { it.productId == id }.forEach { placements.add(shelf.balanceJson(it)) }
            }
            else -> reply.put("Kind", "Unknown")
        }
        return json(200, reply)
    }

    private fun shelfLocation(call: Call): Reply {
        val code = URLDecoder.decode(call.groups[0], "UTF-8")
        return shelf.placementAt(code)?.let { json(200, shelf.balanceJson(it)) } ?: json(404, message("No placement at $code."))
    }

    private fun shelfBalances(call: Call): Reply =
        json(200, mapper.createArrayNode().also { arr -> shelf.placements.forEach { arr.add(shelf.balanceJson(it)) } })

    private fun shelfSettings(call: Call): Reply = json(
        200,
        mapper.createObjectNode().put("ClaimHoldMinutes", shelf.claimHoldMinutes).put("SourceLocationName", "Backroom").put("LowWarningPercent", 25),
    )

    private fun shelfPresence(call: Call): Reply {
        val body = readJson(call) as? ObjectNode ?: return json(400, message("A JSON object is expected."))
        shelf.presence[body.path("EmployeeId").asText()] = body.put("At", shelf.now().toString())
        return Reply(204, "application/json", ByteArray(0))
    }

    /** A command envelope: [outcome], its code and args, and what changed. */
    private fun envelope(
        outcome: String,
        code: String = outcome,
        args: Map<String, String> = emptyMap(),
        task: ShelfOpsState.Task? = null,
        receipt: ObjectNode? = null,
        count: ObjectNode? = null,
    ): ObjectNode {
        val o = mapper.createObjectNode().put("Outcome", outcome).put("Code", code)
        val a = o.putObject("Args")
        args.forEach { (k, v) -> a.put(k, v) }
        task?.let { o.set<JsonNode>("Task", shelf.taskJson(it)) }
        receipt?.let { o.set<JsonNode>("Receipt", it) }
        count?.let { o.set<JsonNode>("Count", it) }
        return o
    }

    /** Runs [handle] once per idempotency key; a resent command gets its first answer. */
    private fun command(call: Call, handle: (JsonNode) -> ObjectNode): Reply {
        val body = readJson(call)
        val key = body.path("IdempotencyKey").asText("")
        val answer = shelf.answered[key] ?: handle(body).also { if (key.isNotBlank()) shelf.answered[key] = it }
        val status = when (answer.path("Outcome").asText()) {
            "Ok", "Replay", "NeedsReview", "" -> 200
            "NotFound" -> 404
            "Invalid" -> 400
            else -> 409
        }
        return json(status, answer)
    }

    private fun shelfTaskCommand(call: Call): Reply = command(call) { body ->
        val task = shelfTaskById(call.groups[0]) ?: return@command envelope("NotFound", "TaskNotFound")
        val employeeId = body.path("EmployeeId").asText("")
        val employeeName = body.path("EmployeeName").asText("")
        val expected = body.path("ExpectedVersion").asInt(0)
        val now = shelf.now()
        if (!task.open) return@command envelope("NotAllowed", "TaskClosed", task = task)
        val heldByOther = task.claimedById != null && !task.claimedById.equals(employeeId, true) && (task.leaseUntil?.isAfter(now) ?: true)
        if (heldByOther) return@command envelope("ClaimedByOther", args = mapOf("Name" to task.claimedByName.orEmpty()), task = task)
        if (expected != 0 && expected != task.version) {
            return@command envelope("VersionChanged", args = mapOf("By" to (task.claimedByName ?: "the back office")), task = task)
        }
        val p = task.placement
        when (call.groups[1]) {
            "claim" -> {
                task.state = if (task.picked.signum() > 0) "Picked" else "Claimed"
                task.claimedById = employeeId
                task.claimedByName = employeeName
                task.claimedAt = now
                task.leaseUntil = now.plusMinutes(shelf.claimHoldMinutes.toLong())
            }
            "release" -> {
                if (task.picked.signum() > 0 && task.placed < task.picked) {
                    return@command envelope("NotAllowed", "HoldingGoods", mapOf("Picked" to task.picked.toPlainString()), task)
                }
                task.state = "Suggested"
                task.claimedById = null
                task.claimedByName = null
                task.claimedAt = null
                task.leaseUntil = null
            }
            "pick" -> {
                if (task.claimedById == null) return@command envelope("NotAllowed", "ClaimFirst", task = task)
                val quantity = body.path("Quantity").decimalValue()
                val free = shelf.free(p.productId)
                if (quantity > free) {
                    return@command envelope("InsufficientSource", args = mapOf("Free" to free.toPlainString(), "From" to "Backroom"), task = task)
                }
                shelf.backroom[p.productId] = free - quantity
                task.picked = quantity
                task.state = if (quantity.signum() == 0) "Completed" else "Picked"
                shelf.tasks[task.id] = task
                touchTask(task)
                return@command envelope("Ok", task = task, receipt = shelf.receipt(listOf(shelf.sourceCode to quantity.negate())))
            }
            "place" -> {
                if (task.picked.signum() == 0) return@command envelope("NotAllowed", "PickFirst", task = task)
                val scanned = body.path("ScannedLocationCode").asText("")
                if (!scanned.equals(p.locationCode, ignoreCase = true)) {
                    return@command envelope("WrongLocation", args = mapOf("Scanned" to scanned, "Expected" to p.locationCode), task = task)
                }
                val quantity = body.path("Quantity").decimalValue()
                if (quantity > task.picked) return@command envelope("Invalid", "MoreThanPicked", mapOf("Picked" to task.picked.toPlainString()), task)
                val fits = BigDecimal(p.capacity) - p.estimate
                if (quantity > fits) return@command envelope("OverCapacity", args = mapOf("Fits" to fits.max(BigDecimal.ZERO).toPlainString()), task = task)
                p.estimate += quantity
                val leftover = task.picked - quantity
                // A leftover sent back to the source goes back on the backroom's books.
                if (leftover.signum() > 0 && body.path("ReasonCode").asText() == "ReturnToSource") {
                    shelf.backroom[p.productId] = shelf.free(p.productId) + leftover
                }
                task.placed = quantity
                task.state = "Placed"
                touchTask(task)
                return@command envelope("Ok", task = task, receipt = shelf.receipt(listOf(p.locationCode to quantity)))
            }
        }
        touchTask(task)
        envelope("Ok", task = task)
    }

    private fun touchTask(task: ShelfOpsState.Task) {
        task.version++
        task.updatedAt = shelf.now()
        task.seq = (shelf.tasks.values.maxOfOrNull { it.seq } ?: 0L) + 1
    }

    /** A shelf count: the count becomes the shelf's estimate; a task it finishes closes. */
    private fun countLine(body: JsonNode, location: String, quantity: BigDecimal, by: String): ObjectNode {
        val p = shelf.placementAt(location) ?: return envelope("NotFound", "LocationNotFound", mapOf("Scanned" to location))
        val expected = p.estimate
        p.estimate = quantity
        p.lastCountQty = quantity
        p.lastCountAt = shelf.now()
        p.lastCountBy = by
        p.confidence = "High"
        val variance = quantity - expected
        val review = variance.abs() > BigDecimal(REVIEW_VARIANCE)
        val count = mapper.createObjectNode().put("CountId", UUID.randomUUID().toString()).put("Counted", quantity)
            .put("Expected", expected).put("Variance", variance).put("Status", if (review) "Review" else "Recorded")
        val task = body.path("TaskId").asText(null)?.let { shelfTaskById(it) }
        if (task != null && task.open) {
            task.state = if (review) "Review" else "Completed"
            touchTask(task)
        }
        shelf.raiseIfLow(p, "Recount", mapOf("Counted" to quantity.toPlainString(), "Expected" to expected.toPlainString()))
        val args = mapOf("Counted" to quantity.toPlainString(), "Expected" to expected.toPlainString())
        return envelope(if (review) "NeedsReview" else "Ok", args = args, task = task, count = count, receipt = shelf.receipt(listOf(p.locationCode to variance)))
    }

    private fun shelfCount(call: Call): Reply = command(call) { body ->
        countLine(body, body.path("LocationCode").asText(""), body.path("Quantity").decimalValue(), body.path("EmployeeName").asText(""))
    }

    private fun shelfReport(call: Call): Reply = command(call) { body ->
        val location = body.path("LocationCode").asText("")
        val p = shelf.placementAt(location) ?: return@command envelope("NotFound", "LocationNotFound", mapOf("Scanned" to location))
        val kind = body.path("Kind").asText("")
        if (kind == "Empty") {
            p.estimate = BigDecimal.ZERO
            p.confidence = "High"
        }
        // Empty, low and refill reports all ask for a restock from the backroom.
        val task = if (kind == "Empty") shelf.raiseIfLow(p, "ConfirmedEmpty")
        else shelf.raiseIfLow(p, "StaffReported", mapOf("By" to body.path("EmployeeName").asText(""), "Kind" to kind))
            ?: shelf.tasks.values.firstOrNull { it.placement === p && it.open }
            ?: ShelfOpsState.Task(UUID.randomUUID(), p, "Move", (BigDecimal(p.target) - p.estimate).max(BigDecimal.ONE).min(shelf.free(p.productId)), "StaffReported")
                .also {
                    it.reasonArgs["By"] = body.path("EmployeeName").asText("")
                    it.reasonArgs["Kind"] = kind
                    shelf.tasks[it.id] = it
                    touchTask(it)
                }
        envelope("Ok", task = task, receipt = shelf.receipt(emptyList()))
    }

    private fun shelfInspection(call: Call): Reply = command(call) { body ->
        val results = mapper.createObjectNode()
        val list = results.putArray("Results")
        for (line in body.path("Lines")) {
            list.add(countLine(line, line.path("LocationCode").asText(""), line.path("Quantity").decimalValue(), body.path("EmployeeName").asText("")))
        }
        results
    }

    private fun shelfBasketClaim(call: Call): Reply = command(call) { body ->
        val employeeId = body.path("EmployeeId").asText("")
        val employeeName = body.path("EmployeeName").asText("")
        val results = mapper.createObjectNode()
        val list = results.putArray("Results")
        for (line in body.path("Lines")) {
            val location = line.path("LocationCode").asText("")
            val p = shelf.placementAt(location)
            if (p == null) {
                list.add(envelope("NotFound", "LocationNotFound", mapOf("Scanned" to location)))
                continue
            }
            val asked = line.path("Quantity").asInt()
            val room = (BigDecimal(p.target) - p.estimate).max(BigDecimal.ZERO).toInt()
            if (room == 0) {
                list.add(envelope("NotAllowed", "AlreadyAtTarget", mapOf("Location" to location, "Now" to p.estimate.toPlainString(), "Target" to p.target.toString())))
                continue
            }
            val quantity = minOf(asked, room, shelf.free(p.productId).toInt())
            if (quantity <= 0) {
                list.add(envelope("InsufficientSource", args = mapOf("Free" to "0", "From" to "Backroom")))
                continue
            }
            val open = shelf.tasks.values.firstOrNull { it.placement === p && it.open }
            if (open?.claimedById != null && !open.claimedById.equals(employeeId, true)) {
                list.add(envelope("ClaimedByOther", args = mapOf("Name" to open.claimedByName.orEmpty()), task = open))
                continue
            }
            val task = open ?: ShelfOpsState.Task(UUID.randomUUID(), p, "Move", BigDecimal(quantity), "StaffReported").also {
                it.reasonArgs["By"] = employeeName
                it.reasonArgs["Kind"] = "Inspection"
                shelf.tasks[it.id] = it
            }
            task.suggested = BigDecimal(quantity)
            task.state = "Claimed"
            task.claimedById = employeeId
            task.claimedByName = employeeName
            task.claimedAt = shelf.now()
            task.leaseUntil = shelf.now().plusMinutes(shelf.claimHoldMinutes.toLong())
            touchTask(task)
            val capped = quantity < asked
            list.add(
                envelope(
                    "Ok", if (capped) "CappedToTarget" else "Ok",
                    if (capped) mapOf("Quantity" to quantity.toString(), "Asked" to asked.toString(), "Now" to p.estimate.toPlainString()) else emptyMap(),
                    task,
                ),
            )
        }
        results
    }

    // ---- waiter handheld -------------------------------------------------------------------
    // Sessions, tickets, lines and kitchen dockets the waiter writes are kept with the drained rows
    // of the same entity, so the floor's recent sessions and the counter's reads see them.

    private fun stores(call: Call): Reply = json(200, odata(state.table("Store"), call.query))

    private fun seatingOptions(call: Call): Reply = json(200, odata(storeRows(call, "SeatingOption"), call.query))

    /** The body as an object, or null. */
    private fun bodyObject(call: Call): ObjectNode? = readJson(call) as? ObjectNode

    /** A table is taken while a session on it is open (not Available, Paid or Cleaning). */
    private fun openSessionOn(tableId: String): ObjectNode? = state.syncedRows("TableSession").firstOrNull {
        sameId(it.path("DiningTableId"), tableId) &&
            it.path("Status").asText("Available") !in setOf("Available", "Paid", "Cleaning")
    }

    private fun seatSession(call: Call): Reply {
        val session = bodyObject(call) ?: return json(400, message("A JSON object is expected."))
        val tableId = session.path("DiningTableId").asText("")
        val table = storeRows(call, "DiningTable").firstOrNull { sameId(it.path("DiningTableId"), tableId) }
            ?: return json(404, message("No dining table $tableId in this store."))
        val takeaway = table.path("Type").asText("").equals("Takeaway", ignoreCase = true)
        openSessionOn(tableId)?.takeIf { !takeaway }?.let {
            return json(409, message("Table ${table.path("No").asText()} is already taken."))
        }
        if (takeaway && session.path("CallNo").asText("").isBlank()) {
            // Takeaway orders get the next call number of the day.
            val today = LocalDate.now().toString()
            val count = state.syncedRows("TableSession").count {
                sameId(it.path("DiningTableId"), tableId) && it.path("Timestamp").asText("").startsWith(today)
            }
            session.put("CallNo", "%03d".format(count + 1))
        }
        state.upsertSynced("TableSession", session)
        return json(201, session)
    }

    /** Replaces the stored copy of `{entity}` [id] with the body; 404 when nothing is stored under it. */
    private fun replaceSynced(call: Call, entity: String): Reply {
        val id = call.groups[0]
        state.syncedRow(entity, id) ?: return json(404, message("No $entity $id."))
        val row = bodyObject(call) ?: return json(400, message("A JSON object is expected."))
        row.put("${entity}Id", id)
        state.upsertSynced(entity, row)
        return Reply(204, "application/json", ByteArray(0))
    }

    private fun updateSession(call: Call): Reply = replaceSynced(call, "TableSession")

    private fun createSynced(call: Call, entity: String): Reply {
        val row = bodyObject(call) ?: return json(400, message("A JSON object is expected."))
        if (row.path("${entity}Id").asText("").isBlank()) return json(400, message("${entity}Id is required."))
        state.upsertSynced(entity, row)
        return json(201, mapper.createObjectNode().put("${entity}Id", row.path("${entity}Id").asText()))
    }

    private fun createTicket(call: Call): Reply = createSynced(call, "Ticket")

    private fun updateTicket(call: Call): Reply = replaceSynced(call, "Ticket")

    private fun lineItems(call: Call): Reply = json(200, odata(state.syncedRows("LineItem").toList(), call.query))

    private fun createLineItem(call: Call): Reply = createSynced(call, "LineItem")

    private fun updateLineItem(call: Call): Reply = replaceSynced(call, "LineItem")

    private fun deleteLineItem(call: Call): Reply {
        state.synced["LineItem"]?.remove(call.groups[0].lowercase())
            ?: return json(404, message("No LineItem ${call.groups[0]}."))
        return Reply(204, "application/json", ByteArray(0))
    }

    /** A kitchen docket for the kitchen viewer; a recall comes as a docket of its own. */
    private fun kitchenOrder(call: Call): Reply {
        val order = bodyObject(call) ?: return json(400, message("A JSON object is expected."))
        val kitchenId = order.path("KitchenId").asText("")
        storeRows(call, "Kitchen").firstOrNull { sameId(it.path("KitchenId"), kitchenId) }
            ?: return json(404, message("No kitchen $kitchenId in this store."))
        state.upsertSynced("KitchenOrder", order)
        return json(200, mapper.createObjectNode().put("KitchenOrderId", order.path("KitchenOrderId").asText()))
    }

    /** Floor events other devices would be pushed; kept in order for the state dump. */
    private fun tableEvent(call: Call): Reply {
        val event = bodyObject(call) ?: return json(400, message("A JSON object is expected."))
        event.put("TableEventId", UUID.randomUUID().toString()).put("Timestamp", OffsetDateTime.now().toString())
        state.upsertSynced("TableEvent", event)
        return Reply(204, "application/json", ByteArray(0))
    }

    /** The store's watched dishes (seed "WatchedDish" rows), less the portions the sent lines used. */
    private fun watchedStock(call: Call): Reply {
        val dishes = mapper.createArrayNode()
        for (row in storeRows(call, "WatchedDish")) {
            val productId = row.path("productId").asText("")
            val perPortion = row.path("perPortion").decimalValue().takeIf { it.signum() > 0 } ?: BigDecimal.ONE
            val used = state.syncedRows("LineItem")
                .filter { sameId(it.path("ProductId"), productId) && it.path("IsSentToKitchen").asBoolean(false) }
                .fold(BigDecimal.ZERO) { acc, line -> acc + line.path("Quantity").decimalValue().multiply(perPortion) }
            val left = row.path("ingredientLeft").decimalValue().subtract(used)
            dishes.add(
                row.deepCopy().put("ingredientLeft", left)
                    .put("left", left.divide(perPortion, 0, java.math.RoundingMode.FLOOR).max(BigDecimal.ZERO)),
            )
        }
        val reply = mapper.createObjectNode().put("success", true)
        reply.set<JsonNode>("dishes", dishes)
        return json(200, reply)
    }

    // ---- online orders queue: riders, queue steps, payment slips ------------------------------
    //   GET  /api/fb/order-requests/riders            -> {value:[{RiderId, Name, Telephone}]}: the
    //           store's riders (seed.json's Rider rows)
    //   POST /api/fb/order-requests/{id}/reject       {Reason, ReasonCode?} Pending -> Rejected
    //   POST .../{id}/preparing | deliver             Accepted -> Preparing | OutForDelivery -> Delivered
    //   POST .../{id}/paid-collected {StaffName}      a pick-up order ready or out -> Completed, paid;
    //           409 {Reason: NotCollectable} otherwise
    //   POST .../{id}/assign-rider {RiderId, RiderName, RiderPhone, Provider} -> the order's driver
    //   POST .../{id}/advance {To}                    forward along the order's timeline, the steps
    //           in between recorded as skipped; 409 for a move back or off the timeline
    //   POST .../{id}/undo                            the last move within 15 minutes goes back
    //   POST .../{id}/payment-proof?staff   image     the slip is kept; PaymentStatus AwaitingConfirmation
    //   GET  .../{id}/payment-proof                   -> the slip image; 404 when there is none
    // A step an order's status does not allow answers 409 {Reason, message}.

    /** Payment slips by order id: content type and bytes. */
    private val paymentProofs = HashMap<String, Pair<String, ByteArray>>()

    private fun refusedStep(reason: String, text: String) =
        json(409, mapper.createObjectNode().put("Reason", reason).put("message", text))

    private fun noContent() = Reply(204, "application/json; charset=utf-8", ByteArray(0))

    /** Whether the order goes out to the customer (own rider or courier) rather than being picked up. */
    private fun isDeliveryOrder(order: JsonNode): Boolean {
        val type = order.path("FulfillmentType").asText("")
        return type == "OwnDelivery" || type == "ThirdPartyCourier" ||
            (type.isEmpty() && order.path("Method").asText("") == "Delivery")
    }

    private fun timeline(order: JsonNode): List<String> =
        if (isDeliveryOrder(order)) listOf("Pending", "Accepted", "Preparing", "ReadyForPickup", "OutForDelivery", "Delivered")
        else listOf("Pending", "Accepted", "Preparing", "ReadyForPickup", "Completed")

    /** Sets the order's Status and appends the move to its StatusHistory. */
    private fun moveOrder(order: ObjectNode, to: String, by: String?, skipped: List<String> = emptyList(), undo: Boolean = false) {
        val from = order.path("Status").asText("Pending")
        val history = (order.get("StatusHistory") as? com.fasterxml.jackson.databind.node.ArrayNode) ?: order.putArray("StatusHistory")
        val entry = history.addObject().put("From", from).put("To", to).put("At", OffsetDateTime.now().toString()).put("IsUndo", undo)
        by?.let { entry.put("By", it) }
        entry.putArray("Skipped").also { arr -> skipped.forEach { arr.add(it) } }
        order.put("Status", to)
    }

    private fun orderRiders(call: Call): Reply {
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(storeRows(call, "Rider").filter { !it.path("IsDiscontinued").asBoolean(false) })
        return json(200, page)
    }

    private fun queueStep(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val body = readJson(call)
        val status = order.path("Status").asText("Pending")
        fun needs(vararg from: String, to: String, by: String? = null): Reply {
            if (status !in from) return refusedStep("WrongStatus", "The order is $status; it cannot move to $to.")
            moveOrder(order, to, by)
            return noContent()
        }
        return when (call.groups[1]) {
            "reject" -> {
                if (status != "Pending") return refusedStep("NotPending", "Only a new order can be rejected; this one is $status.")
                body.path("ReasonCode").takeIf { it.isTextual }?.let { order.put("RejectReasonCode", it.asText()) }
                order.put("ResolutionReason", body.path("Reason").asText(""))
                moveOrder(order, "Rejected", null)
                noContent()
            }
            "preparing" -> needs("Accepted", to = "Preparing")
            "deliver" -> needs("OutForDelivery", to = "Delivered")
            "paid-collected" -> {
                if (isDeliveryOrder(order) || status !in setOf("ReadyForPickup", "Preparing", "Accepted")) {
                    return refusedStep("NotCollectable", "The order is $status; there is nothing to collect.")
                }
                order.put("PaymentStatus", "Verified")
                order.put("PaymentVerifiedAt", OffsetDateTime.now().toString())
                order.put("PaymentVerifiedBy", body.path("StaffName").asText(""))
                moveOrder(order, "Completed", body.path("StaffName").asText(null))
                noContent()
            }
            "assign-rider" -> {
                if (status in setOf("Pending", "Rejected", "Cancelled", "Completed", "Delivered")) {
                    return refusedStep("WrongStatus", "The order is $status; no rider can take it.")
                }
                order.put("DriverId", body.path("RiderId").asText(""))
                order.put("DriverName", body.path("RiderName").asText(""))
                order.put("DriverPhone", body.path("RiderPhone").asText(""))
                order.put("DeliveryProvider", body.path("Provider").asText(""))
                noContent()
            }
            "advance" -> {
                val steps = timeline(order)
                val to = body.path("To").asText("")
                val cur = steps.indexOf(status)
                val target = steps.indexOf(to)
                if (status == "Pending" || cur < 0 || target <= cur) {
                    return refusedStep("WrongStatus", "The order cannot go from $status to $to.")
                }
                moveOrder(order, to, null, steps.subList(cur + 1, target))
                noContent()
            }
            "undo" -> {
                val history = order.path("StatusHistory").filter { it.isObject }
                // Each undo entry takes back the latest move still standing.
                val standing = ArrayList<JsonNode>()
                history.forEach { if (it.path("IsUndo").asBoolean(false)) standing.removeLastOrNull() else standing.add(it) }
                val last = standing.lastOrNull()?.takeIf { it.path("To").asText() == status }
                    ?: return refusedStep("NothingToUndo", "The order has no step to undo.")
                val at = runCatching { OffsetDateTime.parse(last.path("At").asText()) }.getOrNull()
                if (status == "Completed" || at == null || at.plusMinutes(15).isBefore(OffsetDateTime.now())) {
                    return refusedStep("UndoExpired", "The last step can no longer be undone.")
                }
                moveOrder(order, last.path("From").asText(), null, undo = true)
                noContent()
            }
            else -> json(404, message("No step ${call.groups[1]} for an order request."))
        }
    }

    private fun attachPaymentProof(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        if (call.body.isEmpty()) return json(400, message("The slip image is empty."))
        val id = order.path("OrderRequestId").asText()
        paymentProofs[id.lowercase()] = (call.headers["content-type"] ?: "application/octet-stream") to call.body
        order.put("PaymentProofStoreId", id)
        order.put("PaymentStatus", "AwaitingConfirmation")
        call.query["staff"]?.let { order.put("PaymentProofBy", it) }
        return noContent()
    }

    private fun paymentProof(call: Call): Reply {
        val (type, bytes) = paymentProofs[call.groups[0].lowercase()] ?: return json(404, message("No payment slip for ${call.groups[0]}."))
        return Reply(200, type, bytes)
    }

    // ---- first screens: the Lite sign-up's sign-in codes -------------------------------------
    //   GET  /api/public/lite-signup/config          -> {OtpChannels}
    //   POST /api/public/lite-signup/auth/otp/start  {Phone|Email, Channel, Country, Language} ->
    //           {ChallengeId, ResendAfterSec}; the code "sent" is kept in sentCodes
    //   POST /api/public/lite-signup/auth/otp/verify {ChallengeId, Code} -> {SignUpProof,
    //           Phone|Email, ExistingShops[]}; 400 {Reason: CodeWrong | CodeExpired}

    /** A sign-in code sent by the sign-up (a text message or e-mail): where it went and the code. */
    class SentCode(val to: String, val channel: String, val code: String)

    /** Sign-in codes sent, by challenge id, as the message gateway would deliver them. */
    val sentCodes = LinkedHashMap<String, SentCode>()

    private val codeRandom = java.security.SecureRandom()

    private fun signUpConfig(call: Call): Reply =
        json(200, mapper.createObjectNode().also { it.putArray("OtpChannels").add("Sms").add("Email") })

    private fun startSignUpCode(call: Call): Reply {
        val body = readJson(call)
        val to = body.path("Phone").asText("").ifBlank { body.path("Email").asText("") }
        if (to.isBlank()) return json(400, message("A phone number or e-mail address is required.").put("Reason", "Phone"))
        val challengeId = UUID.randomUUID().toString()
        sentCodes[challengeId] = SentCode(to, body.path("Channel").asText("Sms"), "%06d".format(codeRandom.nextInt(1_000_000)))
        return json(200, mapper.createObjectNode().put("ChallengeId", challengeId).put("ResendAfterSec", 60))
    }

    private fun verifySignUpCode(call: Call): Reply {
        val body = readJson(call)
        val sent = sentCodes[body.path("ChallengeId").asText("")]
            ?: return json(400, message("This code has expired.").put("Reason", "CodeExpired"))
        if (sent.code != body.path("Code").asText("")) return json(400, message("Wrong code.").put("Reason", "CodeWrong"))
        val proof = mapper.createObjectNode().put("SignUpProof", "proof-${UUID.randomUUID()}")
        proof.put(if (sent.channel == "Email") "Email" else "Phone", sent.to)
        proof.putArray("ExistingShops")
        return json(200, proof)
    }

    // ---- retail app orders: the store's app-order settings and the counter's handovers -----------
    //   GET  /api/lite/app-orders/settings?storeId   -> {StoreId, Enabled, ProductIds, Pickup, Delivery,
    //           CashAtPickup, SelfDelivery, HasQr, TakingOrders, PausedUntil, PauseMinutes}; a store
    //           starts with app orders off
    //   PUT  /api/lite/app-orders/settings?storeId   {Enabled, ProductIds, Pickup, Delivery, CashAtPickup,
    //           SelfDelivery?} -> settings; 409 {Reason: QrRequired} to turn on without cash at pickup
    //           while no payment QR is uploaded
    //   POST /api/lite/app-orders/qr?storeId         image bytes -> settings (HasQr)
    //   POST /api/lite/app-orders/till?storeId       {Open} -> settings; taking orders while on, the
    //           till open and not paused
    //   POST /api/lite/app-orders/pause|resume?storeId -> settings; a pause lasts PauseMinutes
    //   POST /api/lite/app-orders/orders/{id}/handover {ReceiptNo, Staff} -> the order request, its
    //           CounterReceiptNo set; a pickup order is Completed
    //   POST /api/lite/app-orders/orders/{id}/delivered -> 204; the order is Delivered

    /** App-order settings per store id, made on first read. */
    private val appOrderSettings = HashMap<String, ObjectNode>()

    private fun appOrderStore(call: Call): String =
        (call.query["storeId"]?.takeIf { it.isNotBlank() } ?: state.storeIdOf(call.deviceId)?.toString()).orEmpty().lowercase()

    private fun appOrderSettingsOf(storeId: String): ObjectNode = appOrderSettings.getOrPut(storeId) {
        mapper.createObjectNode().put("StoreId", storeId).put("Enabled", false).put("Pickup", true)
            .put("Delivery", false).put("CashAtPickup", true).put("SelfDelivery", false).put("HasQr", false)
            .put("TillOpen", false).put("PauseMinutes", 30).also { it.putArray("ProductIds"); it.putNull("PausedUntil") }
    }

    /** The settings as the counter reads them, TakingOrders worked out from the switches. */
    private fun appOrderView(settings: ObjectNode): Reply {
        val paused = settings.path("PausedUntil").asText("").takeIf { it.isNotBlank() && it != "null" }
            ?.let { OffsetDateTime.parse(it).isAfter(OffsetDateTime.now()) } ?: false
        if (!paused) settings.putNull("PausedUntil")
        settings.put("TakingOrders", settings.path("Enabled").asBoolean() && settings.path("TillOpen").asBoolean() && !paused)
        return json(200, settings)
    }

    private fun appOrderSettings(call: Call): Reply = appOrderView(appOrderSettingsOf(appOrderStore(call)))

    private fun saveAppOrderSettings(call: Call): Reply {
        val settings = appOrderSettingsOf(appOrderStore(call))
        val body = readJson(call)
        val cashAtPickup = body.path("CashAtPickup").asBoolean(settings.path("CashAtPickup").asBoolean())
        if (body.path("Enabled").asBoolean() && !cashAtPickup && !settings.path("HasQr").asBoolean()) {
            return json(409, message("Upload a payment QR first.").put("Reason", "QrRequired"))
        }
        for (key in listOf("Enabled", "Pickup", "Delivery", "SelfDelivery")) body.get(key)?.takeIf { it.isBoolean }?.let { settings.set<JsonNode>(key, it) }
        settings.put("CashAtPickup", cashAtPickup)
        body.get("ProductIds")?.takeIf { it.isArray }?.let { settings.set<JsonNode>("ProductIds", it) }
        return appOrderView(settings)
    }

    private fun appOrderSwitch(call: Call): Reply {
        val settings = appOrderSettingsOf(appOrderStore(call))
        when (call.groups[0]) {
            "qr" -> {
                if (call.body.isEmpty()) return json(400, message("An image is expected."))
                settings.put("HasQr", true)
            }
            "till" -> settings.put("TillOpen", readJson(call).path("Open").asBoolean())
            "pause" -> settings.put("PausedUntil", OffsetDateTime.now().plusMinutes(settings.path("PauseMinutes").asLong(30)).toString())
            "resume" -> settings.putNull("PausedUntil")
        }
        return appOrderView(settings)
    }

    private fun appOrderStep(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val body = readJson(call)
        if (call.groups[1] == "delivered") {
            moveOrder(order, "Delivered", null)
            return Reply(204, "application/json; charset=utf-8", ByteArray(0))
        }
        val receiptNo = body.path("ReceiptNo").asText("")
        if (receiptNo.isBlank()) return json(400, message("A receipt number is required.").put("Reason", "ReceiptNo"))
        val counterNo = order.path("CounterReceiptNo").asText("")
        if (counterNo.isNotBlank() && counterNo != receiptNo) return json(409, message("Handed over already.").put("Reason", "HandedOver"))
        order.put("CounterReceiptNo", receiptNo)
        if (order.path("Method").asText("") != "Delivery" && order.path("Status").asText("") != "Completed") {
            moveOrder(order, "Completed", body.path("Staff").asText(null))
        }
        return json(200, order)
    }

    companion object {
        private const val RECENT_REQUESTS = 40

        /** Wrong terminal-inventory PINs in a row that lock a device out. */
        private const val PIN_LOCKOUT = 5

        /** A shelf count this far from the estimate goes to a supervisor. */
        private const val REVIEW_VARIANCE = 5

        /** SalesTillStatus.Closed on the wire. */
        private const val TILL_CLOSED = 2

        /** StockTakeStatus on the wire, by number; Submitted is the back office's own. */
        private val STOCK_TAKE_STATUS = listOf("Open", "Draft", "Submitted")
        private const val STOCK_TAKE_SUBMITTED = 2

        /** The DateOnly day number of 1970-01-01 (days since 0001-01-01). */
        private const val DAY_NUMBER_OF_EPOCH = 719_162L

        private val SYNC_FIELDS = setOf("SyncStatus", "LastSyncDirection", "DrainedTimestamp", "LastSyncError")
        private val DATE_ONLY_FIELDS = setOf("ClosingDate", "ReplacesCountsFrom")
        private val DECIMAL_FIELDS = setOf(
            "Unit", "ExpectedUnit", "CountedUnit", "VarianceUnit", "CostPrice", "PhysicalCount",
            "MovedInSinceClose", "MovedOutSinceClose",
        )
        /** AppointmentStatus, AppointmentSource and PackageStatus names by their wire numbers. */
        private val APPOINTMENT_STATUS = listOf("Booked", "Confirmed", "CheckedIn", "InService", "Completed", "NoShow", "Cancelled")
        private val APPOINTMENT_SOURCE = listOf("WalkIn", "Phone", "Online", "Rebook")
        private val PACKAGE_STATUS = listOf("Active", "Exhausted", "Expired", "Cancelled")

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
