package com.garnevel.core.appupdate

/**
 * Where this build was obtained, which decides whether it ever self-updates (see [startUpdates]).
 *
 * - [SIDELOAD] — the build updates itself.
 * - [PLAY_STORE] — the build never updates itself.
 */
enum class AppDistribution(val selfUpdates: Boolean) {
    SIDELOAD(selfUpdates = true),
    PLAY_STORE(selfUpdates = false),
    ;

    companion object {
        /**
         * Any build not flagged as Play Store counts as SIDELOAD and therefore self-updates.
         */
        fun of(playStore: Boolean): AppDistribution =
            if (playStore) PLAY_STORE else SIDELOAD
    }
}
