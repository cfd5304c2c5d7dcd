/*
 * Renders a shop location editor as a Compose page. A one-shot effect loads the stored location
 * off the main thread, and until it arrives the body shows a spinner or a retryable error. Once
 * loaded, the body shows a hint, a map and an address field, and a save button appears in the
 * bottom bar. Local mutable states hold the draft coordinates and address parts: map callbacks and
 * the address field write into them, and the save button reads them at click time. A valid draft
 * is handed to saveShopLocation together with the location, saving, country and problem states, so
 * its outcome can reach the page through them.
 */
package com.garnevel.core.liteonline.delivery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.litemap.PinAddress
import com.garnevel.core.litemap.PinMap
import com.garnevel.core.litemap.PinMapText
import com.garnevel.core.liteonline.LocalOnlineColors
import com.garnevel.core.liteonline.OnlineButton
import com.garnevel.core.liteonline.OnlineError
import com.garnevel.core.liteonline.OnlineType
import com.garnevel.core.liteonline.R
import com.garnevel.core.liteonline.tag

import kotlinx.coroutines.Dispatchers
import stubs.maps.NativeMap
import stubs.maps.PinMapStandIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.IOException
import kotlin.math.abs

/**
 * Shop location editor: loads the shop location through [client], lets the merchant place the pin on a map
 * and edit the address line, then saves it.
 *
 * Saving needs a position and a non-blank address line; otherwise a missing-fields error is shown.
 */
@Composable
fun ShopLocationPage(
    client: ShopLocationClient,
    onBack: () -> Unit,
    onSaved: (ShopLocation) -> Unit,
    deviceName: String? = null,
) {
    val colors = LocalOnlineColors.current
    // Coroutines launched here for loading and saving belong to this composition and are cancelled
    // when the page leaves it.
    val scope = rememberCoroutineScope()

    // Null means not loaded yet, which hides the bottom bar and makes the body show either the
    // spinner or the load error.
    val location = remember { mutableStateOf<ShopLocation?>(null) }
    // One state serves both load errors and save errors, so a later save problem replaces an
    // earlier one.
    val problem = remember { mutableStateOf<LocationProblem?>(null) }
    // Only written by code outside this page; it is passed to saveShopLocation and read when
    // formatting the Country message.
    val deviceCountry = remember { mutableStateOf("") }
    // Feeds the button's busy flag; it is set true on save here and is only reset through the
    // state handed to saveShopLocation.
    val saving = remember { mutableStateOf(false) }
    // Stays null until a load or a pin sets it, and saving is refused while either coordinate is
    // null.
    val latitude = remember { mutableStateOf<Double?>(null) }
    val longitude = remember { mutableStateOf<Double?>(null) }
    val address = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    // Mirrors ShopLocation.state: it is filled from loaded.state and sent back as state on save.
    val cityOrDistrict = remember { mutableStateOf("") }
    val postcode = remember { mutableStateOf("") }
    // Reverse-geocoded fields are applied only once the pin has really moved; an address typed by hand is
    // never overwritten by them.
    val addressEdited = remember { mutableStateOf(false) }
    // Once true it stays true, and from then on every reverse-geocoded address the map reports is
    // applied.
    val markerMoved = remember { mutableStateOf(false) }
    // Set only by the first pin report, so every later report is compared against that first point
    // rather than against the previous one.
    val lastPinCoord = remember { mutableStateOf<Pair<Double, Double>?>(null) }

    // Clearing the problem first sends the body back to the spinner on retry, because location is
    // still null. For example, after a Network failure the error shows; pressing retry clears it
    // and the spinner returns.
    fun load() {
        problem.value = null
        scope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) { loadShopLocation(client) }
                location.value = loaded
                latitude.value = loaded.latitude
                longitude.value = loaded.longitude
                address.value = loaded.addressLine
                city.value = loaded.city
                cityOrDistrict.value = loaded.state
                postcode.value = loaded.postcode
            } catch (t: Throwable) {
                // An IOException maps to Network, and anything else maps to Load.
                problem.value = if (t is IOException) LocationProblem.Network else LocationProblem.Load
            }
        }
    }
    // Runs once when the page enters composition; the retry button calls load directly instead.
    LaunchedEffect(Unit) { load() }

    // The bottom bar is built only after a successful load, so save is unavailable while loading
    // or after a failed load.
    DeliveryScaffold(stringResource(R.string.lsl_title), onBack, deviceName, bottomBar = if (location.value == null) null else {
        {
            // Shows save-time problems such as Missing above the button.
            problem.value?.let {
                OnlineError(message = locationProblemText(it, deviceCountry.value), modifier = Modifier.tag("locationError"))
            }
            OnlineButton(
                text = stringResource(R.string.lsl_save),
                onClick = remember(scope, client, onSaved) {
                    {
                        // The coordinates are copied into locals so the null check smart-casts
                        // them, and the exact values checked are the ones sent.
                        val draftLatitude = latitude.value
                        val draftLongitude = longitude.value
                        // For example, latitude 13.7 with longitude null gives Missing, and so
                        // does an address of only spaces.
                        if (draftLatitude == null || draftLongitude == null || address.value.isBlank()) {
                            problem.value = LocationProblem.Missing
                        } else {
                            // The busy flag is raised and the old error cleared before the
                            // coroutine starts, so the button reacts at once.
                            saving.value = true; problem.value = null; scope.launch {
                                // The MutableState holders themselves are passed, not their
                                // values, so saveShopLocation can update location, the saving
                                // flag, the country and the problem.
                                saveShopLocation(
                                    latitude = draftLatitude,
                                    longitude = draftLongitude,
                                    addressLine = address.value,
                                    city = city.value,
                                    state = cityOrDistrict.value,
                                    postcode = postcode.value,
                                    loaded = location,
                                    client = client,
                                    onSaved = onSaved,
                                    saving = saving,
                                    expected = deviceCountry,
                                    problem = problem,
                                )
                            }
                        }
                    }
                },
                modifier = Modifier.tag("locationSave"),
                busy = saving.value,
            )
        }
    }) {
        val loaded = location.value
        // If nothing is loaded, the body shows a spinner when there is no problem and the load
        // error with retry when there is one.
        if (loaded == null) {
            val loadProblem = problem.value
            if (loadProblem == null) {
                Box(modifier = Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.primary)
                }
            } else {
                OnlineError(
                    message = locationProblemText(loadProblem, deviceCountry.value),
                    retry = stringResource(R.string.ldc_retry) to remember(scope, client) { { load() } },
                )
            }
        } else {
            Text(text = stringResource(R.string.lsl_hint), color = colors.ink2, style = OnlineType.rowSub.copy(fontSize = 14.sp))

            // In preview tooling a plain tinted box is drawn instead of any map.
            if (LocalInspectionMode.current) {
                Box(Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(18.dp)).background(colors.tint))
            } else if (!NativeMap.available) {
                // Where MapLibre's native map can't run, a plain panel takes the pin instead.
                PinMapStandIn(
                    latitude.value, longitude.value,
                    if (loaded.country == "TH") 13.7563 to 100.5018 else 3.1390 to 101.6869,
                    stringResource(R.string.lsl_map_label), stringResource(R.string.lsl_my_location),
                    { lat, lng -> latitude.value = lat; longitude.value = lng },
                    colors.ink,
                    Modifier.fillMaxWidth().height(260.dp),
                    mapTag = "locationMap",
                    myLocationTag = "locationMyLocation",
                )
            } else {
                Box(Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(18.dp))) {
                    // The start point depends only on whether the loaded country is exactly "TH";
                    // any other value gets the second pair.
                    val center = if (loaded.country == "TH") 13.7563 to 100.5018 else 3.1390 to 101.6869
                    // The map receives the loaded coordinates, not the draft, so its first pin is
                    // the stored position. The other map branch writes coordinates directly and
                    // has no address callback, so there the address parts change only by typing.
                    PinMap(
                        latitude = loaded.latitude,
                        longitude = loaded.longitude,
                        start = center,
                        text = PinMapText(
                            mapLabel = stringResource(R.string.lsl_map_label),
                            myLocation = stringResource(R.string.lsl_my_location),
                            attribution = stringResource(R.string.ldc_map_attribution),
                            noLocation = stringResource(R.string.lsl_no_location),
                        ),
                        onPin = remember {
                            { lat: Double, lng: Double ->
                                val previous = lastPinCoord.value
                                // The first report is treated as the initial placement and only
                                // recorded. For example, first (3.1390, 101.6869) is recorded.
                                // Then (3.13905, 101.6869) differs by 5e-5, more than 1e-5, so it
                                // counts as moved and is applied. A later (3.139005, 101.6869)
                                // differs by only 5e-6 on both axes and is ignored.
                                if (previous == null) {
                                    lastPinCoord.value = lat to lng
                                } else if (abs(previous.first - lat) > 1e-5 || abs(previous.second - lng) > 1e-5) {
                                    markerMoved.value = true
                                    latitude.value = lat
                                    longitude.value = lng
                                }
                            }
                        },
                        onAddress = remember {
                            { pinAddress: PinAddress ->
                                if (markerMoved.value) {
                                    // The geocoded line replaces the address only if the merchant
                                    // has never typed in the field and the line is non-blank; the
                                    // ?: fallback only satisfies the type.
                                    if (!addressEdited.value && !pinAddress.addressLine.isNullOrBlank()) {
                                        address.value = pinAddress.addressLine ?: ""
                                    }
                                    // City, state and zip are each applied independently whenever
                                    // non-blank, even after the address was typed by hand. A null
                                    // or blank part keeps the previous value.
                                    pinAddress.city?.takeIf { it.isNotBlank() }?.let { city.value = it }
                                    pinAddress.state?.takeIf { it.isNotBlank() }?.let { cityOrDistrict.value = it }
                                    pinAddress.zip?.takeIf { it.isNotBlank() }?.let { postcode.value = it }
                                }
                            }
                        },
                        pinColor = Color(0xFFD1361F),
                        buttonIcon = colors.primary,
                        buttonText = colors.ink,
                        noLocation = { Text(it, color = colors.warnInk, style = OnlineType.rowSub.copy(fontSize = 12.sp)) },
                        modifier = Modifier.fillMaxWidth().height(260.dp),
                        mapTag = "locationMap",
                        myLocationTag = "locationMyLocation",
                    )
                }
            }

            AddressField(
                value = address.value,
                onChange = remember { { it: String -> address.value = it; addressEdited.value = true } },
                label = stringResource(R.string.lsl_address),
            )
        }
    }
}

/**
 * Draws a bold label over a white, bordered, rounded text field that shows two to three lines and
 * is tagged locationAddress for lookup.
 */
@Composable
private fun AddressField(value: String, onChange: (String) -> Unit, label: String) {
    val colors = LocalOnlineColors.current
    val shape = RoundedCornerShape(14.dp)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = colors.ink2, style = OnlineType.rowSub.copy(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold))
        BasicTextField(
            value = value,
            onValueChange = onChange,
            maxLines = 3,
            minLines = 2,
            textStyle = TextStyle(color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Color.White)
                .border(2.dp, colors.line, shape)
                .tag("locationAddress"),
            decorationBox = { innerTextField ->
                Box(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) { innerTextField() }
            },
        )
    }
}

/**
 * Maps each problem to its localized message. Only Country uses deviceCountry: "TH", ignoring
 * case, selects the lsl_country_th name, and any other value, including an empty one, selects
 * lsl_country_my.
 */
@Composable
private fun locationProblemText(problem: LocationProblem, deviceCountry: String): String = when (problem) {
    LocationProblem.Load -> stringResource(R.string.ldc_err_load)
    LocationProblem.Network -> stringResource(R.string.ldc_err_network)
    LocationProblem.Server -> stringResource(R.string.ldc_err_server)
    LocationProblem.NotDevice -> stringResource(R.string.ldc_err_not_device)
    LocationProblem.Missing -> stringResource(R.string.lsl_err_missing)
    LocationProblem.Country -> stringResource(
        R.string.lsl_err_country,
        stringResource(if (deviceCountry.equals("TH", ignoreCase = true)) R.string.lsl_country_th else R.string.lsl_country_my),
    )
}
