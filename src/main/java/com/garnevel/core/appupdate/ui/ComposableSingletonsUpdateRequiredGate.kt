package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.appupdate.R

/**
 * Composable singletons backing [com.garnevel.core.appupdate.ui.UpdateRequiredGate].
 *
 * Holds the cached button-content lambdas ([RowScope]`.() -> Unit`) for the gate's
 * "Update now" / "Continue for now" buttons.
 */
@Suppress("unused", "KotlinConstantConditions", "LocalVariableName", "RedundantVisibilityModifier")
internal object ComposableSingletonsUpdateRequiredGate {
    internal val updateNowText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.appupdate_update_now))
        }

    internal val continueForNowText: @Composable RowScope.() -> Unit =
        @Composable {
            // This uses the same appupdate_continue_for_now string as the KhaiD required screen,
            // but without its fixed size, weight or color, so it follows the button's default text
            // style.
            Text(text = stringResource(R.string.appupdate_continue_for_now))
        }
}
