/*
 * Defines one queued shelf action and converts it to and from JSON text for on-device storage.
 * toJson writes every stored field under a capitalized key, with Args as a nested object of
 * strings. pendingActionFromJson reads those keys back, treats a few as required and fills the
 * rest with defaults. Any failure while parsing turns into a null result, so a bad record never
 * throws to the caller.
 */
package com.garnevel.shelf.queue

import com.garnevel.shelf.net.Outcome
import java.math.BigDecimal
import java.util.UUID
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.garnevel.shelf.net.ci
import com.garnevel.shelf.net.decimalOrNull
import com.garnevel.shelf.net.plain
import com.garnevel.shelf.net.textOrNull
import com.garnevel.shelf.net.uuidOrNull

/**
 * One captured shelf action: the request to send ([route], [body]), who made it
 * and what it concerns, plus its queue state ([status], [attempts],
 * [nextAttemptAt]) and the result fields filled in once it resolves.
 */
data class PendingAction(
    val key: String,
    val kind: ActionKind,
    val route: String,
    val body: String,
    val storeId: UUID?,
    val taskId: UUID?,
    val employeeId: UUID,
    val employeeName: String,
    val productId: UUID?,
    val productName: String,
    val locationCode: String,
    val quantity: BigDecimal?,
    val detail: String?,
    val createdAt: Long,
    val status: ActionStatus = ActionStatus.Waiting,
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0L,
    val outcome: Outcome? = null,
    val code: String? = null,
    val args: Map<String, String> = emptyMap(),
    val receiptNo: String? = null,
    val answeredAt: Long? = null,
    val resultVersion: Int? = null,
    val resultTaskState: String? = null,
    val countCounted: BigDecimal? = null,
    val countExpected: BigDecimal? = null,
) {
    /**
     * Computed from status rather than stored, so toJson does not write it and the parser does not
     * read it.
     */
    val isWaiting get() = status == ActionStatus.Waiting
}

/**
 * Used only by pendingActionFromJson to parse the stored text into a tree.
 */
private val mapper = ObjectMapper()
/**
 * Builds the nodes for toJson; exact BigDecimals keeps decimal values as given instead of
 * normalizing them, for example by stripping trailing zeros.
 */
private val nodes = JsonNodeFactory.withExactBigDecimals(true)

/**
 * Serializes the action to JSON for on-device storage.
 * Decimals are written in plain form to keep full precision.
 */
fun PendingAction.toJson(): String {
    // A null optional field is written as an explicit JSON null rather than left out, so every key
    // is present in the output.
    val n = nodes.objectNode()
        .put("Key", key)
        .put("Kind", kind.name)
        .put("Route", route)
        .put("Body", body)
        .put("StoreId", storeId?.toString())
        .put("TaskId", taskId?.toString())
        .put("EmployeeId", employeeId.toString())
        .put("EmployeeName", employeeName)
        .put("ProductId", productId?.toString())
        .put("ProductName", productName)
        .put("LocationCode", locationCode)
        .put("Quantity", quantity?.plain())
        .put("Detail", detail)
        .put("CreatedAt", createdAt)
        .put("Status", status.name)
        .put("Attempts", attempts)
        .put("NextAttemptAt", nextAttemptAt)
        .put("Outcome", outcome?.name)
        .put("Code", code)
        .put("ReceiptNo", receiptNo)
        // The reply time: null until answered.
        .put("AnsweredAt", answeredAt)
        .put("ResultVersion", resultVersion)
        .put("ResultTaskState", resultTaskState)
        .put("CountCounted", countCounted?.plain())
        .put("CountExpected", countExpected?.plain())
    // Args is added after the chain because putObject returns the new child node, not the parent;
    // the map entries are copied into it one by one.
    n.putObject("Args").also { objectNode -> args.forEach { (k, v) -> objectNode.put(k, v) } }
    // Produces compact JSON text with no indentation.
    return n.toString()
}

/** Parses a [PendingAction] from its on-device JSON, or null if it is corrupt. */
fun pendingActionFromJson(json: String): PendingAction? = try {
    // readTree throws on malformed text, and that exception ends in the catch below.
    val r = mapper.readTree(json)
    // A missing or non-object Args gives an empty map, and entries whose value textOrNull does not
    // accept are dropped.
    val args = buildMap {
        r.ci("Args")?.takeIf { it.isObject }?.fields()?.forEach { (k, v) ->
            v.textOrNull()?.let { put(k, it) }
        }
    }
    // Key, Kind, Route, Body and EmployeeId are required: a missing one fails a !! check, and an
    // unknown Kind fails valueOf; both lead to null. Other fields fall back instead: text to
    // empty, counts and times to 0, an unknown Status to Waiting, and an unknown Outcome to null.
    PendingAction(
        key = r.ci("Key").textOrNull()!!,
        kind = ActionKind.valueOf(r.ci("Kind").textOrNull()!!),
        route = r.ci("Route").textOrNull()!!,
        body = r.ci("Body").textOrNull()!!,
        storeId = r.ci("StoreId").uuidOrNull(),
        taskId = r.ci("TaskId").uuidOrNull(),
        employeeId = r.ci("EmployeeId").uuidOrNull()!!,
        employeeName = r.ci("EmployeeName").textOrNull().orEmpty(),
        productId = r.ci("ProductId").uuidOrNull(),
        productName = r.ci("ProductName").textOrNull().orEmpty(),
        locationCode = r.ci("LocationCode").textOrNull().orEmpty(),
        quantity = r.ci("Quantity").decimalOrNull(),
        detail = r.ci("Detail").textOrNull(),
        createdAt = r.ci("CreatedAt")?.asLong() ?: 0L,
        status = runCatching { ActionStatus.valueOf(r.ci("Status").textOrNull()!!) }.getOrDefault(ActionStatus.Waiting),
        attempts = r.ci("Attempts")?.asInt() ?: 0,
        nextAttemptAt = r.ci("NextAttemptAt")?.asLong() ?: 0L,
        outcome = r.ci("Outcome").textOrNull()?.let { runCatching { Outcome.valueOf(it) }.getOrNull() },
        code = r.ci("Code").textOrNull(),
        receiptNo = r.ci("ReceiptNo").textOrNull(),
        // Anything missing or non-numeric reads as null.
        answeredAt = r.ci("AnsweredAt")?.takeIf { it.isNumber }?.asLong(),
        resultVersion = r.ci("ResultVersion")?.takeIf { it.isNumber }?.asInt(),
        resultTaskState = r.ci("ResultTaskState").textOrNull(),
        countCounted = r.ci("CountCounted").decimalOrNull(),
        countExpected = r.ci("CountExpected").decimalOrNull(),
        args = args,
    )
} catch (_: Throwable) {
    // Every Throwable raised while reading or building the action is caught here, and the function
    // returns null.
    null
}
