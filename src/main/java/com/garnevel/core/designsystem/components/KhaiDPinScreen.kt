/*
 * Draws a PIN unlock screen that holds no PIN state of its own: the caller passes in how many
 * digits are entered, whether the last try failed and how many tries remain, and gets key presses
 * back through onDigit, onBackspace and onClear. KhaiDPinScreen stacks the header, an optional
 * strip, a centred form block, an optional footer, the demo sign-in slot and a version line. The
 * form block shows KhaiDPinBoxes, then KhaiDPinStatus, then KhaiDKeypad. Each keypad key calls
 * back straight away, and the screen only changes once the caller recomposes it with new values.
 */
package com.garnevel.core.designsystem.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.R
import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.core.designsystem.theme.KhaiDApp
import com.garnevel.core.designsystem.theme.KhaiDTheme
import com.garnevel.core.model.DemoRosterRow

/**
 * PIN entry screen: `logomark` header, 6 PIN boxes, status line, 3x4 keypad.
 */
@Composable
fun KhaiDPinScreen(
    appMark: Painter,
    appName: String,
    headerSubtitle: String,
    title: String,
    pinLength: Int,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isError: Boolean = false,
    triesLeft: Int? = null,
    version: String? = null,
    headerAction: (@Composable () -> Unit)? = null,
    topStrip: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    statusMessage: String? = null,
    demoRoster: (suspend () -> List<DemoRosterRow>)? = null,
    demoRosterNote: String? = null,
) {
    // The card block sits in the middle of the free space between the header and the footer.
    val versionLabel = version ?: rememberAppVersionDetail()
    // Children run from top to bottom in this order, and only the middle block is weighted. The
    // header, strip, footer, demo slot and version line keep their natural heights, and the form
    // takes whatever height is left.
    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header is drawn before topStrip, so any strip the caller supplies appears just under
        // the logomark row and above the centred form.
        KhaiDPinHeader(appMark, appName, headerSubtitle, headerAction)
        topStrip?.invoke()

        // Title + subtitle + boxes + status + keypad as ONE block, centred in the column so the
        // form sits with equal empty space above and below. No weighted spacers: the centring comes
        // for free from `Arrangement.Center`.
        val boxes = pinLength.coerceIn(0, 6)
        // Because this column is the only weighted child, it is measured after its siblings and
        // gets exactly the leftover height. That leftover space is what its Center arrangement
        // splits evenly above and below the form.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                Modifier.padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title is supplied by the caller, but the prompt under it always comes from a
                // fixed string resource.
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 32.sp,
                )
                Text(
                    stringResource(R.string.khaid_enter_staff_pin),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
            }
            // The three 18.dp spacers put equal gaps between the prompt, the boxes, the status
            // line and the keypad.
            Spacer(Modifier.height(18.dp))
            // Passes the clamped count, so a pinLength of 9 fills all six boxes and a negative
            // value fills none.
            KhaiDPinBoxes(boxes, isError)
            Spacer(Modifier.height(18.dp))
            // Gets isError, triesLeft and statusMessage unchanged, and that function decides which
            // of its three layouts to show.
            KhaiDPinStatus(isError, triesLeft, statusMessage)
            Spacer(Modifier.height(18.dp))
            // The same enabled flag reaches every key, so setting it to false blocks all digits as
            // well as Clear and Back.
            KhaiDKeypad(onDigit, onBackspace, onClear, enabled, Modifier.fillMaxWidth().padding(horizontal = 24.dp))
        }

        // The footer sits below the weighted block, so a taller footer makes the centred form area
        // smaller.
        footer?.invoke()

        // The demo sign-in buttons sit at the foot of the form, above the version line.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        ) {
            // The slot gets the same onDigit and onClear callbacks as the keypad, so any input it
            // produces goes through the caller's usual PIN path.
            DemoSignInSlot(demoRoster, onDigit, onClear, note = demoRosterNote)
        }

        // Shows the caller's version string if one was given, and otherwise the value from
        // rememberAppVersionDetail. Both are drawn in small monospace text.
        Text(
            versionLabel,
            Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 14.dp),
            color = MaterialTheme.colorScheme.outline,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
    }
}

/** Header row: `logomark` + app name + subtitle, optional action at the end. */
@Composable
private fun KhaiDPinHeader(
    appMark: Painter,
    appName: String,
    subtitle: String,
    action: (@Composable () -> Unit)?,
) {
    // The end padding is 8.dp while the start padding is 20.dp, so the optional action sits closer
    // to the edge than the logomark does.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 14.dp, end = 8.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            appMark,
            contentDescription = null,
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)),
        )
        // The weight makes the text column fill the space between the logo and the action, and the
        // action stays pinned at the end. Both lines are cut to one line with an ellipsis rather
        // than wrapping.
        Column(Modifier.weight(1f)) {
            Text(
                appName,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // When action is null the row holds only the logo and the text.
        action?.invoke()
    }
}

/** Six fixed-width PIN boxes; an error switches every box to the error colour. */
@Composable
private fun KhaiDPinBoxes(
    filled: Int,
    isError: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Always draws six boxes whatever the filled value is. The first `filled` indices count as
        // filled, and `filled` is 0 to 6 when called from KhaiDPinScreen.
        repeat(6) { index ->
            val isFilled = index < filled
            // Error wins over filled. With filled = 2 and no error, boxes 0 and 1 get a primary
            // border and boxes 2 to 5 get outlineVariant; with an error, all six get the error
            // colour.
            val border =
                when {
                    isError -> MaterialTheme.colorScheme.error
                    isFilled -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.outlineVariant
                }
            // The border is 2.dp for a filled box or any box in error, and 1.dp only for an empty
            // box when there is no error.
            val width = if (isFilled && !isError) 2.dp else if (isError) 2.dp else 1.dp
            val fill =
                if (isFilled && !isError) {
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                } else {
                    MaterialTheme.colorScheme.surface
                }
            // Clip comes before background, so the fill follows the 12.dp rounded corners, and the
            // border is drawn on the same shape.
            Box(
                contentAlignment = Alignment.Center,
                modifier =
                    Modifier
                        .size(width = 42.dp, height = 54.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(fill)
                        .border(width, border, RoundedCornerShape(12.dp)),
            ) {
                // The centre dot needs the same condition as the tinted fill, so in an error state
                // no box shows which positions were filled.
                if (isFilled && !isError) {
                    Box(
                        Modifier
                            .size(10.dp)
                            .background(MaterialTheme.colorScheme.primary, CircleShape),
                    )
                }
            }
        }
    }
}

/**
 * Picks one of three layouts, in order: a caller message, the not-recognised row, or the ready
 * prompt. Each one carries the "pinStatus" test tag, so tests find exactly one status node
 * whichever branch runs.
 */
@Composable
private fun KhaiDPinStatus(
    isError: Boolean,
    triesLeft: Int?,
    message: String?,
) {
    // `message` overrides the default prompts entirely.
    if (message != null) {
        Text(
            message,
            Modifier.padding(horizontal = 24.dp).testTag("pinStatus"),
            color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The early return stops the default prompts from being drawn under a custom message.
        return
    }
    if (isError) {
        Row(Modifier.testTag("pinStatus"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                stringResource(R.string.khaid_pin_not_recognised),
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // With a null triesLeft, the error row shows only the not-recognised text and no pill.
            if (triesLeft != null) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier =
                        Modifier
                            .height(26.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .background(MaterialTheme.colorScheme.errorContainer)
                            .padding(horizontal = 10.dp),
                ) {
                    // triesLeft is used twice: once as the quantity that chooses the plural form
                    // and once as the format argument. For example, 2 picks the form for that
                    // count and puts the number 2 into it.
                    Text(
                        pluralStringResource(R.plurals.khaid_tries_left, triesLeft, triesLeft),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
    } else {
        Text(
            stringResource(R.string.khaid_ready_for_pin),
            Modifier.testTag("pinStatus"),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 3×4 keypad: `1 2 3 / 4 5 6 / 7 8 9 / Clear 0 Back`. */
@Composable
private fun KhaiDKeypad(
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // Each of the three digit rows gives its keys equal weight, so the keys share the row
        // width evenly, with 12.dp gaps between them.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9")).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                row.forEach { digit -> KhaiDDigitKey(digit, enabled, Modifier.weight(1f), { onDigit(digit) }) }
            }
        }
        // In the last row, Clear and Back use the same 64.dp height and weight as the 0 key so the
        // columns line up. They have no background fill, while digit keys do.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                contentAlignment = Alignment.Center,
                modifier =
                    Modifier
                        .weight(1f)
                        .height(64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(enabled = enabled, onClick = onClear)
                        .testTag("pin-clear"),
            ) {
                Text(
                    stringResource(R.string.khaid_clear),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Zero goes through the same digit key as the other digits, so it passes "0" to
            // onDigit and is tagged "pin-0".
            KhaiDDigitKey("0", enabled, Modifier.weight(1f), { onDigit("0") })
            Box(
                contentAlignment = Alignment.Center,
                modifier =
                    Modifier
                        .weight(1f)
                        .height(64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(enabled = enabled, onClick = onBackspace)
                        .testTag("pin-back"),
            ) {
                // Back shows only an icon, so its contentDescription is the only label it has.
                Icon(
                    imageVector = KhaiDIcons.backspace,
                    contentDescription = stringResource(R.string.khaid_backspace),
                    modifier = Modifier.size(26.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Clip comes before background and clickable, so both the fill and the press ripple keep to the
 * 14.dp corners. The test tag adds the digit to its prefix, for example "pin-7".
 */
@Composable
private fun KhaiDDigitKey(
    digit: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier =
            modifier
                .height(64.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.secondaryContainer)
                .clickable(enabled = enabled, onClick = onClick)
                .testTag("pin-$digit"),
    ) {
        Text(digit, color = MaterialTheme.colorScheme.onSecondaryContainer, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The preview shows the error state. Because isError is true, all six boxes get the error border
 * even though pinLength is 2, and none shows a dot. The status line shows the not-recognised text
 * with a pill for 2 tries. version is left null, so the label comes from rememberAppVersionDetail.
 */
@Preview
@Composable
private fun KhaiDPinScreenPreview() {
    KhaiDTheme(app = KhaiDApp.Count) {
        KhaiDPinScreen(
            appMark = painterResource(R.drawable.khaid_logomark),
            appName = "Demo Till",
            headerSubtitle = "Example Stores - Till 1",
            title = "Unlock Till 1",
            pinLength = 2,
            isError = true,
            triesLeft = 2,
            onDigit = {},
            onBackspace = {},
            onClear = {},
        )
    }
}
