/*
 * Shows an in-app update banner driven by a PlayUpdateCoordinator's state flow. The host-aware
 * entry point reads the application as AppUpdateHost and passes the host's self-update flag on to
 * the banner. The banner gets its coordinator once, reports each lifecycle resume to it, and sends
 * the launcher's result code back through onActivityResult. User taps go the other way, calling
 * later, start with the launcher, or restart, depending on the current state.
 */
package com.garnevel.core.appupdate.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.AppUpdateHost
import com.garnevel.core.appupdate.PlayUpdateCoordinator
import com.garnevel.core.appupdate.PlayUpdateState
import com.garnevel.core.appupdate.R

@Composable
public fun PlayUpdateBannerForHost(enabled: Boolean = true, modifier: Modifier = Modifier) {
    // If the application does not implement AppUpdateHost, nothing is composed at all.
    val host = LocalContext.current.applicationContext as? AppUpdateHost
        ?: return
    // The Play banner is only shown when the app does not manage its own updates.
    PlayUpdateBanner(enabled = enabled && !host.updateController.selfUpdates, modifier = modifier)
}

@Composable
public fun PlayUpdateBanner(enabled: Boolean, modifier: Modifier = Modifier) {
    if (!enabled) return
    val context = LocalContext.current
    // Without remember keys the lookup runs once for this call site. If forApplication throws, the
    // null is kept and the banner stays empty on every recomposition.
    val coordinator = remember {
        runCatching { PlayUpdateCoordinator.forApplication(context) }.getOrNull()
    } ?: return
    val state by coordinator.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The coordinator gets the launcher in start, so the Play flow's result comes back here as a
    // bare result code.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result -> coordinator.onActivityResult(result.resultCode) }

    // The observer is registered before the Hidden check, so resume callbacks keep reaching the
    // coordinator while nothing is visible.
    DisposableEffect(lifecycleOwner, coordinator) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) coordinator.onResume()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) coordinator.onResume()
        // Removing the observer when the owner or coordinator changes, or the banner leaves, keeps
        // an old coordinator from getting resume calls.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    if (state == PlayUpdateState.Hidden) return

    Surface(
        modifier = modifier.fillMaxWidth().updateTestTag("playUpdateBanner"),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = when (state) {
                    PlayUpdateState.Available -> stringResource(R.string.appupdate_play_available)
                    PlayUpdateState.Ready -> stringResource(R.string.appupdate_play_ready)
                    PlayUpdateState.Downloading -> stringResource(R.string.appupdate_downloading_indeterminate)
                    PlayUpdateState.Hidden -> ""
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
            )
            // While Downloading, only the text is shown and there are no buttons.
            if (state == PlayUpdateState.Available || state == PlayUpdateState.Ready) {
                // Later is offered only before the update starts. In Ready the only choice is
                // restart.
                if (state == PlayUpdateState.Available) {
                    TextButton(
                        onClick = { coordinator.later() },
                        modifier = Modifier.updateTestTag("playUpdateLater"),
                    ) { Text(stringResource(R.string.appupdate_later)) }
                }
                // The state is read again at tap time, so a Ready state that arrived after
                // composition still leads to restart.
                Button(
                    onClick = {
                        if (state == PlayUpdateState.Ready) coordinator.restart() else coordinator.start(launcher)
                    },
                    modifier = Modifier.updateTestTag("playUpdateAction"),
                ) {
                    Text(
                        if (state == PlayUpdateState.Ready) {
                            stringResource(R.string.appupdate_play_restart)
                        } else {
                            stringResource(R.string.appupdate_update)
                        },
                    )
                }
            }
        }
    }
}
