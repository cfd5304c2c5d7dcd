package com.garnevel.core.model

/** How several delivery promotions combine: keep the best one, or add them up. */
enum class DeliveryPromoStacking { BestOne, AddUp }
