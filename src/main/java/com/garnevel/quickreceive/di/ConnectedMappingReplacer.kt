/*
 * Callable wrapper that forwards a connected-mapping replace request to the API client and returns
 * the client's result unchanged.
 */
package com.garnevel.quickreceive.di

import com.garnevel.core.stockops.ConnectedMappingReplaceRequest
import com.garnevel.core.stockops.ConnectedMappingReplaceResult
import com.garnevel.core.stockops.StockOpsApiClient

internal class ConnectedMappingReplacer(
    private val client: StockOpsApiClient
) {
    /**
     * Client exceptions propagate to the caller.
     */
    suspend operator fun invoke(
        request: ConnectedMappingReplaceRequest
    ): ConnectedMappingReplaceResult = client.replaceConnectedConsignmentMapping(request)
}
