/*
 * Validates a consignment vendor acceptance for a counter session and posts it as JSON, with the
 * bearer token, to that session's accept-vendor endpoint through executeCounterSession.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal fun StockOpsApiClient.acceptCounterVendor(
    shopKeepsPercent: BigDecimal,
    supplierId: UUID?,
    newSupplierName: String?,
    settlementCadence: String,
    sessionId: UUID
) {
    // The kept percentage must lie in 0..100 inclusive; BigDecimal comparison ignores scale, so
    // 100.00 passes.
    require(shopKeepsPercent >= BigDecimal.ZERO && shopKeepsPercent <= BigDecimal("100"))
    // Exactly one of an existing supplier or a new supplier name must be given.
    require((supplierId != null).xor(!newSupplierName.isNullOrBlank()))
    // The cadence match is case-sensitive, so "weekly" fails with IllegalArgumentException.
    require(settlementCadence in setOf("Daily", "Weekly", "Monthly"))
    // A null supplierId or newSupplierName is still written as a JSON null, so the unused
    // alternative appears explicitly in the body.
    val body = mapper.createObjectNode()
        .put("supplierId", supplierId?.toString())
        .put("newSupplierName", newSupplierName?.trim())
        .put("shopKeepsPercent", shopKeepsPercent)
        .put("settlementCadence", settlementCadence)
    val request = Request.Builder()
        .url("${baseUrl.trimEnd('/')}/api/consignment-vendor/counter-sessions/$sessionId/accept-vendor")
        .header("Authorization", "Bearer $token")
        .post(body.toString().toRequestBody(StockOpsApiClient.JSON_MEDIA_TYPE))
        .build()
    executeCounterSession(request)
}
