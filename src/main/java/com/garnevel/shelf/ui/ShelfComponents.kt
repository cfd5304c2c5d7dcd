/*
 * Draws the shared building blocks of the shelf screens: tone-coloured banners and chips, the card
 * every row sits on, monospaced code text, section headings, the two action buttons and a dashed
 * outline. Tone.colors() turns a Tone into a background and content colour pair, and Banner and
 * ShelfChip both unpack that pair. ShelfCard chooses between a solid hairline border and
 * dashedBorder from its pending flag. Both buttons add an automation id to their modifier chain
 * only when one is passed.
 */
package com.garnevel.shelf.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garnevel.core.stockops.automationId

/**
 * True when the system's animator duration scale is 0; read once by [com.garnevel.shelf.MainActivity]
 * and provided to the whole shelf UI. Defaults to motion on.
 */
val LocalReducedMotion = staticCompositionLocalOf { false }

/** Background and content colour of a [Tone]. */
private fun Tone.colors(): Pair<Color, Color> = when (this) {
    // The when has one branch per Tone and no else, so a new Tone member does not compile until it
    // gets a colour pair here.
    Tone.Teal -> ShelfColors.TealContainer to ShelfColors.OnTealContainer
    Tone.Warn -> ShelfColors.WarnBg to ShelfColors.OnWarn
    Tone.Err -> ShelfColors.ErrBg to ShelfColors.OnErr
    Tone.Ok -> ShelfColors.OkBg to ShelfColors.OnOk
    Tone.Info -> ShelfColors.InfoBg to ShelfColors.OnInfo
    Tone.Pending -> ShelfColors.PendBg to ShelfColors.OnPend
    // Neutral reuses the screen ground colour with muted text, so a neutral chip reads as a quiet
    // label rather than as a status colour.
    Tone.Neutral -> ShelfColors.Ground to ShelfColors.Muted
}

/** A full-width notice in a [Tone]: an optional icon and bold [title] over the [message]. */
@Composable
fun Banner(
    message: String,
    tone: Tone,
    modifier: Modifier = Modifier,
    title: String? = null,
    icon: ImageVector? = null,
) {
    // The pair unpacks as first = background, second = content, so swapping the order in colors()
    // would invert every banner and chip at once.
    val (background, content) = tone.colors()
    // Background comes before padding in the chain, so the colour fills the whole rounded box and
    // the 12dp padding sits inside it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(background, RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no content description and takes the same tint as the text, so it follows
        // the tone.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = content, modifier = Modifier.size(20.dp))
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Without a title only the message is laid out, and the 2dp spacing applies only
            // between children that are present.
            if (title != null) Text(title, color = content, fontWeight = FontWeight.ExtraBold)
            Text(message, color = content, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The white card every list row sits on; a [pending] card has a dashed edge (not yet sent). */
@Composable
fun ShelfCard(
    modifier: Modifier = Modifier,
    pending: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape serves the background and the solid border so their corners line up;
    // dashedBorder gets its radius separately, and 16dp matches this shape.
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ShelfColors.Card, shape)
            .then(
                if (pending) Modifier.dashedBorder(ShelfColors.OnPend, 16.dp)
                else Modifier.border(1.dp, ShelfColors.Hairline, shape),
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A small rounded label in a [Tone]. */
@Composable
fun ShelfChip(text: String, tone: Tone, modifier: Modifier = Modifier) {
    // Uses the same Tone pairs as Banner, so a chip and a banner in one tone share colours.
    val (background, content) = tone.colors()
    Text(
        text,
        modifier = modifier
            .background(background, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = content,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
    )
}

/** Location and product codes, in a monospaced face so similar codes read apart. */
@Composable
fun CodeText(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = ShelfColors.Muted,
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** A small upper-case heading over a group of rows. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(),
        modifier = modifier,
        color = ShelfColors.Muted,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.ExtraBold,
    )
}

/** The screen's main button: full width, teal, at least 56dp tall. */
@Composable
fun PrimaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    automationId: String? = null,
) {
    // heightIn sets only a minimum, so a long label can make the button taller than 56dp but never
    // shorter.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(if (automationId != null) Modifier.automationId(automationId) else Modifier),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = ShelfColors.Teal),
    ) { Text(text, fontWeight = FontWeight.ExtraBold) }
}

/** A quieter outlined button beside or under a [PrimaryAction]. */
@Composable
fun SecondaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    automationId: String? = null,
) {
    // The minimum height is 48dp, lower than PrimaryAction's 56dp, so the main action stays the
    // largest target.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(if (automationId != null) Modifier.automationId(automationId) else Modifier),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
    ) { Text(text, color = ShelfColors.Deep, fontWeight = FontWeight.Bold) }
}

/** A dashed rounded outline of [color], drawn behind the content. */
fun Modifier.dashedBorder(color: Color, radius: Dp, width: Dp = 2.dp): Modifier = drawBehind {
    // Dp is converted to pixels inside the draw scope, where the screen density is known.
    val stroke = width.toPx()
    // The intervals are raw pixels, not dp: a 12px dash then an 8px gap, repeated along the
    // rounded outline of the full draw size.
    drawRoundRect(
        color = color,
        cornerRadius = CornerRadius(radius.toPx()),
        style = Stroke(width = stroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f))),
    )
}
