/*
 * Shows a still MapLibre map centred on a point, with a shaded, dashed ring of the given radius in
 * kilometres, a pin over the centre and an attribution label. The first effect sets up the map
 * once and loads the style. On load it adds one empty GeoJSON source and a fill and a line layer
 * drawn from it, then stores the style and the map in Compose state. The second effect is keyed on
 * that state and on the inputs. It recolours both layers, writes the ring polygon into the source
 * and eases the camera to the ring's bounds.
 */
package com.garnevel.core.litemap

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.fillOpacity
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineDasharray
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

@Composable
fun RadiusMap(
    latitude: Double,
    longitude: Double,
    km: Int,
    ringColor: Color,
    description: String,
    attribution: String,
    modifier: Modifier = Modifier,
) {
    // Pixel density turns the 20 dp camera padding into pixels for newLatLngBounds; at density
    // 2.75 that is 55 px.
    val density = LocalDensity.current.density
    val view = rememberLiteMapView(true)
    // Both values are Compose state, so setting them from the map callbacks restarts the second
    // effect.
    var style by remember { mutableStateOf<Style?>(null) }
    var controller by remember { mutableStateOf<MapLibreMap?>(null) }

    // Keyed only on the view, so latitude and longitude here set just the first camera target;
    // later changes go through the second effect.
    LaunchedEffect(view) {
        view.getMapAsync { map ->
            map.uiSettings.setAllGesturesEnabled(false)
            map.uiSettings.isCompassEnabled = false
            // The built-in attribution and logo are hidden; MapAttribution at the bottom of the
            // Box shows the attribution text instead.
            map.uiSettings.isAttributionEnabled = false
            map.uiSettings.isLogoEnabled = false
            map.setCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(latitude, longitude))
                    .zoom(12.0)
                    .build(),
            )
            map.setStyle("https://tiles.openfreemap.org/styles/liberty") { loadedStyle ->
                loadedStyle.addSource(GeoJsonSource(RingSource))
                loadedStyle.addLayer(
                    FillLayer("lite-delivery-ring-fill", RingSource).withProperties(
                        fillColor(ringColor.toArgb()),
                        fillOpacity(0.12f),
                    ),
                )
                loadedStyle.addLayer(
                    LineLayer("lite-delivery-ring-line", RingSource).withProperties(
                        lineColor(ringColor.toArgb()),
                        lineWidth(3f),
                        lineDasharray(arrayOf(2.5f, 2f)),
                    ),
                )
                // This is set only after the source and both layers exist, so the lookups in the
                // second effect find them.
                style = loadedStyle
            }
            controller = map
        }
    }

    // Runs again when the style finishes loading or the centre, radius or colour changes, redrawing the
    // ring and refitting the camera; it does nothing until both style and controller are set.
    LaunchedEffect(style, latitude, longitude, km, ringColor) {
        val loadedStyle = style ?: return@LaunchedEffect
        val map = controller ?: return@LaunchedEffect
        loadedStyle.getLayerAs<FillLayer>("lite-delivery-ring-fill")?.setProperties(fillColor(ringColor.toArgb()))
        loadedStyle.getLayerAs<LineLayer>("lite-delivery-ring-line")?.setProperties(lineColor(ringColor.toArgb()))
        val ring = GeoCircle.ring(latitude, longitude, km.toDouble())
        // Ring points are (latitude, longitude) pairs; GeoJSON wants longitude first.
        loadedStyle.getSourceAs<GeoJsonSource>(RingSource)?.setGeoJson(
            Feature.fromGeometry(Polygon.fromLngLats(listOf(ring.map { Point.fromLngLat(it.second, it.first) }))),
        )
        // The bounds come back as two corner pairs in (latitude, longitude) order, which become
        // the builder's two opposite corners.
        val bounds = GeoCircle.bounds(ring)
        // Any failure from easeCamera is dropped. The ring is still drawn, but the camera stays
        // where it was.
        runCatching {
            map.easeCamera(
                CameraUpdateFactory.newLatLngBounds(
                    LatLngBounds.Builder()
                        .include(LatLng(bounds.first.first, bounds.first.second))
                        .include(LatLng(bounds.second.first, bounds.second.second))
                        .build(),
                    (20f * density).toInt(),
                ),
                300,
            )
        }
    }

    // The flat background fills the Box behind the map view.
    Box(modifier.background(Color(0xFFE8EDE4)), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { view },
            modifier = Modifier
                .fillMaxSize()
                .semantics { contentDescription = description }
                .mapTag("deliveryRadiusMap"),
        )
        Icon(
            Icons.Filled.LocationOn,
            contentDescription = null,
            tint = ringColor,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(bottom = 34.dp)
                .size(40.dp),
        )
        MapAttribution(attribution, modifier = Modifier.align(Alignment.BottomStart))
    }
}

/**
 * The source and both layers use this id, and the second effect uses it to find the source again.
 */
private const val RingSource = "lite-delivery-ring"
