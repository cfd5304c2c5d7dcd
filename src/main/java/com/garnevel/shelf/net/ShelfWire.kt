/*
 * Maps the server's JSON to the shelf models, and builds JSON request and cache bodies from those
 * models. Parsing goes from readJson through ci lookups into the null-tolerant readers
 * (textOrNull, uuidOrNull, decimalOrNull, timeOrNull) and enumOr, so bad or absent fields become
 * defaults. A record is dropped or rejected mainly when its root or its id cannot be used. Command
 * results may arrive as a Results batch, which parseCommandResult parses recursively and
 * batchResult folds into one result. Writers build their nodes from exactNodes and pass quantities
 * through plain(); command bodies start with the shared stamp fields, and withExpectedVersion
 * patches a body that is already built.
 */
package com.garnevel.shelf.net

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Wire JSON cteni/zapis. Klice poli se hledaji bez ohledu na velikost pismen,
 * chybejici pole = typova nula. Zapis jde pres [exactNodes], takze BigDecimal
 * odchazi jako NUMBER beze zmeny meritka.
 */

private val mapper = ObjectMapper()

/** Uzly pro zápis: BigDecimal se nenormalizuje. */
private val exactNodes = JsonNodeFactory.withExactBigDecimals(/* bigDecimalExact= */ true)

/**
 * Přečte tělo jako jeden JSON kořen (objekt/pole/…); neplatný nebo prázdný JSON
 * vyhodí [ShelfWireException].
 */
fun readJson(body: String): JsonNode {
    // runCatching turns any parse exception into null, so malformed text reaches the same error as
    // an empty body, which Jackson returns as null or as a missing node; both cases are checked
    // below. A literal JSON null is not missing, so it is returned as a null node, which the list
    // readers then treat as empty.
    val tree = runCatching { mapper.readTree(body) }.getOrNull()
    if (tree == null || tree.isMissingNode) {
        throw ShelfWireException("Not JSON")
    }
    return tree
}

/** Pole odpovědi bez ohledu na velikost písmen. */
fun JsonNode.ci(field: String): JsonNode? {
    // The exact key is tried first as a direct lookup. Only on a miss are the field names scanned,
    // and the first one that matches while ignoring case wins. If both "cursor" and "CURSOR" are
    // present, a request for "Cursor" returns whichever comes first in the object. An array or
    // value node has no field names, so the result is null.
    this[field]?.let { return it }
    for (name in fieldNames()) {
        if (name.equals(field, ignoreCase = true)) return this[name]
    }
    return null
}

/**
 * Copies the elements into a list. A missing node, JSON null, an object or a scalar all give an
 * empty list, so callers never check the shape first.
 */
fun JsonNode?.elementsOrEmpty(): List<JsonNode> =
    if (this != null && isArray) toList() else emptyList()

/**
 * The isNull test matters because Jackson counts a null node as a value node, and its asText is
 * "null"; without the test a JSON null would become that four-letter string. Numbers and booleans
 * come back as text, so 7 gives "7", while objects and arrays give null.
 */
fun JsonNode?.textOrNull(): String? =
    if (this == null || this.isNull || !this.isValueNode) null else asText()

/**
 * Text that is not a valid UUID, such as "abc", yields null instead of throwing, so a malformed id
 * is handled like a missing one.
 */
fun JsonNode?.uuidOrNull(): UUID? =
    textOrNull()?.let { runCatching { UUID.fromString(it) }.getOrNull() }

/**
 * Numeric nodes convert directly. Text is trimmed and then parsed, so " 2.50 " becomes 2.50 with
 * its scale kept, while "two", booleans, objects and arrays give null.
 */
fun JsonNode?.decimalOrNull(): BigDecimal? =
    when {
        this == null || isNull -> null
        isNumber -> decimalValue()
        else -> textOrNull()?.trim()?.toBigDecimalOrNull()
    }

/**
 * Only ISO text that carries an offset parses; text without one, or any other unparsable text,
 * yields null rather than an error.
 */
fun timeOrNull(node: JsonNode?): OffsetDateTime? =
    node.textOrNull()?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }

/**
 * Keeps only entries whose value is a scalar, skipping JSON nulls and nested objects or arrays,
 * and stores numbers as text. mutableMapOf gives a LinkedHashMap, so the keys keep their wire
 * order.
 */
private fun JsonNode?.stringMap(): Map<String, String> =
    if (this != null && isObject)
        fields().asSequence()
            .mapNotNull { (k, v) -> v.textOrNull()?.let { k to it } }
            .toMap(mutableMapOf())
    else emptyMap()

// --- odpovědi → modely; neznámý enum = fallback ---

fun parseTasks(body: String): List<ShelfTask> = readJson(body).elementsOrEmpty().mapNotNull(::parseTask)

/**
 * parseTasks silently drops bad entries, but here a body that is not an object or lacks a valid
 * ShelfTaskId raises ShelfWireException.
 */
fun parseTaskBody(body: String): ShelfTask = parseTask(readJson(body)) ?: throw ShelfWireException("No task")

/**
 * A missing Cursor becomes an empty string, not null. Tasks and alerts without a valid id are
 * dropped, so the lists can be shorter than the arrays that were sent.
 */
fun parseChanges(body: String): ShelfChanges {
    val root = readJson(body)
    return ShelfChanges(
        cursor = root.ci("Cursor").textOrNull().orEmpty(),
        tasks = root.ci("Tasks").elementsOrEmpty().mapNotNull(::parseTask),
        alerts = root.ci("Alerts").elementsOrEmpty().mapNotNull(::parseAlert),
        serverAt = timeOrNull(root.ci("ServerAt")),
    )
}

fun parseScan(body: String): ScanResult {
    val root = readJson(body)
    // Every Placements element yields a balance, even one that is not an object; such an element
    // carries only default values, because nothing is filtered here.
    val placements = root.ci("Placements").elementsOrEmpty().map(::parseBalance)
    // A blank location code or product name becomes null, so an empty string never stands for a
    // present value. packSize is read from this same root object.
    return ScanResult(
        code = root.ci("Code").textOrNull().orEmpty(),
        kind = enumOr(root.ci("Kind").textOrNull(), ScanKind.Unknown),
        locationCode = root.ci("LocationCode").textOrNull()?.ifBlank { null },
        placementId = root.ci("PlacementId").uuidOrNull(),
        productId = root.ci("ProductId").uuidOrNull(),
        productName = root.ci("ProductName").textOrNull()?.ifBlank { null },
        placements = placements,
        packSize = packSizeOrNull(root),
    )
}

fun parseBalanceBody(body: String): ShelfBalance = parseBalance(readJson(body))

fun parseSettings(body: String): ShelfSettings {
    val root = readJson(body)
    // ClaimHoldMinutes accepts a number or numeric text through asInt and falls back to 15 when
    // absent or non-numeric. A blank source name becomes "Backroom", and a missing warning percent
    // becomes zero.
    return ShelfSettings(
        claimHoldMinutes = root.ci("ClaimHoldMinutes")?.asInt(15) ?: 15,
        sourceLocationName = root.ci("SourceLocationName").textOrNull()?.ifBlank { null } ?: "Backroom",
        lowWarningPercent = root.ci("LowWarningPercent").decimalOrNull() ?: BigDecimal.ZERO,
    )
}

/**
 * Výsledek příkazové obálky. Dávka (pole Results) se skládá rekurzivně přes
 * [batchResult]: první NE-OK [Outcome] drží odmítací code+args, receipt je
 * poslední přítomný. Neznámý text Outcome = [Outcome.Unknown]; chybějící
 * Outcome nebo neplatné tělo = null.
 */
fun parseCommandResult(body: String): CommandResult? {
    // Any read failure returns null here instead of propagating ShelfWireException, so callers get
    // null for a broken body and for a body without Outcome alike.
    val tree = runCatching { readJson(body) }.getOrNull() ?: return null
    if (!tree.isObject) return null
    // A Results key that is not an array is ignored, and the body is then parsed as a single
    // result.
    val results = tree.ci("Results")?.takeIf { it.isArray }
    // When Results is present, top-level Outcome, Receipt, Task and Count are ignored. Each
    // element is turned back into text and parsed by this same function, so nested batches fold
    // recursively, and elements that are not objects or lack Outcome are dropped. An empty Results
    // array therefore yields Ok with all three counts "0" and no receipt.
    if (results != null) return batchResult(results.elementsOrEmpty().mapNotNull { parseCommandResult(it.toString()) })
    val outcomeText = tree.ci("Outcome").textOrNull() ?: return null
    // Case does not matter, so "ok" and "OK" both resolve to Outcome.Ok.
    val outcome = enumOr(outcomeText, Outcome.Unknown)
    // Receipt, Task and Count are parsed only when they are objects. A receipt without a non-blank
    // ReceiptNo becomes null.
    return CommandResult(
        outcome = outcome,
        code = tree.ci("Code").textOrNull().orEmpty(),
        args = tree.ci("Args").stringMap(),
        receipt = tree.ci("Receipt")?.takeIf { it.isObject }?.let(::parseReceipt),
        task = tree.ci("Task")?.takeIf { it.isObject }?.let(::parseTask),
        count = tree.ci("Count")?.takeIf { it.isObject }?.let(::parseCount),
    )
}

/**
 * A parsed line's code is never null, so the first refusal's code is used even when it is empty;
 * the "NeedsReview" and "Ok" strings apply only when nothing was refused.
 */
fun batchResult(lines: List<CommandResult>): CommandResult {
    // První odmítnutá položka určuje výsledek, kód i argumenty celé dávky.
    val firstRefusal = lines.firstOrNull { !it.outcome.accepted }
    val needsReview = lines.count { it.outcome == Outcome.NeedsReview }
    val saved = lines.count { it.outcome.accepted }
    // Saved plus Refused always equals the number of lines. Review counts lines that also fall
    // into one of those two, depending on whether Outcome.NeedsReview is accepted.
    val refused = lines.size - saved
    // Bez odmítnutí rozhoduje review, jinak Ok.
    val outcome = firstRefusal?.outcome ?: if (needsReview > 0) Outcome.NeedsReview else Outcome.Ok
    val code = firstRefusal?.code ?: if (needsReview > 0) "NeedsReview" else "Ok"
    // The map plus operator puts the counts last, so they replace any Saved, Review or Refused
    // keys in the refusal's own args. Example: four lines, the first two accepted, the last two
    // refused and none NeedsReview. Outcome, code and args come from the third line, with Saved
    // "2", Review "0" and Refused "2".
    val args = (firstRefusal?.args ?: emptyMap()) +
        mapOf("Saved" to saved.toString(), "Review" to needsReview.toString(), "Refused" to refused.toString())
    // The receipt is the last one present in line order, task and count are left null, and the
    // individual lines stay available through batch.
    return CommandResult(
        outcome = outcome,
        code = code,
        args = args,
        receipt = lines.lastOrNull { it.receipt != null }?.receipt,
        task = null,
        count = null,
        batch = lines,
    )
}

/**
 * A receipt needs a non-blank ReceiptNo, or the whole receipt is null. A leg without Delta counts
 * as zero, and StoreTotalChanged also accepts the text "true".
 */
private fun parseReceipt(n: JsonNode): Receipt? {
    val no = n.ci("ReceiptNo").textOrNull()?.ifBlank { null } ?: return null
    return Receipt(
        receiptNo = no,
        serverAt = timeOrNull(n.ci("ServerAt")),
        legs = n.ci("Legs").elementsOrEmpty().map { l ->
            Leg(
                locationCode = l.ci("LocationCode").textOrNull().orEmpty(),
                delta = l.ci("Delta").decimalOrNull() ?: BigDecimal.ZERO,
            )
        },
        storeTotalChanged = n.ci("StoreTotalChanged")?.asBoolean(false) ?: false,
    )
}

/**
 * Every field is optional here: a count with no recognisable data still produces an outcome with a
 * null id, zero quantities and an empty status.
 */
private fun parseCount(n: JsonNode): CountOutcome =
    CountOutcome(
        countId = n.ci("ShelfCountId").uuidOrNull(),
        counted = n.ci("Counted").decimalOrNull() ?: BigDecimal.ZERO,
        expected = n.ci("Expected").decimalOrNull() ?: BigDecimal.ZERO,
        variance = n.ci("Variance").decimalOrNull() ?: BigDecimal.ZERO,
        status = n.ci("Status").textOrNull().orEmpty(),
    )

fun parseTask(n: JsonNode): ShelfTask? {
    // Non-object elements, such as strings in a task array, are rejected before any lookup, and
    // the id must parse as a UUID or the task is skipped.
    if (!n.isObject) return null
    val id = n.ci("ShelfTaskId").uuidOrNull() ?: return null
    // In changedAt, the ?: chooses by key presence, not by value. If UpdatedAt exists but is null
    // or unparsable, ChangedTimestamp is never consulted and changedAt is null. An unknown Kind or
    // State maps to Unknown, while an unknown Confidence becomes Medium.
    return ShelfTask(
        taskId = id,
        storeId = n.ci("StoreId").uuidOrNull(),
        kind = enumOr(n.ci("Kind").textOrNull(), TaskKind.Unknown),
        state = enumOr(n.ci("State").textOrNull(), TaskState.Unknown),
        productId = n.ci("ProductId").uuidOrNull(),
        productName = n.ci("ProductName").textOrNull().orEmpty(),
        productCode = n.ci("ProductCode").textOrNull().orEmpty(),
        placementId = n.ci("PlacementId").uuidOrNull(),
        locationCode = n.ci("LocationCode").textOrNull().orEmpty(),
        zone = n.ci("Zone").textOrNull()?.ifBlank { null },
        fromLocation = n.ci("FromLocation").textOrNull()?.ifBlank { null } ?: "Backroom",
        suggested = n.ci("Suggested").decimalOrNull() ?: BigDecimal.ZERO,
        picked = n.ci("Picked").decimalOrNull() ?: BigDecimal.ZERO,
        placed = n.ci("Placed").decimalOrNull() ?: BigDecimal.ZERO,
        reasonCode = n.ci("ReasonCode").textOrNull().orEmpty(),
        reasonArgs = n.ci("ReasonArgs").stringMap(),
        confidence = enumOr(n.ci("Confidence").textOrNull(), Confidence.Medium),
        assignedToId = n.ci("AssignedToId").uuidOrNull(),
        assignedToName = n.ci("AssignedToName").textOrNull()?.ifBlank { null },
        claimedById = n.ci("ClaimedById").uuidOrNull(),
        claimedByName = n.ci("ClaimedByName").textOrNull()?.ifBlank { null },
        claimedAt = timeOrNull(n.ci("ClaimedAt")),
        leaseUntil = timeOrNull(n.ci("LeaseUntil")),
        openedAt = timeOrNull(n.ci("OpenedAt")),
        changedAt = timeOrNull(n.ci("UpdatedAt") ?: n.ci("ChangedTimestamp")),
        note = n.ci("Note").textOrNull()?.ifBlank { null },
        partialReason = n.ci("PartialReason").textOrNull()?.ifBlank { null },
        alertId = n.ci("AlertId").uuidOrNull(),
        version = n.ci("Version")?.asInt(1) ?: 1,
        packSize = packSizeOrNull(n),
    )
}

/**
 * There is no object check here, unlike parseTask; a non-object element has no ShelfAlertId and is
 * dropped by the same id rule.
 */
private fun parseAlert(n: JsonNode): ShelfAlert? {
    val id = n.ci("ShelfAlertId").uuidOrNull() ?: return null
    return ShelfAlert(
        alertId = id,
        locationCode = n.ci("LocationCode").textOrNull().orEmpty(),
        zone = n.ci("Zone").textOrNull()?.ifBlank { null },
        productId = n.ci("ProductId").uuidOrNull(),
        productName = n.ci("ProductName").textOrNull().orEmpty(),
        severity = enumOr(n.ci("Severity").textOrNull(), AlertSeverity.Unknown),
        estimate = n.ci("Estimate").decimalOrNull() ?: BigDecimal.ZERO,
        taskId = n.ci("TaskId").uuidOrNull(),
        ownerName = n.ci("OwnerName").textOrNull()?.ifBlank { null },
        version = n.ci("Version")?.asInt(1) ?: 1,
    )
}

/**
 * Severity stays null when absent or JSON null, and becomes Unknown only for unrecognised text, so
 * a missing severity is kept apart from an unfamiliar one. Integer fields fall back to 0 and
 * Confidence to Medium.
 */
fun parseBalance(n: JsonNode): ShelfBalance =
    ShelfBalance(
        placementId = n.ci("PlacementId").uuidOrNull(),
        locationCode = n.ci("LocationCode").textOrNull().orEmpty(),
        fixtureLabel = n.ci("FixtureLabel").textOrNull().orEmpty(),
        zone = n.ci("Zone").textOrNull()?.ifBlank { null },
        storage = enumOr(n.ci("Storage").textOrNull(), Storage.Unknown),
        productId = n.ci("ProductId").uuidOrNull(),
        productName = n.ci("ProductName").textOrNull().orEmpty(),
        productCode = n.ci("ProductCode").textOrNull().orEmpty(),
        capacity = n.ci("Capacity")?.asInt(0) ?: 0,
        target = n.ci("Target")?.asInt(0) ?: 0,
        lowAt = n.ci("LowAt")?.asInt(0) ?: 0,
        estimate = n.ci("Estimate").decimalOrNull() ?: BigDecimal.ZERO,
        confidence = enumOr(n.ci("Confidence").textOrNull(), Confidence.Medium),
        lastCountQty = n.ci("LastCountQty").decimalOrNull(),
        lastCountAt = timeOrNull(n.ci("LastCountAt")),
        sourceAvailable = n.ci("SourceAvailable").decimalOrNull() ?: BigDecimal.ZERO,
        inbound = n.ci("Inbound").decimalOrNull() ?: BigDecimal.ZERO,
        ownerName = n.ci("OwnerName").textOrNull()?.ifBlank { null },
        severity = n.ci("Severity").textOrNull()?.let { enumOr(it, AlertSeverity.Unknown) },
        shelfLevel = n.ci("ShelfLevel")?.asInt(0) ?: 0,
        compartment = n.ci("Compartment")?.asInt(0) ?: 0,
        widthCm = n.ci("WidthCm").decimalOrNull() ?: BigDecimal.ZERO,
        imageStoreId = n.ci("ImageStoreId").textOrNull()?.ifBlank { null },
        isDiscontinued = n.ci("IsDiscontinued")?.asBoolean(false) ?: false,
        lastCountBy = n.ci("LastCountBy").textOrNull()?.ifBlank { null },
        category = n.ci("Category").textOrNull()?.ifBlank { null },
    )

/**
 * A body that is not an array gives an empty list. Unlike parseTasks, no row is dropped for a
 * missing id.
 */
fun parseBalances(body: String): List<ShelfBalance> = readJson(body).elementsOrEmpty().map(::parseBalance)

/**
 * Velikost balení z pole PackSize, případně UnitsPerPack. Jen číselná hodnota
 * větší než 1, jinak null.
 */
private fun packSizeOrNull(n: JsonNode): Int? =
    (n.ci("PackSize") ?: n.ci("UnitsPerPack"))?.takeIf { it.isNumber }?.asInt()?.takeIf { it > 1 }

/**
 * reified lets enumValues list the constants at the call site. Matching ignores case, and null
 * text, empty text or an unmatched name all return the fallback.
 */
private inline fun <reified E : Enum<E>> enumOr(text: String?, fallback: E): E =
    text?.let { t -> enumValues<E>().firstOrNull { it.name.equals(t, ignoreCase = true) } } ?: fallback

// --- těla příkazů: každé začíná společným stamp ---

private fun ObjectNode.stamp(s: CommandStamp) = apply {
    put("IdempotencyKey", s.idempotencyKey)
    put("ExpectedVersion", s.expectedVersion)
    put("EmployeeId", s.employeeId.toString())
    put("EmployeeName", s.employeeName)
    // A null DeviceId is written as an explicit JSON null rather than left out, so every command
    // body carries all six stamp keys. apply returns the same node, so callers keep chaining puts.
    put("DeviceId", s.deviceId?.toString())
    put("CapturedAt", s.capturedAt.toString())
}

/**
 * Commands with no fields of their own send a body holding only the stamp.
 */
fun commandBody(stamp: CommandStamp): String = exactNodes.objectNode().stamp(stamp).toString()

/**
 * A null reason or scanned code is written as JSON null, so the keys are always present. Quantity
 * goes through plain, so 3.0 is sent as 3 and 100 stays 100 instead of 1E+2.
 */
fun pickBody(
    stamp: CommandStamp,
    quantity: BigDecimal,
    reasonCode: String?,
    scannedLocation: String?,
    scannedProduct: String?,
): String =
    exactNodes.objectNode().stamp(stamp)
        .put("Quantity", quantity.plain())
        .put("ReasonCode", reasonCode)
        .put("ScannedLocationCode", scannedLocation)
        .put("ScannedProductCode", scannedProduct)
        .toString()

/**
 * The leftover route is sent under the ReasonCode key.
 */
fun placeBody(stamp: CommandStamp, quantity: BigDecimal, scannedLocation: String, leftoverRoute: String?): String =
    exactNodes.objectNode().stamp(stamp)
        .put("Quantity", quantity.plain())
        .put("ScannedLocationCode", scannedLocation)
        .put("ReasonCode", leftoverRoute)
        .toString()

/**
 * A null taskId or productId is written as JSON null, so both keys stay in the body.
 */
fun countBody(
    stamp: CommandStamp,
    taskId: UUID?,
    locationCode: String,
    productId: UUID?,
    quantity: BigDecimal,
): String =
    exactNodes.objectNode().stamp(stamp)
        .put("TaskId", taskId?.toString())
        .put("LocationCode", locationCode)
        .put("ProductId", productId?.toString())
        .put("Quantity", quantity.plain())
        .toString()

/**
 * The note is trimmed, and a blank or absent note becomes JSON null, so "  " and null are sent the
 * same way.
 */
fun reportBody(
    stamp: CommandStamp,
    locationCode: String,
    productId: UUID?,
    kind: String,
    note: String?,
): String =
    exactNodes.objectNode().stamp(stamp)
        .put("LocationCode", locationCode)
        .put("ProductId", productId?.toString())
        .put("Kind", kind)
        .put("Note", note?.trim().orEmpty().ifEmpty { null })
        .toString()

fun inspectionBody(stamp: CommandStamp, lines: List<InspectionLine>): String {
    val o = exactNodes.objectNode().stamp(stamp)
    // putArray attaches the array to o before it is filled, so the lines added below are part of
    // the body. An empty list sends "Lines": [].
    val arr = o.putArray("Lines")
    lines.forEach {
        // Each line becomes one object, in input order.
        arr.addObject()
            .put("LocationCode", it.locationCode)
            .put("ProductId", it.productId?.toString())
            .put("Quantity", it.quantity)
            .put("ReasonCode", it.reasonCode)
    }
    return o.toString()
}

fun basketClaimBody(stamp: CommandStamp, lines: List<BasketLine>): String {
    val o = exactNodes.objectNode().stamp(stamp)
    val arr = o.putArray("Lines")
    lines.forEach {
        // Only LocationCode and Quantity are sent for each basket line.
        arr.addObject()
            .put("LocationCode", it.locationCode)
            .put("Quantity", it.quantity)
    }
    return o.toString()
}

/**
 * Presence updates carry no command stamp, so they have no idempotency key or expected version. A
 * null zone is written as JSON null.
 */
fun presenceBody(storeId: UUID, employeeId: UUID, employeeName: String, zone: String?, signedOut: Boolean): String =
    exactNodes.objectNode()
        .put("StoreId", storeId.toString())
        .put("EmployeeId", employeeId.toString())
        .put("EmployeeName", employeeName)
        .put("Zone", zone)
        .put("SignedOut", signedOut)
        .toString()

fun taskToJson(t: ShelfTask): ObjectNode {
    // Writes the same keys that parseTask reads, using enum names so enumOr maps them back.
    // changedAt goes under UpdatedAt, which parseTask tries before ChangedTimestamp.
    val o = exactNodes.objectNode()
        .put("ShelfTaskId", t.taskId.toString())
        .put("StoreId", t.storeId?.toString())
        .put("Kind", t.kind.name)
        .put("State", t.state.name)
        .put("ProductId", t.productId?.toString())
        .put("ProductName", t.productName)
        .put("ProductCode", t.productCode)
        .put("PlacementId", t.placementId?.toString())
        .put("LocationCode", t.locationCode)
        .put("Zone", t.zone)
        .put("FromLocation", t.fromLocation)
        .put("Suggested", t.suggested.plain())
        .put("Picked", t.picked.plain())
        .put("Placed", t.placed.plain())
        .put("ReasonCode", t.reasonCode)
        .put("Confidence", t.confidence.name)
        .put("AssignedToId", t.assignedToId?.toString())
        .put("AssignedToName", t.assignedToName)
        .put("ClaimedById", t.claimedById?.toString())
        .put("ClaimedByName", t.claimedByName)
        .put("ClaimedAt", t.claimedAt?.toString())
        .put("LeaseUntil", t.leaseUntil?.toString())
        .put("OpenedAt", t.openedAt?.toString())
        .put("UpdatedAt", t.changedAt?.toString())
        .put("Note", t.note)
        .put("PartialReason", t.partialReason)
        .put("AlertId", t.alertId?.toString())
        .put("Version", t.version)
    // PackSize se zapisuje, jen když je známé.
    t.packSize?.let { o.put("PackSize", it) }
    // ReasonArgs is always written, as an empty object when there are no args, and holds only
    // string values, which matches what stringMap reads back.
    val args = o.putObject("ReasonArgs")
    t.reasonArgs.forEach { (k, v) -> args.put(k, v) }
    // Returns the node rather than text, so tasksToJson can add it to an array without parsing it
    // again.
    return o
}

fun tasksToJson(tasks: List<ShelfTask>): String {
    val arr = exactNodes.arrayNode()
    tasks.forEach { arr.add(taskToJson(it)) }
    return arr.toString()
}

fun balancesToJson(rows: List<ShelfBalance>): String {
    val arr = exactNodes.arrayNode()
    // Keys mirror parseBalance. A null severity is written as JSON null, which parseBalance reads
    // back as null rather than Unknown.
    rows.forEach { b ->
        arr.addObject()
            .put("PlacementId", b.placementId?.toString())
            .put("LocationCode", b.locationCode)
            .put("FixtureLabel", b.fixtureLabel)
            .put("Zone", b.zone)
            .put("Storage", b.storage.name)
            .put("ProductId", b.productId?.toString())
            .put("ProductName", b.productName)
            .put("ProductCode", b.productCode)
            .put("Capacity", b.capacity)
            .put("Target", b.target)
            .put("LowAt", b.lowAt)
            .put("Estimate", b.estimate.plain())
            .put("Confidence", b.confidence.name)
            .put("LastCountQty", b.lastCountQty?.plain())
            .put("LastCountAt", b.lastCountAt?.toString())
            .put("SourceAvailable", b.sourceAvailable.plain())
            .put("Inbound", b.inbound.plain())
            .put("OwnerName", b.ownerName)
            .put("Severity", b.severity?.name)
            .put("ShelfLevel", b.shelfLevel)
            .put("Compartment", b.compartment)
            .put("WidthCm", b.widthCm.plain())
            .put("ImageStoreId", b.imageStoreId)
            .put("IsDiscontinued", b.isDiscontinued)
            .put("LastCountBy", b.lastCountBy)
            .put("Category", b.category)
    }
    return arr.toString()
}

/** Číslo na drátě bez koncových nul a bez záporného měřítka — 2,0 i 2 se zapíší stejně. */
fun BigDecimal.plain(): BigDecimal = stripTrailingZeros().let { if (it.scale() < 0) it.setScale(0) else it }

/**
 * Vrátí tělo s přepsaným ExpectedVersion. Není-li tělo JSON objekt,
 * vrátí ho beze změny.
 */
fun withExpectedVersion(body: String, version: Int): String {
    // Parses with the plain mapper, not exactNodes. Invalid text, an empty body, or a JSON array
    // or scalar fails the ObjectNode cast, and the body is returned untouched.
    val root = runCatching { mapper.readTree(body) as? ObjectNode }.getOrNull() ?: return body
    // put replaces an existing ExpectedVersion in place, or appends it when absent; every other
    // field is written back as it was parsed.
    root.put("ExpectedVersion", version)
    return root.toString()
}
