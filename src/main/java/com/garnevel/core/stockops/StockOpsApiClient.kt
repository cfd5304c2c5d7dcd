/*
 * Wraps the stock server's JSON HTTP API for one device. Each public method builds a Jackson body
 * or query, runs it through exchange and maps the answer into a result type using the lenient
 * readers at the end of the file. The get and post helpers put the trimmed base URL in front of
 * each path and add the bearer header. exchange runs a request as a blocking call and turns any
 * body into a JsonNode, and send adds the 2xx check. Methods that must report refusals call
 * exchange directly and turn the status into their result; the rest let send throw IOException.
 * The ci readers match field names without regard to case and supply defaults for absent values.
 */
package com.garnevel.core.stockops

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.stockops.session.RosterEntry

import java.io.IOException
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The HTTP client behind every stock app: terminal inventory (PIN, roster, stock audit, quick
 * receive, parcels, consignment, connected consignment) and the counter vendor sessions.
 *
 * Every call carries the device's bearer token and runs on the IO dispatcher. A transport
 * failure throws [IOException]; so does a non-2xx answer, except where the result type carries
 * the refusal itself (quick-receive submit, connected receipts and mappings, not-found lookups).
 * Field names are read case-insensitively.
 */
class StockOpsApiClient(
    internal val baseUrl: String,
    internal val token: String,
    client: OkHttpClient = OkHttpClient(),
) {
    /**
     * One mapper builds every request body through createObjectNode and parses every answer, both
     * in exchange and in the document-analysis parser.
     */
    internal val mapper: ObjectMapper = ObjectMapper()

    /**
     * The client as the caller gave it. Ordinary calls and counter sessions run on it, while
     * uploads use largeUploadHttp. OkHttp's newBuilder derives that client from this one, so the
     * two share its connection pool and dispatcher.
     */
    private val http: OkHttpClient = client

    /** The same stack with timeouts long enough for photo and document uploads. */
    internal val largeUploadHttp: OkHttpClient =
        client.newBuilder()
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

    /**
     * Trailing slashes are dropped because every path here starts with '/'. A base URL given with
     * a final slash would otherwise produce a double slash before the path.
     */
    private val root: String get() = baseUrl.trimEnd('/')

    // ── Employees ─────────────────────────────────────────────────────────────────────────────

    /** Checks an employee PIN. A wrong PIN is an answer (no employee), not an exception. */
    suspend fun verifyPin(pin: String): VerifyPinResult {
        // put on an ObjectNode returns the node, so the body is built in one chain. The PIN
        // travels in the POST body rather than in the query string.
        val body = mapper.createObjectNode().put("pin", pin)
        // send throws on any non-2xx status, so a wrong PIN or a lockout must arrive as a 2xx
        // body. Both flags default to false when omitted, and employee stays null unless the field
        // is a JSON object.
        val node = send(post("$TI/verify-pin", body))
        return VerifyPinResult(
            success = node.ci("success").asBoolean(false),
            lockedOut = node.ci("lockedOut").asBoolean(false),
            error = node.textOrNull("error"),
            employee = node.ci("employee").takeIf { it.isObject }?.let { e ->
                VerifiedEmployee(
                    employeeId = e.uuid("employeeId"),
                    name = e.ci("name").asText(""),
                    roles = e.ci("roles").map { it.asText() },
                )
            },
        )
    }

    /** The store roster with each employee's PIN (demo sign-in and the offline directory). */
    suspend fun getEmployees(): List<RosterEntry> =
        send(get("$TI/employees")).ci("employees").map { e ->
            RosterEntry(employeeId = e.uuid("employeeId"), name = e.ci("name").asText(""), pin = e.ci("pin").asText(""))
        }

    // ── Stock audit ───────────────────────────────────────────────────────────────────────────

    suspend fun getWorklist(storeId: UUID?, categories: List<String>, limit: Int): WorklistResponse {
        // get drops a null storeId, and each category becomes its own repeated parameter. For
        // example, no store, limit 50 and categories A and B give limit=50&category=A&category=B.
        val node = send(
            get(
                "$TI/stock-audit/worklist",
                listOf("storeId" to storeId?.toString(), "limit" to limit.toString()) +
                    categories.map { "category" to it },
            ),
        )
        // A missing items or categories array maps to an empty list, because ci returns a
        // MissingNode, which has no elements. Missing item numbers read as zero through decimal,
        // and missing flags read as false.
        return WorklistResponse(
            items = node.ci("items").map { i ->
                WorklistItem(
                    productId = i.uuidOrNull("productId"),
                    productCode = i.ci("productCode").asText(""),
                    productName = i.ci("productName").asText(""),
                    category = i.textOrNull("category"),
                    barcode = i.ci("barcode").asText(""),
                    computedStock = i.decimal("computedStock"),
                    lastCountedUnit = i.decimal("lastCountedUnit"),
                    purchasedSinceLast = i.decimal("purchasedSinceLast"),
                    soldSinceLast = i.decimal("soldSinceLast"),
                    unitCost = i.decimal("unitCost"),
                    lastStockTakeDate = i.textOrNull("lastStockTakeDate"),
                    isDiscontinued = i.ci("isDiscontinued").asBoolean(false),
                )
            },
            totalCandidates = node.ci("totalCandidates").asInt(0),
            truncated = node.ci("truncated").asBoolean(false),
            categories = node.ci("categories").map { it.asText() },
        )
    }

    /** Posts one counted audit session. */
    suspend fun postSession(submit: AuditSessionSubmit): AuditSessionResult {
        // Jackson's put writes JSON null for a null String or BigDecimal. Absent optional fields
        // such as storeId, note or reason are therefore sent as explicit nulls rather than left
        // out. purpose and reason are sent as their enum names.
        val body = mapper.createObjectNode()
            .put("auditSessionId", submit.auditSessionId.toString())
            .put("storeId", submit.storeId?.toString())
            .put("location", submit.location)
            .put("purpose", submit.purpose.name)
            .put("note", submit.note)
            .put("auditedBy", submit.auditedBy)
            .put("startedAt", submit.startedAt.toString())
        // categories and lines are written as arrays even when the session has none, so the server
        // gets an empty array rather than a missing field.
        body.putArray("categories").apply { submit.categories.forEach { add(it) } }
        body.putArray("lines").apply {
            submit.lines.forEach { line ->
                addObject()
                    .put("barcode", line.barcode)
                    .put("productId", line.productId?.toString())
                    .put("countedUnit", line.countedUnit)
                    .put("computedStock", line.computedStock)
                    .put("reason", line.reason?.name)
                    .put("note", line.note)
            }
        }
        // A 2xx answer with success false is returned as a result carrying the server's error, not
        // thrown. variances defaults to 0 and netVarianceValue to zero when absent.
        val node = send(post("$TI/stock-audit/sessions", body))
        return AuditSessionResult(
            success = node.ci("success").asBoolean(false),
            auditSessionId = node.uuidOrNull("auditSessionId"),
            reference = node.textOrNull("reference"),
            variances = node.ci("variances").asInt(0),
            netVarianceValue = node.decimal("netVarianceValue"),
            error = node.textOrNull("error"),
        )
    }

    /** What the store holds of a scanned code, with the movements since its last count. */
    suspend fun scanStockAudit(barcode: String, storeId: UUID?): StockAuditScanResult {
        // A null storeId is left out of the query. When the answer has no scannedBarcode, the
        // result echoes the barcode that was sent.
        val n = send(get("$TI/stock-audit/scan", listOf("barcode" to barcode, "storeId" to storeId?.toString())))
        // countedUnit, lastCountedUnit and sellingPrice stay null when absent, unlike the decimal
        // fields, which read as zero. packFactor falls back to one rather than zero.
        // StockScanRetiredReason.of receives null when retiredReason is missing.
        return StockAuditScanResult(
            found = n.ci("found").asBoolean(false),
            error = n.textOrNull("error"),
            productId = n.uuidOrNull("productId"),
            productCode = n.ci("productCode").asText(""),
            productName = n.ci("productName").asText(""),
            category = n.textOrNull("category"),
            scannedBarcode = n.textOrNull("scannedBarcode") ?: barcode,
            stockTakeId = n.uuidOrNull("stockTakeId"),
            computedStock = n.decimal("computedStock"),
            expectedUnit = n.decimal("expectedUnit"),
            countedUnit = n.decimalOrNull("countedUnit"),
            varianceUnit = n.decimal("varianceUnit"),
            status = n.ci("status").asText(""),
            lastStockTakeDate = n.textOrNull("lastStockTakeDate"),
            lastCountedUnit = n.decimalOrNull("lastCountedUnit"),
            soldSinceLast = n.decimal("soldSinceLast"),
            purchasedSinceLast = n.decimal("purchasedSinceLast"),
            movementSinceDate = n.textOrNull("movementSinceDate"),
            unitCost = n.decimal("unitCost"),
            packFactor = n.decimalOrNull("packFactor") ?: BigDecimal.ONE,
            packLabel = n.textOrNull("packLabel"),
            sellingPrice = n.decimalOrNull("sellingPrice"),
            retiredReason = StockScanRetiredReason.of(n.textOrNull("retiredReason")),
        )
    }

    // ── Quick receive ─────────────────────────────────────────────────────────────────────────

    /** Products that can be received, matched on name, code or barcode; optionally one vendor's. */
    suspend fun searchReceivableProducts(query: String, supplierId: UUID?): List<ReceivableProductDto> =
        send(get("$TI/receivable-products", listOf("query" to query, "supplierId" to supplierId?.toString())))
            .ci("products").map(::receivableProduct)

    /** Remembers that [rawText] on this supplier's documents means [productId]; true when kept. */
    suspend fun rememberReceivingMatch(productId: UUID, rawText: String, supplierKey: String): Boolean {
        // Only the success flag is returned. A 2xx answer without the flag reads as false, and a
        // non-2xx answer throws from send.
        val body = mapper.createObjectNode()
            .put("productId", productId.toString())
            .put("rawText", rawText)
            .put("supplierKey", supplierKey)
        return send(post("$TI/receiving-matches", body)).ci("success").asBoolean(false)
    }

    suspend fun getSuppliers(): SuppliersResult {
        // Each supplier needs a readable supplierId, because uuid throws IOException otherwise and
        // that fails the whole list. A missing suppliers array gives an empty list.
        val n = send(get("$TI/suppliers"))
        return SuppliersResult(
            success = n.ci("success").asBoolean(false),
            error = n.textOrNull("error"),
            suppliers = n.ci("suppliers").map { s ->
                SupplierOption(supplierId = s.uuid("supplierId"), name = s.ci("name").asText(""), code = s.ci("code").asText(""))
            },
        )
    }

    /** The tenant's AI-scan credit. */
    suspend fun getAiCredit(): AiCreditStatus {
        // state goes to AiCreditState.fromWire even when the field is absent, as null. daysLeft is
        // null unless the field is a JSON number, so an absent value stays distinct from zero.
        val n = send(get("$TI/ai-credit"))
        return AiCreditStatus(
            state = AiCreditState.fromWire(n.textOrNull("state")),
            balance = n.decimal("balance"),
            currency = n.ci("currency").asText(""),
            typicalScanCharge = n.decimal("typicalScanCharge"),
            scansLeft = n.ci("scansLeft").asInt(0),
            daysLeft = n.ci("daysLeft").takeIf { it.isNumber }?.asInt(),
        )
    }

    /** The store's open purchase orders with their expected lines. */
    suspend fun getQuickReceiveOptions(storeId: UUID): QuickReceiveOptionsResult {
        // An order without a readable date gets the device's current date, while a missing
        // deliveryDate stays null. Each expected line is parsed by expectedLine.
        val n = send(get("$TI/quick-receive/options", listOf("storeId" to storeId.toString())))
        return QuickReceiveOptionsResult(
            success = n.ci("success").asBoolean(false),
            error = n.textOrNull("error"),
            purchaseOrders = n.ci("purchaseOrders").map { o ->
                QuickReceivePurchaseOrder(
                    purchaseOrderId = o.uuid("purchaseOrderId"),
                    no = o.ci("no").asText(""),
                    status = o.ci("status").asText(""),
                    date = o.date("date") ?: LocalDate.now(),
                    deliveryDate = o.date("deliveryDate"),
                    supplierName = o.ci("supplierName").asText(""),
                    items = o.ci("items").map(::expectedLine),
                )
            },
        )
    }

    /**
     * Posts one receive. A refusal comes back as an unsuccessful result carrying its HTTP status
     * and error code, so the outbox can tell a retryable failure from a permanent one.
     */
    suspend fun submitQuickReceive(request: QuickReceiveSubmitRequest): QuickReceiveSubmitResult {
        // The body mirrors the request field by field. Nullable ids go through ?.toString(), so
        // absent ones are sent as JSON null. ownershipMode and visitKind are sent as their enum
        // names.
        val body = mapper.createObjectNode()
            .put("goodsReceivingId", request.goodsReceivingId.toString())
            .put("purchaseOrderId", request.purchaseOrderId?.toString())
            .put("purchaseOrderNo", request.purchaseOrderNo)
            .put("supplierName", request.supplierName)
            .put("deliveryOrderNo", request.deliveryOrderNo)
            .put("invoiceNo", request.invoiceNo)
            .put("documentStoreId", request.documentStoreId)
            .put("storeId", request.storeId.toString())
            .put("date", request.date.toString())
            .put("note", request.note)
            .put("supplierId", request.supplierId?.toString())
            .put("ownershipMode", request.ownershipMode.name)
            .put("visitKind", request.visitKind.name)
            .put("receivedAt", request.receivedAt?.toString())
            .put("receivedByEmployeeId", request.receivedByEmployeeId?.toString())
            .put("paidAtDelivery", request.paidAtDelivery)
            .put("paidAmount", request.paidAmount)
        // lines is written even when the receive has none, so the server always gets an array for
        // this field.
        body.putArray("lines").apply {
            request.lines.forEach { l ->
                addObject()
                    .put("productId", l.productId.toString())
                    .put("barcode", l.barcode)
                    .put("productCode", l.productCode)
                    .put("productName", l.productName)
                    .put("rawProductText", l.rawProductText)
                    .put("unit", l.unit)
                    .put("isNew", l.isNew)
                    .put("quantityOrdered", l.quantityOrdered)
                    .put("quantityReceived", l.quantityReceived)
                    .put("quantityReturned", l.quantityReturned)
                    .put("unitCost", l.unitCost)
                    .put("sellingPrice", l.sellingPrice)
                    .put("wasteQuantity", l.wasteQuantity)
                    .put("ownUseQuantity", l.ownUseQuantity)
                    .put("closingCountQuantity", l.closingCountQuantity)
            }
        }
        // Attachments hold raw bytes, encoded here with the standard Base64 alphabet. Parcel
        // photos, by contrast, are put as the strings they already carry.
        body.putArray("attachments").apply {
            request.attachments.forEach { a ->
                addObject()
                    .put("storeId", a.storeId)
                    .put("fileName", a.fileName)
                    .put("type", a.type)
                    .put("note", a.note)
                    .put("extension", a.extension)
                    .put("contentBase64", Base64.getEncoder().encodeToString(a.content))
            }
        }
        // documentCharges is written only when the request has a list. A null list leaves the
        // field out, while an empty list sends an empty array, so the server can tell the two
        // cases apart.
        request.documentCharges?.let { charges ->
            body.putArray("documentCharges").apply { charges.forEach { addCharge(it) } }
        }
        // exchange is used instead of send, so a non-2xx status comes back as data rather than as
        // an IOException. A transport failure still throws. The long-timeout client carries the
        // encoded attachments.
        val answer = withContext(Dispatchers.IO) { exchange(post("$TI/quick-receive", body), largeUploadHttp) }
        val n = answer.body
        // success needs both a 2xx status and a true flag in the body. Without an error in the
        // body, a non-2xx answer such as 503 yields "HTTP 503", while a 2xx yields null.
        // isRetryable stays null unless the body holds a real boolean, so "not said" differs from
        // false.
        return QuickReceiveSubmitResult(
            success = answer.ok && n.ci("success").asBoolean(false),
            id = n.uuidOrNull("id"),
            no = n.textOrNull("no"),
            error = n.textOrNull("error") ?: if (answer.ok) null else "HTTP ${answer.code}",
            errorCode = n.textOrNull("errorCode"),
            isRetryable = n.ci("isRetryable").takeIf { it.isBoolean }?.asBoolean(),
            httpStatus = answer.code,
            consignmentSettlementId = n.uuidOrNull("consignmentSettlementId"),
            consignmentSettlementNo = n.textOrNull("consignmentSettlementNo"),
            consignmentPayableAmount = n.decimalOrNull("consignmentPayableAmount"),
            consignmentSettlementStatus = n.textOrNull("consignmentSettlementStatus"),
        )
    }

    /**
     * Writes one charge object into the array it is called on. kind is sent as its enum name, and
     * null rate or amount values are sent as JSON null.
     */
    private fun com.fasterxml.jackson.databind.node.ArrayNode.addCharge(c: QuickReceiveDocumentCharge) {
        addObject()
            .put("description", c.description)
            .put("kind", c.kind.name)
            .put("rate", c.rate)
            .put("taxableAmount", c.taxableAmount)
            .put("amount", c.amount)
    }

    /** The analysis request body: page contents encoded by [encode]. */
    internal fun quickReceiveDocumentAnalysisBody(
        request: QuickReceiveDocumentAnalysisRequest,
        encode: (ByteArray) -> String,
    ): ObjectNode {
        // Builds the body only; the caller sends it and parses the reply with the function below.
        // encode is supplied by the caller and decides how each page's bytes become the
        // contentBase64 text. Pages keep their list order.
        val body = mapper.createObjectNode()
            .put("storeId", request.storeId.toString())
            .put("purchaseOrderId", request.purchaseOrderId?.toString())
            .put("documentType", request.documentType)
        body.putArray("pages").apply {
            request.pages.forEach { p ->
                addObject()
                    .put("fileName", p.fileName)
                    .put("extension", p.extension)
                    .put("mimeType", p.mimeType)
                    .put("contentBase64", encode(p.content))
                    .put("continuesPrevious", p.continuesPrevious)
            }
        }
        return body
    }

    /**
     * Parses an answer the caller has already read as text. Unlike exchange, it does not catch bad
     * JSON: readTree throws on text that is not JSON. Blank text reads as an empty object, which
     * gives every default.
     */
    internal fun parseQuickReceiveDocumentAnalysis(text: String): QuickReceiveDocumentAnalysisResult {
        val n = mapper.readTree(text.ifBlank { "{}" })
        // A missing date becomes the device's current date. documentKind and each charge kind go
        // through their from mappers, which receive null when the field is absent. Items share
        // expectedLine with the purchase-order options.
        return QuickReceiveDocumentAnalysisResult(
            success = n.ci("success").asBoolean(false),
            error = n.textOrNull("error"),
            errorCode = n.textOrNull("errorCode"),
            purchaseOrderId = n.uuidOrNull("purchaseOrderId"),
            purchaseOrderNo = n.textOrNull("purchaseOrderNo"),
            supplierName = n.ci("supplierName").asText(""),
            documentNo = n.textOrNull("documentNo"),
            date = n.date("date") ?: LocalDate.now(),
            documentType = n.ci("documentType").asText(""),
            documentStoreId = n.ci("documentStoreId").asText(""),
            fileName = n.ci("fileName").asText(""),
            extension = n.ci("extension").asText(""),
            mimeType = n.ci("mimeType").asText(""),
            sourceDescription = n.textOrNull("sourceDescription"),
            items = n.ci("items").map(::expectedLine),
            documents = n.ci("documents").map { d ->
                QuickReceiveDocumentResult(
                    documentStoreId = d.ci("documentStoreId").asText(""),
                    fileName = d.ci("fileName").asText(""),
                    extension = d.ci("extension").asText(""),
                    mimeType = d.ci("mimeType").asText(""),
                )
            },
            supplierId = n.uuidOrNull("supplierId"),
            supplierKey = n.ci("supplierKey").asText(""),
            documentKind = QuickReceiveDocumentKind.from(n.textOrNull("documentKind")),
            documentTotal = n.decimalOrNull("documentTotal"),
            documentCharges = n.ci("documentCharges").map { c ->
                QuickReceiveDocumentCharge(
                    description = c.ci("description").asText(""),
                    kind = QuickReceiveChargeKind.from(c.textOrNull("kind")),
                    rate = c.decimalOrNull("rate"),
                    taxableAmount = c.decimalOrNull("taxableAmount"),
                    amount = c.decimal("amount"),
                )
            },
        )
    }

    // ── Consignment ───────────────────────────────────────────────────────────────────────────

    suspend fun getConsignmentVendors(storeId: UUID): ConsignmentVendorsResult {
        // Each vendor goes through vendor(), which also reads the embedded open settlement and
        // compliance warnings. A vendor without supplierId fails the whole call.
        val n = send(get("$TI/consignment/vendors", listOf("storeId" to storeId.toString())))
        return ConsignmentVendorsResult(
            success = n.ci("success").asBoolean(false),
            error = n.textOrNull("error"),
            vendors = n.ci("vendors").map(::vendor),
        )
    }

    /**
     * isConsignment defaults to true here, while the other product readers in this client default
     * it to false. A product without productId makes uuid throw, failing the call.
     */
    suspend fun getConsignmentVendorProducts(supplierId: UUID): List<ConsignmentVendorProductDto> =
        send(get("$TI/consignment/vendors/$supplierId/products")).ci("products").map { p ->
            ConsignmentVendorProductDto(
                productId = p.uuid("productId"),
                code = p.ci("code").asText(""),
                sku = p.textOrNull("sku"),
                barcode = p.textOrNull("barcode"),
                name = p.ci("name").asText(""),
                categoryId = p.uuidOrNull("categoryId"),
                category = p.textOrNull("category"),
                taxId = p.uuidOrNull("taxId"),
                unitCost = p.decimal("unitCost"),
                sellingPrice = p.decimalOrNull("sellingPrice"),
                isConsignment = p.ci("isConsignment").asBoolean(true),
                consignmentSupplierId = p.uuidOrNull("consignmentSupplierId"),
            )
        }

    /** The vendor's settlement still open for counting at this store; not found when none is. */
    suspend fun getOpenSettlement(storeId: UUID, supplierId: UUID): ConsignmentOpenSettlementResult {
        // exchange is used instead of send so that a 404 can be told apart from other errors
        // before requireOk runs.
        val answer = withContext(Dispatchers.IO) {
            exchange(
                get("$TI/consignment/open-settlement", listOf("storeId" to storeId.toString(), "supplierId" to supplierId.toString())),
            )
        }
        // A 404 becomes success false and notFound true, with the server's error text if it sent
        // one, and no settlement. Any other non-2xx status then throws through requireOk.
        if (answer.code == 404) return ConsignmentOpenSettlementResult(false, true, answer.body.textOrNull("error"), null)
        answer.requireOk()
        val n = answer.body
        // settlement is null when the field is missing or is not an object. The notFound flag of a
        // 2xx answer is read from the body, not forced to false.
        val s = n.ci("settlement")
        return ConsignmentOpenSettlementResult(
            success = n.ci("success").asBoolean(false),
            notFound = n.ci("notFound").asBoolean(false),
            error = n.textOrNull("error"),
            settlement = s.takeIf { it.isObject }?.let {
                ConsignmentOpenSettlement(
                    consignmentSettlementId = it.uuid("consignmentSettlementId"),
                    no = it.ci("no").asText(""),
                    supplierId = it.uuid("supplierId"),
                    supplierName = it.ci("supplierName").asText(""),
                    supplierCode = it.textOrNull("supplierCode"),
                    status = it.ci("status").asText(""),
                    vendorSharePercent = it.decimal("vendorSharePercent"),
                    openedAt = it.textOrNull("openedAt"),
                    lines = it.ci("lines").map(::settlementLine),
                )
            },
        )
    }

    /**
     * The store's consignment deliveries recorded between [from] and [to], both inclusive; a null
     * [from] has no lower bound.
     */
    suspend fun getConsignmentDeliveries(storeId: UUID, from: LocalDate?, to: LocalDate): ConsignmentDeliveriesResult {
        // get drops a null from value from the query, so only storeId and to are sent. to is
        // always present.
        val n = send(
            get(
                "$TI/consignment/deliveries",
                listOf("storeId" to storeId.toString(), "from" to from?.toString(), "to" to to.toString()),
            ),
        )
        // A delivery without a readable date gets the device's current date. Item counts and
        // totals default to zero, and a missing supplierId stays null.
        return ConsignmentDeliveriesResult(
            success = n.ci("success").asBoolean(false),
            error = n.textOrNull("error"),
            deliveries = n.ci("deliveries").map { d ->
                ConsignmentDeliveryDto(
                    goodsReceivingId = d.uuid("goodsReceivingId"),
                    no = d.ci("no").asText(""),
                    date = d.date("date") ?: LocalDate.now(),
                    recordedAt = d.textOrNull("recordedAt"),
                    supplierId = d.uuidOrNull("supplierId"),
                    supplierName = d.ci("supplierName").asText(""),
                    status = d.ci("status").asText(""),
                    receivedBy = d.textOrNull("receivedBy"),
                    consignmentSettlementId = d.uuidOrNull("consignmentSettlementId"),
                    itemCount = d.ci("itemCount").asInt(0),
                    totalUnits = d.decimal("totalUnits"),
                    totalValue = d.decimal("totalValue"),
                    lines = d.ci("lines").map { l ->
                        ConsignmentDeliveryLineDto(
                            productId = l.uuid("productId"),
                            productCode = l.ci("productCode").asText(""),
                            productName = l.ci("productName").asText(""),
                            barcode = l.textOrNull("barcode"),
                            quantityReceived = l.decimal("quantityReceived"),
                            unitCost = l.decimal("unitCost"),
                            unitPrice = l.decimal("unitPrice"),
                        )
                    },
                )
            },
        )
    }

    /** The store's settlements in one bucket (due or paid). */
    suspend fun getSettlements(storeId: UUID, bucket: SettlementBucket): SettlementsResult {
        // The bucket is sent as its wire text, not as its enum name.
        val n = send(
            get("$TI/consignment/settlements", listOf("storeId" to storeId.toString(), "bucket" to bucket.wire)),
        )
        return SettlementsResult(
            success = n.ci("success").asBoolean(false),
            error = n.textOrNull("error"),
            settlements = n.ci("settlements").map { s ->
                SettlementSummary(
                    consignmentSettlementId = s.uuid("consignmentSettlementId"),
                    no = s.ci("no").asText(""),
                    supplierId = s.uuid("supplierId"),
                    supplierName = s.ci("supplierName").asText(""),
                    status = s.ci("status").asText(""),
                    openedAt = s.textOrNull("openedAt"),
                    closedAt = s.textOrNull("closedAt"),
                    lineCount = s.ci("lineCount").asInt(0),
                    totalDeliveredQuantity = s.decimal("totalDeliveredQuantity"),
                    totalPosSoldQuantity = s.decimal("totalPosSoldQuantity"),
                    totalPayableAmount = s.decimal("totalPayableAmount"),
                )
            },
        )
    }

    /**
     * 404 handling matches getOpenSettlement. On the 2xx path, however, notFound is set to false
     * whatever the body says.
     */
    suspend fun getSettlement(consignmentSettlementId: UUID): SettlementDetailResult {
        val answer = withContext(Dispatchers.IO) { exchange(get("$TI/consignment/settlements/$consignmentSettlementId")) }
        if (answer.code == 404) return SettlementDetailResult(false, true, answer.body.textOrNull("error"), null)
        answer.requireOk()
        val n = answer.body
        val s = n.ci("settlement")
        return SettlementDetailResult(
            success = n.ci("success").asBoolean(false),
            notFound = false,
            error = n.textOrNull("error"),
            settlement = s.takeIf { it.isObject }?.let {
                SettlementDetail(
                    consignmentSettlementId = it.uuid("consignmentSettlementId"),
                    no = it.ci("no").asText(""),
                    supplierId = it.uuid("supplierId"),
                    supplierName = it.ci("supplierName").asText(""),
                    supplierCode = it.textOrNull("supplierCode"),
                    status = it.ci("status").asText(""),
                    vendorSharePercent = it.decimal("vendorSharePercent"),
                    openedAt = it.textOrNull("openedAt"),
                    closedAt = it.textOrNull("closedAt"),
                    approvedBy = it.textOrNull("approvedBy"),
                    approvedAt = it.textOrNull("approvedAt"),
                    varianceNote = it.textOrNull("varianceNote"),
                    totalPayableAmount = it.decimal("totalPayableAmount"),
                    bankName = it.textOrNull("bankName"),
                    bankAccountNo = it.textOrNull("bankAccountNo"),
                    bankAccountName = it.textOrNull("bankAccountName"),
                    lines = it.ci("lines").map(::settlementLine),
                )
            },
        )
    }

    /**
     * Records an off-till payout against an approved settlement; the employee's [pin] authorises
     * it on the server.
     */
    suspend fun recordSettlementPayment(
        consignmentSettlementId: UUID,
        pin: String,
        method: OffTillPayoutMethod,
        referenceNo: String?,
    ): RecordPaymentResult {
        // The PIN goes in the body. method is sent as its wire text, and a null referenceNo is
        // sent as JSON null.
        val body = mapper.createObjectNode()
            .put("pin", pin)
            .put("method", method.wire)
            .put("referenceNo", referenceNo)
        val answer = withContext(Dispatchers.IO) {
            exchange(post("$TI/consignment/settlements/$consignmentSettlementId/payments", body))
        }
        val n = answer.body
        // A non-2xx answer whose body has no success field throws IOException, for example an
        // empty or non-JSON error page. A non-2xx answer that carries the field is returned as a
        // refusal. For example, 403 with success false returns success false, its error and
        // cashIsTillOnly, while 502 with an HTML body parses to an empty object and throws.
        if (!answer.ok && n.ci("success").isMissingNode) answer.requireOk()
        return RecordPaymentResult(
            success = answer.ok && n.ci("success").asBoolean(false),
            error = n.textOrNull("error"),
            cashIsTillOnly = n.ci("cashIsTillOnly").asBoolean(false),
        )
    }

    // ── Parcels ───────────────────────────────────────────────────────────────────────────────

    suspend fun getInboundShipments(storeId: UUID): InboundShipmentsResult {
        // Every row goes through shipment(). A row without inboundShipmentId makes uuid throw,
        // which fails the whole list.
        val n = send(get("$TI/inbound-shipments", listOf("storeId" to storeId.toString())))
        return InboundShipmentsResult(
            success = n.ci("success").asBoolean(false),
            error = n.textOrNull("error"),
            shipments = n.ci("shipments").map(::shipment),
        )
    }

    /** Marks an announced parcel received, with its condition and photos. */
    suspend fun receiveInboundShipment(receive: InboundShipmentReceive): InboundShipmentResult {
        // condition is sent as its wire value and at as its ISO text. putPhotos then appends the
        // photos array.
        val body = mapper.createObjectNode()
            .put("condition", receive.condition.wire)
            .put("note", receive.note)
            .put("employeeId", receive.employeeId?.toString())
            .put("at", receive.at.toString())
        body.putPhotos(receive.photos)
        val answer = withContext(Dispatchers.IO) {
            exchange(post("$TI/inbound-shipments/${receive.inboundShipmentId}/receive", body), largeUploadHttp)
        }
        // A 404 returns found false with no shipment. Any other non-2xx status throws. A 2xx
        // answer sets found to true whatever success says.
        if (answer.code == 404) return InboundShipmentResult(false, false, answer.body.textOrNull("error"), null)
        answer.requireOk()
        val n = answer.body
        return InboundShipmentResult(
            success = n.ci("success").asBoolean(false),
            found = true,
            error = n.textOrNull("error"),
            shipment = n.ci("shipment").takeIf { it.isObject }?.let(::shipment),
        )
    }

    /** Creates a parcel that was never announced and receives it at once. */
    suspend fun createAndReceiveInboundShipment(request: CreateAndReceiveShipmentRequest): CreateAndReceiveShipmentResult {
        val body = mapper.createObjectNode()
            .put("storeId", request.storeId.toString())
            .put("carrier", request.carrier)
            .put("condition", request.condition.wire)
            .put("receiveNote", request.receiveNote)
            .put("changedByEmployeeId", request.changedByEmployeeId?.toString())
            .put("eventTimestamp", request.eventTimestamp.toString())
        // sender and tracking are nested objects rather than flat fields. skinVariant carries the
        // request's value, which is "generic" unless set.
        body.putObject("sender")
            .put("name", request.sender.name)
            .put("skinVariant", request.sender.skinVariant)
        body.putObject("tracking")
            .put("trackingNumber", request.tracking.trackingNumber)
            .put("provider", request.tracking.provider)
        body.putPhotos(request.photos)
        val answer = withContext(Dispatchers.IO) {
            exchange(post("$TI/inbound-shipments/create-and-receive", body), largeUploadHttp)
        }
        // A shipment is read only from a 2xx body that holds a shipment object. Parsing it can
        // still throw IOException when its id is missing.
        val shipment = answer.body.ci("shipment").takeIf { answer.ok && it.isObject }?.let(::shipment)
        // success defaults to true when absent, so a 2xx answer with a shipment and no flag counts
        // as created. A 2xx answer without a shipment is a Failure: it carries the body's error,
        // or "HTTP 200" when there is none.
        return if (shipment != null && answer.body.ci("success").asBoolean(true)) {
            CreateAndReceiveShipmentResult.Success(shipment)
        } else {
            CreateAndReceiveShipmentResult.Failure(answer.body.textOrNull("error") ?: "HTTP ${answer.code}")
        }
    }

    /**
     * Writes a photos array even when the list is empty. Each photo's contentBase64 is put
     * unchanged.
     */
    private fun ObjectNode.putPhotos(photos: List<ParcelPhotoUpload>) {
        putArray("photos").apply {
            photos.forEach { p ->
                addObject()
                    .put("contentBase64", p.contentBase64)
                    .put("extension", p.extension)
                    .put("fileName", p.fileName)
            }
        }
    }

    // ── Counter vendor sessions ───────────────────────────────────────────────────────────────

    /** Opens a counter session the vendor joins by scanning its QR code. */
    suspend fun createCounterSession(storeId: UUID, deviceLabel: String): CounterSessionInvitation {
        val body = mapper.createObjectNode()
            .put("storeId", storeId.toString())
            .put("deviceLabel", deviceLabel)
        // Runs on the ordinary client and throws on any non-2xx status. expiresAt is required, so
        // an answer without a readable instant throws IOException.
        val n = withContext(Dispatchers.IO) { executeCounterSession(post(CS, body)) }
        return CounterSessionInvitation(
            sessionId = n.uuid("sessionId"),
            counterUrl = n.ci("counterUrl").asText(""),
            code = n.ci("code").asText(""),
            expiresAt = n.instant("expiresAt") ?: throw IOException("Counter session without expiry"),
        )
    }

    /**
     * state is mapped from its text by fromWire. vendor, preview and delivery are null unless
     * their fields are JSON objects. Missing update times fall back to Instant.EPOCH.
     */
    suspend fun getCounterSession(sessionId: UUID): CounterSessionSnapshot {
        val n = withContext(Dispatchers.IO) { executeCounterSession(get("$CS/$sessionId")) }
        return CounterSessionSnapshot(
            state = CounterSessionState.fromWire(n.ci("state").asText("")),
            vendor = n.ci("vendor").takeIf { it.isObject }?.let { v ->
                CounterSessionVendor(
                    businessId = v.uuid("businessId"),
                    name = v.ci("name").asText(""),
                    isNewToThisShop = v.ci("isNewToThisShop").asBoolean(false),
                    ownerName = v.ci("ownerName").asText(""),
                    phone = v.ci("phone").asText(""),
                    regNo = v.ci("regNo").asText(""),
                    tin = v.ci("tin").asText(""),
                    productCount = v.ci("productCount").asInt(0),
                    complianceWarnings = v.ci("complianceWarnings").map { it.asText() },
                )
            },
            connectionId = n.uuidOrNull("connectionId"),
            preview = n.ci("preview").takeIf { it.isObject }?.let { p ->
                CounterSessionPreview(
                    lines = p.ci("lines").map { l ->
                        CounterSessionPreviewLine(
                            vendorProductId = l.uuid("vendorProductId"),
                            sku = l.ci("sku").asText(""),
                            name = l.ci("name").asText(""),
                            unitName = l.ci("unitName").asText(""),
                            quantity = l.decimal("quantity"),
                        )
                    },
                    lineCount = p.ci("lineCount").asInt(0),
                    totalQuantity = p.decimal("totalQuantity"),
                    updatedAt = p.instant("updatedAt") ?: Instant.EPOCH,
                )
            },
            delivery = n.ci("delivery").takeIf { it.isObject }?.let { d ->
                CounterSessionDelivery(
                    deliveryId = d.uuid("deliveryId"),
                    displayName = d.ci("displayName").asText(""),
                    lineCount = d.ci("lineCount").asInt(0),
                    totalQuantity = d.decimal("totalQuantity"),
                )
            },
            updatedAt = n.instant("updatedAt") ?: Instant.EPOCH,
            suggestedSupplierId = n.uuidOrNull("suggestedSupplierId"),
        )
    }

    /**
     * Posts an empty JSON object. The answer is checked only for a 2xx status and its body is
     * discarded.
     */
    suspend fun cancelCounterSession(sessionId: UUID) {
        withContext(Dispatchers.IO) { executeCounterSession(post("$CS/$sessionId/cancel", mapper.createObjectNode())) }
    }

    /**
     * Accepts the session's vendor on the given terms or declines it, as [request]'s status says.
     */
    suspend fun completeCounterVendorInvite(
        sessionId: UUID,
        request: CounterVendorInviteCompleteRequest,
    ): CounterVendorInviteCompleteResult {
        // Only the exact lower-case text "declined" cancels the session. Any other status,
        // "accepted" included, takes the accept path.
        if (request.status == "declined") {
            cancelCounterSession(sessionId)
        } else {
            // requireNotNull throws IllegalArgumentException when vendorSharePercent is null. The
            // same happens for settlementCadence, before acceptCounterVendor runs.
            val vendorShare = requireNotNull(request.vendorSharePercent)
            withContext(Dispatchers.IO) {
                // acceptCounterVendor takes the shop's share, so it is 100 minus the vendor's
                // share. For example, a vendor share of 30 sends shopKeepsPercent 70.
                acceptCounterVendor(
                    shopKeepsPercent = BigDecimal("100").subtract(vendorShare),
                    supplierId = request.selectedSupplierId,
                    newSupplierName = request.newSupplierName,
                    settlementCadence = requireNotNull(request.settlementCadence),
                    sessionId = sessionId,
                )
            }
        }
        // Failures on either path surface as exceptions, so any result this method returns reports
        // success true.
        return CounterVendorInviteCompleteResult(success = true)
    }

    /** Runs a counter-session request; anything but a readable 2xx throws [IOException]. */
    internal fun executeCounterSession(request: Request): JsonNode {
        // Uses the ordinary-timeout client. The call is blocking, which is why the callers shown
        // wrap it in withContext(Dispatchers.IO).
        val answer = exchange(request, http)
        answer.requireOk()
        return answer.body
    }

    // ── Connected consignment ─────────────────────────────────────────────────────────────────

    suspend fun getConnectedConsignmentConnections(): List<ConnectedConsignmentConnectionDto> =
        send(get("$CC/connections")).ci("connections").map { c ->
            ConnectedConsignmentConnectionDto(
                connectionId = c.uuid("connectionId"),
                storeId = c.uuid("storeId"),
                vendorName = c.ci("vendorName").asText(""),
                status = c.ci("status").asText(""),
            )
        }

    suspend fun getConnectedConsignmentDeliveries(connectionId: UUID): ConnectedDeliveryListResult {
        // A delivery without its own connectionId falls back to the one asked for. Revision
        // numbers default to 0, and deliveryRevisionId and each line's ids are required.
        val n = send(get("$CC/connections/$connectionId/deliveries"))
        return ConnectedDeliveryListResult(
            success = n.ci("success").asBoolean(false),
            error = n.textOrNull("error"),
            deliveries = n.ci("deliveries").map { d ->
                ConnectedDeliveryDto(
                    deliveryId = d.uuid("deliveryId"),
                    connectionId = d.uuidOrNull("connectionId") ?: connectionId,
                    accountNo = d.ci("accountNo").asText(""),
                    deliveryRevision = d.ci("deliveryRevision").asLong(0),
                    deliveryRevisionId = d.uuid("deliveryRevisionId"),
                    status = d.ci("status").asText(""),
                    displayName = d.ci("displayName").asText(""),
                    updatedAt = d.ci("updatedAt").asText(""),
                    lines = d.ci("lines").map { l ->
                        ConnectedDeliveryLineDto(
                            deliveryLineId = l.uuid("deliveryLineId"),
                            vendorProductId = l.uuid("vendorProductId"),
                            vendorProductRevision = l.ci("vendorProductRevision").asLong(0),
                            sku = l.ci("sku").asText(""),
                            barcode = l.textOrNull("barcode"),
                            name = l.ci("name").asText(""),
                            unitName = l.ci("unitName").asText(""),
                            sellingPrice = l.decimalOrNull("sellingPrice"),
                            declaredQuantity = l.decimal("declaredQuantity"),
                            batchNo = l.textOrNull("batchNo"),
                            expiryDate = l.textOrNull("expiryDate"),
                            suggestions = l.ci("suggestions").map { s ->
                                ConnectedSuggestedProductDto(
                                    productId = s.uuid("productId"),
                                    code = s.ci("code").asText(""),
                                    sku = s.textOrNull("sku"),
                                    name = s.ci("name").asText(""),
                                    sellingPrice = s.decimalOrNull("sellingPrice"),
                                    isConsignment = s.ci("isConsignment").asBoolean(false),
                                    matchedOn = s.ci("matchedOn").asText(""),
                                )
                            },
                            vendorBarcodeUnregistered = l.ci("vendorBarcodeUnregistered").asBoolean(false),
                        )
                    },
                )
            },
        )
    }

    /** The store's own products a vendor product can be mapped to. */
    suspend fun searchConnectedConsignmentProducts(query: String): List<ConnectedRetailProductDto> =
        send(get("$CC/products", listOf("query" to query))).ci("products").map { p ->
            ConnectedRetailProductDto(
                productId = p.uuid("productId"),
                code = p.ci("code").asText(""),
                barcode = p.textOrNull("barcode"),
                name = p.ci("name").asText(""),
                categoryId = p.uuidOrNull("categoryId"),
                category = p.textOrNull("category"),
                taxId = p.uuidOrNull("taxId"),
                sellingPrice = p.decimalOrNull("sellingPrice"),
                isConsignment = p.ci("isConsignment").asBoolean(false),
            )
        }

    /**
     * Confirms a connected delivery. The outcome says whether to retry: a transport failure,
     * 408, 429 or 5xx is transient, 401 needs a new sign-in, other refusals are permanent and an
     * unreadable success is malformed.
     */
    suspend fun submitConnectedConsignmentReceipt(request: ConnectedReceiptSubmitRequest): ConnectedReceiptSubmitResult {
        // The operationId, account and delivery revision are sent as given. A null
        // receiverEmployeeId is sent as JSON null.
        val body = mapper.createObjectNode()
            .put("operationId", request.operationId.toString())
            .put("accountNo", request.accountNo)
            .put("connectionId", request.connectionId.toString())
            .put("deliveryId", request.deliveryId.toString())
            .put("deliveryRevision", request.deliveryRevision)
            .put("deliveryRevisionId", request.deliveryRevisionId.toString())
            .put("receiverName", request.receiverName)
            .put("receiptNote", request.receiptNote)
            .put("receiverEmployeeId", request.receiverEmployeeId?.toString())
        body.putArray("lines").apply {
            request.lines.forEach { l ->
                val line = addObject()
                    .put("deliveryLineId", l.deliveryLineId.toString())
                    .put("vendorProductId", l.vendorProductId.toString())
                    .put("productId", l.productId?.toString())
                    .put("productMappingId", l.productMappingId?.toString())
                    .put("declaredQuantity", l.declaredQuantity)
                    .put("acceptedQuantity", l.acceptedQuantity)
                    .put("note", l.note)
                    .put("registerVendorBarcode", l.registerVendorBarcode)
                // createProduct is nested only when the line has a draft. Otherwise the field is
                // left out rather than sent as null.
                l.createProduct?.let { d ->
                    line.putObject("createProduct")
                        .put("name", d.name)
                        .put("code", d.code)
                        .put("barcode", d.barcode)
                        .put("categoryId", d.categoryId?.toString())
                        .put("sellingPrice", d.sellingPrice)
                        .put("taxId", d.taxId?.toString())
                }
            }
        }
        // Evidence content is already Base64 text and is sent with its SHA-256 text as given.
        // Either may be JSON null.
        body.putArray("attachments").apply {
            request.attachments.forEach { a ->
                addObject()
                    .put("evidenceId", a.evidenceId.toString())
                    .put("storeId", a.storeId)
                    .put("contentType", a.contentType)
                    .put("note", a.note)
                    .put("fileName", a.fileName)
                    .put("contentBase64", a.contentBase64)
                    .put("contentSha256", a.contentSha256)
            }
        }
        // Only the exchange is guarded here. A transport IOException becomes a Transient result
        // carrying its message instead of being thrown, as it would be elsewhere in this client.
        val answer = try {
            withContext(Dispatchers.IO) { exchange(post("$CC/receipts", body), largeUploadHttp) }
        } catch (e: IOException) {
            return ConnectedReceiptSubmitResult(ConnectedReceiveOutcome.Transient, error = e.message)
        }
        val n = answer.body
        // Trace of the outcome: a 2xx with success true is Success, and a 2xx with no success
        // field is Malformed. A 2xx with success false falls to refusal(200), which gives
        // Permanent. A 503 gives Transient and a 401 gives AuthRequired. valueOf needs
        // ConnectedReceiveOutcome to keep the names that refusal returns.
        val outcome = when {
            answer.ok && n.ci("success").asBoolean(false) -> ConnectedReceiveOutcome.Success
            answer.ok && n.ci("success").isMissingNode -> ConnectedReceiveOutcome.Malformed
            else -> ConnectedReceiveOutcome.valueOf(refusal(answer.code).name)
        }
        // Result lines are parsed whatever the outcome. A line without deliveryLineId makes uuid
        // throw IOException out of this method, since the try covers only the call. Without an
        // error in the body, any outcome but Success gets text such as "HTTP 409".
        return ConnectedReceiptSubmitResult(
            outcome = outcome,
            receiptId = n.uuidOrNull("receiptId"),
            goodsReceivingId = n.uuidOrNull("goodsReceivingId"),
            goodsReceivingNo = n.textOrNull("goodsReceivingNo"),
            lines = n.ci("lines").map { l ->
                ConnectedReceiptLineResultDto(
                    deliveryLineId = l.uuid("deliveryLineId"),
                    acceptedQuantity = l.decimal("acceptedQuantity"),
                    productId = l.uuidOrNull("productId"),
                    productMappingId = l.uuidOrNull("productMappingId"),
                    stockMovementId = l.uuidOrNull("stockMovementId"),
                    mappedVendorProductRevision = l.ci("mappedVendorProductRevision").takeIf { it.isNumber }?.asLong(),
                    retailerProductCode = l.textOrNull("retailerProductCode"),
                    retailerProductName = l.textOrNull("retailerProductName"),
                    vendorUpdateAvailable = l.ci("vendorUpdateAvailable").takeIf { it.isBoolean }?.asBoolean(),
                )
            },
            error = n.textOrNull("error") ?: if (outcome == ConnectedReceiveOutcome.Success) null else "HTTP ${answer.code}",
            errorCode = n.textOrNull("errorCode"),
            collisionBarcode = n.textOrNull("collisionBarcode"),
            collisionProductCode = n.textOrNull("collisionProductCode"),
            collisionProductName = n.textOrNull("collisionProductName"),
        )
    }

    /** Points a vendor product at another local product; outcomes as for receipts. */
    suspend fun replaceConnectedConsignmentMapping(request: ConnectedMappingReplaceRequest): ConnectedMappingReplaceResult {
        val body = mapper.createObjectNode()
            .put("operationId", request.operationId.toString())
            .put("accountNo", request.accountNo)
            .put("connectionId", request.connectionId.toString())
            .put("vendorProductId", request.vendorProductId.toString())
            .put("productId", request.productId.toString())
            .put("reason", request.reason)
            .put("registerVendorBarcode", request.registerVendorBarcode)
        // As with receipts, only a transport failure is caught, and it maps to Transient.
        val answer = try {
            withContext(Dispatchers.IO) { exchange(post("$CC/mappings/replace", body)) }
        } catch (e: IOException) {
            return ConnectedMappingReplaceResult(ConnectedMappingReplaceOutcome.Transient, error = e.message)
        }
        val n = answer.body
        // runCatching turns a mapping that lacks a required id into null instead of an exception.
        // The outcome below then treats it as unreadable.
        val mapping = n.ci("mapping").takeIf { it.isObject }?.let { m ->
            runCatching {
                ConnectedMappingDto(
                    productMappingId = m.uuid("productMappingId"),
                    vendorProductId = m.uuid("vendorProductId"),
                    vendorProductRevision = m.ci("vendorProductRevision").asLong(0),
                    productId = m.uuid("productId"),
                    productCode = m.ci("productCode").asText(""),
                    productName = m.ci("productName").asText(""),
                )
            }.getOrNull()
        }
        // Unlike receipts, any 2xx answer that is not a success with a readable mapping is
        // Malformed, including a 2xx with success false. Non-2xx codes use refusal. valueOf throws
        // unless ConnectedMappingReplaceOutcome has entries of the same names.
        val outcome = when {
            answer.ok && n.ci("success").asBoolean(false) && mapping != null -> ConnectedMappingReplaceOutcome.Success
            answer.ok -> ConnectedMappingReplaceOutcome.Malformed
            else -> ConnectedMappingReplaceOutcome.valueOf(refusal(answer.code).name)
        }
        return ConnectedMappingReplaceResult(
            outcome = outcome,
            mapping = mapping,
            error = n.textOrNull("error"),
            errorCode = n.textOrNull("errorCode"),
        )
    }

    /** How a refused connected call is treated, by its HTTP status. */
    private fun refusal(code: Int): ConnectedReceiveOutcome = when {
        // 401 is checked first. Then 408, 429 and any status of 500 or more are Transient.
        // Everything else, such as 400, 404 or 409, is Permanent.
        code == 401 -> ConnectedReceiveOutcome.AuthRequired
        code == 408 || code == 429 || code >= 500 -> ConnectedReceiveOutcome.Transient
        else -> ConnectedReceiveOutcome.Permanent
    }

    // ── Parsing ───────────────────────────────────────────────────────────────────────────────

    private fun receivableProduct(p: JsonNode) = ReceivableProductDto(
        productId = p.uuid("productId"),
        code = p.ci("code").asText(""),
        sku = p.textOrNull("sku"),
        name = p.ci("name").asText(""),
        category = p.textOrNull("category"),
        unitCost = p.decimal("unitCost"),
        sellingPrice = p.decimalOrNull("sellingPrice"),
        isConsignment = p.ci("isConsignment").asBoolean(false),
        consignmentSupplierId = p.uuidOrNull("consignmentSupplierId"),
    )

    /**
     * Shared by the purchase-order options and the document analysis. A missing productId does not
     * throw, whereas each suggestion's productId is required through uuid. matchScore stays null
     * unless it is a JSON number.
     */
    private fun expectedLine(i: JsonNode) = QuickReceiveExpectedLine(
        productId = i.uuidOrNull("productId") ?: UUID(0, 0),
        barcode = i.textOrNull("barcode"),
        productCode = i.ci("productCode").asText(""),
        productName = i.ci("productName").asText(""),
        rawProductText = i.textOrNull("rawProductText"),
        expectedQuantity = i.decimal("expectedQuantity"),
        expectedReturnQuantity = i.decimal("expectedReturnQuantity"),
        unitCost = i.decimal("unitCost"),
        matchStatus = i.ci("matchStatus").asText(""),
        suggestedProductId = i.uuidOrNull("suggestedProductId"),
        suggestedProductName = i.textOrNull("suggestedProductName"),
        matchScore = i.ci("matchScore").takeIf { it.isNumber }?.asInt(),
        catalogueCost = i.decimalOrNull("catalogueCost"),
        sellingPrice = i.decimalOrNull("sellingPrice"),
        suggestions = i.ci("suggestions").map { s ->
            QuickReceiveMatchSuggestion(
                productId = s.uuid("productId"),
                code = s.ci("code").asText(""),
                name = s.ci("name").asText(""),
                score = s.ci("score").asInt(0),
                reasons = s.ci("reasons").map { it.asText() },
                unitCost = s.decimal("unitCost"),
                sellingPrice = s.decimalOrNull("sellingPrice"),
            )
        },
    )

    /**
     * compliance is matched against the enum names ignoring case. Missing or unrecognised text
     * gives ConsignmentCompliance.Unknown. openSettlement is null unless the field is an object.
     */
    private fun vendor(v: JsonNode): ConsignmentVendorDto {
        val open = v.ci("openSettlement")
        return ConsignmentVendorDto(
            supplierId = v.uuid("supplierId"),
            name = v.ci("name").asText(""),
            code = v.ci("code").asText(""),
            telephone = v.textOrNull("telephone"),
            imageStoreId = v.textOrNull("imageStoreId"),
            vendorSharePercent = v.decimal("vendorSharePercent"),
            settlementCadence = v.textOrNull("settlementCadence"),
            compliance = ConsignmentCompliance.entries
                .firstOrNull { it.name.equals(v.textOrNull("compliance"), ignoreCase = true) }
                ?: ConsignmentCompliance.Unknown,
            documentCount = v.ci("documentCount").asInt(0),
            expiringSoonCount = v.ci("expiringSoonCount").asInt(0),
            expiredCount = v.ci("expiredCount").asInt(0),
            nextExpiry = v.date("nextExpiry"),
            complianceWarnings = v.ci("complianceWarnings").map { w ->
                ConsignmentComplianceWarning(
                    documentType = w.ci("documentType").asText(""),
                    personName = w.textOrNull("personName"),
                    expiryDate = w.date("expiryDate"),
                    daysToExpiry = w.ci("daysToExpiry").takeIf { it.isNumber }?.asInt(),
                    isExpired = w.ci("isExpired").asBoolean(false),
                )
            },
            openSettlement = open.takeIf { it.isObject }?.let {
                ConsignmentSettlementSummary(
                    consignmentSettlementId = it.uuid("consignmentSettlementId"),
                    no = it.ci("no").asText(""),
                    status = it.ci("status").asText(""),
                    openedAt = it.textOrNull("openedAt"),
                    lineCount = it.ci("lineCount").asInt(0),
                    payableAmount = it.decimal("payableAmount"),
                )
            },
            pendingDeliveryCount = v.ci("pendingDeliveryCount").asInt(0),
            lastDeliveredAt = v.textOrNull("lastDeliveredAt"),
        )
    }

    /**
     * Delivered, sold, expected-remaining, price and payable values read as zero when absent. The
     * returned, collected, waste, own-use and closing-count quantities stay null, so an absent
     * value remains distinct from zero.
     */
    private fun settlementLine(l: JsonNode) = ConsignmentSettlementLineDto(
        productId = l.uuid("productId"),
        productCode = l.ci("productCode").asText(""),
        productName = l.ci("productName").asText(""),
        deliveredQuantity = l.decimal("deliveredQuantity"),
        returnedQuantity = l.decimalOrNull("returnedQuantity"),
        collectedQuantity = l.decimalOrNull("collectedQuantity"),
        wasteQuantity = l.decimalOrNull("wasteQuantity"),
        ownUseQuantity = l.decimalOrNull("ownUseQuantity"),
        closingCountQuantity = l.decimalOrNull("closingCountQuantity"),
        posSoldQuantity = l.decimal("posSoldQuantity"),
        expectedRemainingQuantity = l.decimal("expectedRemainingQuantity"),
        unitPriceSnapshot = l.decimal("unitPriceSnapshot"),
        payableAmount = l.decimal("payableAmount"),
        isUndelivered = l.ci("isUndelivered").asBoolean(false),
        isUndeliveredAccepted = l.ci("isUndeliveredAccepted").asBoolean(false),
    )

    /**
     * status is mapped from its text, which is empty when absent, by
     * InboundShipmentStatusDto.from. condition is mapped only when present, so an absent one stays
     * null. daysLate is null unless it is a JSON number.
     */
    private fun shipment(s: JsonNode) = InboundShipmentDto(
        inboundShipmentId = s.uuid("inboundShipmentId"),
        no = s.ci("no").asText(""),
        status = InboundShipmentStatusDto.from(s.ci("status").asText("")),
        supplierName = s.ci("supplierName").asText(""),
        carrier = s.textOrNull("carrier"),
        trackingNumber = s.textOrNull("trackingNumber"),
        expectedDate = s.date("expectedDate"),
        note = s.textOrNull("note"),
        condition = s.textOrNull("condition")?.let(ParcelConditionDto::from),
        conditionNote = s.textOrNull("conditionNote"),
        receivedBy = s.textOrNull("receivedBy"),
        daysLate = s.ci("daysLate").takeIf { it.isNumber }?.asInt(),
        photoCount = s.ci("photoCount").asInt(0),
    )

    // ── Transport ─────────────────────────────────────────────────────────────────────────────

    /** A server answer: its status and its JSON body (an empty object when there was none). */
    private class Answer(val code: Int, val body: JsonNode) {
        // Any status from 200 to 299 inclusive counts. A 204 with no body is ok and carries an
        // empty object as its body.
        val ok: Boolean get() = code in 200..299

        // The message is the status followed by the body's error text. It is trimmed, so an answer
        // without error text gives just "HTTP 500".
        fun requireOk() {
            if (!ok) throw IOException("HTTP $code ${body.textOrNull("error").orEmpty()}".trim())
        }
    }

    /**
     * Every request, GET or POST, carries the bearer token and asks for JSON.
     */
    private fun request(url: String) = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")

    /**
     * The path is appended to root and parsed by toHttpUrl, which throws IllegalArgumentException
     * on a malformed URL. addQueryParameter percent-encodes each value, so text such as a barcode
     * containing spaces or '&' arrives intact.
     */
    private fun get(path: String, query: List<Pair<String, String?>> = emptyList()): Request {
        val url = (root + path).toHttpUrl().newBuilder().apply {
            query.forEach { (key, value) -> if (value != null) addQueryParameter(key, value) }
        }.build().toString()
        return request(url).get().build()
    }

    /**
     * The body is serialised with the shared mapper and sent as application/json. Path ids are
     * interpolated by the callers before this point.
     */
    private fun post(path: String, body: JsonNode): Request =
        request(root + path).post(mapper.writeValueAsString(body).toRequestBody(JSON_MEDIA_TYPE)).build()

    /** Runs [request]; throws only on a transport failure. */
    private fun exchange(request: Request, client: OkHttpClient = http): Answer =
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // execute blocks, and use closes the response even when reading fails. A blank body
            // reads as an empty object. So does a body that is not JSON, such as an HTML error
            // page, so callers see defaults instead of a parse error.
            val body = runCatching { mapper.readTree(text.ifBlank { "{}" }) }.getOrNull()
                ?.takeUnless { it.isMissingNode }
                ?: mapper.createObjectNode()
            Answer(response.code, body)
        }

    /** Runs [request] off the main thread and returns its body; a non-2xx answer throws. */
    private suspend fun send(request: Request): JsonNode = withContext(Dispatchers.IO) {
        // The 2xx check runs before the body is handed back, so callers parse only successful
        // answers. A failure surfaces as IOException.
        val answer = exchange(request)
        answer.requireOk()
        answer.body
    }

    companion object {
        /**
         * The media type given to every body that post builds.
         */
        val JSON_MEDIA_TYPE: MediaType = "application/json".toMediaType()

        /** Terminal-inventory routes. */
        private const val TI = "/api/terminal-inventory"

        /** Connected-consignment routes (store side). */
        private const val CC = "$TI/connected-consignment"

        /** Counter vendor sessions. */
        private const val CS = "/api/consignment-vendor/counter-sessions"
    }
}

// ── Case-insensitive JSON reading ─────────────────────────────────────────────────────────────

/** The [field] of an object, matched case-insensitively; a missing node when absent. */
internal fun JsonNode?.ci(field: String): JsonNode {
    // A null receiver, or any node that is not an object, yields MissingNode. Chained lookups such
    // as n.ci("a").ci("b") therefore return MissingNode instead of throwing. An exact name match
    // is tried first.
    if (this == null || !isObject) return MissingNode.getInstance()
    get(field)?.let { return it }
    // When the exact name is absent, a linear scan returns the first field name equal to it
    // ignoring case, so "Success" matches "success". If two names differ only in case, asking for
    // either exact name finds that one; otherwise the first in order wins.
    val names = fieldNames()
    while (names.hasNext()) {
        val name = names.next()
        if (name.equals(field, ignoreCase = true)) return get(name)
    }
    return MissingNode.getInstance()
}

/** Text of [field], or null when it is missing or JSON null. */
internal fun JsonNode.textOrNull(field: String): String? =
    ci(field).takeUnless { it.isMissingNode || it.isNull }?.asText()

/**
 * Text is trimmed before parsing. Unreadable text gives null rather than throwing, and a JSON null
 * or missing field also gives null.
 */
internal fun JsonNode.uuidOrNull(field: String): UUID? =
    textOrNull(field)?.let { runCatching { UUID.fromString(it.trim()) }.getOrNull() }

/** A required id; an absent or unreadable one makes the answer unreadable. */
internal fun JsonNode.uuid(field: String): UUID =
    uuidOrNull(field) ?: throw IOException("Missing $field")

/**
 * The trimmed text goes to BigDecimal, so " 3.50 " reads as 3.50 while "n/a" reads as null. A JSON
 * number is read through its text form.
 */
internal fun JsonNode.decimalOrNull(field: String): BigDecimal? =
    textOrNull(field)?.let { runCatching { BigDecimal(it.trim()) }.getOrNull() }

/** A money or quantity value; absent reads as zero. */
internal fun JsonNode.decimal(field: String): BigDecimal = decimalOrNull(field) ?: BigDecimal.ZERO

/** A date; the date part of a timestamp is accepted too. */
internal fun JsonNode.date(field: String): LocalDate? =
    textOrNull(field)?.let { text -> runCatching { LocalDate.parse(text.take(10)) }.getOrNull() }

/**
 * Instant.parse takes UTC text ending in Z. Text with an offset such as +08:00 falls back to
 * OffsetDateTime and becomes the same instant. Anything else gives null.
 */
internal fun JsonNode.instant(field: String): Instant? =
    textOrNull(field)?.let { text ->
        runCatching { Instant.parse(text) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
    }
