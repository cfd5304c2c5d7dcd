package com.garnevel.core.setupui

import androidx.compose.ui.graphics.Color

/** A setup counter badge: its name plus its accent color. */
data class FullSetupCounter(val name: String, val accent: Color)
