/*
 * Stands for MapLibre's native map view (org.maplibre.android.maps.MapView, which litemap's PinMap and
 * ZonesMap draw through) where its native library can't load: a JVM host such as Robolectric has no
 * libmaplibre.so for its platform. A plain panel in its place names the map and shows the pinned place;
 * its location button drops the pin on the place shown (the pin, else the map's start), as the real
 * map's button drops it on the device's location, so the screens around it still take a pin and an
 * address. The zones panel names what the map would show.
 */
package stubs.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp

/** Whether MapLibre's native library loads on this host. */
object NativeMap {
    val available: Boolean by lazy { runCatching { System.loadLibrary("maplibre") }.isSuccess }
}

/** In place of PinMap: the pinned place, and a button that pins the place shown. */
@Composable
fun PinMapStandIn(
    latitude: Double?,
    longitude: Double?,
    start: Pair<Double, Double>,
    mapLabel: String,
    myLocation: String,
    onPin: (Double, Double) -> Unit,
    ink: Color,
    modifier: Modifier = Modifier,
    mapTag: String = "signupMap",
    myLocationTag: String = "signupMyLocation",
) {
    val lat = latitude ?: start.first
    val lng = longitude ?: start.second
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFFE8EEF0))
            .semantics { testTagsAsResourceId = true }
            .testTag(mapTag)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(mapLabel, color = ink)
        Text("%.5f, %.5f".format(lat, lng), color = ink)
        Text(
            myLocation,
            Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White)
                .clickable { onPin(lat, lng) }
                .semantics { testTagsAsResourceId = true }
                .testTag(myLocationTag)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = ink,
        )
    }
}

/** In place of ZonesMap: what the map would show. */
@Composable
fun ZonesMapStandIn(description: String, modifier: Modifier = Modifier) {
    Column(modifier.clip(RoundedCornerShape(18.dp)).background(Color(0xFFE8EEF0)).padding(14.dp)) {
        Text(description)
    }
}
