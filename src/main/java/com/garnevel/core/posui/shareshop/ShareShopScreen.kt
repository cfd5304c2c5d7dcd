/*
 * Shows a shop's public link as a QR card with send, save, print and copy actions, or one
 * explanation card when no link can be shown. ShareShopScreen supplies the back handling, title
 * bar and scrolling column, and ShareShopContent places its children straight into that column.
 * ShareShopContent owns a per-source cache, the latest fetch result, a retry counter and an
 * activation flag. Each change to the source or counter restarts one fetch coroutine.
 * ShareShopRules turns the fetch result and cached value into a ShareShopView, and each view case
 * picks a layout: ShareShopLinkBody, a spinner, or an Explain card.
 */
package com.garnevel.core.posui.shareshop

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import com.garnevel.core.provisioning.ShareShopRules
import com.garnevel.core.provisioning.ShareShopView
import com.garnevel.core.provisioning.ShopStorefrontClient
import com.garnevel.core.provisioning.StorefrontFetch
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Static local whose default ShareShopStyle() applies when nothing is provided; providing a new
 * value recomposes everything below the provider, not only the readers.
 */
val LocalShareShopStyle: ProvidableCompositionLocal<ShareShopStyle> = staticCompositionLocalOf { ShareShopStyle() }

/**
 * Fixed colours that ignore the style, used for text and the amber app-orders strip.
 */
private val Ink = Color(0xFF141A24)
private val Muted = Color(0xFF525D6E)
private val StripFill = Color(0xFFFFF1D6)
private val StripLine = Color(0xFFF2C46D)
private val StripInk = Color(0xFF5C3D00)
private val StripAction = Color(0xFF8A5A00)

/**
 * Reads the current style, so it can only be used inside composition; the ReadOnlyComposable
 * getters let callers use it like a plain colour.
 */
private val Blue: Color
    @Composable
    @ReadOnlyComposable
    get() = LocalShareShopStyle.current.primary

private val BlueInk: Color
    @Composable
    @ReadOnlyComposable
    get() = LocalShareShopStyle.current.primaryDark

private val Line: Color
    @Composable
    @ReadOnlyComposable
    get() = LocalShareShopStyle.current.line

@SuppressLint("AutomationTag")
@Composable
fun ShareShopScreen(
    source: ShareShopSource?,
    onDone: () -> Unit,
    onTurnOnAppOrders: () -> Unit,
    printer: ShareShopStickerPrinter? = null,
) {
    // Routes system back to the same onDone used by the back icon and the Done button, so all
    // three exits behave alike.
    BackHandler(onBack = onDone)
    Surface(
        modifier = Modifier.fillMaxSize().automationId("shareShopScreen"),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onDone,
                    modifier = Modifier.automationId("shareShopBack"),
                    content = ComposableSingletonsShareShopScreenKt.backIcon,
                )
                Text(
                    text = stringResource(R.string.share_shop_title),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            // ShareShopContent emits several siblings with no wrapper, so this column's 16 dp
            // spacing and centring apply to each of them.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ShareShopContent(
                    source = source,
                    onDone = onDone,
                    onTurnOnAppOrders = onTurnOnAppOrders,
                    printer = printer,
                )
            }
        }
    }
}

/**
 * Emits its children straight into the caller's layout, so it expects a vertical parent such as
 * the column in ShareShopScreen; a null source always gives the not-set-up card.
 */
@SuppressLint("AutomationTag")
@Composable
fun ShareShopContent(
    source: ShareShopSource?,
    onDone: () -> Unit,
    onTurnOnAppOrders: () -> Unit,
    printer: ShareShopStickerPrinter? = null,
) {
    val context = LocalContext.current
    // A null source gives a null cache, and every cache use below is null-safe; the cache is
    // rebuilt when the source changes.
    val cache = remember(source) { source?.let { ShareShopCache(context, it) } }
    // Seeded once per source from whatever the cache loads, so a stored result reaches
    // ShareShopRules.view before the first fetch returns.
    val validCache = remember(source) { mutableStateOf(cache?.load()) }
    // Keyed on source, so a new source starts with no fetch result.
    val fetch = remember(source) { mutableStateOf<StorefrontFetch?>(null) }
    // Bumping this counter changes a LaunchedEffect key, which cancels the running fetch loop,
    // even mid-delay, and starts a new one.
    val attempt = remember { mutableIntStateOf(0) }
    // Keeps the fetch loop polling after app orders are requested; only activate sets it true, and
    // only the loop sets it false.
    val activating = remember { mutableStateOf(false) }

    LaunchedEffect(source, attempt.intValue) {
        // With no source there is nothing to fetch; phase is set to NotSetUp directly below.
        if (source == null) return@LaunchedEffect
        val client = ShopStorefrontClient()
        while (true) {
            val result =
                client.fetch(
                    baseUrl = source.baseUrl,
                    token = source.token,
                    storeId = source.storeId,
                )
            fetch.value = result
            // Only results that toCache accepts are saved and shown as cached; on null the earlier
            // cached value stays.
            ShareShopRules.toCache(result)?.let { fresh ->
                cache?.save(fresh)
                validCache.value = fresh
            }
            // True for any result that is not Ok, for a missing storefront or appOrders, and for
            // appOrders true. Only an Ok result reporting appOrders false keeps the flag, so a
            // failed fetch also stops polling.
            if ((result as? StorefrontFetch.Ok)?.storefront?.appOrders != false) {
                activating.value = false
            }
            // Re-check on a slow timer only while waiting for app orders to turn on.
            if (!activating.value) break
            delay(4_000)
            // Checked again after the wait, so a flag cleared during it ends the loop without one
            // more fetch.
            if (!activating.value) break
        }
    }

    // Worked out on every recomposition from the two state values, so each new fetch or cache
    // value redraws the matching layout.
    val phase =
        if (source == null) {
            ShareShopView.NotSetUp
        } else {
            ShareShopRules.view(fetch = fetch.value, cached = validCache.value)
        }
    // Remembered per callback, so the lambda given to the tiles and strip keeps one identity
    // across recompositions.
    val activate: () -> Unit =
        remember(onTurnOnAppOrders) {
            {
                // The flag is set before the counter is bumped, so the restarted loop sees it
                // after its first fetch and keeps polling. The host callback then runs.
                activating.value = true
                attempt.intValue += 1
                onTurnOnAppOrders()
            }
        }

    when (phase) {
        ShareShopView.Loading -> {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                CircularProgressIndicator(color = Blue)
                Text(text = stringResource(R.string.share_shop_loading), color = Muted)
            }
        }

        is ShareShopView.Link -> {
            ShareShopLinkBody(phase, printer, activate)
        }

        is ShareShopView.TurnOnAppOrders -> {
            Explain(
                icon = Icons.Filled.Storefront,
                title = stringResource(R.string.share_shop_off_title),
                body = stringResource(R.string.share_shop_off_body),
                action = stringResource(R.string.share_shop_turn_on_app_orders),
                actionTag = "shareShopTurnOnAppOrders",
                onAction = activate,
            )
        }

        is ShareShopView.NotReady -> {
            Explain(
                icon = Icons.Filled.QrCode2,
                title = stringResource(R.string.share_shop_nohost_title),
                body = stringResource(R.string.share_shop_nohost_body),
                action = stringResource(R.string.share_shop_retry),
                actionTag = "shareShopRetry",
                onAction = { attempt.intValue += 1 },
            )
        }

        ShareShopView.Offline -> {
            Explain(
                icon = Icons.Filled.CloudOff,
                title = stringResource(R.string.share_shop_failed_title),
                body = stringResource(R.string.share_shop_failed_body),
                action = stringResource(R.string.share_shop_retry),
                actionTag = "shareShopRetry",
                onAction = {
                    fetch.value = null
                    attempt.intValue += 1
                },
            )
        }

        ShareShopView.NotSetUp -> {
            // With a null action no button is drawn, so the empty tag and no-op handler are never
            // used.
            Explain(
                icon = Icons.Filled.Storefront,
                title = stringResource(R.string.share_shop_notsetup_title),
                body = stringResource(R.string.share_shop_notsetup_body),
                action = null,
                actionTag = "",
                onAction = {},
            )
        }
    }

    // Drawn below every phase, so the screen can always be left.
    OutlinedButton(
        onClick = onDone,
        modifier =
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .automationId("shareShopDone"),
    ) {
        Icon(Icons.Filled.Check, contentDescription = null, tint = BlueInk)
        Spacer(Modifier.width(8.dp))
        ComposableSingletonsShareShopScreenKt.doneText(this)
    }
}

/**
 * Receives activate as onTurnOn, so the app-orders strip starts the same polling as the
 * TurnOnAppOrders card.
 */
@SuppressLint("AutomationTag")
@Composable
fun ShareShopLinkBody(
    view: ShareShopView.Link,
    printer: ShareShopStickerPrinter?,
    onTurnOn: () -> Unit,
) {
    val context = LocalContext.current
    val style = LocalShareShopStyle.current
    val scope = rememberCoroutineScope()
    val scan = stringResource(R.string.share_shop_scan)
    // Used only as visible text; the QR, copy and chat text all use the full view.url.
    val display = ShareShopRules.displayUrl(view.url)
    // Holds the same name, caption and display link as the on-screen card, and is passed to the
    // send, save and print paths.
    val card = ShareShopCardText(shopName = view.shopName, caption = scan, link = display)

    // The 720 px bitmap is made once per URL, not on each recomposition, and is then drawn at 180
    // or 260 dp.
    val qr = remember(view.url) { ShareShopPicture.qr(view.url, size = 720) }
    // Guards the print tile and drives its busy spinner; printSticker receives it so it can clear
    // it when printing ends.
    val printing = remember { mutableStateOf(false) }

    // Resolved here because stringResource only works in composition, not inside the click lambdas
    // and coroutines that use these texts.
    val chooser = stringResource(R.string.share_shop_chooser)
    val chatText = stringResource(R.string.share_shop_chat_text, view.shopName, view.url)
    val fileSaved = stringResource(R.string.share_shop_saved)
    val pickBody = stringResource(R.string.share_shop_save_pick)
    val printDone = stringResource(R.string.share_shop_printed)
    val printFail = stringResource(R.string.share_shop_print_failed)
    val copiedToast = stringResource(R.string.share_shop_copied)
    val qrDesc = stringResource(R.string.share_shop_qr_label)

    // The picture a customer saves, shares, or prints.
    Box(
        modifier =
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .background(style.cardBackground, RoundedCornerShape(18.dp))
                .border(2.dp, Line, RoundedCornerShape(18.dp))
                .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = view.shopName,
                modifier = Modifier.automationId("shareShopName"),
                color = Ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = scan,
                color = Muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // FilterQuality.None scales without smoothing, so the QR squares keep hard edges at
            // either size.
            Image(
                bitmap = qr.asImageBitmap(),
                contentDescription = qrDesc,
                filterQuality = FilterQuality.None,
                modifier =
                    Modifier
                        .padding(top = 8.dp)
                        .size(if (style.liteButtons) 180.dp else 260.dp)
                        .border(2.dp, Line, RoundedCornerShape(10.dp))
                        .automationId("shareShopQr"),
            )
            Text(
                text = display,
                color = BlueInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }

    // Actions.
    FlowRow(
        modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        // Two tiles per row with lite buttons, three otherwise.
        maxItemsInEachRow = if (style.liteButtons) 2 else 3,
    ) {
        // Renders the card inside the click handler itself, not in a coroutine, each time the tile
        // is tapped.
        ActionTile(
            icon = Icons.AutoMirrored.Filled.Send,
            label = stringResource(R.string.share_shop_send),
            tag = "shareShopSend",
            modifier = Modifier.weight(1f),
            onClick = {
                // Render the share card at 1080 px and hand it to the system chooser.
                val png = ShareShopPicture.card(view.url, card, size = 1080)
                ShareShopPicture.share(context, chooser, chatText, png)
            },
        )
        ActionTile(
            icon = Icons.Filled.Download,
            label = stringResource(R.string.share_shop_save),
            tag = "shareShopSave",
            modifier = Modifier.weight(1f),
            onClick = {
                // The card is rendered fresh on each tap at 1080 px, the same size the send tile
                // uses; when the pictures cannot take it, the share sheet is offered instead.
                scope.launch { shareCard(context, fileSaved, pickBody, chooser, view, card) }
            },
        )
        // With no printer only two tiles are shown, which fill one row in either layout.
        if (printer != null) {
            ActionTile(
                icon = Icons.Filled.Print,
                label =
                    stringResource(
                        if (printing.value) R.string.share_shop_printing else R.string.share_shop_print,
                    ),
                tag = "shareShopPrint",
                modifier = Modifier.weight(1f),
                busy = printing.value,
                onClick = {
                    if (!printing.value) {
                        printing.value = true
                        // printSticker clears the flag before its toast, on success and failure.
                        scope.launch { printSticker(context, printDone, printFail, view, card, printer, printing) }
                    }
                },
            )
        }
    }

    // The link itself as a tap-to-copy row.
    Row(
        modifier =
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(Color.White, RoundedCornerShape(14.dp))
                .border(1.dp, Line, RoundedCornerShape(14.dp))
                .clickable {
                    // Copies the full URL, not the shortened display text.
                    copy(context, view.url)
                    toast(context, copiedToast)
                }
                .padding(horizontal = 14.dp)
                .automationId("shareShopCopy"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = display,
            color = BlueInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).automationId("shareShopLink"),
        )
        Text(
            text = stringResource(R.string.share_shop_copy),
            color = Blue,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }

    // The whole strip is clickable, not just the turn-on text.
    if (view.askAppOrders) {
        Row(
            modifier =
                Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .background(StripFill, RoundedCornerShape(16.dp))
                    .border(1.dp, StripLine, RoundedCornerShape(16.dp))
                    .clickable(onClick = onTurnOn)
                    .padding(horizontal = 14.dp, vertical = 12.dp)
                    .automationId("shareShopAppOrdersStrip"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.share_shop_strip),
                color = StripInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = stringResource(R.string.share_shop_turn_on),
                color = StripAction,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }

    // Set by ShareShopRules when the link shown comes from the cache.
    if (view.fromCache) {
        Text(
            text = stringResource(R.string.share_shop_cached),
            color = Muted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().automationId("shareShopCached"),
        )
    }
}

/**
 * An action tile: with lite buttons a pill holding icon and label side by side, otherwise an icon
 * above a centred label on a rounded card.
 */
@Composable
private fun ActionTile(
    icon: ImageVector,
    label: String,
    tag: String,
    modifier: Modifier,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    // Lite and regular styles share parameters but build separate layouts; the early return keeps
    // them apart.
    val style = LocalShareShopStyle.current
    if (style.liteButtons) {
        // The send tile is filled with the accent colour; the others stay white.
        val emailHand = tag == "shareShopSend"
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(28.dp),
            color = if (emailHand) Blue else Color.White,
            border = BorderStroke(2.dp, Blue),
            modifier = modifier.heightIn(min = 56.dp).automationId(tag),
        ) {
            val contentColor = if (emailHand) Color.White else BlueInk
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While busy, a spinner takes the icon's slot and the label stays visible.
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Blue)
                } else {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = contentColor,
                        modifier = Modifier.size(20.dp),
                    )
                }
                Text(
                    text = label,
                    color = contentColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Ends the lite branch so the regular card below is not also drawn.
        return
    }
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Line),
        modifier = modifier.heightIn(min = 88.dp).automationId(tag),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        ) {
            // As in the lite branch, busy swaps the icon for a spinner of about the same size.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    color = Blue,
                    strokeWidth = 2.5.dp,
                )
            } else {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = Blue,
                    modifier = Modifier.size(28.dp),
                )
            }
            Text(
                text = label,
                color = Ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
        }
    }
}

// The not-connected / not-set-up states: one big icon, a title, a line of plain-language
// explanation, and at most one button.
@SuppressLint("AutomationTag")
@Composable
private fun Explain(
    icon: ImageVector,
    title: String,
    body: String,
    action: String?,
    actionTag: String,
    onAction: () -> Unit,
) {
    // Only cardBackground is read from the style here; the other colours come through the shared
    // getters.
    val style = LocalShareShopStyle.current
    Column(
        modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(style.cardBackground, RoundedCornerShape(18.dp))
                    .border(2.dp, Line, RoundedCornerShape(18.dp))
                    .padding(vertical = 32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(112.dp)
                        .background(Color.White, RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = Blue,
                    modifier = Modifier.size(64.dp),
                )
            }
        }
        Text(
            text = title,
            modifier = Modifier.automationId("shareShopStateTitle"),
            color = Ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Text(text = body, color = Muted, fontSize = 15.sp, textAlign = TextAlign.Center)
        // Cards with no action show icon, title and body only.
        if (action != null) {
            Button(
                onClick = onAction,
                colors = ButtonDefaults.buttonColors(containerColor = Blue, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).automationId(actionTag),
            ) {
                Text(text = action, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }
        }
    }
}

internal fun toast(
    context: Context,
    text: String,
) {
    // Short-duration toast; must be called with a Context that can show a toast.
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

private fun copy(
    context: Context,
    url: String,
) {
    // Returns quietly if the service is not a ClipboardManager; the copied toast is still shown by
    // the caller.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("shop link", url))
}

/** A file-system-safe PNG name from the shop's name. */
fun fileName(shopName: String): String {
    // Example: "Café ñ & Co." lowercases, maps é, ñ, spaces, & and . to '-', giving
    // "caf------co-". That collapses to "caf-co-", trims to "caf-co", and becomes "caf-co-qr.png".
    // Any non-ASCII letter becomes a dash, and the 40-character cut comes after trimming.
    val slug =
        shopName
            .lowercase()
            .map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }
            .joinToString("")
            .replace(Regex("-+"), "-")
            .trim('-')
            .take(40)
    // A name with no ASCII letters or digits, such as "!!!", slugs to empty and falls back to
    // "shop-qr.png".
    return "${slug.ifEmpty { "shop" }}-qr.png"
}
