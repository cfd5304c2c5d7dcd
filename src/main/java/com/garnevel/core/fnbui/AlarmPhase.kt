package com.garnevel.core.fnbui

/** The alarm's current phase. */
enum class AlarmPhase {
    /**
     * Nothing is ringing.
     */
    Idle,
    /**
     * The alarm is sounding now.
     */
    Ringing,

    /** The alarm is snoozed. */
    Snoozed,

    /** A one-shot ring just finished. */
    RangOnce,

    /** The duration ran out while ringing. */
    TimedOut,
}
