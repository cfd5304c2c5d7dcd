package com.garnevel.core.fnbui

import android.content.Context
import coil3.ImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.garnevel.core.model.OrderRequest
import java.math.BigDecimal
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import okhttp3.OkHttpClient

/**
 * One OpenStreetMap tile around a point: the tile's [url] and where the point falls in it, as
 * fractions of the tile's width ([fx]) and height ([fy]) from its top-left corner.
 */
data class OsmTile(val url: String, val fx: Float, val fy: Float) {
    companion object {
        /** The standard tile server; tiles are 256 px squares in Web Mercator. */
        private const val TILE_BASE = "https://tile.openstreetmap.org"

        /** The tile at [zoom] that holds the point [lat], [lng]. */
        fun at(lat: BigDecimal, lng: BigDecimal, zoom: Int): OsmTile {
            val n = 1 shl zoom
            val x = (lng.toDouble() + 180.0) / 360.0 * n
            val latRad = lat.toDouble() * PI / 180.0
            val y = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * n
            val tx = floor(x).toInt().coerceIn(0, n - 1)
            val ty = floor(y).toInt().coerceIn(0, n - 1)
            return OsmTile("$TILE_BASE/$zoom/$tx/$ty.png", (x - tx).toFloat(), (y - ty).toFloat())
        }

        /** An image loader for tiles; the tile server asks every client to name itself. */
        fun loader(context: Context): ImageLoader {
            val http = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("User-Agent", "${context.packageName} (order map)").build())
                }
                .build()
            return ImageLoader.Builder(context)
                .components { add(OkHttpNetworkFetcherFactory(callFactory = { http })) }
                .build()
        }
    }
}

/** The delivery pin as (latitude, longitude), or null unless the order carries both. */
internal val OrderRequest.deliveryPin: Pair<BigDecimal, BigDecimal>?
    get() {
        val lat = deliveryLatitude ?: return null
        val lng = deliveryLongitude ?: return null
        return lat to lng
    }
