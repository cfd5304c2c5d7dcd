package com.garnevel.core.khaimedia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How often the tools re-read the order's media state while shown. */
private const val TOOLS_POLL_MS = 15_000L

/**
 * The counter's media tools for one Khai delivery [order]: chat with the customer and with the
 * rider (with unread counts), and telling them the order runs late. [canReadTools] false offers
 * the buttons without reading the order's media state (unread counts, late notes, problems).
 * [lite] draws the buttons outlined, for the Lite screens.
 */
@Composable
fun CounterOrderTools(
    api: MediaApi,
    order: CounterMediaOrder,
    modifier: Modifier = Modifier,
    lite: Boolean = false,
    canReadTools: Boolean = true,
) {
    var media by remember(order.id) { mutableStateOf<OrderMedia?>(null) }
    var refresh by remember { mutableIntStateOf(0) }
    var chat by remember(order.id) { mutableStateOf<MediaThread?>(null) }
    var late by remember(order.id) { mutableStateOf(false) }

    if (canReadTools) {
        LaunchedEffect(order.id, refresh) {
            while (true) {
                mediaAttempt { counterOrderToolsResult(api, order) }.onSuccess { media = it }
                delay(TOOLS_POLL_MS)
            }
        }
    }

    val shown = media
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (shown?.chatDeleted == true) {
            Text(stringResource(R.string.km_media_removed_server), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            ToolButton(
                stringResource(R.string.km_btn_chat_with, order.customerName),
                shown?.unread(MediaThread.CustomerShop) ?: 0,
                lite,
                Modifier.testTag("kmChatCustomer"),
            ) { chat = MediaThread.CustomerShop }
            val rider = order.driverName?.takeIf { it.isNotBlank() }
            if (rider != null && !order.activeOwnDelivery) {
                ToolButton(
                    stringResource(R.string.km_btn_chat_with, rider),
                    shown?.unread(MediaThread.ShopRider) ?: 0,
                    lite,
                    Modifier.testTag("kmChatRider"),
                ) { chat = MediaThread.ShopRider }
            }
        }
        ToolButton(stringResource(R.string.km_media_late), 0, lite, Modifier.testTag("kmLate")) { late = true }
        shown?.late?.lastOrNull()?.let { note ->
            Text(
                stringResource(R.string.km_media_late_summary, note.optInt("Minutes")),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (shown?.hasOpenProblem == true) {
            Text(stringResource(R.string.km_status_problem), color = MaterialTheme.colorScheme.error)
        }
    }

    chat?.let { thread ->
        val name = if (thread == MediaThread.CustomerShop) order.customerName else order.driverName.orEmpty()
        AlertDialog(
            onDismissRequest = { chat = null },
            title = { Text(stringResource(R.string.km_chat_with, name)) },
            text = {
                ChatContent(
                    api = api,
                    order = order.id,
                    thread = thread,
                    archive = null,
                    onRead = { refresh++ },
                    onGone = { refresh++ },
                )
            },
            confirmButton = {
                TextButton(onClick = { chat = null }) { Text(stringResource(R.string.km_media_close)) }
            },
        )
    }
    if (late) {
        RunningLateDialog(api, order.id, onSent = { refresh++ }, onClose = { late = false })
    }
}

@Composable
private fun ToolButton(label: String, unread: Int, lite: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val content: @Composable () -> Unit = {
        BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) { Text(label) }
    }
    if (lite) {
        OutlinedButton(onClick = onClick, modifier = modifier.fillMaxWidth()) { content() }
    } else {
        Button(onClick = onClick, modifier = modifier.fillMaxWidth()) { content() }
    }
}

/** Reasons the counter can give for a late order, as wire keys with their labels. */
private val lateReasons = listOf(
    "Shop" to R.string.km_late_reason_shop,
    "Traffic" to R.string.km_late_reason_traffic,
    "Rain" to R.string.km_late_reason_rain,
    "Bike" to R.string.km_late_reason_bike,
    "Accident" to R.string.km_late_reason_accident,
    "Address" to R.string.km_late_reason_address,
)

/** Extra minutes the counter can announce, with their labels. */
private val lateMinutes = listOf(5 to R.string.km_late_min_5, 10 to R.string.km_late_min_10, 20 to R.string.km_late_min_20)

@Composable
private fun RunningLateDialog(api: MediaApi, order: String, onSent: () -> Unit, onClose: () -> Unit) {
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val minutes = remember { mutableStateOf(lateMinutes[1].first) }
    var reason by remember { mutableStateOf(lateReasons.first().first) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        title = { Text(stringResource(R.string.km_late_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    lateReasons.forEach { (key, label) ->
                        FilterChip(selected = reason == key, onClick = { reason = key }, label = { Text(stringResource(label)) })
                    }
                }
                Text(stringResource(R.string.km_late_sec_longer), style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    lateMinutes.forEach { (value, label) ->
                        FilterChip(
                            selected = minutes.value == value,
                            onClick = { minutes.value = value },
                            label = { Text(stringResource(label)) },
                        )
                    }
                }
                if (failed.value) Text(stringResource(R.string.km_err_send_retry), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { scope.launch { sendRunningLate(onSent, onClose, busy, api, order, reason, minutes, failed) } },
                enabled = !busy.value,
                modifier = Modifier.testTag("kmLateTell"),
            ) { Text(stringResource(R.string.km_late_btn_tell)) }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy.value) { Text(stringResource(R.string.km_media_cancel)) }
        },
    )
}
