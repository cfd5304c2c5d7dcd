/*
 * Draws the menu-scan sign-up screens: small looping canvas tiles, a free-credit chip, the scan
 * step and the no-credit step. ScanStep and NoCreditStep read one SignUpUiState snapshot and send
 * every action back, either to SignUpViewModel (back, addScanned, removeScanned, setTopUpAmount,
 * topUp, continueWithDishes) or to callbacks from the caller. The only state they keep themselves
 * is the rememberHint toggles, one per hint. Each screen picks a currency by falling back through
 * the credit fields, skipping blank values. Interactive parts carry tag(...) names that give them
 * fixed handles.
 */
package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.litesignup.DraftItem
import com.garnevel.core.litesignup.R
import com.garnevel.core.litesignup.SignUpRules
import com.garnevel.core.litesignup.SignUpStep
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.litesignup.SignUpViewModel
import com.garnevel.core.litesignup.rememberThumbnail
import com.garnevel.core.signupkit.ui.ButtonKind
import com.garnevel.core.signupkit.ui.SignUpType
import com.garnevel.core.signupkit.ui.Text
import com.garnevel.core.signupkit.ui.tag
import java.math.BigDecimal
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Camera tile drawn in a 64 by 56 coordinate space on a 2600 ms loop, where phase drives the flash
 * burst and the pulsing dot.
 */
@Composable
fun ScanTileArt() =
    Art(64.dp, 56.dp, 64f, 56f, periodMs = 2600) { phase ->
        // Camera body, lens and flash.
        drawRoundRect(
            Color(0xFF0E7C8F), Offset(6f, 14f), Size(52f, 36f),
            CornerRadius(8f),
        )
        drawRoundRect(
            Color(0xFF0A5563), Offset(22f, 8f), Size(20f, 10f),
            CornerRadius(3f),
        )
        drawCircle(Color(0xFFD5F0F3), radius = 12f, center = Offset(32f, 32f))
        drawCircle(Color(0xFF0A5563), radius = 7f, center = Offset(32f, 32f))
        drawCircle(Color.White, radius = 2f, center = Offset(29f, 29f))
        drawRoundRect(
            Color(0xFFF2A93B), Offset(46f, 18f), Size(7f, 4f),
            CornerRadius(2f),
        )      // flash
        // A short flash burst near the end of each loop.
        val sweep = if (phase in 0.80f..0.92f) 1f - abs(phase - 0.86f) / 0.06f else 0f
        // Skips drawing the burst circle entirely while it would be fully transparent.
        if (sweep > 0f) {
            drawCircle(
                Color.White.copy(alpha = sweep * 0.7f), radius = 30f,
                center = Offset(32f, 28f),
            )
        }
        // sin ranges from -1 to 1, so the alpha swings between 0.4 and 1.0. At phase 0.25 it is
        // 1.0, and at 0.75 it is 0.4.
        val dot = sin(phase * 2f * PI).toFloat() * 0.3f + 0.7f
        drawCircle(Color(0xFFF2A93B).copy(alpha = dot), radius = 3.5f, center = Offset(54f, 8f))
    }

/**
 * Barcode tile on a 1800 ms loop.
 */
@Composable
fun BarcodeTileArt() =
    Art(64.dp, 56.dp, 64f, 56f, periodMs = 1800) { phase ->
        // Barcode label with a red scan line passing over it.
        drawRoundRect(
            Color(0xFFDCE7FB), Offset(4f, 4f), Size(56f, 48f),
            CornerRadius(10f),
        )
        // Each pair is the bar's x and its width. Every bar starts at y 14 and is 28 tall, so the
        // bars span y 14 to 42.
        val bars = listOf(
            12f to 3f,
            17f to 2f,
            21f to 4f,
            27f to 2f,
            31f to 3f,
            36f to 2f,
            40f to 4f,
            46f to 2f,
            50f to 3f
        )
        bars.forEach { (x, w) ->
            drawRect(Color(0xFF141A24), Offset(x, 14f), Size(w, 28f))
        }
        // The scan line sweeps down and back up.
        val tri = if (phase < 0.5f) phase * 2f else (1f - phase) * 2f
        // The line's top runs from y 12 to y 42. With its 3 height it just clears the bars at both
        // ends and stays inside the label, which ends at y 52.
        val ly = tri * 30f + 12f
        drawRoundRect(
            Color(0xFFE8684A), Offset(6f, ly), Size(52f, 3f),
            CornerRadius(1.5f),
        )
    }

/**
 * Keyboard tile on a fast 1200 ms loop.
 */
@Composable
fun TypeTileArt() =
    Art(64.dp, 56.dp, 64f, 56f, periodMs = 1200) { phase ->
        // Keyboard with one key pressed in the second half of the loop.
        drawRoundRect(
            Color(0xFF7B4FC9), Offset(4f, 12f), Size(56f, 34f),
            CornerRadius(8f),
        )
        val key = Color(0xFFECE4FA)
        val cols = 5
        val cell = 10f
        // Two rows of five keys at x 10, 20, 30, 40, 50 and y 18 and 27. The last column is 5 wide
        // instead of 7, so the row ends at 55, inside the board's right edge at 60.
        repeat(2) { r ->
            repeat(cols) { c ->
                val x = c * cell + 10f
                val y = r * 9f + 18f
                // Only the middle key of the second row (x 30, y 27) lights up, and only once
                // phase is past 0.5. It is drawn at 35% alpha so it reads as pressed.
                val lit = (r == 1 && c == 2 && phase > 0.5f)
                val col = if (lit) key.copy(alpha = 0.35f) else key
                drawRoundRect(
                    col, Offset(x, y), Size(if (c == cols - 1) 5f else 7f, 6f),
                    CornerRadius(1.5f),
                )
            }
        }
        // The space bar sits at y 36, below the second row, which spans y 27 to 33.
        drawRoundRect(key, Offset(16f, 36f), Size(32f, 6f), CornerRadius(1.5f))
    }

/** Free-credit chip plus the scan price, with an inline hint. */
@Composable
fun CreditChip(currency: String, left: BigDecimal, scanPrice: BigDecimal?) {
    val p = LocalSignUpPalette.current
    // The toggle is local to each chip. HintToggle flips it and HintText shows or hides the text
    // below.
    var hint by rememberHint()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 999.dp corner radius is larger than the chip, so both ends are fully round at
            // any height.
            Row(
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(p.okBg)
                    .padding(horizontal = 10.dp, vertical = 5.dp)
                    .tag("signupCreditChip"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Small coin badge with the currency symbol.
                Box(
                    Modifier
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFF2A93B)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Keeps at most two characters of the symbol so it fits the 16.dp badge at
                    // 7.sp.
                    Text(
                        currencySymbol(currency).take(2),
                        color = Color.White,
                        fontSize = 7.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Text(
                    " " + stringResource(R.string.lsu_free_credit_left, money(currency, left)),
                    color = p.okInk,
                    style = SignUpType.small.copy(fontSize = 12.sp, fontWeight = FontWeight.ExtraBold),
                )
            }
            // The price shows only when it is present and strictly positive; zero, negative and
            // null all fall to the spacer. Both branches take weight(1f), so the hint toggle
            // always sits at the row's end.
            if (scanPrice != null && scanPrice.signum() > 0) {
                Text(
                    stringResource(R.string.lsu_this_scan, money(currency, scanPrice)),
                    modifier = Modifier.weight(1f).tag("signupScanPrice"),
                    color = p.ink2, style = SignUpType.small.copy(fontWeight = FontWeight.Bold),
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            HintToggle(
                hint,
                { hint = !hint },
                "signupCreditHint"
            )
        }
        // A currency of THB, in any letter case, selects the _th hint. Every other currency,
        // including MYR, selects the _my hint.
        HintText(
            hint,
            stringResource(
                if (currency.equals("THB", ignoreCase = true)) {
                    R.string.lsu_credit_hint_th
                } else {
                    R.string.lsu_credit_hint_my
                }
            )
        )
    }
}

/**
 * Scan screen with three slots. The photo band shows the captured photo or a placeholder. The
 * footer holds the add and retake buttons. The body holds the title, credit, progress, error and
 * scanned items.
 */
@Composable
fun ScanStep(
    vm: SignUpViewModel,
    s: SignUpUiState,
    photoPath: String?,
    errorText: String?,
    errorAction: Pair<String, () -> Unit>?,
    onAnotherPhoto: () -> Unit,
) {
    val p = LocalSignUpPalette.current
    val fnb = vm.kind.isFnb
    // Uses the credit's currency unless it is null or blank, then falls back to s.currency. The
    // result can be null, which ScannedRow accepts.
    val currency = s.credit?.currency?.ifBlank { null } ?: s.currency
    StepScreen(
        onBack = {
            vm.back()
        },
        hero = {
            BoxWithConstraints(
                Modifier.fillMaxWidth()
                    .background(Color(0xFF1B1F27))
            ) {
                // The band keeps a 390:300 ratio, capped at 300dp. For example, 360dp wide gives
                // about 277dp, and 390dp or wider gives 300dp.
                val h = (maxWidth * 300f / 390f).coerceAtMost(300.dp)
                // The thumbnail arrives as delegated state. Copying it into frame lets the null
                // check below smart-cast, which a delegated property cannot do.
                val thumb by rememberThumbnail(photoPath, 900)
                val frame = thumb
                Box(Modifier.fillMaxWidth().height(h), contentAlignment = Alignment.Center) {
                    if (frame != null) {
                        Image(
                            frame,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxWidth().height(h)
                        )
                    } else {
                        // While there is no frame, because the path is null or the thumbnail is
                        // not yet loaded, a placeholder is drawn at 86% of the width and 80% of
                        // the band height.
                        MenuBoardArt(width = this@BoxWithConstraints.maxWidth * 0.86f, height = h * 0.80f)
                    }
                }
            }
        },
        footer = {
            val count = s.scan.size
            if (count > 0) {
                // The add button appears only when something was scanned. Its label is pluralised
                // by the count and says dishes for F&B kinds, items otherwise.
                val addLabel = pluralText(
                    if (fnb) R.plurals.lsu_add_dishes else R.plurals.lsu_add_items,
                    count
                )
                // Disabled while a read is running. The take-another button below is Primary when
                // nothing is scanned yet and Quiet once this add button exists, and it shows busy
                // during the read.
                SignUpButton(
                    addLabel,
                    { vm.addScanned() },
                    Modifier.tag("signupAddScanned"),
                    enabled = !s.reading,
                )
            }
            SignUpButton(
                stringResource(R.string.lsu_take_another),
                onAnotherPhoto,
                Modifier.tag("signupAnotherPhoto"),
                if (count > 0) ButtonKind.Quiet else ButtonKind.Primary,
                busy = s.reading,
            )
        },
    ) {
        // Separate hint toggle for the title row, independent of the one inside CreditChip.
        var hint by rememberHint()
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reading takes precedence, so the title says reading until s.reading clears. After
            // that it picks the F&B or retail wording.
            Text(
                stringResource(
                    when {
                        s.reading -> R.string.lsu_scan_reading
                        fnb -> R.string.lsu_scan_done_fnb
                        else -> R.string.lsu_scan_done_retail
                    }
                ),
                modifier = Modifier.weight(1f).tag("signupScanTitle"),
                color = p.ink,
                style = SignUpType.title.copy(fontSize = 21.sp),
            )
            HintToggle(
                hint,
                { hint = !hint },
                "signupScanHint"
            )
        }
        HintText(hint, stringResource(R.string.lsu_scan_hint))
        // The chip shows only when credit is present. It uses the credit's own currency if
        // non-blank, else the screen currency, else "MYR".
        s.credit?.let { c ->
            CreditChip(c.currency.ifBlank { currency ?: "MYR" }, c.left, s.scanPrice)
        }
        // Indeterminate progress bar, shown only while s.reading is true.
        if (s.reading) {
            LinearProgressIndicator(
                color = p.primary,
                trackColor = p.track,
                modifier = Modifier.fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
            )
        }
        // The banner carries the optional action pair passed in by the caller.
        errorText?.let {
            ErrorBanner(it, action = errorAction)
        }
        // The empty-state line needs all three conditions, so it never shows alongside the
        // progress bar or an error banner.
        if (s.scan.isEmpty() && !s.reading && errorText == null) {
            Small(stringResource(R.string.lsu_scan_nothing_yet))
        }
        // One row per scanned item. Remove passes the item's key to vm.removeScanned, so the list
        // shrinks on the next state.
        s.scan.forEach { d ->
            ScannedRow(d, currency) { vm.removeScanned(d.key) }
        }
    }
}

/** No free credit left: offers a top-up, typing the rest, or carrying on with what was scanned. */
@Composable
fun NoCreditStep(
    vm: SignUpViewModel,
    s: SignUpUiState,
    errorText: String?,
    onScanAgain: () -> Unit,
    onTypeRest: () -> Unit,
) {
    val p = LocalSignUpPalette.current
    val fnb = vm.kind.isFnb
    // Falls back from the offer's currency to the credit's currency to s.currency. A blank value
    // at any level counts as missing.
    val currency = s.creditOffer?.currency?.ifBlank { null }
        ?: s.credit?.currency?.ifBlank { null } ?: s.currency
    val offers = vm.topUpChoices(s)
    // A stored amount is kept only if it matches an offer by compareTo, which ignores BigDecimal
    // scale, so 10 and 10.00 match. Otherwise the first offer is used. With no offers, picked is
    // null and no top-up button is drawn.
    val picked = s.topUpAmount?.takeIf { opt -> offers.any { it.compareTo(opt) == 0 } }
        ?: offers.firstOrNull()
    // The count of selected draft items drives the continue option's label below.
    val scannedSoFar = s.selectedDraft.size
    // The progress bar reuses the Menu step's progress for this kind, not a value of its own.
    val step = SignUpStep.Menu.progressOf(vm.kind)
    StepScreen(
        onBack = {
            vm.back()
        },
        progress = step,
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The coin shows the credit left, or zero when there is no credit.
            CoinArt(money(currency, s.credit?.left ?: BigDecimal.ZERO))
        }
        Title(stringResource(R.string.lsu_nocredit_title))
        // Summary line filled with the number of scans done and dishes scanned.
        Small(
            stringResource(
                R.string.lsu_nocredit_line,
                s.scansDone,
                s.scannedDishes,
            ),
            color = p.ink2,
        )
        var hint by rememberHint()
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Caption(
                stringResource(R.string.lsu_add_credit_caption),
                Modifier.weight(1f)
            )
            HintToggle(
                hint,
                { hint = !hint },
                "signupTopUpHint"
            )
        }
        HintText(hint, stringResource(R.string.lsu_topup_hint))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One equal-width tile per offer. Tapping a tile only records the amount, and the
            // top-up button below performs it. toPlainString keeps tags free of exponent notation,
            // so 1E+1 tags as "10".
            offers.forEach { amt ->
                val on = picked != null && amt.compareTo(picked) == 0
                Column(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (on) p.selectedTile else Color.White)
                        .border(2.dp, if (on) p.primary else p.line, RoundedCornerShape(16.dp))
                        .clickable { vm.setTopUpAmount(amt) }
                        .padding(horizontal = 4.dp, vertical = 12.dp)
                        .tag("signupTopUp${amt.toPlainString()}"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Amounts with cents, such as .50, keep them.
                    Text(
                        // Drop a trailing ".00" from the amount.
                        money(currency, amt).removeSuffix(".00"),
                        color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                    // The line about how many scans the amount buys is left out when scansFor
                    // returns null.
                    SignUpRules.scansFor(amt, s.scanPrice)?.let { n ->
                        Text(
                            stringResource(R.string.lsu_about_scans, n),
                            color = p.ink2,
                            style = SignUpType.small.copy(fontSize = 11.sp)
                        )
                    }
                }
            }
        }
        picked?.let { amt ->
            SignUpButton(
                stringResource(
                    R.string.lsu_topup_and_scan,
                    money(currency, amt).removeSuffix(".00"),
                ),
                {
                    // The amount is set again before topUp because picked may have come from the
                    // firstOrNull fallback rather than from state, and topUp must see that choice.
                    vm.setTopUpAmount(amt)
                    vm.topUp()
                },
                Modifier.tag("signupTopUp"),
                busy = s.busy && s.busyFor == SignUpStep.NoCredit && !s.toppedUp,
            )
        }
        // After a top-up, a note and a scan-again button appear. The busy spinner now shows here,
        // since the top-up button stops showing busy once toppedUp is true.
        if (s.toppedUp) {
            Small(stringResource(R.string.lsu_topup_opened), color = p.primaryDark)
            SignUpButton(
                stringResource(R.string.lsu_paid_scan_again),
                onScanAgain,
                Modifier.tag("signupPaidScanAgain"),
                ButtonKind.Outline,
                busy = s.busy && s.busyFor == SignUpStep.NoCredit,
            )
        }
        // This banner has no action, unlike the one on the scan step.
        errorText?.let {
            ErrorBanner(it)
        }
        // The options below go on without buying credit.
        Caption(stringResource(R.string.lsu_carry_on_free))
        OptionRow(
            stringResource(R.string.lsu_type_rest),
            stringResource(R.string.lsu_type_rest_sub),
            Modifier.tag("signupTypeRest"),
            onClick = onTypeRest,
            art = { TypeTileArt() },
        )
        // With items already selected, the label counts them in dishes or items. With none, it
        // offers the keypad instead. Either way the click calls continueWithDishes.
        OptionRow(
            if (scannedSoFar > 0) {
                pluralText(
                    if (fnb) R.plurals.lsu_continue_with_dishes else R.plurals.lsu_continue_with_items,
                    scannedSoFar,
                )
            } else {
                stringResource(R.string.lsu_skip_keypad)
            },
            stringResource(R.string.lsu_continue_sub),
            Modifier.tag("signupContinueWith"),
            { vm.continueWithDishes() },
        ) {
            // The trailing lambda is the art slot: a check mark in a tinted circle.
            Box(
                Modifier.size(40.dp)
                    .clip(CircleShape)
                    .background(p.okBg), contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Check, contentDescription = null,
                    tint = p.okInk, modifier = Modifier.size(24.dp)
                )
            }
        }
    }
}

/**
 * Card-style row where the whole surface is the click target. The art sits on the left, and the
 * title and subtitle take the remaining width.
 */
@Composable
private fun OptionRow(
    title: String,
    sub: String,
    modifier: Modifier,
    onClick: () -> Unit,
    art: @Composable () -> Unit,
) {
    val p = LocalSignUpPalette.current
    Row(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE3E8EA), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        art()
        Column(Modifier.weight(1f)) {
            Text(title, color = p.ink, style = SignUpType.body.copy(fontSize = 16.sp))
            Small(sub)
        }
    }
}

/**
 * Animated receipt and bobbing coin on a 2400 ms loop, with the label text laid over the coin.
 */
@Composable
private fun CoinArt(label: String) {
    Box(contentAlignment = Alignment.Center) {
        Art(170.dp, 130.dp, 170f, 130f, periodMs = 2400) { phase ->
            drawOval(Color(0xFFDDE2EA), Offset(25f, 110f), Size(120f, 16f))
            drawRoundRect(
                Color(0xFFFFF8EA), Offset(40f, 18f), Size(70f, 92f),
                CornerRadius(8f),
            )
            // Four receipt lines at y 38, 52, 66 and 80, alternating between 46 and 38 wide.
            for (i in 0 until 4) {
                drawRoundRect(
                    Color(0xFFC9B48A), Offset(52f, i * 14f + 38f),
                    Size(if (i % 2 == 0) 46f else 38f, 4f), CornerRadius(2f),
                )
            }
            // The coin bobs up and down.
            val roll = sin(phase * 2f * PI).toFloat() * 4f
            // The coin is drawn bottom oval, then body, then top oval. The rectangle from y 38 to
            // 62 joins the centres of the top oval (30 to 46) and the bottom oval (54 to 70), so
            // the shape reads as a cylinder.
            drawOval(Color(0xFFF2A93B), Offset(102f, roll + 54f), Size(52f, 16f))
            drawRect(Color(0xFFF2A93B), Offset(102f, roll + 38f), Size(52f, 24f))
            drawOval(Color(0xFFFFD36B), Offset(102f, roll + 30f), Size(52f, 16f))
        }
        // The Box centres the padded text, so start 86.dp moves it about 43dp right and bottom
        // 46.dp moves it about 23dp up.
        Text(
            label, modifier = Modifier.padding(start = 86.dp, bottom = 46.dp),
            color = Color(0xFF7A4B00),
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * One scanned item with its name, a pill, its price and a remove button.
 */
@Composable
private fun ScannedRow(item: DraftItem, currency: String?, onRemove: () -> Unit) {
    val p = LocalSignUpPalette.current
    // The check flag switches the row to the amber background, border, check-price pill and amber
    // price colour all together.
    val check = item.check
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (check) Color(0xFFFFF8EA) else Color.White)
            .then(
                if (check) {
                    Modifier.border(1.dp, Color(0xFFF6D9A2), RoundedCornerShape(14.dp))
                } else {
                    Modifier
                }
            )
            .padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp)
            .tag("signupScanned_${item.name}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            item.name, modifier = Modifier.weight(1f), color = p.ink,
            style = SignUpType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        )
        // Flagged rows show the check-price pill in place of the category.
        if (check) {
            Pill(
                stringResource(R.string.lsu_check_price),
                p.amberLight,
                p.amberDark
            )
        } else {
            Pill(item.category, Color(0xFFF1F3F6), p.ink2)
        }
        // A missing price shows as the currency symbol followed by " ?".
        Text(
            item.price?.let { money(currency, it) } ?: "${currencySymbol(currency)} ?",
            color = if (check) p.amberDark else p.ink,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            fontSize = 14.sp,
        )
        // The clip and click come before the padding, so the tap and ripple cover the full 32dp
        // circle while the icon draws in the inner 20dp.
        Icon(
            Icons.Filled.Close, contentDescription = stringResource(R.string.lsu_remove),
            tint = p.muted,
            modifier = Modifier.size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onRemove)
                .padding(6.dp),
        )
    }
}
