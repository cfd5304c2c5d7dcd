/*
 * True when stage is Complete, or when it is back at Scan with a non-empty error. Scan without an
 * error gives false.
 */
package com.garnevel.core.litesignup

import com.garnevel.core.setupui.SetupStage
import com.garnevel.core.setupui.SetupUiState

internal suspend fun isSetupDone(s: SetupUiState): Boolean =
    s.stage == SetupStage.Complete ||
        (s.stage == SetupStage.Scan && s.error.isNotEmpty())
