package com.garnevel.core.fnbui

/**
 * String ⇄ [OrderAlarmSettings]. The store is a thin shell over it.
 *
 * Decoding is defensive: a key that's missing, blank or a different shape
 * is treated as *absent* and the default applies, rather than throwing.
 */
object OrderAlarmSettingsCodec {

    /**
     * Sources are written in enum declaration order, not set order, so the same set always encodes
     * to the same string. An empty set encodes as "", which decode reads back as "no sources".
     */
    fun encode(s: OrderAlarmSettings): Map<String, String> = mapOf(
        SOUND to s.sound.key,
        VOLUME to s.volumePercent.toString(),
        FULL_VOLUME to s.fullVolume.toString(),
        REPEAT to s.repeatSeconds.toString(),
        DURATION to s.duration.key,
        FLASH to s.flashEdge.toString(),
        VIBRATE to s.vibrate.toString(),
        QUIET to s.quietHours.toString(),
        SOURCES to AlarmSource.entries.filter { it in s.sources }.joinToString(",") { it.key },
        VOICE to s.voice.key,
        LEVEL to s.level.key,
    )

    fun decode(values: Map<String, String>): OrderAlarmSettings {
        // One default instance backs every field, so each unreadable key falls back on its own
        // while valid neighbours are kept.
        val d = OrderAlarmSettings()
        return OrderAlarmSettings(
            sound = AlarmSound.entries.firstOrNull { it.key == values[SOUND] } ?: d.sound,
            volumePercent = values[VOLUME]?.toIntOrNull()
                ?.coerceIn(0, 100)
                ?: d.volumePercent,
            fullVolume = values[FULL_VOLUME]?.toBooleanStrictOrNull() ?: d.fullVolume,
            // Only honour one of the offered repeat choices.
            repeatSeconds = values[REPEAT]?.toIntOrNull()?.takeIf { it in OrderAlarmSettings.REPEAT_CHOICES }
                ?: d.repeatSeconds,
            duration = AlarmDuration.entries.firstOrNull { it.key == values[DURATION] } ?: d.duration,
            flashEdge = values[FLASH]?.toBooleanStrictOrNull() ?: d.flashEdge,
            vibrate = values[VIBRATE]?.toBooleanStrictOrNull() ?: d.vibrate,
            quietHours = values[QUIET]?.toBooleanStrictOrNull() ?: d.quietHours,
            // Unknown keys are dropped; an empty value set is a valid "no sources".
            sources = values[SOURCES]?.let { raw ->
                if (raw.isBlank()) emptySet()
                else raw.split(',').mapNotNull { k -> AlarmSource.entries.firstOrNull { it.key == k } }.toSet()
            } ?: d.sources,
            voice = AlarmVoice.entries.firstOrNull { it.key == values[VOICE] } ?: d.voice,
            level = AlarmLevel.entries.firstOrNull { it.key == values[LEVEL] } ?: d.level,
        )
    }

    /**
     * These strings are the stored keys. Renaming one makes existing saved values unreadable, and
     * that field silently reverts to its default.
     */
    private const val SOUND = "sound"
    private const val VOLUME = "volume"
    private const val FULL_VOLUME = "fullVolume"
    private const val REPEAT = "repeatSeconds"
    private const val DURATION = "duration"
    private const val FLASH = "flashEdge"
    private const val VIBRATE = "vibrate"
    private const val QUIET = "quietHours"
    private const val SOURCES = "sources"
    private const val VOICE = "voice"
    private const val LEVEL = "alarmLevel"
}
