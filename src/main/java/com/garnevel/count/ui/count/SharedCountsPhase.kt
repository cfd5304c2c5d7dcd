package com.garnevel.count.ui.count

/** Where the shared-count connection stands. */
enum class SharedCountsPhase { Connecting, Live, Offline }
