/*
 * Builds a location from the edited pin and address fields, saves it on the IO dispatcher, and
 * reports the result through the given Compose states and callback. On success it clears saving
 * and passes the location the client returns to onSaved. On failure it clears saving and sets
 * problem to a category chosen from the exception.
 */
package com.garnevel.core.liteonline.delivery

import androidx.compose.runtime.MutableState
import com.garnevel.core.liteonline.OnlineShopHttpException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Save the merchant-edited pin + address, then hand back the saved result or the problem found. */
@Suppress("LongParameterList")
internal suspend fun saveShopLocation(
    latitude: Double?,
    longitude: Double?,
    addressLine: String,
    city: String,
    state: String,
    postcode: String,
    loaded: MutableState<ShopLocation?>,
    client: ShopLocationClient,
    onSaved: (ShopLocation) -> Unit,
    saving: MutableState<Boolean>,
    expected: MutableState<String>,
    problem: MutableState<LocationProblem?>,
) {
    // Text fields are trimmed. Country is not a parameter, so it is copied from the loaded record,
    // or becomes an empty string when none is loaded.
    val location = ShopLocation(
        latitude, longitude,
        addressLine.trim(),
        city.trim(),
        state.trim(),
        postcode.trim(),
        loaded.value?.country.orEmpty(),
    )
    // Any exception thrown by save ends up in onFailure rather than propagating.
    runCatching { withContext(Dispatchers.IO) { client.save(location) } }
        .onSuccess { saved -> saving.value = false; onSaved(saved) }
        .onFailure { e ->
            saving.value = false
            // Branches are checked in order, so a 403 whose reason matches an earlier branch is
            // classified by that reason, not as NotDevice.
            val found = when {
                e is OnlineShopHttpException && e.reason == "CountryPinMismatch" -> {
                    // The server's message is kept in expected, with null stored as an empty
                    // string.
                    expected.value = e.serverMessage.orEmpty(); LocationProblem.Country
                }

                e is OnlineShopHttpException && e.reason == "Location" -> LocationProblem.Missing
                e is OnlineShopHttpException && e.status == 403 -> LocationProblem.NotDevice
                // Only exceptions not matched by the HTTP checks above reach this test. Anything
                // left over maps to Server.
                e is IOException -> LocationProblem.Network
                else -> LocationProblem.Server
            }
            problem.value = found
        }
}
