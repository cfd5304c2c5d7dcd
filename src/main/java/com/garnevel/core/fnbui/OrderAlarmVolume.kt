package com.garnevel.core.fnbui

object OrderAlarmVolume {
    /** 11 p.m.–7 a.m.: where [OrderAlarmSettings.quietHours] caps the volume. */
    fun inQuietHours(minuteOfDay: Int): Boolean =
        minuteOfDay >= 23 * 60 || minuteOfDay < 7 * 60

    /** The percentage the speaker is actually used at. */
    fun effectivePercent(settings: OrderAlarmSettings, minuteOfDay: Int): Int {
        // Full volume ignores volumePercent and uses the level's own percent.
        val chosen = if (settings.fullVolume) settings.level.percent
        else settings.volumePercent.coerceIn(0, 100)
        // The cap also applies to full volume. A 100% level at 23:30 plays at 40, while 30 stays
        // 30.
        return if (settings.quietHours && inQuietHours(minuteOfDay)) chosen.coerceAtMost(QUIET_HOURS_CAP)
        else chosen
    }

    /** A night-time ceiling for the volume, in percent, not a mute. */
    private const val QUIET_HOURS_CAP = 40
}
