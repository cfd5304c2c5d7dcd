/*
 * Renders the lite checkout's payment surfaces: card, QR and external tender cards, the pay action
 * bar, the amount-due box, the cash read-out with quick-tender chips, and the sale-done screens.
 * Card-style tenders share LiteTenderCard, a white outlined column that centres its children.
 * Amounts with a symbol go through the private money helper, which puts the symbol before
 * NumberFormats.money at the configured decimal places. KeypadFillOrScroll measures a top column
 * and then stretches a keypad to fill the rest of a given viewport height, with a fixed minimum.
 * The functions only render the values and callbacks they are given; the only local state is the
 * hint flag in the action bar and the press counter and armed flag in LiteSaleDone.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces

import java.math.BigDecimal
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color
import com.garnevel.core.posui.automationId
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import kotlin.math.ceil
import kotlin.math.max
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.designsystem.components.QuickTenderChips
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

private const val DISMISS_ARM_MILLIS = 400L
/**
 * The same value sets the spacing inside the top column and the gap above the keypad, so both read
 * alike and the measure policy's gap matches the Column.
 */
private val SECTION_SPACING: Dp = 14.dp
// Four 60dp keypad rows plus three 8dp gaps between them.
private val KEYPAD_MIN_HEIGHT: Dp = 60.dp * 4f + 8.dp * 3f

/** Money render with the active symbol + configured decimals. */
@Composable
private fun money(
    symbol: String,
    amount: BigDecimal
): String = "$symbol${NumberFormats.money(amount, LocalMoneyDecimalPlaces.current)}"

/** Card authorise screen. */
@Composable
fun LiteCardTender(total: BigDecimal) {
    // Read outside the card so the authorise line can format the total as the symbol followed by
    // NumberFormats.money at LocalMoneyDecimalPlaces.
    val sym = LocalCurrencySymbol.current
    LiteTenderCard {
        val palette = LocalLitePalette.current
        // A 72dp tile in half-alpha light2 behind a 36dp icon. LiteExternalTenderContent repeats
        // the same framing, so change both together to keep the cards alike.
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(palette.light2.copy(alpha = 0.5f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The icon is decorative, so it has no content description; the text below carries the
            // meaning for accessibility.
            Icon(
                imageVector = Icons.Filled.CreditCard,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = palette.primary
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.checkout_card_tap_insert_swipe),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(6.dp))
        // The formatted total is the argument to the authorise string resource, so the resource
        // decides where the amount appears.
        Text(
            text = stringResource(R.string.checkout_card_authorise, money(sym, total)),
            color = palette.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Three static 8dp dots. Index 0 is always primary and the others light2; nothing here
            // advances the highlight.
            repeat(3) { idx ->
                val tint = if (idx == 0) palette.primary else palette.light2
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(tint, CircleShape),
                )
            }
        }
    }
}

// Contenido de la tarjeta de cobro externo: icono + monto + indicación de confirmación.
@Composable
private fun ColumnScope.LiteExternalTenderContent(provider: String, remaining: BigDecimal, currencyCode: String) {
    val p = LocalLitePalette.current
    Box(
        modifier = Modifier
            .size(72.dp)
            .background(p.light2.copy(alpha = 0.5f), RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.AccountBalanceWallet, contentDescription = null, modifier = Modifier.size(36.dp), tint = p.primary)
    }
    Spacer(Modifier.height(16.dp))
    // The prefix is currencyCode, not LocalCurrencySymbol, so the amount shows with whatever
    // string the caller passes ahead of the number.
    Text(
        stringResource(R.string.checkout_external_collect, money(currencyCode, remaining), provider),
        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        stringResource(R.string.checkout_external_confirm_hint, provider),
        style = MaterialTheme.typography.bodyMedium, color = p.muted, textAlign = TextAlign.Center,
    )
}

/** Tarjeta de cobro (fondo blanco, padding 28, columna). */
@Composable
fun LiteTenderCard(content: @Composable ColumnScope.() -> Unit) {
    val p = LocalLitePalette.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = Color.White,
        border = BorderStroke(1.dp, p.light2),
    ) {
        // Callers' content runs in this Column's scope. Children are centred with no spacing
        // between them, which is why each tender card adds its own Spacers.
        Column(
            modifier = Modifier.fillMaxWidth().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

/**
 * Botón para abrir la configuración de pagos cuando falta el carril QR Pay.
 */
@Composable
fun LiteQrMissingAction(onOpenPayments: () -> Unit) {
    // A white surface with an 8dp shadow, the same framing as LitePayActionBar, so it sits in the
    // bottom-bar slot.
    Surface(color = Color.White, shadowElevation = 8.dp) {
        Button(
            onClick = onOpenPayments,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).height(56.dp).automationId("btnAddPaymentQRPay"),
        ) { Text(stringResource(R.string.checkout_add_payment_qrpay_needs_sdk)) }
    }
}

/**
 * QR quick-pay card: the merchant QR, a title naming the method and, when a
 * payload or stored image is present, scan instructions with the total.
 */
@Composable
fun LiteQrPay(
    label: String,
    total: BigDecimal,
    payload: String,
    imageStoreId: String = "",
    baseUrl: String = "",
    onOpenPayments: (() -> Unit)? = null,
    token: String = "",
) {
    val symbol = LocalCurrencySymbol.current
    LiteTenderCard {
        val palette = LocalLitePalette.current
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            border = BorderStroke(1.dp, palette.light2),
        ) {
            // Payload, image id, base URL, callback and token go straight to LiteMerchantQr inside
            // its own 12dp-rounded outlined frame.
            LiteMerchantQr(payload, imageStoreId, baseUrl, onOpenPayments, token = token)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.checkout_qr_title, label),
            style = MaterialTheme.typography.titleMedium,
            color = palette.primary,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        // The check is isNotBlank, so empty and whitespace-only values both hide the scan line.
        // The title above still shows, and there is no prompt to scan when there is nothing to
        // scan.
        if (payload.isNotBlank() || imageStoreId.isNotBlank()) {
            Text(
                text = stringResource(R.string.checkout_qr_scan_with, label, money(symbol, total)),
                style = MaterialTheme.typography.bodyMedium,
                color = palette.muted,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Card for an external tender, showing its name and the total due. */
@Composable
fun LiteExternalTender(name: String, total: BigDecimal) {
    val symbol = LocalCurrencySymbol.current
    LiteTenderCard {
        val palette = LocalLitePalette.current
        // The name is shown verbatim as the title; the total below uses LocalCurrencySymbol
        // through money.
        Text(
            text = name,
            style = MaterialTheme.typography.titleMedium,
            color = palette.primary,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = money(symbol, total),
            style = MaterialTheme.typography.bodyMedium,
            color = palette.muted,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Bottom bar with a pay-and-print button and a plain pay button. When enabled is false, a tap does
 * not call back; it sets showDisabled so the tender hint appears. busy disables both buttons and
 * changes the primary label to the charging text. The plain button shows when allowNoSlip is true
 * or there is no printer. With hasPrinter false only the plain button shows; with hasPrinter true
 * and allowNoSlip false only print shows.
 */
@Composable
fun LitePayActionBar(
    enabled: Boolean,
    busy: Boolean,
    allowNoSlip: Boolean,
    onPayPrint: () -> Unit,
    onPay: () -> Unit,
    primaryLabel: String = stringResource(R.string.checkout_pay_print),
    secondaryLabel: String = stringResource(R.string.checkout_pay),
    hasPrinter: Boolean = true,
) {
    // Set when a button is tapped while paying is not enabled; shows the tender hint.
    var showDisabled by remember { mutableStateOf(false) }

    Surface(color = Color.White, shadowElevation = 8.dp) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Nothing here resets showDisabled once it is set. The hint hides while enabled is
            // true and comes back whenever enabled goes false again.
            if (showDisabled && !enabled) {
                Text(
                    stringResource(R.string.checkout_check_tender),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (hasPrinter) {
                    // The button's enabled tracks only busy, not the enabled parameter. That keeps
                    // it tappable when paying is not allowed, so the click can raise the hint
                    // instead of being ignored.
                    Button(
                        onClick = {
                            if (enabled) onPayPrint() else showDisabled = true
                        },
        modifier = Modifier
            .weight(1f)
            .height(56.dp)
            .automationId("btnPayPrint"),
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = LocalLitePalette.current.primary,
                        ),
                    ) {
                        // While busy, the charging text replaces primaryLabel. maxLines 1 keeps
                        // both weighted buttons the same 56dp height.
                        Text(
                            if (busy) stringResource(R.string.checkout_charging)
                            else primaryLabel,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
                if (allowNoSlip || !hasPrinter) {
                    // Unlike the primary button, this label stays the same while busy; only its
                    // enabled state changes.
                    OutlinedButton(
                        onClick = {
                            if (enabled) onPay() else showDisabled = true
                        },
        modifier = Modifier
            .weight(1f)
            .height(56.dp)
            .automationId("btnPay"),
                        enabled = !busy,
                    ) {
                        Text(
                            secondaryLabel,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out [top] (a full-width column spaced by [SECTION_SPACING]) above [keypad].
 * The keypad takes the height of [viewportHeight] left below the top rows and the
 * spacing, but never less than its natural height [KEYPAD_MIN_HEIGHT]. Without a
 * keypad only the top rows are laid out, with no spacing.
 */
@Composable
fun KeypadFillOrScroll(
    viewportHeight: Dp,
    modifier: Modifier,
    top: @Composable ColumnScope.() -> Unit,
    keypad: (@Composable () -> Unit)?,
) {
    // Keyed on viewportHeight because the policy captures it. The constants it also reads never
    // change, so a new height is the only reason to rebuild.
    val policy = remember(viewportHeight) {
        // The indices follow the order of the contents list below: 0 is the top Column slot, 1 the
        // keypad slot.
        MultiContentMeasurePolicy { measurables, constraints ->
            val topMeasurables: List<Measurable> = measurables[0]
            val keypadMeasurables: List<Measurable> = measurables[1]
            // Every child is forced to exactly the maximum width offered, so the top rows and the
            // keypad line up edge to edge.
            val width = constraints.maxWidth

            // Height is left unbounded, so the top Column takes its natural height and the
            // keypad's share is computed from that.
            val topPlaceables = topMeasurables.map { measurable ->
                measurable.measure(Constraints(minWidth = width, maxWidth = width))
            }
            // maxOfOrNull gives 0 when the top slot emits nothing. Every top placeable is placed
            // at 0,0, so the height is the tallest one and not a sum.
            val topHeight = topPlaceables.maxOfOrNull { placeable: Placeable -> placeable.height } ?: 0

            // When keypad is null, its slot invokes nothing and its list is empty, so no gap is
            // added under the top rows.
            val gap = if (keypadMeasurables.isEmpty()) 0 else SECTION_SPACING.roundToPx()
            // The keypad fills what the viewport has left, floored at its natural height.
            val keypadHeight = if (keypadMeasurables.isEmpty()) {
                0
            } else {
                // KEYPAD_MIN_HEIGHT is 60×4 + 8×3 = 264dp. At density 1 with an 800dp viewport,
                // 300px of top rows and a 14px gap, the keypad gets 800 − 300 − 14 = 486px. With
                // 600px of top rows, 186 is below 264, so it stays 264. ceil keeps the floor from
                // rounding below the natural height.
                max(
                    ceil(KEYPAD_MIN_HEIGHT.toPx()).toInt(),
                    viewportHeight.roundToPx() - topHeight - gap,
                )
            }
            // Fixed constraints make the keypad exactly keypadHeight tall, so it stretches to fill
            // and does not wrap its content.
            val keypadPlaceables = keypadMeasurables.map { measurable ->
                measurable.measure(Constraints.fixed(width = width, height = keypadHeight))
            }

            // The reported height is the sum of the parts. When the floor applies, for example 600
            // + 14 + 264 = 878 on an 800 viewport, the layout is taller than viewportHeight.
            layout(width, topHeight + gap + keypadHeight) {
                topPlaceables.forEach { placeable -> placeable.place(0, 0) }
                keypadPlaceables.forEach { placeable ->
                    placeable.place(0, topHeight + gap)
                }
            }
        }
    }
    // The two lambdas become measurables[0] and measurables[1] in this order, so reordering them
    // would swap top and keypad in the policy.
    Layout(
        contents = listOf(
            {
                // One Column holds every top row, so the policy normally sees a single top
                // placeable, and SECTION_SPACING between rows comes from the Column itself.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(SECTION_SPACING),
                    content = top,
                )
            },
            { keypad?.invoke() },
        ),
        modifier = modifier,
        measurePolicy = policy,
    )
}

/** Amount-due box: full-width surface in the palette's translucent `light2`,
 *  outlined in `light2`. */
@Composable
fun LiteAmountDue(total: BigDecimal, roundingAdjustment: BigDecimal) {
    // The fill is light2 at 0.4 alpha and the border is light2 at full alpha, so the outline reads
    // darker than the fill.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = LocalLitePalette.current.light2.copy(alpha = 0.4f),
        border = BorderStroke(1.dp, LocalLitePalette.current.light2),
    ) {
        // The amount due, with the rounding adjustment over it when non-zero.
        Box(modifier = Modifier.padding(12.dp)) { LiteAmountDueContent(total, roundingAdjustment) }
    }
}

// Amount-due block: the due label, an optional signed rounding adjustment and the total.
@Composable
private fun LiteAmountDueContent(balance: BigDecimal, adjust: BigDecimal) {
    // The label, the optional adjustment and the total stack centred with 4dp between them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.checkout_amount_due),
            style = MaterialTheme.typography.labelMedium,
            color = LocalLitePalette.current.muted,
            letterSpacing = 1.sp,
        )
        // Hidden when the adjustment is zero. For an adjustment of −0.02, signum is negative, so
        // the text is the label, ": -", then money of abs() = 0.02, giving the symbol once after
        // the sign.
        if (adjust.signum() != 0) {
            val currency = LocalCurrencySymbol.current
            // This label comes from the posui resources, not this module's R, so it must exist
            // there.
            Text(
                text = stringResource(com.garnevel.core.posui.R.string.checkout_rounding_adjustment) +
                    ": ${if (adjust.signum() > 0) "+" else "-"}${money(currency, adjust.abs())}",
                style = MaterialTheme.typography.bodySmall,
                color = LocalLitePalette.current.muted,
            )
        }
        // The total uses MoneyText, not the local money helper, so its formatting follows that
        // component and not LocalCurrencySymbol directly.
        MoneyText(
            amount = balance,
            style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold),
        )
    }
}

/**
 * Shows the cash received and the change side by side, then a row of quick-tender chips. The chips
 * start with an exact-amount chip for finalTotal, followed by one chip per suggested value, and
 * picking a chip passes its amount to onQuickTender.
 */
@Composable
fun LiteCashTender(
    amountText: String,
    tendered: BigDecimal,
    change: BigDecimal,
    finalTotal: BigDecimal,
    quickTenderValues: List<BigDecimal>,
    onQuickTender: (BigDecimal) -> Unit,
) {
    val currencySymbol = LocalCurrencySymbol.current
    // Cash received read-out + live change, then the quick-tender chips.
    // String resources must be read in @Composable context.
    val exactLabel = stringResource(R.string.checkout_exact)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.checkout_cash_received), color = LocalLitePalette.current.muted, style = MaterialTheme.typography.labelSmall)
            // An empty amountText shows a dash instead of tendered, so a field with nothing typed
            // is not shown as a zero amount.
            Text(
                if (amountText.isEmpty()) "—" else money(currencySymbol, tendered),
                color = LocalLitePalette.current.primaryDark, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace),
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            Text(stringResource(R.string.checkout_change), color = LocalLitePalette.current.muted, style = MaterialTheme.typography.labelSmall)
            // Change goes through MoneyText exactly as passed; this code does no clamping, so the
            // caller decides how a short tender shows.
            MoneyText(
                change,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
    // Exact-change first, then the suggested quick-cash amounts.
    val chips = buildList<Pair<String, BigDecimal>> {
        // Exact is always the first chip and carries finalTotal, whatever the suggested values
        // are.
        add(exactLabel to finalTotal)
        // Each suggested chip is labelled with its formatted amount, so two equal values give two
        // chips with the same label.
        for (q in quickTenderValues) add(money(currencySymbol, q) to q)
    }
    // Ids come from labels: the exact chip maps to "btnPayExact" and the others to "tender-" plus
    // the formatted amount, so duplicate amounts share an id.
    QuickTenderChips(
        options = chips, onPick = onQuickTender,
        idForLabel = { label -> if (label == exactLabel) "btnPayExact" else "tender-$label" },
    )
}

/**
 * How long LiteSaleDone waits before tapping can continue to the next sale.
 */
private const val SALE_DONE_DEBOUNCE_MS = 400L

/** Success state: payment confirmation with the [changeDue] to hand back, followed by
 *  optional receipt, order call and payment details.
 *
 *  @param changeDue the clerk's change; rendered even when it is zero.
 *  @param onDone starts the next sale.
 *  @param tapAnywhere when true, a tap anywhere on the screen continues once the screen is armed.
 *  @param extra additional content below the details.
 *  @param actions content below everything else.
 *  @param paid the paid total, if known.
 *  @param paidBy the payment method, if known.
 *  @param cash whether cash was handed over.
 */
@Composable
fun LiteSaleDone(
    changeDue: BigDecimal,
    receiptNo: String?,
    onDone: () -> Unit,
    callNo: String? = null,
    tapAnywhere: Boolean = false,
    extra: @Composable ColumnScope.() -> Unit = {},
    actions: @Composable ColumnScope.() -> Unit = {},
    paid: BigDecimal? = null,
    paidBy: String? = null,
    cash: Boolean = false,
) {
    // rememberUpdatedState keeps the lambda call fresh across recomposition without
    // restarting the effect; the effect restarts whenever the press count changes, so the next
    // sale starts by itself once the screen has sat untouched (and resumed) for the idle delay.
    val count = remember { mutableStateOf(0) }
    // The owner is an effect key, so a different lifecycle owner restarts the idle wait against
    // the new lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect gets this State and not onDone itself, so a new onDone from the caller takes
    // effect without restarting the wait.
    val currentOnDone = rememberUpdatedState(onDone)
    LaunchedEffect(count.value, lifecycleOwner) {
        // repeatOnLifecycle cancels the block when the screen drops below RESUMED and starts it
        // afresh on resume, so the wait only counts down while resumed.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            liteSaleDoneDelay(currentOnDone)
        }
    }

    // Tap-to-continue is armed only after a short delay.
    var armed by remember { mutableStateOf(false) }
    // Keyed on Unit, so arming happens once per entry into composition; a later change to
    // tapAnywhere does not disarm the screen.
    LaunchedEffect(Unit) {
        delay(SALE_DONE_DEBOUNCE_MS)
        armed = true
    }

    // Both strings are read here in composable scope because the pointer handlers below are not
    // composable.
    val paidText = stringResource(R.string.checkout_payment_complete)
    val newSale = stringResource(R.string.checkout_new_sale)

    LiteScaffold {
        Column(
            modifier = Modifier
                .fillMaxSize()
                // Every press, on this column or anything in it, restarts the idle delay.
                .pointerInput(Unit, LiteSaleDonePressHandler(count))
                .pointerInput(armed, tapAnywhere) {
                    // This block is keyed on armed and tapAnywhere, so it restarts when either
                    // changes. With tapAnywhere false it returns at once and no tap detector is
                    // installed.
                    if (!tapAnywhere) {
                        return@pointerInput
                    }
                    // onTap checks armed as well, so a tap that lands before the debounce ends
                    // does nothing.
                    detectTapGestures(
                        onTap = {
                            if (armed) {
                                // An armed tap anywhere continues to the next sale at once.
                                currentOnDone.value()
                            }
                        },
                    )
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The completion title uses the high-contrast scheme's OK status colour, not the lite
            // palette.
            LiteMono(
                text = paidText,
                role = LiteRole.Title,
                color = HighContrastScheme.statusOk,
            )

            val total = stringResource(R.string.liteui_sale_done_total)
            val change = stringResource(R.string.checkout_change)

            // Change is rendered unconditionally, including zero.
            LiteBlock {
                LiteRoleColumn(role = LiteRole.Total) {
                    LiteMoneyWhen(
                        label = change,
                        amount = changeDue,
                        labelRole = LiteRole.Total,
                    )
                    // The label gets a trailing colon here, and paid is passed through even when
                    // it is null.
                    LiteMoneyWhen("$total:", paid, LiteRole.bodyStrong)
                }
            }
            // Method line, omitted entirely when no method is given.
            if (paidBy != null) {
                // paidBy is formatted into the paid-by resource, so its wording and position come
                // from the string.
                val via = stringResource(R.string.checkout_paid_by, paidBy)
                LiteMono(
                    text = via,
                    role = LiteRole.body,
                    color = LiteColors.Muted,
                    modifier = Modifier.padding(top = LiteTokens.space.sm),
                )
            }
            // The handed-over line is drawn in the danger colour, and only when cash is true.
            if (cash) {
                val cashHandedOver = stringResource(R.string.checkout_cash_handed_over)
                LiteMono(
                    text = cashHandedOver,
                    role = LiteRole.body,
                    color = LiteColors.danger,
                    modifier = Modifier.padding(top = LiteTokens.space.md),
                )
            }
            // Only a null receipt number hides this line; an empty string still renders the
            // formatted resource.
            receiptNo?.let { no ->
                val receipt = stringResource(R.string.checkout_receipt_no, no)
                LiteMono(
                    text = receipt,
                    role = LiteRole.bodyStrong,
                    color = LiteColors.abyss,
                    modifier = Modifier.padding(top = LiteTokens.space.md),
                )
            }
            // As with the receipt, only null hides the order-called line.
            callNo?.let { no ->
                val order = stringResource(R.string.checkout_order_called, no)
                LiteMono(
                    text = order,
                    role = LiteRole.bodyStrong,
                    color = LiteColors.abyss,
                    modifier = Modifier.padding(top = LiteTokens.space.md),
                )
            }
            // Caller content sits between the payment details and the new-sale prompt.
            extra()
            // This text calls onDone directly and only once armed, while the tap-anywhere path
            // goes through currentOnDone.
            LiteMono(
                text = newSale,
                role = LiteRole.bodyStrong,
                color = LiteColors.abyss,
                modifier = Modifier
                    .padding(top = LiteTokens.space.lg)
                    .clickable(enabled = armed) { onDone() },
            )
            Spacer(Modifier.height(LiteTokens.space.lg))
            // actions come last, below the lg spacer, so they sit under the new-sale prompt.
            actions()
        }
    }
}

// Content of the sale-done screen: the tick, title, call number, receipt, totals and the action area.
@Composable
private fun LiteSaleDoneScaffold(
    newSale: Boolean,
    primaryButton: String,
    onPrimary: () -> Unit,
    touched: MutableState<Boolean>,
    done: MutableState<Boolean>,
    title: String,
    callNumber: String?,
    receiptNumber: String?,
    total: BigDecimal?,
    totalLabel: String?,
    showChange: Boolean,
    changeDue: BigDecimal,
    summary: @Composable ColumnScope.() -> Unit,
    footer: @Composable ColumnScope.() -> Unit,
) {
    // A full-screen box that sets touched on every press. In new-sale mode, once done is true, the
    // whole box becomes one button for onPrimary with no ripple, labelled primaryButton for
    // accessibility.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // The loop reads events without consuming them, so the clickable and the scrolling
                // content still receive the same presses. touched is only ever set true here,
                // never cleared.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Press) {
                            touched.value = true
                        }
                    }
                }
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = done.value && newSale,
                onClickLabel = primaryButton,
                role = Role.Button,
                onClick = onPrimary,
            )
            .automationId(if (newSale) "btnNewSale" else "saleDone"),
    ) {
        // The bottom padding keeps content clear of the bottom overlay: 80dp for the hint row,
        // 172dp for the footer and button column. Padding before verticalScroll shrinks the scroll
        // viewport; padding after it insets the scrolled content.
        Column(
            modifier = Modifier.fillMaxSize().padding(bottom = if (newSale) 80.dp else 172.dp)
                .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The tick is marked as a heading with title as its description, so accessibility
            // reads the title instead of the glyph.
            Text(
                "✓",
                color = LocalLitePalette.current.green,
                fontSize = 60.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading(); contentDescription = title },
            )
            Text(title, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(12.dp))

            // Large call number.
            callNumber?.takeIf { it.isNotBlank() }?.let { cn ->
                Text(
                    text = stringResource(R.string.lui_call_number, cn),
                    style = MaterialTheme.typography.displayMedium.copy(
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                    ),
                    modifier = Modifier.automationId("callNoBadge"),
                )
                Spacer(Modifier.height(10.dp))
            }
            receiptNumber?.let {
                Text(
                    stringResource(R.string.checkout_receipt, it),
                    style = MaterialTheme.typography.bodyMedium, color = LocalLitePalette.current.muted,
                )
            }

            // The tiles need both total and totalLabel. The change tile is included only when
            // showChange is true.
            if (total != null && totalLabel != null) {
                LiteDoneTiles(total, if (showChange) changeDue else null, totalLabel)
            }

            summary()

            // The standalone change shows only without a total, and only when positive. With a
            // total, change appears only through the tiles. A total with a null totalLabel shows
            // neither.
            if (total == null && changeDue > BigDecimal.ZERO) {
                Spacer(Modifier.height(26.dp))
                Text(
                    stringResource(R.string.checkout_change_due),
                    style = MaterialTheme.typography.bodyMedium, color = LocalLitePalette.current.muted,
                )
                Spacer(Modifier.height(2.dp))
                MoneyText(
                    changeDue,
                    style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Bold),
                )
            }
        }

        // New-sale mode shows the tap-anywhere hint; otherwise the footer and an explicit button
        // take the bottom.
        if (newSale) {
            // Tap-anywhere hint.
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.TouchApp, contentDescription = null,
                    tint = LocalLitePalette.current.muted, modifier = Modifier.size(22.dp),
                )
                Text(
                    stringResource(R.string.checkout_tap_anywhere),
                    style = MaterialTheme.typography.bodyLarge, color = LocalLitePalette.current.muted,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // Footer actions and the primary button.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                footer()
                // In the other mode the box's clickable is disabled, so this button is the only
                // way to reach onPrimary.
                Button(
                    onClick = onPrimary,
                    modifier = Modifier.fillMaxWidth().height(56.dp).automationId("btnNewSale"),
                ) { Text(primaryButton) }
            }
        }
    }
}

/**
 * Shows paid, change and method as equal-weight tiles in one row. When change is null, that tile
 * is left out, so paid and method each take half the width.
 */
@Composable
internal fun LiteDoneTiles(
    paid: java.math.BigDecimal,
    change: java.math.BigDecimal?,
    by: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        DoneTile(stringResource(R.string.lui_paid), Modifier.weight(1f)) {
            // Paid uses the mono style with primaryDark, tagged "donePaid" for automation.
            MoneyText(amount = paid, modifier = Modifier.automationId("donePaid"), color = LocalLitePalette.current.primaryDark, style = LiteType.mono)
        }
        // The change tile only appears when change is due
        if (change != null) {
            DoneTile(stringResource(R.string.lui_change), Modifier.weight(1f)) {
                // Change is drawn in the palette's green to set it apart from the paid amount.
                MoneyText(amount = change, modifier = Modifier.automationId("changeDue"), color = LocalLitePalette.current.green, style = LiteType.mono)
            }
        }
        DoneTile(stringResource(R.string.lui_by), Modifier.weight(1f)) {
            // maxLines 1 keeps a long method name from making this tile taller than the money
            // tiles.
            Text(
                text = by,
                modifier = Modifier.automationId("donePaidBy"),
                color = LocalLitePalette.current.primaryDark,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun DoneTile(label: String, modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // White tiles outlined in the palette's edge colour, sized by the weight modifier the caller
    // passes.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = Color.White,
        border = BorderStroke(1.dp, LocalLitePalette.current.edge),
    ) {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Kotlin's uppercase() does not depend on the locale, so labels capitalise the same on
            // every device.
            Text(label.uppercase(), color = LocalLitePalette.current.muted, style = MaterialTheme.typography.labelSmall)
            content()
        }
    }
}

