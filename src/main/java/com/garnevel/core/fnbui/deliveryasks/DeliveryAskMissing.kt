package com.garnevel.core.fnbui.deliveryasks

/** What an Accept is missing. */
enum class DeliveryAskMissing { Fee, Time }
