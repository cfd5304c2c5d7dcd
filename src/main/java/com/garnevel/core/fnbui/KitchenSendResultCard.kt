/*
 * Renders a card reporting one kitchen send's outcome: a paper slip row and a kitchen display row
 * built with KitchenSendStatusRow, then a done button. The paper row is left out when routing
 * failed, and its reprint action appears only once printing is no longer pending. Reprint and
 * dismiss are handled by the caller's callbacks.
 */
package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Shows the paper slip and kitchen display outcomes of a kitchen send as separate status rows. */
@Composable
fun KitchenSendResultCard(result: KitchenSendResult, onReprint: () -> Unit, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier.widthIn(max = 660.dp).fillMaxWidth().fnbTestTag("kitchenSendResult"),
        shape = MaterialTheme.shapes.extraLarge,
        tonalElevation = 6.dp,
    ) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.kitchen_send_title), style = MaterialTheme.typography.titleLarge)
            // Skipped when routing failed, leaving the display row's not-sent message as the only
            // status.
            if (!result.routeFailed) {
                // Only Printed counts as ok; Pending, NotConfigured and Failed all show as not ok,
                // with the last two sharing the not-printed title.
                KitchenSendStatusRow(
                    ok = result.paper == KitchenPaperResult.Printed,
                    title = stringResource(
                        when (result.paper) {
                            KitchenPaperResult.Printed -> R.string.kitchen_send_printed
                            KitchenPaperResult.Pending -> R.string.kitchen_send_printing
                            else -> R.string.kitchen_send_not_printed
                        },
                    ),
                    detail = stringResource(
                        when (result.paper) {
                            // This when lists each paper outcome with no else branch, so it must
                            // stay exhaustive if KitchenPaperResult gains a case.
                            KitchenPaperResult.Pending -> R.string.kitchen_send_waiting_printer
                            KitchenPaperResult.Printed -> R.string.kitchen_send_printed_detail
                            KitchenPaperResult.NotConfigured -> R.string.kitchen_send_no_printer
                            KitchenPaperResult.Failed -> R.string.kitchen_send_failed_print
                        },
                    ),
                    action = if (result.paper == KitchenPaperResult.Pending) null
                    else stringResource(R.string.kitchen_send_reprint),
                    tag = "fireSlip",
                    onAction = onReprint,
                )
            }
            // This row is ok only when the route succeeded and the display is not pending; it has
            // no action, so onAction is a remembered no-op.
            KitchenSendStatusRow(
                ok = !result.routeFailed && !result.displayPending,
                title = when {
                    // Route failure wins over station names; otherwise exactly one station uses
                    // the singular string, and zero or several use the plural form with a count
                    // and comma-joined names, e.g. two stations give 2 and "Grill, Bar".
                    result.routeFailed -> stringResource(R.string.kitchen_send_not_sent)
                    result.stations.size == 1 -> stringResource(R.string.kitchen_send_sent_one, result.stations.single())
                    else -> stringResource(R.string.kitchen_send_sent_many, result.stations.size, result.stations.joinToString(", "))
                },
                detail = stringResource(
                    when {
                        // Route failure is checked before displayPending, so a failed route never
                        // reports display pending.
                        result.routeFailed -> R.string.kitchen_send_failed_route
                        result.displayPending -> R.string.kitchen_send_display_pending
                        else -> R.string.kitchen_send_routed
                    },
                ),
                action = null,
                tag = "fireKitchen",
                onAction = remember { {} },
            )
            // Closes the card through onDismiss, aligned to the trailing edge of the column.
            TextButton(onDismiss, modifier = Modifier.align(Alignment.End).fnbTestTag("kitchenSendDone"), content = `ComposableSingletons$KitchenSendResultCardKt`.doneText)
        }
    }
}
