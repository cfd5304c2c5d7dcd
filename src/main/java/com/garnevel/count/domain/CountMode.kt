package com.garnevel.count.domain

/** Count modes; together with the dates they decide how a session is adjusted. */
enum class CountMode {
    /**
     * CountSession defaults to Late when back-dated, else Now. Early is never defaulted.
     */
    Now,
    Early,
    Late,
}
