package com.garnevel.core.sync

/** The whole run: a total count and the result it ended on. */
data class DrainRun(val total: Int, val terminal: DrainCycleResult)
