package com.garnevel.core.fnbui

/** A named zone (e.g. "Main", "Patio", "Takeaway") and the tiles in it. */
data class FloorZone(val name: String, val tiles: List<FloorTile>)
