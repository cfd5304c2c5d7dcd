package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.model.DeliveryBooking
import com.garnevel.core.model.DeliveryBookingProblem
import com.garnevel.core.model.DeliveryMember
import com.garnevel.core.model.DeliveryOrderDraft
import com.garnevel.core.model.DeliveryOrderRules
import com.garnevel.core.model.DeliveryPricingSnapshot
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.time.LocalDateTime

private val Success = Color(0xFF1E7A4C)
private val WarningBg = Color(0xFFFFF4E3)
private val WarningFg = Color(0xFF5A2E0B)

/**
 * Prepends the symbol with no separator, so an empty symbol yields just the formatted amount.
 */
fun deliveryMoney(symbol: String, amount: BigDecimal): String = symbol + NumberFormats.money(amount)

@Composable
fun DeliveryOrderPanel(
    snapshot: DeliveryPricingSnapshot?,
    live: Boolean,
    initial: DeliveryOrderDraft,
    subtotal: BigDecimal,
    cashier: String,
    editing: Boolean,
    onLookupMember: suspend (String) -> DeliveryMember?,
    onRequestApproval: ((String) -> Unit) -> Unit,
    onBook: (DeliveryBooking) -> Unit,
    onRemove: () -> Unit,
    onSwitchToPickup: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    now: () -> LocalDateTime = { LocalDateTime.now() },
) {
    // Keyed on initial, so passing a different draft discards local edits and starts over from it.
    var draft by remember(initial) { mutableStateOf(initial) }
    var looking by remember { mutableStateOf(false) }
    // Counts as already looked up when the draft arrives with a member attached.
    var lookedUp by rememberSaveable { mutableStateOf(initial.member != null) }

    val c = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()

    // Looks the typed phone up in the background and attaches the member found.
    fun lookup() {
        // Trims the phone when the lookup starts; the member found is attached to whatever the
        // draft is when the call returns.
        val phone = draft.phone.trim()
        scope.launch {
            looking = true
            val member = onLookupMember(phone)
            looking = false
            lookedUp = true
            draft = draft.copy(member = member)
        }
    }

    val symbol = snapshot?.currencySymbol.orEmpty()
    val channels = snapshot?.let { DeliveryOrderRules.visibleChannels(it.pricing) }.orEmpty()

    // Keeps the selected channel among those the pricing shows; an empty list leaves it unchanged.
    LaunchedEffect(channels) {
        if (channels.isNotEmpty() && draft.channel !in channels) {
            draft = draft.copy(channel = channels.first())
        }
    }

    // Auto-lookup once a plausible phone number has been typed — debounced so
    // it only fires after the cashier stops typing.
    LaunchedEffect(draft.phone) {
        // Skips the lookup when the attached member already has this exact phone, so a loaded or
        // found member isn't looked up again.
        if (DeliveryOrderRules.digits(draft.phone).length >= 9 && draft.member?.phone != draft.phone.trim()) {
            // Each phone change restarts this effect, so a keystroke within 700 ms cancels the
            // pending lookup.
            delay(700)
            lookup()
        }
    }

    // Quotes against now() on every recomposition.
    val q = snapshot?.let { DeliveryOrderRules.quote(draft, it, subtotal, now()) }
    // Without a snapshot there is no quote, so the panel reports NoAddress.
    val problem = if (snapshot != null && q != null) {
        DeliveryOrderRules.problem(draft, q, snapshot.deliveryFeeProductId)
    } else {
        DeliveryBookingProblem.NoAddress
    }

    Surface(
        modifier = modifier.fillMaxHeight().fnbTestTag("deliveryPanel"),
        color = c.background,
    ) {
        PosScreenHeader(
            title = if (editing) "Edit delivery" else "Delivery order",
            onClose = onClose,
            closeContentDescription = "Close delivery order",
            closeTag = "deliveryCloseButton",
        ) {
        }
    }
}

@Preview(widthDp = 440, heightDp = 1276, name = "DeliveryOrderPanelPreview", showBackground = true)
@Composable
private fun DeliveryOrderPanelPreview() {
    MaterialTheme {
        Surface {
            DeliveryOrderPanel(
                snapshot = null,
                live = false,
                initial = DeliveryOrderDraft(),
                subtotal = BigDecimal("45000"),
                cashier = "Alex",
                editing = false,
                onLookupMember = { null },
                onRequestApproval = { onDone -> onDone("Jordan Lee") },
                onBook = {},
                onRemove = {},
                onSwitchToPickup = {},
                onClose = {},
            )
        }
    }
}
