package com.garnevel.core.setupui.launch

/**
 * The keys a launch entry point passes to say "open this screen". HOME opens the
 * whole landing canvas; every other key opens that one piece of functionality on
 * its own full page.
 */
object LaunchScreen {
    /**
     * Keys are lower-case, matching normalize output; an unknown key passes through normalize
     * unchanged rather than becoming HOME.
     */
    const val HOME = "home"
    const val QUEUE = "queue"
    const val WALK_IN = "walk-in"
    const val TABLES = "tables"
    const val TILL_CLOSE = "till-close"
    const val SHELF = "shelf"
    const val STOCK = "stock"
    const val JOB_BOARD = "job-board"
    const val ONLINE_ORDERS = "online-orders"
    const val COLLECT = "collect"
    const val CALENDAR = "calendar"
    const val ADD_ONS = "add-ons"
    const val TRAY = "tray"
    const val TRAY_COUNT = "tray-count"
    const val BATCH = "batch"
    const val RATE_BOARD = "rate-board"

    /** Trims and lower-cases the key; a missing or blank key opens HOME. */
    fun normalize(key: String?): String = key?.trim()?.lowercase().orEmpty().ifEmpty { HOME }
}
