/*
 * Draws the merchant screening UI in Compose. The onboarding side is a shopfront photo card plus a
 * bottom sheet offering camera, gallery or skip. The home side is a review banner with an optional
 * reply form. All data arrives as parameters and every user action goes back out through
 * callbacks. ShopfrontPhotoRow owns the sheet's open flag and provides the palette through
 * LocalOnlineColors, which ShopfrontPhotoCard and ScreeningBanner read; both surfaces turn errors
 * into text with screeningProblemText.
 */
package com.garnevel.core.liteonline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The two screening surfaces: the onboarding shopfront gate and the home-screen
// review banner. Both reuse the lite-online primitives (OnlineCard, OnlineButton,
// OnlineError) and tokens.

@Composable
fun screeningProblemText(problem: ScreeningProblem): String = stringResource(
    when (problem) {
        // The when has no else branch, so it must cover every ScreeningProblem case, and a new
        // case needs its string added here before this compiles.
        ScreeningProblem.Photo -> R.string.ms_photo_error
        ScreeningProblem.Network -> R.string.ms_network_error
        ScreeningProblem.Session -> R.string.ms_session_error
        ScreeningProblem.Server -> R.string.ms_server_error
        ScreeningProblem.ReplyRequired -> R.string.ms_reply_required
        ScreeningProblem.ReplyTooLong -> R.string.ms_reply_long
        ScreeningProblem.ReplyUnavailable -> R.string.ms_reply_unavailable
    },
)

/// Onboarding gate: the new-shop photo. Camera first, gallery second.
@Composable
fun ShopfrontPhotoRow(
    hasPhoto: Boolean,
    busy: Boolean,
    problem: ScreeningProblem?,
    colors: LiteOnlineColors,
    onPhoto: (ByteArray) -> Unit,
    onUnreadable: () -> Unit,
    /// Optional: offers a remove action once a photo is saved. Null hides it.
    onRemove: (() -> Unit)? = null,
) {
    // Saveable, so an open sheet stays open after recreation. It is set by the card's choose
    // button and cleared by every sheet action.
    var choosing by rememberSaveable { mutableStateOf(false) }
    // The picker reports through onPhoto with the chosen bytes, or through onUnreadable; this row
    // adds nothing to either path.
    val picker = rememberScreeningPhotoPicker(onPhoto, onUnreadable)
    // Provide the palette to the card and the choice sheet.
    CompositionLocalProvider(LocalOnlineColors provides colors) {
        // The card does not open the sheet itself; it only calls back, and this lambda flips the
        // local flag.
        ShopfrontPhotoCard(hasPhoto, busy, problem, { choosing = true }, onRemove)
        if (choosing) {
            // Each choice clears the flag before launching the picker, so the sheet is already
            // gone when the camera or gallery returns.
            ScreeningPhotoChoices(
                onCamera = { choosing = false; picker.camera() },
                onGallery = { choosing = false; picker.gallery() },
                onSkip = { choosing = false },
            )
        }
    }
}

@Composable
fun ShopfrontPhotoCard(
    hasPhoto: Boolean,
    busy: Boolean,
    problem: ScreeningProblem?,
    onChoose: () -> Unit,
    onRemove: (() -> Unit)? = null,
) {
    // Reads the palette from the composition local, so a caller that uses the card without
    // ShopfrontPhotoRow must provide LocalOnlineColors itself.
    val colors = LocalOnlineColors.current
    OnlineCard(Modifier.tag("screeningShopfront")) {
        Icon(Icons.Outlined.Storefront, null, tint = colors.primary)
        Text(stringResource(R.string.ms_shopfront_title), style = OnlineType.rowTitle, color = colors.ink)
        Text(stringResource(R.string.ms_shopfront_hint), style = OnlineType.rowSub, color = colors.ink2)
        // The saved line and the saving line below can both show at once, for example while a
        // retake uploads over an existing photo.
        if (hasPhoto) Text(stringResource(R.string.ms_photo_saved), style = OnlineType.rowSub, color = colors.okInk)
        // Visible status while the upload is in flight.
        if (busy) Text(stringResource(R.string.ms_saving), style = OnlineType.rowSub, color = colors.ink2)
        // Shown under the status lines and above the button whenever the caller passes a problem,
        // whatever the busy flag is.
        problem?.let { OnlineError(message = screeningProblemText(it)) }
        // The same button adds the first photo or retakes it; only the label changes with
        // hasPhoto.
        OnlineButton(
            stringResource(if (hasPhoto) R.string.ms_retake else R.string.ms_add_photo),
            onClick = onChoose, modifier = Modifier.tag("screeningShopfrontChoose"),
            kind = OnlineButtonKind.Line,
        )
        // Remove needs both a saved photo and a callback, so a caller that passes null never shows
        // it.
        if (hasPhoto && onRemove != null) {
            OnlineButton(stringResource(R.string.ms_remove_photo), onClick = onRemove, kind = OnlineButtonKind.Quiet)
        }
    }
}

/// Camera, gallery or skip; dismissing the sheet counts as skip.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreeningPhotoChoices(onCamera: () -> Unit, onGallery: () -> Unit, onSkip: () -> Unit) {
    // Dismissing the sheet by swipe or outside tap goes to onSkip, so it behaves like Skip. The
    // white container is fixed and ignores the palette.
    ModalBottomSheet(onDismissRequest = onSkip, containerColor = Color.White) {
        // Scrolling keeps all three buttons reachable on short screens, and navigationBarsPadding
        // keeps the last one above the system bar.
        Column(
            Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // These texts pass no color, so they use the sheet's default content color, not the
            // palette's ink.
            Text(stringResource(R.string.ms_shopfront_title), style = OnlineType.rowTitle)
            Text(stringResource(R.string.ms_shopfront_hint), style = OnlineType.rowSub)
            OnlineButton(stringResource(R.string.ms_camera), onClick = onCamera)
            OnlineButton(stringResource(R.string.ms_gallery), onClick = onGallery, kind = OnlineButtonKind.Line)
            OnlineButton(stringResource(R.string.ms_skip), onClick = onSkip, kind = OnlineButtonKind.Quiet)
        }
    }
}

/// Home-screen review banner. Renders nothing unless the screening is visible.
@Composable
fun ScreeningBanner(
    screening: MerchantScreening,
    s: ScreeningUiState,
    onReply: (String) -> Unit,
    onPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    onSend: () -> Unit,
) {
    // Returns before reading the palette, so a hidden screening emits nothing at all.
    if (!screening.visible) return
    val colors = LocalOnlineColors.current
    // The warning background marks the whole banner. Its padding is 14dp horizontal and 16dp
    // vertical.
    OnlineCard(Modifier.tag("screeningBanner"), background = colors.warnBg, padding = PaddingValues(14.dp, 16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Outlined.Info, null, tint = colors.warnInk, modifier = Modifier.size(20.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Known message codes pick their own string. Any other code falls back on state:
                // "Hold" shows delivery paused, and anything else, including a null state, shows
                // items review.
                Text(
                    stringResource(when (screening.messageCode) {
                        "MoreInformation" -> R.string.ms_more_information
                        "DeliveryOff" -> R.string.ms_delivery_off
                        "ItemsNotAllowed" -> R.string.ms_items_not_allowed
                        "DeliveryPaused" -> R.string.ms_delivery_paused
                        else -> if (screening.state == "Hold") R.string.ms_delivery_paused else R.string.ms_items_review
                    }),
                    style = OnlineType.rowTitle, color = colors.warnInk,
                )
                // The case line appears only when caseNo is non-null, and the value is formatted
                // into ms_case.
                screening.caseNo?.let {
                    Text(stringResource(R.string.ms_case, it), style = OnlineType.rowSub.copy(fontWeight = FontWeight.Normal), color = colors.muted)
                }
            }
        }
        // The staff note needs the MoreInformation code and a non-blank note. The 30dp start inset
        // equals the 20dp icon plus the 10dp spacing, so the note lines up with the title column.
        if (screening.messageCode == "MoreInformation") {
            screening.note?.takeIf { it.isNotBlank() }?.let { note ->
                Row(Modifier.padding(start = 30.dp).fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The row's IntrinsicSize.Min height lets this 3dp bar fill to the height of
                    // the note column beside it.
                    Box(Modifier.width(3.dp).fillMaxHeight().background(colors.warnInk.copy(alpha = 0.35f)))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(stringResource(R.string.ms_staff_message), style = OnlineType.rowSub, color = colors.warnInk)
                        Text(note, style = OnlineType.rowTitle.copy(fontWeight = FontWeight.Normal), color = colors.ink)
                    }
                }
            }
        }
        // Uses the same 30dp inset as the note, so each listed item sits under the title text and
        // not under the icon.
        if (screening.items.isNotEmpty()) {
            Column(Modifier.padding(start = 30.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                screening.items.forEach { item ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The 8dp top padding moves the 4dp dot down beside the item name's first
                        // line, because the row aligns to the top.
                        Box(Modifier.padding(top = 8.dp).size(4.dp).background(colors.warnInk, CircleShape))
                        Text(item.name, style = OnlineType.rowTitle.copy(fontWeight = FontWeight.Medium), color = colors.ink)
                    }
                }
            }
        }
        // The whole reply form depends on canReply; the reply state in s is ignored when it is
        // false.
        if (screening.canReply) {
            Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.ms_reply_title), style = OnlineType.rowTitle, color = colors.ink)
                // Controlled field: the text shown is s.reply, and edits reach the screen only if
                // the caller updates s from onReply.
                OutlinedTextField(
                    s.reply, onReply,
                    Modifier.fillMaxWidth().tag("screeningReply"),
                    label = { Text(stringResource(R.string.ms_reply_hint)) },
                    minLines = 3,
                    isError = s.reply.length > 1000,
                    supportingText = { Text(stringResource(R.string.ms_reply_count, s.reply.length)) },
                )
                // The photo button's label says whether a reply photo is attached; it calls
                // onPhoto in both cases.
                OnlineButton(stringResource(if (s.replyPhoto != null) R.string.ms_photo_attached else R.string.ms_add_photo), onClick = onPhoto, kind = OnlineButtonKind.Line)
                if (s.replyPhoto != null) OnlineButton(stringResource(R.string.ms_remove_photo), onClick = onRemovePhoto, kind = OnlineButtonKind.Quiet)
                // The sent, sending and error lines each follow their own field, so more than one
                // can show at the same time.
                if (s.replySent) Text(stringResource(R.string.ms_reply_sent), style = OnlineType.rowSub, color = colors.okInk)
                if (s.replyBusy) Text(stringResource(R.string.ms_sending), style = OnlineType.rowSub, color = colors.ink2)
                s.replyProblem?.let { OnlineError(message = screeningProblemText(it)) }
                // Send has no enabled state here, so it calls onSend even while replyBusy is true
                // or the reply is too long.
                OnlineButton(stringResource(R.string.ms_send_reply), onClick = onSend, modifier = Modifier.tag("screeningReplySend"))
            }
        }
    }
}
