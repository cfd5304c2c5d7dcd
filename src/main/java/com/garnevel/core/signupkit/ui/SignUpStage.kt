package com.garnevel.core.signupkit.ui

import androidx.annotation.StringRes

/**
 * Where you are in the sign-up flow as proportional state.
 */
data class SignUpStage(
  /** 0..1 fill of the progress track */
  val fill: Float,
  /** whether the stage offers a way back */
  val canReturn: Boolean,
  /** optional string resource for the step's label */
  @StringRes val label: Int? = null,
)
