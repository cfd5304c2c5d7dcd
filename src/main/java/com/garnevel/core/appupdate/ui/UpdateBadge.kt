package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.R
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateUiState

/**
 * A small status badge that shows when an update is pending and opens the
 * [UpdateSheet] when tapped. Renders nothing while the state is [UpdateUiState.Idle].
 *
 * Place it in a top bar / screen action area. Renders nothing when [UpdateController.selfUpdates]
 * is `false` so it can be composed unconditionally.
 *
 * ```kotlin
 * UpdateBadge(controller)
 * ```
 */
@Composable
fun UpdateBadge(controller: UpdateController, modifier: Modifier = Modifier) {
    // Returns before collecting state, so nothing is collected when self updates are off.
    if (!controller.selfUpdates) return

    val state by controller.state.collectAsStateWithLifecycle()
    // Saveable so an open sheet survives configuration changes and state restoration.
    var sheetOpen by rememberSaveable { mutableStateOf(false) }

    // Error reuses the Available label, so a failed update still shows as pending.
    val label: String? = when (val s = state) {
        is UpdateUiState.Idle -> null
        is UpdateUiState.Available -> stringResource(R.string.appupdate_badge_label)
        is UpdateUiState.Downloading -> stringResource(R.string.appupdate_badge_progress, s.percent)
        is UpdateUiState.Installing -> stringResource(R.string.appupdate_installing)
        is UpdateUiState.Error -> stringResource(R.string.appupdate_badge_label)
    }

    // Once nothing is pending anymore, collapse the sheet back to hidden state.
    val idle = state is UpdateUiState.Idle
    // Keyed on idle rather than state, so progress ticks during a download do not restart the
    // effect.
    LaunchedEffect(idle) {
        if (idle) sheetOpen = false
    }

    // This return comes after the LaunchedEffect so the effect stays in composition while idle and
    // can close the sheet. Returning earlier would leave a saved open sheet that pops back up at
    // the next update.
    if (label == null) return

    Row(
        modifier = modifier
            .updateTestTag("updateBadge")
            .clip(RoundedCornerShape(8.dp))
            .clickable { sheetOpen = true }
            // Keep a 48dp touch target while the visible content stays compact.
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(8.dp)
                .background(UpdateAmber, CircleShape),
        )
        // Kept to one ellipsized line so long progress text cannot grow the bar's height.
        Text(
            text = label,
            color = UpdateAmber,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }

    if (sheetOpen) {
        UpdateSheet(controller = controller, onDismiss = { sheetOpen = false })
    }
}
