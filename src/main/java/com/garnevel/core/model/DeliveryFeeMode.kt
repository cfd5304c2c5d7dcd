/*
 * Lists the delivery fee modes; a new delivery order draft starts in Auto.
 */
package com.garnevel.core.model

enum class DeliveryFeeMode { Auto, Changed, Free }
