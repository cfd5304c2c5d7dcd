package com.garnevel.core.liteonline.delivery

import androidx.compose.runtime.MutableState
import com.garnevel.core.liteonline.OnlineShopHttpException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Save the merchant-edited pin + address, then hand back the saved result or the problem found. */
@Suppress("LongParameterList")
internal suspend fun saveShopLocation(
    la: Double?,
    ln: Double?,
    addressState: MutableState<String>,
    cityState: MutableState<String>,
    stateState: MutableState<String>,
    postcodeState: MutableState<String>,
    loadedState: MutableState<ShopLocation?>,
    client: ShopLocationClient,
    onSaved: (ShopLocation) -> Unit,
    savingState: MutableState<Boolean>,
    expectedState: MutableState<String>,
    problemState: MutableState<LocationProblem?>,
) {
    // Country is not edited here. It is copied from the loaded record, or is empty when nothing
    // has loaded.
    val location = ShopLocation(
        la, ln,
        addressState.value.trim(),
        cityState.value.trim(),
        stateState.value.trim(),
        postcodeState.value.trim(),
        loadedState.value?.country.orEmpty(),
    )
    // Saving is cleared on both paths before the result or problem is published.
    runCatching { withContext(Dispatchers.IO) { client.save(location) } }
        .onSuccess { saved -> savingState.value = false; onSaved(saved) }
        .onFailure { e ->
            savingState.value = false
            val problem = when {
                // Reason checks run before the 403 check, so a forbidden reply with a known reason
                // still maps to that reason. The expected text comes from the server message, or
                // is empty.
                e is OnlineShopHttpException && e.reason == "CountryPinMismatch" -> {
                    expectedState.value = e.serverMessage.orEmpty(); LocationProblem.Country
                }

                e is OnlineShopHttpException && e.reason == "Location" -> LocationProblem.Missing
                e is OnlineShopHttpException && e.status == 403 -> LocationProblem.NotDevice
                e is IOException -> LocationProblem.Network
                else -> LocationProblem.Server
            }
            problemState.value = problem
        }
}
