package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.garnevel.core.litemap.PinAddress
import com.garnevel.core.litemap.PinMap
import com.garnevel.core.litemap.PinMapText
import com.garnevel.core.litesignup.R
import kotlin.Pair
import stubs.maps.NativeMap
import stubs.maps.PinMapStandIn
import kotlin.Unit

/**
 * The shared [PinMap] with this module's strings and the sign-up palette.
 */
@Composable
fun ShopMap(
    latitude: Double?,
    longitude: Double?,
    country: String,
    onPin: (Double, Double) -> Unit,
    onAddress: (PinAddress) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read during composition, so the map's colours follow whichever palette the nearest provider
    // supplies.
    val palette = LocalSignUpPalette.current
    // Where the map opens before a pin has been dropped.
    val centre = defaultCentre(country)

    // The map's strings come from this module's resources and are handed to the shared library.
    val text = PinMapText(
        mapLabel = stringResource(R.string.lsu_map_label),
        myLocation = stringResource(R.string.lsu_my_location),
        attribution = stringResource(R.string.lsu_map_attribution),
        noLocation = stringResource(R.string.lsu_no_location),
    )

    // Where MapLibre's native map can't run, a plain panel takes the pin instead.
    if (!NativeMap.available) {
        PinMapStandIn(latitude, longitude, centre, text.mapLabel, text.myLocation, onPin, palette.ink, modifier)
        return
    }
    // The pin tint is a fixed colour and ignores the palette; highlight, ink and the small-text
    // colour follow it.
    PinMap(
        latitude = latitude,
        longitude = longitude,
        start = centre,
        text = text,
        onPin = onPin,
        onAddress = onAddress,
        pinColor = Color(0xFFD1361F),
        buttonIcon = palette.primary,
        buttonText = palette.ink,
        noLocation = { t -> Small(t, color = palette.amberDark) },
        modifier = modifier,
    )
}

/**
 * Where the map opens before a pin is dropped: Bangkok for Thailand, Kuala Lumpur otherwise.
 */
internal fun defaultCentre(country: String): Pair<Double, Double> = when {
    // Only "TH", in any case, selects Bangkok; an empty or any other code falls to Kuala Lumpur.
    // Each pair is latitude then longitude.
    country.equals("TH", ignoreCase = true) -> 13.7563 to 100.5018    // Bangkok
    else -> 3.1390 to 101.6869                                        // Kuala Lumpur, the default
}
