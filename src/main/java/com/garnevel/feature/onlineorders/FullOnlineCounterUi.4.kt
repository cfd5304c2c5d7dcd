package com.garnevel.feature.onlineorders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.fnbui.KhaiCounterTools
import com.garnevel.core.khaimedia.CounterProblemsButton
import com.garnevel.core.khaimedia.LocalCounterMediaApi
import com.garnevel.core.model.OrderRequest

// Body of the full online counter dialog: a retail side panel or a pickup side panel, a divider,
// and either an empty-state box or the full order content.
@Composable
private fun FullOnlineDialogContentBody(
    mode: FullOnlineMode,
    request: OrderRequest?,
    state: OnlineOrdersUiState,
    model: OnlineOrdersViewModel,
    loggedInUserName: String?,
    onHome: () -> Unit,
    ) {
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Every mode other than Retail gets the pickup side panel.
        if (mode == FullOnlineMode.Retail) {
            Column(Modifier.width(320.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The media API can be absent, and the problems button is then skipped in both
                // panels.
                val api = LocalCounterMediaApi.current
                if (api != null) {
                    Column(
                        Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        CounterProblemsButton(api)
                    }
                }
                // Remembered per model, so the same reference instance is passed on every
                // recomposition and is only rebuilt when the model changes.
                val onEvent = remember(model) { model::handleEvent }
                // weight(1f) lets the panel take the column height left below the optional
                // problems button.
                FullOnlineCounterPanel(state, model, mode, onEvent, Modifier.weight(1f), loggedInUserName)
            }
        } else {
            Column(
                Modifier.width(300.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceContainerLow).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringResource(R.string.onl_full_pickup_only), fontWeight = FontWeight.Bold)
                val api = LocalCounterMediaApi.current
                if (api != null) CounterProblemsButton(api)
                OnlinePanelNotices(state, actions = panelActions(model))
                KhaiCounterTools(model.khaiClient(), model.settlementStoreId(), loggedInUserName)
                // Notices and tools show even without a request; only the order header, status and
                // summary need one.
                request?.let { req ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A null order number shows as empty text.
                        Text(req.orderNo.orEmpty(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                        Text(stringResource(R.string.onl_pickup), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    OnlineOrderStatusChip(req.status, waitingForCustomer = req.waitingForCustomer)
                    BuffetOrderSummaryCard(req)
                }
            }
        }
        VerticalDivider()
        when {
            // weight(1f) gives the content the row width left after the fixed 320 dp or 300 dp
            // panel and the divider.
            request != null -> FullOnlineOrderContent(request, state, model, loggedInUserName, mode, onHome, Modifier.weight(1f))
            else -> Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.onl_empty))
                    // The empty state uses the same onHome callback that is passed to the order
                    // content.
                    TextButton(onClick = onHome) { Text(stringResource(R.string.onl_go_home)) }
                }
            }
        }
    }
}
