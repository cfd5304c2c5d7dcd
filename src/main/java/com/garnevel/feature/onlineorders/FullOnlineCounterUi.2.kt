package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.DiagnosticText

@Composable
fun FullOnlineCounterPanel(model: OnlineOrdersViewModel, cashier: String, mode: FullOnlineMode, modifier: Modifier = Modifier) {
    val state by model.state.collectAsStateWithLifecycle()
    Column(modifier = modifier.fillMaxHeight()) {
        if (mode == FullOnlineMode.Buffet) Text(stringResource(R.string.onl_full_pickup_only), modifier = Modifier.padding(12.dp).automationId("onlinePickupOnly"), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        // A non-null errorCause shows the message through DiagnosticText with its cause. Otherwise
        // a plain error line appears only when the message is non-blank. The trailing Unit lets
        // the if act as the elvis fallback.
        state.errorCause?.let { DiagnosticText(state.error, modifier = Modifier.padding(12.dp).automationId("onlinePanelError"), color = MaterialTheme.colorScheme.error, cause = it) } ?: if (state.error.isNotBlank()) Text(state.error, modifier = Modifier.padding(12.dp).automationId("onlinePanelError"), color = MaterialTheme.colorScheme.error) else Unit
        OnlineOrdersPanel(
            state,
            model::setFilter,
            model::clearSelection,
            Modifier.weight(1f),
            panelActions(model, cashier),
        )
    }
}

@Composable
fun FullOnlineCounterDialog(vm: OnlineOrdersViewModel, cashier: String, mode: FullOnlineMode, onDismiss: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Preselects the first incoming, active or any order while nothing is selected.
    LaunchedEffect(vm, state.selectedId, state.orders) {
        // This reruns whenever selectedId or the order list changes, so clearing the selection
        // picks a new one. When all lists are empty, nothing is selected.
        if (state.selected == null) (state.incoming.firstOrNull() ?: state.active.firstOrNull() ?: state.orders.firstOrNull())?.let(vm::select)
    }
    // Both the platform dismiss and the content's close action use this, so every exit clears the
    // selection first.
    val dismissInbox = {
        vm.clearSelection()
        onDismiss()
    }
    // With the platform default width off, the Surface's own width limits take effect.
    Dialog(dismissInbox, DialogProperties(usePlatformDefaultWidth = false)) {
        // Width is 92% of the window, capped at 1100dp. For example, a 1400dp window gives 1100dp
        // and a 1000dp window gives 920dp.
        Surface(modifier = Modifier.widthIn(max = 1100.dp).fillMaxWidth(0.92f).fillMaxHeight(0.88f).automationId("onlineInbox"), shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surface) {
            FullOnlineDialogContent(state, vm, cashier, mode, dismissInbox)
        }
    }
}
