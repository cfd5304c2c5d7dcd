/*
 * Names the party using the client; it selects the request paths.
 */
package com.garnevel.core.khaimedia

enum class MediaSide {
    Customer,
    Shop,
    Rider,
}
