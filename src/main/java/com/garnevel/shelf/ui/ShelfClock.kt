package com.garnevel.shelf.ui

import java.time.OffsetDateTime

/** Wall-clock source: the current offset date-time. */
internal val shelfClock: () -> OffsetDateTime = OffsetDateTime::now
