/*
 * True once setup is idle and either showing Preview or holding an error. Any busy state gives
 * false.
 */
package com.garnevel.core.litesignup

import com.garnevel.core.setupui.SetupStage
import com.garnevel.core.setupui.SetupUiState

internal suspend fun isPreviewed(s: SetupUiState): Boolean =
    !s.busy &&
        (s.stage == SetupStage.Preview || s.error.isNotEmpty())
