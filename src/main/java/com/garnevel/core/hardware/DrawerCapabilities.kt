package com.garnevel.core.hardware

/**
 * What the cash drawer attached to a printer supports: [pulse] for opening it,
 * [status] for reading whether it is open.
 */
data class DrawerCapabilities(val pulse: Boolean, val status: Boolean)
