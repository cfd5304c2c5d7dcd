package com.garnevel.core.liteonline.delivery

/** The kinds of shop-location problem. */
internal enum class LocationProblem { Load, Network, Server, NotDevice, Missing, Country }
