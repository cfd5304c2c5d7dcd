package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.ConnectedReceiptLineSubmitDto
import com.garnevel.quickreceive.MappingDraft

/**
 * Which vendor_product_ids need their mapping cleared on a rebinding: the mapped
 * lines whose barcode matches the collision barcode (trimmed, case-insensitive).
 * When the collision barcode is missing or blank, or no mapped line matches it,
 * the scope falls back to all mapped lines.
 */
fun linesToUnregister(
    mappings: Map<String, MappingDraft>,
    lines: List<ConnectedDeliveryLineEntity>,
    collisionBarcode: String?
): Set<String> {
    // Trimming first makes a whitespace-only barcode count as missing, and " ab1 " still matches a
    // line barcode "AB1".
    val barcode = collisionBarcode?.trim().orEmpty()
    if (barcode.isEmpty()) return mappings.keys.toSet()
    val capturingIds = lines
        .filter { line -> line.barcode?.trim()?.equals(barcode, ignoreCase = true) == true }
        .map { line -> line.vendorProductId }
        .toSet()
    // Matching delivery lines that are not in mappings are dropped. An empty result widens to all
    // mapped ids rather than unregistering nothing.
    return capturingIds.intersect(mappings.keys).ifEmpty { mappings.keys.toSet() }
}

/**
 * Builds the scoped retry payload: lines selected by [linesToUnregister] are re-sent
 * with mapped=false, all other lines are re-sent unchanged.
 */
fun scopedUnregisterRetryLines(
    lines: List<ConnectedReceiptLineSubmitDto>,
    deliveryLines: List<ConnectedDeliveryLineEntity>,
    collisionBarcode: String?
): List<ConnectedReceiptLineSubmitDto> {
    // Every payload line becomes a mapping key, and linesToUnregister reads only the keys, so any
    // payload line can fall in scope.
    val unregisterIds = linesToUnregister(
        mappings = lines.associate { dto -> dto.vendorProductId.toString() to MappingDraft(label = "") },
        lines = deliveryLines,
        collisionBarcode = collisionBarcode
    )
    return lines.map { dto ->
        // Only the lines in scope are flipped to mapped=false; the rest resend as they were.
        if (dto.vendorProductId.toString() in unregisterIds) dto.copy(registerVendorBarcode = false) else dto
    }
}
