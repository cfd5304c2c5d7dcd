package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.ConnectedDeliveryDto
import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.quickreceive.R
import java.math.BigDecimal
import java.util.UUID

class QuickReceiveOutbox(
    private val dao: QuickReceiveDao,
) {
    suspend fun cacheConnectedDelivery(delivery: ConnectedDeliveryDto) {
        // Line rows reuse this key plus "|" and the line id, so every line of a delivery shares
        // its header's key prefix.
        val deliveryKey = connectedDeliveryKey(delivery.accountNo, delivery.connectionId, delivery.deliveryId)
        dao.cacheConnectedDelivery(
            header = ConnectedDeliveryEntity(
                deliveryKey,
                delivery.accountNo,
                delivery.connectionId.toString(),
                delivery.deliveryId.toString(),
                delivery.deliveryRevision,
                delivery.deliveryRevisionId.toString(),
                delivery.status,
                delivery.displayName,
                delivery.updatedAt,
            ),
            lines = delivery.lines.map { line ->
                ConnectedDeliveryLineEntity(
                    "$deliveryKey|${line.deliveryLineId}",
                    deliveryKey,
                    delivery.accountNo,
                    delivery.connectionId.toString(),
                    delivery.deliveryId.toString(),
                    line.deliveryLineId.toString(),
                    line.vendorProductId.toString(),
                    line.vendorProductRevision,
                    line.sku,
                    line.barcode,
                    line.name,
                    line.unitName,
                    line.sellingPrice?.toPlainString(),
                    line.declaredQuantity.toPlainString(),
                    line.batchNo,
                    line.expiryDate,
                    encodeSuggestions(line.suggestions),
                    line.vendorBarcodeUnregistered,
                )
            },
        )
    }

    suspend fun connectedDeliveries(accountNo: String, connectionId: UUID): List<ConnectedDeliveryEntity> =
        dao.connectedDeliveries(accountNo, connectionId.toString())

    suspend fun allReceivableConnectedDeliveries(accountNo: String): List<ConnectedDeliveryEntity> =
        dao.allReceivableConnectedDeliveries(accountNo)

    suspend fun connectedDeliveryLines(
        accountNo: String,
        connectionId: UUID,
        deliveryId: UUID,
    ): List<ConnectedDeliveryLineEntity> = dao.connectedDeliveryLines(
        accountNo,
        connectionId.toString(),
        deliveryId.toString(),
    )

    suspend fun connectedMapping(
        accountNo: String,
        connectionId: UUID,
        vendorProductId: UUID,
    ): ConnectedProductMappingEntity? = dao.connectedMapping(
        connectedMappingKey(accountNo, connectionId, vendorProductId),
    )

    suspend fun connectedReceipt(operationId: String): ConnectedReceiptEntity? = dao.connectedReceipt(operationId)

    suspend fun discardRefusedConnectedReceipt(operationId: String) {
        dao.discardRefusedConnectedReceipt(operationId)
    }

    suspend fun confirmConnectedOffline(request: ConnectedReceiptSubmitRequest): String {
        // The hash is computed from the same string that is stored, so a later replay compares
        // like with like.
        val payload = encodeConnectedReceiptPayload(request).toString()
        val hash = connectedPayloadHash(payload)
        val operationId = request.operationId.toString()
        // A repeated operation id with the same payload hash returns the stored state without
        // writing again, so retries are idempotent. A different payload under that id is rejected.
        dao.connectedReceipt(operationId)?.let { existing ->
            require(existing.payloadHash == hash) {
                "Operation id is already bound to a different connected receipt payload."
            }
            return existing.state
        }
        // Only one receipt may exist per account, connection and delivery, whatever its operation
        // id, so a second confirmation with a fresh id fails here.
        require(
            dao.connectedReceiptForDelivery(
                request.accountNo,
                request.connectionId.toString(),
                request.deliveryId.toString(),
            ) == null,
        ) { "This connected delivery has already been received or is awaiting recovery." }

        val deliveryLines = validateConnectedSnapshot(request)
        // Lines that share a vendor product resolve the same mapping key, so a later entry
        // replacing an earlier one keeps the same value.
        val mappings = request.lines.associate { line ->
            require(line.acceptedQuantity >= BigDecimal.ZERO) { "Accepted quantity cannot be negative." }
            val mapping = dao.connectedMapping(
                connectedMappingKey(request.accountNo, request.connectionId, line.vendorProductId),
            )
            when {
                // This branch runs first, so any line that names or creates a product fails
                // offline even when a mapping exists. Every later branch therefore sees productId
                // as null.
                line.productId != null || line.createProduct != null -> {
                    // Choosing or creating a product is only allowed online.
                    throw IllegalArgumentException(
                        getLocalized().getString(R.string.connected_mapping_online_required),
                    )
                }
                line.productMappingId != null -> {
                    require(
                        mapping?.productMappingId == line.productMappingId.toString() &&
                            line.productId == null &&
                            line.createProduct == null,
                    ) { "The remembered mapping is inactive or does not match the receipt." }
                }
                mapping != null -> {
                    require(line.productId == null && line.createProduct == null) {
                        "An existing mapping cannot be replaced during receipt confirmation."
                    }
                }
                else -> {
                    // Negative quantities were rejected above, so an unmapped line passes only
                    // with exactly zero accepted.
                    check(line.acceptedQuantity <= BigDecimal.ZERO) { "A mapping is required for every accepted quantity above zero." }
                }
            }
            line.vendorProductId to mapping
        }
        // One timestamp is shared by the receipt and the outbox entry's creation and update times.
        val now = System.currentTimeMillis()
        // Receipt, pending stock rows and the outbox entry go to the DAO in one call. Only lines
        // with quantity above zero get a stock row. Their product id comes from the stored
        // mapping, because productId is always null by this point.
        dao.confirmConnectedOffline(
            ConnectedReceiptEntity(
                operationId,
                request.accountNo,
                request.connectionId.toString(),
                request.deliveryId.toString(),
                hash,
                payload,
                "Pending",
                null,
                null,
                null,
                null,
                now,
                null,
            ),
            request.lines.filter { it.acceptedQuantity > BigDecimal.ZERO }.map { line ->
                ConnectedPendingStockEntity(
                    "$operationId|${line.deliveryLineId}",
                    request.accountNo,
                    operationId,
                    line.deliveryLineId.toString(),
                    (line.productId
                        ?: mappings[line.vendorProductId]?.productId?.let(UUID::fromString))?.toString(),
                    line.acceptedQuantity.toPlainString(),
                    null,
                    "Pending",
                )
            },
            // The aggregate key leaves out the delivery revision.
            ConnectedReceiveOutboxEntity(
                operationId,
                request.accountNo,
                connectedAggregateKey(request.accountNo, request.connectionId, request.deliveryId),
                1,
                hash,
                payload,
                "Pending",
                0,
                now,
                null,
                now,
            ),
        )
        // A fresh write always reports "Pending", while a replay reports whatever state is stored.
        return "Pending"
    }
}
