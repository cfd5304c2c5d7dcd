/*
 * Holds an immutable pairing of a numeric km value with a Compose color.
 */
package com.garnevel.core.litemap

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two rings with equal km and color are equal.
 */
data class ZoneRing(val km: Double, val color: Color)
