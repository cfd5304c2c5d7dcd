package com.garnevel.core.fnbui

/**
 * The order alarm controls, all in one immutable value.
 */
data class OrderAlarmSettings(
    val sound: AlarmSound = AlarmSound.KitchenBell,
    val volumePercent: Int = 100,
    val fullVolume: Boolean = true,
    val repeatSeconds: Int = 10,
    val duration: AlarmDuration = AlarmDuration.UntilAcknowledged,
    val flashEdge: Boolean = true,
    val vibrate: Boolean = true,
    val quietHours: Boolean = false,
    /** Which sources are allowed to ring at all. */
    val sources: Set<AlarmSource> = DEFAULT_SOURCES,
    val voice: AlarmVoice = AlarmVoice.Items,
    val level: AlarmLevel = AlarmLevel.Loud,
) {
    /** Whether this source is allowed to ring. */
    fun rings(source: AlarmSource): Boolean = source in sources

    companion object {
        /** Sources that ring by default. */
        val DEFAULT_SOURCES: Set<AlarmSource> = setOf(
            AlarmSource.OnlineStore,
            AlarmSource.DeliveryPlatform,
            AlarmSource.TableQr,
        )

        /**
         * The default repeatSeconds of 10 is one of these choices.
         */
        val REPEAT_CHOICES: List<Int> = listOf(5, 10, 15, 30)

        /**
         * Quiet hours, 23:00 - 07:00, expressed as minutes-of-day.
         */
        const val QUIET_START_MINUTE: Int = 23 * 60
        /**
         * The window wraps midnight. The start (1380) is greater than the end (420), so it is not
         * a plain start-to-end range.
         */
        const val QUIET_END_MINUTE: Int = 7 * 60

        /** Volume cap during quiet hours. */
        const val QUIET_VOLUME_PERCENT: Int = 40
    }
}
