package com.garnevel.core.liteonline.delivery

/** The kinds of shop-location problem. */
private enum class LocationProblem { Load, Network, Server, NotDevice, Missing, Country }
