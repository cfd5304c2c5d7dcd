package com.garnevel.core.setupui

import androidx.compose.ui.graphics.Color

/** A setup counter: its id, name and status, plus the accent color of its badge. */
data class FullSetupCounter(
    val id: String,
    val name: String,
    val status: String,
    val accent: Color
)
