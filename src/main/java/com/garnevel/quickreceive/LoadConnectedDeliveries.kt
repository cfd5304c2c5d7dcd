/*
 * Refreshes the deliveries of one connection, then shows every receivable delivery held locally,
 * with a status text chosen by whether the refresh returned any rows and a busy flag raised for
 * the whole sequence.
 */
package com.garnevel.quickreceive

import androidx.compose.runtime.MutableState
import com.garnevel.core.stockops.ConnectedConsignmentConnectionDto
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.di.AppContainer

internal suspend fun loadConnectedDeliveries(
    container: AppContainer,
    connection: ConnectedConsignmentConnectionDto,
    showingCachedText: String,
    refreshedText: String,
    busyState: MutableState<Boolean>,
    deliveriesState: MutableState<List<ConnectedDeliveryEntity>>,
    statusState: MutableState<String>,
) {
    busyState.value = true
    // Only the size of the refresh result is kept; the list shown is read separately afterwards.
    val remoteCount = container.refreshConnectedDeliveries(connection.connectionId).size
    val rows = container.allReceivableConnectedDeliveries()
    deliveriesState.value = rows
    // An empty refresh means the list shown comes from the local cache.
    statusState.value = if (remoteCount == 0) showingCachedText else refreshedText
    busyState.value = false
}
