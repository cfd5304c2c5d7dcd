/*
 * Shows a delivery-zone map in Compose: a MapLibre view centred on a shop, with up to six
 * concentric zone circles and an optional customer dot. A first effect waits for the map, loads a
 * remote style and builds a fixed set of sources and layers once. A second effect keeps gestures
 * in step with `interactive`. A third rewrites the GeoJSON, colours and camera whenever the
 * coordinates or rings change. The style and map handles are shared as Compose state, and the
 * update effect returns early until both are set.
 */
package com.garnevel.core.litemap

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.viewinterop.AndroidView
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * Prefix for the six ring sources; each source id "$RING_SOURCE-i" also prefixes its "-fill" and
 * "-line" layer ids, and the update effect finds them by the same scheme.
 */
private const val RING_SOURCE = "lite-delivery-zones"

@Composable
fun ZonesMap(
    latitude: Double,
    longitude: Double,
    rings: List<ZoneRing>,
    ringColor: Color,
    description: String,
    attribution: String,
    modifier: Modifier = Modifier,
    customerLatitude: Double? = null,
    customerLongitude: Double? = null,
    interactive: Boolean = false,
) {
    val density = LocalDensity.current.density
    val mapView = rememberLiteMapView(true)
    var style by remember { mutableStateOf<Style?>(null) }
    var map by remember { mutableStateOf<MapLibreMap?>(null) }

    // Keyed on mapView, so setup runs once per remembered view and uses the latitude, longitude,
    // interactive and ringColor values captured at that time.
    LaunchedEffect(mapView) {
        mapView.getMapAsync { m ->
            m.uiSettings.setAllGesturesEnabled(interactive)
            m.uiSettings.isCompassEnabled = false
            // Attribution is drawn in Compose instead of MapLibre's corner button.
            m.uiSettings.isAttributionEnabled = false
            m.uiSettings.isLogoEnabled = false
            // Zoom 12 is only the starting view; the update effect later eases the camera to
            // fitted bounds.
            m.cameraPosition = CameraPosition.Builder().target(LatLng(latitude, longitude)).zoom(12.0).build()
            m.setStyle("https://tiles.openfreemap.org/styles/liberty") { s ->
                // One fill+line pair per ring slot. Slot 0 is added first and so renders at the bottom;
                // the rings are later assigned radius-descending so smaller inner zones stay visible on top.
                // Observers then just swap GeoJSON + colour — the layer set is static.
                for (i in 0 until 6) {
                    val sourceId = "$RING_SOURCE-$i"
                    s.addSource(GeoJsonSource(sourceId))
                    s.addLayer(FillLayer("$sourceId-fill", sourceId).withProperties(
                        PropertyFactory.fillColor(ringColor.toArgb()),
                        PropertyFactory.fillOpacity(0.12f),
                    ))
                    s.addLayer(LineLayer("$sourceId-line", sourceId).withProperties(
                        PropertyFactory.lineColor(ringColor.toArgb()),
                        PropertyFactory.lineWidth(3.0f),
                        PropertyFactory.lineDasharray(arrayOf(2.5f, 2.0f)),
                    ))
                }
                // Customer dot, then the shop pin on top of it.
                s.addSource(GeoJsonSource("zone-customer"))
                s.addLayer(CircleLayer("zone-customer-dot", "zone-customer").withProperties(
                    PropertyFactory.circleColor(Color(0xFF165BA8).toArgb()),
                    PropertyFactory.circleRadius(8.0f),
                ))
                s.addSource(GeoJsonSource("zone-shop"))
                s.addLayer(CircleLayer("zone-shop-dot", "zone-shop").withProperties(
                    PropertyFactory.circleColor(ringColor.toArgb()),
                    PropertyFactory.circleRadius(9.0f),
                    PropertyFactory.circleStrokeColor(Color.White.toArgb()),
                    PropertyFactory.circleStrokeWidth(3.0f),
                ))
                // Set last, so any style the update effect sees already holds every source and
                // layer it looks up.
                style = s
            }
            map = m
        }
    }

    // The setup effect does not rerun, so later changes to interactive reach the map only through
    // this effect.
    LaunchedEffect(map, interactive) {
        map?.uiSettings?.setAllGesturesEnabled(interactive)
    }

    LaunchedEffect(style, latitude, longitude, rings, customerLatitude, customerLongitude) {
        // The effect is keyed on style, not map; it does nothing until the style callback has
        // fired.
        val s = style ?: return@LaunchedEffect
        val m = map ?: return@LaunchedEffect
        // The customer dot is written when both coordinates are present and cleared otherwise.
        if (customerLatitude != null && customerLongitude != null) {
            s.getSourceAs<GeoJsonSource>("zone-customer")
                ?.setGeoJson(Feature.fromGeometry(Point.fromLngLat(customerLongitude, customerLatitude)))
        } else {
            s.getSourceAs<GeoJsonSource>("zone-customer")
                ?.setGeoJson(FeatureCollection.fromFeatures(emptyList<Feature>()))
        }
        // The shop pin is rewritten on every run, so it follows latitude and longitude changes.
        s.getSourceAs<GeoJsonSource>("zone-shop")
            ?.setGeoJson(Feature.fromGeometry(Point.fromLngLat(longitude, latitude)))
        // Paint/shrink every ring slot: outermost first so inner zones stay visible on top; slots beyond
        // this merchant's ring count collapse to a transparent, 0 km polygon.
        val ordered = rings.sortedByDescending { it.km }.take(6)
        // Example: rings of 2, 5 and 3 km become 5, 3, 2 in slots 0 to 2, and slots 3 to 5 get a 0
        // km circle drawn in transparent colour; with more than six rings, take(6) drops the
        // smallest.
        for (i in 0 until 6) {
            val sourceId = "$RING_SOURCE-$i"
            val ring = ordered.getOrNull(i)
            // The circle comes back as (lat, lng) pairs, which are swapped below because GeoJSON
            // points take longitude first.
            val polygon = GeoCircle.ring(latitude, longitude, ring?.km ?: 0.0)
            s.getSourceAs<GeoJsonSource>(sourceId)?.setGeoJson(
                Feature.fromGeometry(
                    Polygon.fromLngLats(
                        listOf(polygon.map { (lat, lng) -> Point.fromLngLat(lng, lat) }),
                    ),
                ),
            )
            // Only the colour changes here; the 0.12 fill opacity from setup still applies on top
            // of each ring's colour.
            s.getLayerAs<FillLayer>("$sourceId-fill")?.setProperties(
                PropertyFactory.fillColor((ring?.color ?: Color.Transparent).toArgb()),
            )
            s.getLayerAs<LineLayer>("$sourceId-line")?.setProperties(
                PropertyFactory.lineColor((ring?.color ?: Color.Transparent).toArgb()),
            )
        }
        // Frame the shop and customer when the customer is known, otherwise the outermost ring.
        val outer = GeoCircle.ring(latitude, longitude, ordered.firstOrNull()?.km ?: 1.0)
        // With no rings, a 1 km circle around the shop gives the frame.
        val (southWest, northEast) = GeoCircle.bounds(outer)
        // The ±0.001 degree box around the shop keeps the bounds from shrinking to a single point,
        // for example when the customer sits on the shop.
        val bounds = if (customerLatitude != null && customerLongitude != null) {
            LatLngBounds.Builder()
                .include(LatLng(latitude - 0.001, longitude - 0.001))
                .include(LatLng(latitude + 0.001, longitude + 0.001))
                .include(LatLng(customerLatitude, customerLongitude))
                .build()
        } else {
            LatLngBounds.Builder()
                .include(LatLng(southWest.first, southWest.second))
                .include(LatLng(northEast.first, northEast.second))
                .build()
        }
        // Any exception from building or easing the camera update is discarded, so the previous
        // view stays; the padding is 36 dp in pixels, for example 99 px at density 2.75, and the
        // ease lasts 300 ms.
        runCatching {
            m.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, (36 * density).toInt()), 300)
        }
    }

    // The background fills the box behind the map view.
    Box(modifier.background(Color(0xFFE8EDE4)), contentAlignment = Alignment.TopStart) {
        // The factory returns the remembered view, so recomposition keeps the same map and its
        // state.
        AndroidView(
            factory = { mapView },
            modifier = Modifier
                .fillMaxSize()
                .semantics { contentDescription = description }
                .mapTag("deliveryZonesMap"),
        )
        // Declared after the map, so it draws above it in the bottom-left corner.
        MapAttribution(attribution, Modifier.align(Alignment.BottomStart))
    }
}
