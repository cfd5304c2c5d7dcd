/*
 * Shows the wrapped app content unless the update controller reports an update that must block the
 * app, in which case a full-screen update screen replaces it. The gate reads three flows from
 * UpdateController: the UI state, the pending manifest and the enforced flag. It then decides
 * whether to block, using the controller's isRequired check on the pending manifest. While
 * blocking, it shows progress text during downloading or installing. In other states it shows an
 * update button, an optional continue-for-now button with a hint, and a help button wired through
 * rememberUpdateActions.
 */
package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.appupdate.R
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateUiState

@Composable
fun UpdateRequiredGate(
    controller: UpdateController,
    content: @Composable () -> Unit,
) {
    // When the controller does not self-update, content renders directly and none of the flows
    // below are collected.
    if (!controller.selfUpdates) {
        content()
        return
    }

    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // emission recomposes the gate.
    val state by controller.state.collectAsStateWithLifecycle()
    val pending by controller.pendingManifest.collectAsStateWithLifecycle()
    val enforced by controller.enforced.collectAsStateWithLifecycle()
    val actions = rememberUpdateActions(controller)

    val available = state as? UpdateUiState.Available
    // Only a non-null pending manifest that isRequired accepts gives true; a null pending manifest
    // yields null, and comparing null to true gives false.
    val enforcedGate = pending?.let { controller.isRequired(it) } == true

    // The gate only blocks for a required available update, or an enforced manifest while not idle.
    if (available?.required != true && (!enforcedGate || state is UpdateUiState.Idle)) {
        // For example, Available with required false and no required pending manifest passes
        // through, while Downloading with a required pending manifest blocks.
        content()
        return
    }

    // The content lambda is not composed at all while the blocking screen is shown.
    Surface(modifier = Modifier.fillMaxSize()) {
        // Scrolling keeps the text and buttons reachable on short screens, and systemBarsPadding
        // keeps them clear of the status and navigation bars.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.appupdate_required_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            // The laters-specific text is used only when enforced is true and
            // requiredBecauseOfLaters holds for the pending manifest; it receives the literal 2 as
            // its format argument.
            val bodyRes =
                if (enforced && pending?.let { controller.requiredBecauseOfLaters(it) } == true) {
                    stringResource(
                        R.string.appupdate_required_after_laters,
                        2,
                    )
                } else {
                    stringResource(R.string.appupdate_required_body)
                }
            Text(
                text = bodyRes,
                modifier = Modifier.padding(top = 8.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Binding state to current lets each branch smart-cast it and read fields such as
            // percent or message.
            when (val current = state) {
                is UpdateUiState.Downloading -> {
                    Text(
                        text = stringResource(R.string.appupdate_downloading, current.percent),
                        modifier = Modifier.padding(top = 24.dp),
                    )
                    LinearProgressIndicator(
                        progress = { current.percent / 100f },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp),
                    )
                }
                is UpdateUiState.Installing -> {
                    Text(
                        text = stringResource(R.string.appupdate_installing),
                        modifier = Modifier.padding(top = 24.dp),
                    )
                }
                else -> {
                    // An error keeps the update button below the failure message, so retrying goes
                    // through the same actions.update call.
                    if (current is UpdateUiState.Error) {
                        Text(
                            text = stringResource(R.string.appupdate_failed, current.message),
                            modifier = Modifier.padding(top = 24.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                    Button(
                        onClick = actions.update,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 24.dp)
                                .height(52.dp)
                                .updateTestTag("btnUpdateRequired"),
                    ) {
                        Text(stringResource(R.string.appupdate_action_update))
                    }

                    // The controller decides per state whether skipping is allowed, so the button
                    // and its hint appear or disappear together.
                    if (controller.canContinueForNow(current)) {
                        TextButton(
                            onClick = controller::continueForNow,
                            modifier =
                                Modifier
                                    .padding(top = 8.dp)
                                    .heightIn(min = 48.dp)
                                    .updateTestTag("btnUpdateContinueForNow"),
                        ) {
                            Text(stringResource(R.string.appupdate_action_continue_for_now))
                        }
                        // The hint receives the literal 3 as its format argument.
                        Text(
                            text =
                                stringResource(
                                    R.string.appupdate_continue_for_now_hint,
                                    3,
                                ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            // The help button is outside the when, so it appears in every blocking state,
            // including downloading and installing.
            UpdateHelpButton(onClick = actions.help)
        }
    }
}
