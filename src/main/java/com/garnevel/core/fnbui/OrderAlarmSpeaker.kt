package com.garnevel.core.fnbui

/** Speaks a queue of lines. */
interface OrderAlarmSpeaker {
    /** False when there is nothing to speak. The caller must then not wait
     * for [onDone], because it never runs. */
    fun speak(
        texts: List<String>,
        language: String,
        volume: Float,
        onDone: () -> Unit,
    ): Boolean

    fun isSpeaking(): Boolean

    /** Says *why* no voice reads orders, in terms the screen can act on. */
    fun status(language: String): AlarmVoiceStatus

    /**
     * Whether the most recent [speak] call ended without reaching [onDone],
     * so the engine can report it even when [status] said the voice was ready.
     */
    fun lastAttemptFailed(language: String): Boolean = false

    fun stop()

    fun release()
}
