package com.garnevel.core.appupdate.ui

import androidx.compose.ui.graphics.Color

// Amber accent for the update UI.
// Private to the update UI so it doesn't leak a global colour.
internal val UpdateAmber = Color(0xFFB45309)
