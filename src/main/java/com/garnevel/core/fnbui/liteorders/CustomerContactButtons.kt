package com.garnevel.core.fnbui.liteorders

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.fnbui.R
import com.garnevel.core.model.OrderRequest

/**
 * Direct contact affordances for an order. The customer number, when known,
 * is shown as text above a row of buttons:
 *
 *   • Call / Message whenever there is a number.
 *   • Malaysian number, or a saved `customerWhatsApp` → **WhatsApp**
 *     (opens `wa.me` directly).
 *   • Otherwise, a saved LINE ID → **Line** (opens `line.me` directly).
 *
 * All buttons hand off to an external app (phone dialer, SMS app,
 * WhatsApp/LINE). Call / Message and the second channel share one row.
 */
@Composable
fun CustomerContactButtons(
    order: OrderRequest,
) {
    // Prefer the delivery contact number so the Call button reaches the
    // courier; fall back to the customer's own number when there is none.
    val phone = (order.deliveryContactPhone?.takeIf { it.isNotBlank() }
        ?: order.customerPhone).trim()
    // A blank or whitespace-only LINE ID becomes null and counts as absent.
    val lineId = order.customerLineId?.trim()?.takeIf { it.isNotEmpty() }
    // A saved WhatsApp number wins; otherwise a Malaysian phone number is used.
    val whatsApp = order.customerWhatsApp?.takeIf { it.isNotBlank() }
        ?: phone.takeIf { CustomerContact.isMalaysian(it) }
    // A result with no digits counts as absent, so the button never opens a bare wa.me link and
    // the Line button can take its place.
    val whatsAppDigits = whatsApp
        ?.let(CustomerContact::whatsAppDigits)?.takeIf { it.isNotEmpty() }
    // No number at all → render nothing rather than dead buttons.
    if (phone.isEmpty() && lineId == null && whatsAppDigits == null) return
    val context = LocalContext.current

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The number itself is shown so staff see the customer's contact at a glance.
        if (phone.isNotEmpty()) {
            Text(
                text = phone,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("liteAoCustomerPhone"),
            )
        }
        // Call + Message share a line with the second-channel button
        // (WhatsApp / Line) the order carries.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With no phone, the row holds only the second-channel button, and its weight(1f) lets
            // it take the full width.
            if (phone.isNotEmpty()) {
                // ACTION_DIAL only prefills the dialer, so no call is placed without the user and
                // no call permission is needed.
                ContactButton(
                    modifier = Modifier.weight(1f),
                    label = stringResource(R.string.lao_call),
                    icon = Icons.Filled.Call,
                    tag = "liteAoCall",
                    onClick = { open(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) },
                )
                // The smsto: scheme with ACTION_SENDTO targets messaging apps rather than any app
                // that can share text.
                ContactButton(
                    modifier = Modifier.weight(1f),
                    label = stringResource(R.string.lao_message),
                    icon = Icons.Filled.Sms,
                    tag = "liteAoSms",
                    onClick = { open(context, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone"))) },
                )
            }
            // Placed right of Call + Message — this second channel is at most
            // one of WhatsApp / Line, so it never crowds the row.
            when {
                // WhatsApp outranks Line, so an order that carries both only ever shows the
                // WhatsApp button.
                whatsAppDigits != null -> ContactButton(
                    modifier = Modifier.weight(1f),
                    label = stringResource(R.string.oot_whatsapp),
                    icon = Icons.AutoMirrored.Filled.Chat,
                    tag = "liteAoWhatsApp",
                    onClick = {
                        open(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$whatsAppDigits")))
                    },
                )
                // Uri.encode escapes the ID, so spaces or characters such as '#' or '/' stay in
                // the path instead of splitting the URL.
                lineId != null -> ContactButton(
                    modifier = Modifier.weight(1f),
                    label = stringResource(R.string.lao_line),
                    icon = Icons.AutoMirrored.Filled.Chat,
                    tag = "liteAoLine",
                    onClick = {
                        open(
                            context,
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://line.me/R/ti/p/~${Uri.encode(lineId)}")),
                        )
                    },
                )
            }
        }
    }
}

@Composable
private fun ContactButton(
    label: String,
    icon: ImageVector,
    tag: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // heightIn (not height) keeps a 48dp minimum tap target without fixing the height.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .testTag(tag),
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        // The label beside the icon already names the action, so the icon carries no content
        // description.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        // One ellipsized line keeps all three buttons the same height when the row is narrow.
        Text(label, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

/** Starts [intent] in a new task, swallowing the no-handler case (no dialer /
 *  messaging app / browser-WhatsApp on the device) so a missing app never
 *  crashes the flow. */
private fun open(context: Context, intent: Intent) {
    try {
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, and LocalContext does not guarantee an Activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        // No app to handle it — the button silently no-ops.
    }
}
