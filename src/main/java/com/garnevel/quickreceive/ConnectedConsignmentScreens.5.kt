package com.garnevel.quickreceive

import com.garnevel.core.stockops.ConnectedProductDraftDto
import com.garnevel.core.stockops.ConnectedReceiptLineSubmitDto
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import org.json.JSONObject
import java.math.BigDecimal
import java.util.UUID

/**
 * Validates every line before any DTO is built, so one bad line fails the whole submission with
 * the matching message rather than returning a partial list.
 */
internal fun buildConnectedReceiptLineSubmissions(
    lines: List<ConnectedDeliveryLineEntity>,
    accepted: Map<String, String>,
    notes: Map<String, String>,
    mappings: Map<String, MappingDraft>,
    quantityRequiredMessage: String,
    quantityNegativeMessage: String,
    mappingRequiredMessage: String,
    shortLineReasonRequiredMessage: String,
): List<ConnectedReceiptLineSubmitDto> {
    // Insertion-ordered set of mapping keys already claimed by an earlier line in this pass.
    val reusableMappingKeys = linkedSetOf<String>()
    return lines.map { line ->
        val receivedRaw = accepted[line.deliveryLineId] ?: error(quantityRequiredMessage)
        // Non-numeric text throws NumberFormatException here, not one of the given messages.
        val receivedPackQuantity = BigDecimal(receivedRaw)
        require(receivedPackQuantity >= BigDecimal.ZERO) { quantityNegativeMessage }
        val declaredPackQuantity = BigDecimal(line.declaredQuantity)
        // A blank or whitespace-only note counts as no note.
        val note = notes[line.deliveryLineId]?.trim()?.takeIf { it.isNotEmpty() }
        // Only a short receipt needs a reason; for example, declared 10 and received 8 requires a
        // note, while received 12 does not.
        require(receivedPackQuantity >= declaredPackQuantity || note != null) {
            shortLineReasonRequiredMessage
        }
        val mappingKey = mappingChoiceKey(line)
        val mapping = mappings[mappingKey]
        // A line received as zero may stay unmapped; any positive quantity needs a mapping.
        require(receivedPackQuantity.signum() == 0 || mapping != null) {
            mappingRequiredMessage
        }
        // Only the first line sharing a mapping key submits that mapping choice.
        val submittedMapping = if (mapping != null && reusableMappingKeys.add(mappingKey)) mapping else null
        // The barcode flag reads the unshared mapping, so every mapped line carries it; it
        // defaults to true when unmapped.
        ConnectedReceiptLineSubmitDto(
            UUID.fromString(line.deliveryLineId),
            UUID.fromString(line.vendorProductId),
            // An existing product is only sent when no existing mapping is chosen.
            submittedMapping?.takeIf { it.mappingId == null }?.productId,
            submittedMapping?.mappingId,
            declaredPackQuantity,
            receivedPackQuantity,
            note,
            submittedMapping?.create,
            mapping?.registerVendorBarcode ?: true,
        )
    }
}

/**
 * Matching ignores case; a null content type is never supported.
 */
internal fun isSupportedEvidenceImage(contentType: String?): Boolean =
    contentType?.lowercase() in setOf("image/jpeg", "image/png", "image/webp")

/**
 * org.json drops keys whose value is null, so absent optional fields are omitted and the decoder
 * reads them back as null.
 */
internal fun encodeConnectedReceiptDraft(draft: ConnectedReceiptDraftSnapshot): String = JSONObject()
    .put("operationId", draft.operationId)
    .put("receiverName", draft.receiverName)
    .put("receiptNote", draft.receiptNote)
    .put("accepted", JSONObject(draft.accepted))
    .put("notes", JSONObject(draft.notes))
    .put(
        "mappings",
        JSONObject().apply {
            draft.mappings.forEach { (lineId, mapping) ->
                put(
                    lineId,
                    JSONObject()
                        .put("productId", mapping.productId?.toString())
                        .put("mappingId", mapping.mappingId?.toString())
                        .put("label", mapping.label)
                        .put("rememberedRevision", mapping.rememberedRevision)
                        .put("registerVendorBarcode", mapping.registerVendorBarcode)
                        .apply {
                            mapping.create?.let { create ->
                                put(
                                    "create",
                                    JSONObject()
                                        .put("name", create.name)
                                        .put("code", create.code)
                                        .put("barcode", create.barcode)
                                        .put("categoryId", create.categoryId?.toString())
                                        .put("sellingPrice", create.sellingPrice?.toPlainString())
                                        .put("taxId", create.taxId?.toString()),
                                )
                            }
                        },
                )
            }
        },
    )
    .toString()

/**
 * Any malformed payload, bad UUID, bad decimal or missing label yields null instead of throwing.
 */
internal fun decodeConnectedReceiptDraft(payload: String): ConnectedReceiptDraftSnapshot? {
    return runCatching {
        val root = JSONObject(payload)

        // A missing object gives an empty map, and non-string values are coerced to text.
        fun strings(name: String): Map<String, String> =
            root.optJSONObject(name)?.let { values ->
                values.keys().asSequence().associateWith { key -> values.optString(key) }
            }.orEmpty()

        ConnectedReceiptDraftSnapshot(
            operationId = root.optNullableString("operationId"),
            receiverName = root.optString("receiverName"),
            receiptNote = root.optString("receiptNote"),
            accepted = strings("accepted"),
            notes = strings("notes"),
            mappings = root.optJSONObject("mappings")?.let { mappingJson ->
                mappingJson.keys().asSequence().associateWith { lineId ->
                    mappingJson.getJSONObject(lineId).let { item ->
                        MappingDraft(
                            productId = item.optNullableString("productId")?.let(UUID::fromString),
                            mappingId = item.optNullableString("mappingId")?.let(UUID::fromString),
                            label = item.getString("label"),
                            rememberedRevision = if (item.isNull("rememberedRevision")) null else item.getLong("rememberedRevision"),
                            registerVendorBarcode = item.optBoolean("registerVendorBarcode", true),
                            create = item.optJSONObject("create")?.let { create ->
                                ConnectedProductDraftDto(
                                    name = create.getString("name"),
                                    code = create.getString("code"),
                                    barcode = create.optNullableString("barcode"),
                                    categoryId = create.optNullableString("categoryId")?.let(UUID::fromString),
                                    sellingPrice = create.optNullableString("sellingPrice")?.let(::BigDecimal),
                                    taxId = create.optNullableString("taxId")?.let(UUID::fromString),
                                )
                            },
                        )
                    }
                }
            }.orEmpty(),
        )
    }.getOrNull()
}

/**
 * A JSON null, a missing key or a blank string all read as null.
 */
private fun JSONObject.optNullableString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).ifBlank { null } else null
