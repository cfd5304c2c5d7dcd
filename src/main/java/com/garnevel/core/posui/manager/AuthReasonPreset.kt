package com.garnevel.core.posui.manager

import androidx.annotation.StringRes

/** Quick-pick chip for a preset authorization reason. */
data class AuthReasonPreset(@StringRes val labelRes: Int, val value: String)
