package com.garnevel.core.litemap

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Stamp a semantics resource-id on a node. Compose's `testTag` alone is NOT a
 * UiAutomator view-id, so `By.res(...)` can never match it; setting
 * `testTagsAsResourceId` exposes the tag as a resource-id for instrumentation.
 * Use this for every map selector so `By.res` still matches.
 */
fun Modifier.mapTag(id: String): Modifier =
    semantics { testTagsAsResourceId = true }.testTag(id)

/**
 * In-app map **picker**: a live, pan-to-pick map with a fixed centre pin,
 * free pan/zoom (rotation/tilt off), a tap-to-my-location button and a
 * "no location" slot shown when no fix is available.
 *
 * Location permission is only requested from the my-location button, never on entry.
 *
 * @param mapTag resource-id for the MAP VIEW element.
 * @param myLocationTag resource-id for the recenter button.
 */
@Composable
fun PinMap(
    latitude: Double?,
    longitude: Double?,
    start: Pair<Double, Double>,
    text: PinMapText,
    onPin: (Double, Double) -> Unit,
    onAddress: (PinAddress) -> Unit,
    pinColor: Color,
    buttonIcon: Color,
    buttonText: Color,
    noLocation: @Composable (String) -> Unit,
    modifier: Modifier = Modifier,
    mapTag: String = "signupMap",
    myLocationTag: String = "signupMyLocation",
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The map's idle listener and the permission callback outlive recompositions, so they read the
    // callbacks through this state to always call the latest lambdas.
    val pinCb = rememberUpdatedState(onPin)
    val addressCb = rememberUpdatedState(onAddress)
    // Null until getMapAsync delivers the map; moveTo reports the fix directly while it is still
    // null.
    val controller = remember { mutableStateOf<MapLibreMap?>(null) }
    val noFix = remember { mutableStateOf(false) }

    // Initial centre, fixed for the lifetime of the composition.
    val centre = remember { (if (latitude != null && longitude != null) latitude to longitude else start) }

    val view = rememberLiteMapView()

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.any { it }) {
            locate(context, noFix, controller, pinCb, scope, addressCb)
        } else {
            noFix.value = true
        }
    }

    // With no restored coordinate, report the start point and, if permission is
    // already granted, jump to the last-known fix.
    LaunchedEffect(Unit) {
        // A restored coordinate is already the caller's pick, so nothing is reported and the map
        // is not moved to the device fix.
        if (latitude == null || longitude == null) {
            pinCb.value(centre.first, centre.second)
            reverse(scope, context, addressCb, centre.first, centre.second)
            if (hasLocation(context)) locate(context, noFix, controller, pinCb, scope, addressCb)
        }
    }

    Box(
        modifier
            .fillMaxWidth()
            .height(200.dp)
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .background(Color(0xFFE8EDE4)),
    ) {
        AndroidView(
            factory = {
                // Claim map-drag gestures from ancestor scrollables so the picker
                // pans instead of the page.
                view.setOnTouchListener { v, ev ->
                    if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                        // Sent on ACTION_DOWN so a parent scroll container cannot take over the
                        // gesture midway. Returning false below leaves the event unconsumed, so
                        // the map still handles the drag itself.
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    false
                }
                view.getMapAsync { map ->
                    controller.value = map
                    // The camera starts at zoom 16 on the last-known fix when there is no restored
                    // coordinate and a fix is available, else on the remembered centre; a later fix
                    // animates to zoom 17.
                    val initial = if (latitude == null || longitude == null) lastKnown(context) ?: centre else centre
                    map.cameraPosition = CameraPosition.Builder()
                        .target(LatLng(initial.first, initial.second))
                        .zoom(16.0)
                        .build()

                    // Free pan/zoom, rotation/tilt off.
                    map.uiSettings.isRotateGesturesEnabled = false
                    map.uiSettings.isTiltGesturesEnabled = false
                    // The built-in attribution and logo are hidden because MapAttribution draws
                    // the credit text as an overlay.
                    map.uiSettings.isAttributionEnabled = false
                    map.uiSettings.isLogoEnabled = false

                    // Vector tiles from OpenFreeMap.
                    map.setStyle("https://tiles.openfreemap.org/styles/liberty")

                    // Centre pin is fixed; pick the point the user settles on after
                    // panning/zooming, then reverse-geocode it.
                    map.addOnCameraIdleListener {
                        // The camera target can be null; the idle event is then skipped rather
                        // than reporting a bogus point.
                        val target = map.cameraPosition.target ?: return@addOnCameraIdleListener
                        pinCb.value(target.latitude, target.longitude)
                        reverse(scope, context, addressCb, target.latitude, target.longitude)
                    }
                }
                view
            },
            modifier = Modifier
                .fillMaxSize()
                // Label the map for TalkBack; the tag is exposed as a resource-id
                // (see [Modifier.mapTag]) so UiAutomator `By.res(mapTag)` matches.
                .semantics(mergeDescendants = false) { contentDescription = text.mapLabel }
                .mapTag(mapTag),
        )

        // Fixed centre pin, lifted so its tip sits on the camera target.
        Icon(
            imageVector = Icons.Filled.LocationOn,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(bottom = 34.dp)
                .size(40.dp),
            tint = pinColor,
        )

        // Tap-to-my-location button.
        Surface(
            onClick = {
                // User-initiated recenter; the only place location permission is requested.
                if (hasLocation(context)) locate(context, noFix, controller, pinCb, scope, addressCb)
                else permissionLauncher.launch(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                )
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(10.dp)
                .mapTag(myLocationTag),
            shape = RoundedCornerShape(999.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
        ) {
            Row(
                Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.MyLocation,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = buttonIcon,
                )
                // The leading space separates the text from the 16 dp icon, because the Row sets
                // no spacing.
                Text(
                    " ${text.myLocation}",
                    color = buttonText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }

        // Map attribution.
        MapAttribution(
            text = text.attribution,
            modifier = Modifier.align(Alignment.BottomStart),
        )
    }

    // Rendered after the map box rather than over it, so the slot sits below the picker.
    if (noFix.value) noLocation(text.noLocation)
}

/** Small attribution watermark. */
@Composable
fun MapAttribution(text: String, modifier: Modifier = Modifier) {
    // The outer padding offsets the label from the map corner, and the inner padding sits inside
    // the translucent background. With the box's BottomStart alignment, the text ends up 12 dp
    // from the left edge and 6 dp from the bottom.
    Text(
        text = text,
        modifier = modifier
            .padding(start = 12.dp, bottom = 6.dp)
            .background(Color.White.copy(alpha = 0.8f), RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color = Color(0xFF56606F),
        fontSize = 9.sp,
    )
}

/**
 * Coarse alone counts, because lastKnown only reads cached fixes and needs no fine accuracy.
 */
private fun hasLocation(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/** Most recent last-known fix from any enabled provider (no active request), or null. */
private fun lastKnown(context: Context): Pair<Double, Double>? {
    if (!hasLocation(context)) return null
    val lm = context.getSystemService(LocationManager::class.java) ?: return null
    // getLastKnownLocation can throw if permission is revoked between the check and the call; any
    // failure yields null. With no enabled provider or no cached fix, maxByOrNull also gives null.
    return runCatching {
        // The newest fix wins by timestamp, whichever provider produced it.
        lm.getProviders(true)
            .mapNotNull { lm.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    }.getOrNull()
        ?.let { it.latitude to it.longitude }
}

/**
 * Reverse-geocode via Android's on-device/system Geocoder. Blocking — call off
 * the main thread. Null when no geocode backend is available or the call fails.
 */
private fun geocode(context: Context, lat: Double, lng: Double): PinAddress? =
    runCatching {
        // Without a backend, getFromLocation cannot resolve anything, so the lookup is skipped.
        if (!Geocoder.isPresent()) return@runCatching null
        // Only the first match is used. An IOException from the lookup is caught by runCatching
        // and becomes null.
        val address = Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)?.firstOrNull()
            ?: return@runCatching null
        PinAddress(
            addressLine = address.getAddressLine(0)?.takeIf { it.isNotBlank() },
            city = address.locality ?: address.subAdminArea,
            state = address.adminArea,
            zip = address.postalCode,
            country = address.countryCode?.takeIf { it.isNotBlank() },
        )
    }.getOrElse { null }

/** Latest reverse-geocode job per picker scope; a newer lookup replaces the older one. */
private val lookups = java.util.WeakHashMap<CoroutineScope, Job>()

private fun reverse(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    onAddress: State<(PinAddress) -> Unit>,
    lat: Double,
    lng: Double,
) {
    lookups[scope]?.cancel()
    lookups[scope] = scope.launch {
        // geocode blocks, so it runs on the IO dispatcher and the callback resumes on the scope's
        // context.
        val resolved = withContext(Dispatchers.IO) { geocode(context, lat, lng) }
        // A failed geocode reports an empty address rather than guessed fields.
        onAddress.value(resolved ?: PinAddress(null, null, null, null))
    }
}

private fun moveTo(
    controller: androidx.compose.runtime.MutableState<MapLibreMap?>,
    onPin: State<(Double, Double) -> Unit>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    onAddress: State<(PinAddress) -> Unit>,
    lat: Double,
    lng: Double,
) {
    val map = controller.value
    if (map != null) {
        // onPin is not called here; the idle listener fires once the animation settles, so
        // reporting here as well would report the fix twice.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 17.0))
        // The idle-listener reports the new target → onPin + reverse-geocode.
    } else {
        // With no map yet there is no idle listener to report the point, so the fix is reported
        // and geocoded directly.
        onPin.value(lat, lng)
        reverse(scope, context, onAddress, lat, lng)
    }
}

/** Snap the map to the current last-known fix, or flag "no location found". */
private fun locate(
    context: Context,
    noFix: androidx.compose.runtime.MutableState<Boolean>,
    controller: androidx.compose.runtime.MutableState<MapLibreMap?>,
    onPin: State<(Double, Double) -> Unit>,
    scope: kotlinx.coroutines.CoroutineScope,
    onAddress: State<(PinAddress) -> Unit>,
) {
    val fix = lastKnown(context)
    // Cleared on every successful fix, so the no-location slot disappears after a later retry
    // succeeds.
    noFix.value = fix == null
    if (fix != null) moveTo(controller, onPin, scope, context, onAddress, fix.first, fix.second)
}
