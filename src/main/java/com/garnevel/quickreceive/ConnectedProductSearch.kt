/*
 * Runs a connected-product search as a function object that takes a coroutine scope. It writes the
 * results into Compose state and raises the busy flag while the call runs.
 */
package com.garnevel.quickreceive

import androidx.compose.runtime.MutableState
import com.garnevel.core.stockops.ConnectedRetailProductDto
import com.garnevel.quickreceive.di.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class ConnectedProductSearch(
    private val container: AppContainer,
    private val query: String,
    private val busy: MutableState<Boolean>,
    private val searchResults: MutableState<List<ConnectedRetailProductDto>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            searchResults.value = container.searchConnectedProducts(query)
        } finally {
            // This sits in finally, so busy is cleared even when the search throws; the results
            // then keep their previous value.
            busy.value = false
        }
    }
}
