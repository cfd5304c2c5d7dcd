/*
 * Draws the shared building blocks of the sign-up steps in Compose. StepScreen lays out a whole
 * step, and the smaller pieces go into its content and footer slots: text styles, a text field, a
 * segmented control, chips, pills, a card, an error banner, a PIN keypad and a card row. Most
 * pieces read their colors from LocalSignUpPalette during composition, so a palette provided
 * higher up restyles them; white surfaces and the literal border colors stay fixed. Interactive
 * pieces keep no state of their own: the caller passes the current value (selected, on, filled,
 * value), gets taps back through callbacks and must recompose with the new value. Test tags set
 * through tag() make the keys, the error banner and the segments addressable.
 */
package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.litesignup.R
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.signupkit.ui.SignUpType
import com.garnevel.core.signupkit.ui.SignUpTopBar
import com.garnevel.core.signupkit.ui.Text
import com.garnevel.core.signupkit.ui.tag

/**
 * A self-contained sign-up step: the palette background, safe-area padding,
 * an optional top bar (back button + progress ticks + title), a content
 * column, and a sticky footer.
 *
 * The top bar appears only when a back action (explicit [onBack] or the
 * flow's back action), [progress], or [title] is present.
 */
@Composable
fun StepScreen(
    onBack: (() -> Unit)?,
    progress: Pair<Int, Int>? = null,
    title: String? = null,
    trailing: @Composable RowScope.() -> Unit = `ComposableSingletons$ComponentsKt`.emptyRowContent,
    hero: (@Composable () -> Unit)? = null,
    scroll: Boolean = true,
    footer: @Composable ColumnScope.() -> Unit = `ComposableSingletons$ComponentsKt`.emptyColumnContent,
    content: @Composable ColumnScope.() -> Unit,
) {
    val pal = LocalSignUpPalette.current
    // Step screens pick up the flow back action; an explicit [onBack] still
    // wins. Without either there is no back button.
    val backAction = onBack ?: LocalFlowBack.current
    // Any one of the three inputs is enough to show the bar. A step with only a title gets a bar
    // with no back button, and a step with none of them gets no bar and no top padding from it.
    val showTopBar = backAction != null || progress != null || title != null

    // The background comes before imePadding, so the ground color also fills the inset area under
    // the keyboard while the footer is lifted above it.
    Column(Modifier.fillMaxSize().background(pal.ground).imePadding()) {
        // The hero is drawn first, above the top bar. When a hero is present, the bar drops its
        // status-bar padding because the bar is no longer at the top edge.
        hero?.invoke()
        if (showTopBar) {
            SignUpTopBar(
                Modifier
                    .fillMaxWidth()
                    .then(if (hero == null) Modifier.statusBarsPadding() else Modifier)
                    .padding(start = 18.dp, end = 18.dp, top = 14.dp, bottom = 8.dp),
                Alignment.CenterVertically,
                10.dp,
            ) {
                // The back circle has no weight, so it keeps its natural size at the start of the
                // row.
                if (backAction != null) BackCircle(backAction)
                if (progress != null) {
                    // Progress and title each take weight(1f). With both present they split the
                    // free width equally; with one present it takes all of it.
                    ProgressBar(done = progress.first, total = progress.second, modifier = Modifier.weight(1f))
                }
                if (title != null) {
                    Text(
                        text = title, modifier = Modifier.weight(1f),
                        color = pal.ink, style = SignUpType.body.copy(fontSize = 18.sp),
                    )
                }
                // With neither progress nor title, this weighted spacer takes up the free width.
                // That pushes trailing to the far end, next to a back button at the start.
                if (progress == null && title == null) {
                    Spacer(Modifier.weight(1f))
                }
                // Trailing is always last in the row, so its items sit at the end after any
                // weighted element.
                trailing()
            }
        }
        // Content scrolls vertically when [scroll] is set; pass false when the
        // step body scrolls on its own.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .then(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
        // The content column above takes weight(1f), so it uses all the height between the bar and
        // this footer, and the footer stays pinned at the bottom whatever the content's length.
        // navigationBarsPadding keeps the footer's buttons clear of the system navigation bar.
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .padding(start = 18.dp, end = 18.dp, top = 10.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { footer() }
    }
}

/**
 * Draws total equal-width ticks and fills the first done of them. For done=2 and total=5, ticks 0
 * and 1 use primary and ticks 2 to 4 use track. A total of zero or less draws nothing, and a done
 * at or above total fills every tick.
 */
@Composable
private fun ProgressBar(done: Int, total: Int, modifier: Modifier) {
    val pal = LocalSignUpPalette.current
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        repeat(total) { i ->
            Box(
                Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp))
                    .background(if (i < done) pal.primary else pal.track),
            )
        }
    }
}

@Composable
fun Title(text: String) {
    Text(
        text, color = LocalSignUpPalette.current.ink,
        style = SignUpType.title,
    )
}

/**
 * Caption upper-cases its text itself, so callers pass normal case. Kotlin's uppercase() uses the
 * root locale, so the result does not change with the device language.
 */
@Composable
fun Caption(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text.uppercase(), modifier = modifier,
        color = LocalSignUpPalette.current.ink2,
        style = SignUpType.caption,
    )
}

/**
 * The default color is read from the palette at each call, so callers that leave it out follow the
 * current palette's muted tone.
 */
@Composable
fun Small(text: String, modifier: Modifier = Modifier, color: Color = LocalSignUpPalette.current.muted) {
    Text(
        text, modifier = modifier, color = color,
        style = SignUpType.small,
    )
}

/** Bordered text field with an optional leading slot or static prefix. */
@Composable
fun SignUpField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboard: KeyboardType = KeyboardType.Text,
    leading: (@Composable () -> Unit)? = null,
    prefix: String? = null,
    singleLine: Boolean = true,
    isError: Boolean = false,
    textStyle: TextStyle = SignUpType.body.copy(fontSize = 16.sp),
) {
    val pal = LocalSignUpPalette.current
    // The modifier always gets fillMaxWidth appended, so the field spans its parent whatever the
    // caller passes. Focused and unfocused containers are both white, and focus shows only through
    // the border, cursor and label colors.
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        label = { Text(label) },
        leadingIcon = leading,
        prefix = prefix?.let {
            { Text(it, color = pal.ink2, style = textStyle) }
        },
        singleLine = singleLine, isError = isError,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = modifier.fillMaxWidth(),
        textStyle = textStyle,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = pal.primary, unfocusedBorderColor = pal.line,
            focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
            cursorColor = pal.primary, focusedLabelColor = pal.primaryDark,
        ),
    )
}

/**
 * Segmented control. Each option is an (id, label) pair; [tagPrefix]
 * namespaces the tags (`<tagPrefix><id>`).
 */
@Composable
fun <T> Segmented(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    tagPrefix: String,
    modifier: Modifier = Modifier,
) {
    val pal = LocalSignUpPalette.current
    // The 999.dp radius is larger than half of any realistic height, which rounds the track and
    // each segment into a full pill.
    Row(
        modifier
            .clip(RoundedCornerShape(999.dp))
            .background(pal.track).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The selection is matched with equals. If selected matches no option, no segment is
        // highlighted; equal ids in the list would all highlight together.
        options.forEach { (value, label) ->
            val sel = value == selected
            // Clipping comes before clickable, so the tap ripple stays inside the pill. The
            // semantics mark each segment as a radio button with its selected state for
            // accessibility services.
            Box(
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (sel) Color.White else Color.Transparent)
                    .clickable { onSelect(value) }
                    .heightIn(min = 36.dp)
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .semantics { this.selected = sel; role = Role.RadioButton }
                    .tag(tagPrefix + value),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label, color = if (sel) pal.ink else pal.ink2,
                    style = SignUpType.body.copy(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold),
                )
            }
        }
    }
}

/** Selectable pill chip; [red] switches the accent to the palette's red. */
@Composable
fun Chip(
    text: String,
    on: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    red: Boolean = false,
) {
    val pal = LocalSignUpPalette.current
    // One accent color c serves as both the fill and the border when the chip is on. When off, the
    // chip is white with the line-colored border, and the text switches from white to ink.
    val c = if (red) pal.khaiRed else pal.primary
    Box(
        modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (on) c else Color.White)
            .border(1.5.dp, if (on) c else pal.line, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .heightIn(min = 34.dp)
            .padding(horizontal = 12.dp, vertical = 7.dp)
            .semantics { selected = on },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text, color = if (on) Color.White else pal.ink,
            style = SignUpType.body.copy(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold),
        )
    }
}

/** Small status pill. */
@Composable
fun Pill(text: String, bg: Color, fg: Color, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 9.dp, vertical = 3.dp),
    ) {
        // maxLines = 1 keeps the pill one line tall, however long the text.
        Text(
            text,
            color = fg,
            style = SignUpType.small.copy(fontSize = 11.sp, fontWeight = FontWeight.ExtraBold),
            maxLines = 1,
        )
    }
}

/** Bordered white card surface. */
@Composable
fun SignUpCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The content lambda is handed straight to the Column, so the caller's children get the 8.dp
    // spacing and the inner padding. The border color here is fixed and does not follow the
    // palette.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE3E8EA), RoundedCornerShape(16.dp))
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * Error banner. [leading] replaces the default filled Material
 * `ErrorOutline` icon.
 */
@Composable
fun ErrorBanner(
    text: String,
    modifier: Modifier = Modifier,
    action: Pair<String, () -> Unit>? = null,
    leading: (@Composable () -> Unit)? = null,
) {
    val pal = LocalSignUpPalette.current
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(pal.errorBg)
            .padding(12.dp)
            .tag("signupError"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A caller-supplied leading replaces the default icon entirely. The default icon has no
        // content description because the message text next to it carries the meaning.
        if (leading != null) leading()
        else Icon(
            Icons.Filled.ErrorOutline, contentDescription = null,
            modifier = Modifier.size(22.dp), tint = pal.error,
        )
        // weight(1f) lets the message wrap in the middle while the icon and the action keep their
        // natural widths.
        Text(
            text, Modifier.weight(1f), color = pal.error,
            style = SignUpType.small.copy(fontSize = 13.sp),
        )
        // The action is a (label, callback) pair. The padding comes after clickable, so the extra
        // 6.dp around the label is part of the tap area.
        if (action != null) {
            Text(
                action.first,
                color = pal.primaryDark,
                style = SignUpType.small.copy(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold),
                modifier = Modifier
                    .clickable(onClick = action.second)
                    .padding(6.dp)
                    .tag("signupErrorAction"),
            )
        }
    }
}

/**
 * Custom numeric PIN entry — NO system keyboard. Shows [length] dots
 * (filled count = [filled]) over a 3×4 keypad (`1-9 / _ 0 ⌫`). [onDigit]
 * reports the tapped digit; [onBackspace] erases.
 *
 * Every key is tagged (`signupPinKeyN`, `signupPinDelete`, `signupPinDots`).
 */
@Composable
fun PinEntry(
    length: Int,
    filled: Int,
    onDigit: (Char) -> Unit,
    onBackspace: () -> Unit,
) {
    // The keypad keeps no PIN itself: filled only drives the dots, and each tap is sent to the
    // caller. Taps are reported even when every dot is filled, so any length limit is the caller's
    // to enforce.
    val pal = LocalSignUpPalette.current
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            Modifier.tag("signupPinDots"),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Dot i is filled when i < filled. With length=6 and filled=4, dots 0 to 3 are solid
            // and dots 4 and 5 show only the outline.
            repeat(length) { i ->
                Box(
                    Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(if (i < filled) pal.primary else Color.Transparent)
                        .border(2.dp, pal.primary, CircleShape),
                )
            }
        }
        // The blank and '<' entries mark the empty cell and the delete key. chunked(3) turns these
        // twelve entries into four rows of three: 1-3, 4-6, 7-9 and blank-0-delete.
        val keys = listOf('1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '0', '<')
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            keys.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { k ->
                        val m = Modifier.weight(1f).height(48.dp)
                        // The blank cell is a Spacer with the same weighted modifier, which keeps
                        // 0 in the middle column. Digit keys are tagged by their character, for
                        // example signupPinKey7, and send that character to onDigit.
                        when (k) {
                            ' ' -> Spacer(m)
                            '<' -> KeyBox(m.tag("signupPinDelete"), onBackspace) {
                                Icon(
                                    Icons.Filled.Backspace, stringResource(R.string.lsu_delete),
                                    modifier = Modifier.size(22.dp), tint = pal.ink,
                                )
                            }
                            else -> KeyBox(m.tag("signupPinKey$k"), { onDigit(k) }) {
                                Text(
                                    k.toString(), color = pal.ink,
                                    style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The clip comes before clickable, so the press ripple follows the rounded key shape. The border
 * color is a fixed literal rather than a palette value.
 */
@Composable
private fun KeyBox(modifier: Modifier, onClick: () -> Unit, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier
            .clip(shape)
            .background(Color.White)
            .border(1.dp, Color(0xFFEADCD9), shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Row with optional leading art, a title with optional subtitle, and a trailing slot. */
@Composable
fun CardRow(
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
    art: (@Composable () -> Unit)? = null,
    trailing: @Composable () -> Unit = `ComposableSingletons$ComponentsKt`.emptyContent,
) {
    // The rows have a minimum height of 52.dp, so rows with and without a subtitle line up in a
    // list.
    val pal = LocalSignUpPalette.current
    Row(
        modifier.fillMaxWidth().heightIn(min = 52.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        art?.invoke()
        // The weighted text column takes all the width between art and trailing. This keeps
        // trailing at the end and lets long titles wrap instead of pushing it out.
        Column(Modifier.weight(1f)) {
            Text(title, color = pal.ink, style = SignUpType.body)
            // A null subtitle leaves out the second line, so the title centers vertically on its
            // own.
            if (subtitle != null) Small(subtitle)
        }
        trailing()
    }
}
