package com.garnevel.core.litemenu

import android.content.Context
import coil3.ImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import okhttp3.OkHttpClient

/** Dish photos are fetched by Coil over the Lite Menu connection's own HTTP client. */
internal object DishImages {
    /** An image loader whose network fetches all go through [http]. */
    fun loader(context: Context, http: OkHttpClient): ImageLoader =
        ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { http })) }
            .build()
}
