/*
 * Sets up the app process by building the shared AppContainer, installing app updates and
 * scheduling the drain worker, and supplies Coil's process-wide image loader with a shared OkHttp
 * client.
 */
package com.garnevel.shelf

import android.app.Application
import android.content.Context

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

import com.garnevel.core.appupdate.AppUpdate
import com.garnevel.core.appupdate.AppUpdateHost
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.shelf.di.AppContainer
import com.garnevel.shelf.work.ShelfDrainScheduler

import okhttp3.OkHttpClient

class ShelfApplication : Application(), AppUpdateHost, SingletonImageLoader.Factory {
    lateinit var container: AppContainer
        private set

    /**
     * Reads the lateinit container on every access, so using it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    override val updateController: UpdateController get() = container.updateController

    override fun onCreate() {
        super.onCreate()
        // Assigned before AppUpdate.install so updateController already has a backing container
        // from this point on.
        container = HandheldRuntime.container(this)
        AppUpdate.install(this)
        // Schedule the background drain worker.
        ShelfDrainScheduler.schedule(this)
    }

    // Default image loader backed by one OkHttp client; plain-http requests are
    // sent with an "X-Forwarded-Proto: https" header.
    override fun newImageLoader(context: Context): ImageLoader {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val req = chain.request()
                // Only the header is added: the request URL and scheme stay unchanged, and https
                // or other schemes pass through untouched.
                val upgraded = if (req.url.scheme == "http") {
                    req.newBuilder()
                        .header("X-Forwarded-Proto", "https")
                        .build()
                } else {
                    req
                }
                chain.proceed(upgraded)
            }
            .build()
        return ImageLoader.Builder(context)
            .components {
                add(
                    OkHttpNetworkFetcherFactory(
                        callFactory = { client },
                    ),
                    Uri::class,
                )
            }
            .build()
    }
}
