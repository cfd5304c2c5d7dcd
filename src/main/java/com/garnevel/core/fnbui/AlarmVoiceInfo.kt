package com.garnevel.core.fnbui

/** Снимок голоса TTS-движка для [AlarmVoiceChoice]. */
data class AlarmVoiceInfo(
    val language: String,
    val country: String,
    val quality: Int,
    val networkRequired: Boolean,
    val notInstalled: Boolean,
)
