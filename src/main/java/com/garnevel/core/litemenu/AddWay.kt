package com.garnevel.core.litemenu

/**
 * Where the dishes being added come from.
 */
enum class AddWay { Photo, Scan, Type }
