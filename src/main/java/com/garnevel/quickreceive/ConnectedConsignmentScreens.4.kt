package com.garnevel.quickreceive

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.data.ConnectedProductMappingEntity
import com.garnevel.quickreceive.data.ConnectedReceiptEntity
import com.garnevel.quickreceive.di.AppContainer
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * UUID.fromString throws on malformed ids.
 */
internal fun ConnectedProductMappingEntity.toDraft() = MappingDraft(
    productId = UUID.fromString(productId),
    mappingId = UUID.fromString(productMappingId),
    label = "$productCode - $productName",
    rememberedRevision = vendorProductRevision,
)

/**
 * Lines sharing a vendor product share one mapping choice.
 */
fun mappingChoiceKey(line: ConnectedDeliveryLineEntity): String = line.vendorProductId

fun connectedReceiptStateKey(accountNo: String, connectionId: String, deliveryId: String): String =
    "$accountNo|$connectionId|$deliveryId"

fun connectedReceiptForDelivery(
    receiptStates: Map<String, ConnectedReceiptEntity>,
    delivery: ConnectedDeliveryEntity,
): ConnectedReceiptEntity? =
    receiptStates[connectedReceiptStateKey(delivery.accountNo, delivery.connectionId, delivery.deliveryId)]

@Composable
fun ConnectedReceiptStatus(
    receipt: ConnectedReceiptEntity?,
    container: AppContainer? = null,
    onStatusChange: (String) -> Unit = {},
    onRefresh: () -> Unit = {},
) {
    if (receipt == null) return
    Text(stringResource(R.string.connected_local_state, receipt.state))
    receipt.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // A barcode collision can be retried from here once the container is available.
    if (receipt.errorCode == "BarcodeCollision" && container != null) {
        val scope = rememberCoroutineScope()
        val refreshed = stringResource(R.string.connected_refreshed)
        val waitingSync = stringResource(R.string.connected_waiting_sync)
        val queueFailed = stringResource(R.string.connected_queue_failed)
        TextButton(
            onClick = remember(scope, container, receipt, onStatusChange, refreshed, waitingSync, queueFailed, onRefresh) {
                {
                    scope.launch {
                        // The retry resends without registering the colliding barcode; the
                        // refresh runs after every outcome, including failure.
                        connectedReceiptRetry(container, receipt, onRefresh, onStatusChange, refreshed, waitingSync, queueFailed)
                    }
                }
            },
        ) {
            Text(stringResource(R.string.connected_resolve_collision))
        }
    }
}

fun connectedReceiptLineIsShort(declaredQuantity: String, acceptedQuantity: String?): Boolean {
    // An unparsable declared quantity never marks the line short.
    val declared = declaredQuantity.toBigDecimalOrNull() ?: return false
    // Compares with BigDecimal, so scale is ignored: declared "10", accepted "7.5" gives true, and
    // "10.0" against "10" gives false. A null or unparsable accepted quantity counts as not short.
    return acceptedQuantity?.toBigDecimalOrNull()?.let { it < declared } == true
}
