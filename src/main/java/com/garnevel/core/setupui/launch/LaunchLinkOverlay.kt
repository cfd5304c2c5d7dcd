/*
 * Draws a full-screen overlay from the handler's state flow, so the shown UI changes on each state
 * emission. In Idle, a "Back to pitch" chip appears only when the handler's return URL is an http
 * or https address. Working and Failed each show a tap-swallowing scrim with a centred card.
 * Working shows a spinner and optional progress text. Failed shows a localized reason from
 * failureText and a close button that calls handler.dismiss.
 */
package com.garnevel.core.setupui.launch

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.setupui.R
import com.garnevel.core.setupui.automationId
import com.garnevel.core.setupui.tooManyCodesText
import kotlin.text.startsWith

/**
 * The launch overlay. Shows a translucent scrim with the progress while a launch link is being
 * opened, and a "Failed" dialog with the reason if the launch fails. Draw it on top of whatever
 * else is on screen.
 *
 * While the handler is idle and the launch carried a web return URL, it instead offers a small
 * "Back to pitch" button that opens that URL.
 *
 *   Box { AppUi(); LaunchLinkOverlay(handler = ...) }
 */
@Composable
fun LaunchLinkOverlay(
    handler: LaunchLinkHandler,
    modifier: Modifier = Modifier,
) {
    // Collection follows the host lifecycle, and each new state triggers recomposition along with
    // the remembered return-URL lookup below.
    val state by handler.state.collectAsStateWithLifecycle()
    // Re-read the return URL whenever the state changes, and only offer real web addresses.
    val pitchUrl = remember(state) { handler.returnTo()?.takeIf(::isWebUrl) }
    // Captured during composition and used later by the chip's click handler to start the browser
    // activity.
    val context = LocalContext.current

    // Filling the screen lets the chip sit at the bottom edge and lets the scrim cover everything
    // beneath.
    Box(modifier = modifier.fillMaxSize()) {
        // "Back to pitch" chip, shown only while idle.
        if (pitchUrl != null && state is LaunchLinkState.Idle) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 6.dp)
                    .heightIn(min = 32.dp)
                    .clickable {
                        // FLAG_ACTIVITY_NEW_TASK lets the view intent start even when the
                        // composition's context is not an Activity.
                        try {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(pitchUrl))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } catch (_: ActivityNotFoundException) {
                            // No app to open the link with; stay quiet.
                        }
                    }
                    .automationId("btnBackToPitch"),
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.82f),
                contentColor = MaterialTheme.colorScheme.inverseOnSurface,
            ) { BackToPitchLabel() }
        }

        // Binding state to a local enables smart casts, which a delegated property does not allow,
        // so current.progress and failureText(current) compile.
        when (val current = state) {
            is LaunchLinkState.Idle -> Unit
            is LaunchLinkState.Working -> Scrim {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
                    Column {
                        Text(stringResource(R.string.launch_opening), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        // A blank progress string shows only the title line, with no empty second
                        // line.
                        if (current.progress.isNotBlank()) {
                            Text(current.progress, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            is LaunchLinkState.Failed -> Scrim {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(R.string.launch_failed_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(failureText(current), style = MaterialTheme.typography.bodyMedium)
                    // Closing only calls handler.dismiss; the state that follows, and so whether
                    // the overlay disappears, is decided by the handler.
                    TextButton(
                        onClick = handler::dismiss,
                        modifier = Modifier.align(Alignment.End).automationId("btnLaunchClose"),
                    ) { LaunchCloseLabel() }
                }
            }
        }
    }
}

@Composable
private fun Scrim(content: @Composable () -> Unit) {
    // The empty clickable consumes taps on the dimmed area, so the UI underneath cannot be used
    // while Working or Failed is shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable { /* swallow taps while the overlay is up */ },
        contentAlignment = Alignment.Center,
    ) {
        // The padding sits inside the 460dp cap and outside the drawn card. On a 360dp-wide screen
        // the card is 312dp wide, and it never exceeds 412dp.
        Surface(
            modifier = Modifier.widthIn(max = 460.dp).padding(24.dp),
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 6.dp,
        ) {
            Box(modifier = Modifier.padding(24.dp)) { content() }
        }
    }
}

/**
 * Maps a failure reason code to a localized message. Only "wrong-mode" passes a format argument,
 * failed.wrongMode. An unknown code goes to tooManyCodesText first, and if that returns null the
 * raw reason string is shown unchanged.
 */
@Composable
private fun failureText(failed: LaunchLinkState.Failed): String = when (failed.reason) {
    "not-demo" -> stringResource(R.string.launch_error_not_demo)
    "insecure" -> stringResource(R.string.launch_error_insecure)
    "bad-link" -> stringResource(R.string.launch_error_bad_link)
    "wrong-mode" -> stringResource(R.string.launch_error_wrong_mode, failed.wrongMode)
    "unreachable" -> stringResource(R.string.launch_error_unreachable)
    "till-open" -> stringResource(R.string.launch_error_till_open)
    "unsent" -> stringResource(R.string.launch_error_unsent)
    "needs-reset" -> stringResource(R.string.launch_error_needs_reset)
    "failed" -> stringResource(R.string.launch_error_failed)
    else -> tooManyCodesText(failed.reason) ?: failed.reason
}

/** The "Back to pitch" chip's label. */
@Composable
private fun BackToPitchLabel() {
    // The padding gives the chip its visible size around the text, together with the 32dp minimum
    // height set on the Surface.
    Text(
        stringResource(R.string.launch_back_to_pitch),
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelLarge,
    )
}

/** The Failed dialog's close button label. */
@Composable
private fun RowScope.LaunchCloseLabel() {
    // The RowScope receiver matches TextButton's content lambda, which is the only place this
    // label is called.
    Text(stringResource(R.string.common_close))
}

private fun isWebUrl(url: String): Boolean =
    url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true)
