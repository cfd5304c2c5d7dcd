package com.garnevel.retail.lite.host

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.litehost.MoveLink
import com.garnevel.core.litemove.R
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.setupui.SetupStage

/**
 * Moves a shop onto this phone from a move link: [MoveStep.Ask] shows the shop and device the
 * link names, Move redeems the link's code through [model] (the host's setup flow, which hands
 * the result to the mode it belongs to), and [MoveStep.Done] opens that mode's counter through
 * [onOpenCounter] with the id [takeHandedMode] reports. A phone that already holds a shop
 * ([anyProvisioned]) is told that the move replaces it. [onClose] leaves without moving.
 */
@Composable
internal fun MoveInFlow(
    link: MoveLink.Move,
    anyProvisioned: Boolean,
    model: SetupCodeViewModel,
    takeHandedMode: () -> String?,
    onOpenCounter: (String) -> Unit,
    onClose: () -> Unit,
) {
    val setup by model.state.collectAsStateWithLifecycle()
    var step by remember { mutableStateOf(MoveStep.Ask) }
    // Read once when the move finishes, because taking the handed mode clears it.
    var handedMode by remember { mutableStateOf<String?>(null) }

    // The redeemed code stops at the preview, and the finished setup waits for its start; a move
    // link is its own confirmation, so it goes on.
    LaunchedEffect(step, setup.stage, setup.busy) {
        if (step == MoveStep.Moving && setup.stage == SetupStage.Preview && !setup.busy) model.confirm()
        if (step == MoveStep.Moving && setup.stage == SetupStage.Complete && !setup.busy) model.start()
    }
    LaunchedEffect(setup.provisioned) {
        if (setup.provisioned) {
            model.onProvisionedHandled()
            handedMode = takeHandedMode()
            step = MoveStep.Done
        }
    }
    // A refused or failed code leaves the moving step so it can be tried again.
    val failed = step == MoveStep.Moving && setup.error.isNotEmpty() && !setup.busy

    MovePage(onBack = onClose) {
        Text(
            link.shop ?: link.code,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = MoveInk.Ink,
            modifier = Modifier.testTag("moveShop"),
        )
        link.device?.let { MoveTag(it, MoveInk.TagGround, MoveInk.TagInk) }
        // The move replaces whatever shop this phone holds now.
        if (anyProvisioned) MoveTag(stringResource(R.string.lm_here), MoveInk.KdGround, MoveInk.KdInk)
        when (step) {
            MoveStep.Ask -> MoveButton(stringResource(R.string.lm_move), "btnMoveIn") {
                step = MoveStep.Moving
                model.onAppear()
                model.onUrlChange(link.code)
                model.connect()
            }
            MoveStep.Moving -> if (failed) {
                Text(setup.error, color = MoveInk.KdInk, modifier = Modifier.testTag("moveError"))
                MoveButton(stringResource(R.string.lm_retry), "btnMoveRetry") { step = MoveStep.Ask }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator(color = MoveInk.Primary)
                    Text(
                        setup.status.ifBlank { stringResource(R.string.lm_checking) },
                        color = MoveInk.Muted,
                    )
                }
            }
            MoveStep.Done -> {
                Text(setup.completion, color = MoveInk.Muted, modifier = Modifier.testTag("moveDone"))
                MoveButton(stringResource(R.string.lm_open), "btnMoveOpen") {
                    handedMode?.let(onOpenCounter) ?: onClose()
                }
            }
        }
    }
}

/** The move-in page: its own ground, a back arrow and the content in a column. */
@Composable
private fun MovePage(onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().background(MoveInk.Page).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.testTag("btnMoveBack"),
                content = `ComposableSingletons$MoveInActivityKt`.backIcon,
            )
            `ComposableSingletons$MoveInActivityKt`.backRowSpacer(this)
        }
        content()
    }
}

@Composable
private fun MoveTag(text: String, ground: androidx.compose.ui.graphics.Color, ink: androidx.compose.ui.graphics.Color) {
    Surface(shape = RoundedCornerShape(999.dp), color = ground) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = ink, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun MoveButton(label: String, tag: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp).testTag(tag),
        colors = ButtonDefaults.buttonColors(containerColor = MoveInk.Primary),
    ) { Text(label) }
}
