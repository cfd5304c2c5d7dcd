/*
 * Names the chat between two parties; its name goes on requests.
 */
package com.garnevel.core.khaimedia

enum class MediaThread {
    CustomerShop,
    CustomerRider,
    ShopRider,
}
