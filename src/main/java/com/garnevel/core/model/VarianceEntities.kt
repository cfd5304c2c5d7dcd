package com.garnevel.core.model

/** Keeps only the usable presets. */
fun List<PortionPreset>.usable(): List<PortionPreset> = filter { it.isUsable }
