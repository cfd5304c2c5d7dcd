/*
 * Loads and saves a ShopLocation, and save hands a ShopLocation back to the caller.
 */
package com.garnevel.core.liteonline.delivery

interface ShopLocationClient {
    fun load(): ShopLocation
    fun save(location: ShopLocation): ShopLocation
}
