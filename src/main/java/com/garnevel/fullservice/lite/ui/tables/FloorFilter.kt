/*
 * Lists three choices for filtering floor tables by occupancy.
 */
package com.garnevel.fullservice.lite.ui.tables

internal enum class FloorFilter { All, Occupied, Free }
