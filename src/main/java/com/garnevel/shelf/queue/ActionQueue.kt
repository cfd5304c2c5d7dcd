package com.garnevel.shelf.queue

const val HISTORY_KEEP_MILLIS = 604_800_000L   // a week

/** Delay before the next try, growing with the number of attempts so far. */
fun backoffMillis(attempts: Int): Long = when (attempts) {
    // Attempts 0 and 1 both wait 5 s; five or more, and any negative count, get the 5-minute cap.
    0, 1 -> 5_000L
    2 -> 20_000L
    3 -> 60_000L
    4 -> 120_000L
    else -> 300_000L
}
