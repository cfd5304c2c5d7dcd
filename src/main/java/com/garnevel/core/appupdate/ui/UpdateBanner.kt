/*
 * Shows an in-app update banner driven by an UpdateController. It draws nothing when the
 * controller does not self-update. Otherwise it collects three controller flows and reduces them
 * through bannerMode to a single visible mode. It then lays out a title, a version line, per-mode
 * buttons, a help button and an optional progress bar. The Offer and Failed modes call
 * controller.dismissBanner or the shared update action; Downloading and Installing only report
 * progress.
 */
package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.R
import com.garnevel.core.appupdate.UpdateController

@Composable
fun UpdateBanner(
    controller: UpdateController,
    modifier: Modifier = Modifier,
) {
    // Returning before any collection means no flows are subscribed and nothing is drawn when
    // self-updating is off.
    if (!controller.selfUpdates) return

    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so the
    // banner shows the latest value again after returning to the foreground.
    val state by controller.state.collectAsStateWithLifecycle()
    val dismissed by controller.bannerDismissed.collectAsStateWithLifecycle()
    val manifest by controller.pendingManifest.collectAsStateWithLifecycle()
    val actions = rememberUpdateActions(controller)

    // The safe cast makes the composable emit nothing for any mode that is not BannerMode.Visible.
    // Every exhaustive when below handles Offer, Downloading, Installing and Failed.
    val data =
        bannerMode(state, dismissed, manifest, controller::isRequired) as? BannerMode.Visible
            ?: return
    // Only failures use the error container colour; the other three visible modes share the
    // secondary container.
    val containerColor = when (data) {
        is BannerMode.Failed -> MaterialTheme.colorScheme.errorContainer
        else -> MaterialTheme.colorScheme.secondaryContainer
    }

    Surface(modifier = modifier.fillMaxWidth().updateTestTag("updateBanner"), color = containerColor) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The weight lets the text column take whatever width the buttons leave, so a long
                // title ellipsizes after two lines instead of pushing the buttons off screen.
                Column(Modifier.weight(1f)) {
                    val title = when (data) {
                        is BannerMode.Offer -> stringResource(R.string.appupdate_available_title)
                        is BannerMode.Downloading ->
                            data.percent?.let {
                                stringResource(R.string.appupdate_downloading, it)
                            } ?: stringResource(R.string.appupdate_downloading_indeterminate)

                        is BannerMode.Installing -> stringResource(R.string.appupdate_installing)
                        is BannerMode.Failed -> stringResource(R.string.appupdate_failed, data.message)
                    }
                    Text(
                        title,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.updateTestTag("updateBannerStatus"),
                    )
                    Text(
                        stringResource(R.string.appupdate_version_label, data.versionName),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Only Offer and Failed get buttons. Both dismiss buttons share the btnUpdateLater
                // tag, and both primary buttons run the same update action under different tags.
                when (data) {
                    is BannerMode.Offer -> {
                        TextButton(
                            onClick = controller::dismissBanner,
                            modifier = Modifier.updateTestTag("btnUpdateLater"),
                        ) {
                            Text(stringResource(R.string.appupdate_later))
                        }
                        Button(
                            onClick = actions.update,
                            modifier = Modifier.updateTestTag("btnUpdateNow"),
                        ) {
                            Text(stringResource(R.string.appupdate_now))
                        }
                    }

                    is BannerMode.Failed -> {
                        TextButton(
                            onClick = controller::dismissBanner,
                            modifier = Modifier.updateTestTag("btnUpdateLater"),
                        ) {
                            Text(stringResource(R.string.keep_this_version))
                        }
                        Button(
                            onClick = actions.update,
                            modifier = Modifier.updateTestTag("btnUpdateRetry"),
                        ) {
                            Text(stringResource(R.string.appupdate_retry))
                        }
                    }

                    else -> {}
                }
            }
            // The help button appears in every visible mode, below the text row and above any
            // progress bar.
            UpdateHelpButton(actions.help)
            when (data) {
                is BannerMode.Downloading -> UpdateProgressBar(data.percent)
                is BannerMode.Installing -> UpdateProgressBar(null)
                else -> {}
            }
        }
    }
}

@Composable
private fun UpdateProgressBar(percent: Int?) {
    val modifier =
        Modifier.fillMaxWidth().padding(top = 8.dp).updateTestTag("updateBannerProgress")
    if (percent == null) {
        LinearProgressIndicator(modifier)
    } else {
        // The remember key rebuilds the progress lambda only when percent changes; for example,
        // percent 42 yields 0.42f.
        val fraction = remember(percent) { { percent / 100f } }
        LinearProgressIndicator(progress = fraction, modifier = modifier)
    }
}
