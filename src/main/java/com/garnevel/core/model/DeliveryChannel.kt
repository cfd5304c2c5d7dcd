/*
 * Names the three channels a delivery can come through.
 */
package com.garnevel.core.model

enum class DeliveryChannel { Online, Phone, Chat }
