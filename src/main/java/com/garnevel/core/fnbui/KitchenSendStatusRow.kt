/*
 * Renders a full-width rounded status row in one of two states, success or warning, chosen by the
 * `ok` flag. The row holds a circular icon badge, a bold title, a detail line and, only when an
 * action label is given, a bordered clickable button. `kitchenStatusColors` builds the default
 * palette from the current Material color scheme. Callers can pass their own `KitchenStatusColors`
 * instead, and `ok` alone picks every color pair and the icon.
 */
package com.garnevel.core.fnbui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.PriorityHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reads `MaterialTheme` at call time, so it must run inside composition. Success maps to the
 * secondary color roles and warning maps to the error roles.
 */
@Composable
fun kitchenStatusColors(): KitchenStatusColors {
    val colors = MaterialTheme.colorScheme
    return KitchenStatusColors(
        success = colors.secondary,
        successContainer = colors.secondaryContainer,
        onSuccessContainer = colors.onSecondaryContainer,
        warning = colors.error,
        warningContainer = colors.errorContainer,
        onWarningContainer = colors.onErrorContainer,
    )
}

@Composable
fun KitchenSendStatusRow(
    ok: Boolean,
    title: String,
    detail: String,
    action: String?,
    tag: String,
    onAction: () -> Unit,
    colors: KitchenStatusColors = kitchenStatusColors(),
) {
    // Both text lines share this color, and the detail line adds 0.85 alpha on top of it.
    val textColor = if (ok) colors.onSuccessContainer else colors.onWarningContainer
    // The 48dp minimum height keeps the row at touch-target height even with one short line. The
    // background is applied before the padding, so the fill also covers the padded area.
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .background(
            if (ok) colors.successContainer else colors.warningContainer,
            RoundedCornerShape(14.dp),
        )
        .padding(horizontal = 14.dp, vertical = 10.dp)
    // The title becomes the row's accessibility state description. `mergeDescendants = false`
    // leaves the children as separate semantics nodes. The row is tagged with `tag`, and the
    // button gets `tag` plus "Action".
    Row(
        modifier = rowModifier
            .semantics(mergeDescendants = false) { stateDescription = title }
            .fnbTestTag(tag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is a 28dp filled circle centered on an 18dp icon tinted with the surface
        // color.
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(
                    color = if (ok) colors.success else colors.warning,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description; the state is exposed through the row's state
            // description set from the title.
            Icon(
                imageVector = if (ok) Icons.Outlined.Check else Icons.Outlined.PriorityHigh,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.surface,
            )
        }
        // `weight(1f)` gives the text whatever width the badge and button leave, so long text is
        // ellipsized rather than pushing the button out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                text = title,
                color = textColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The detail line may wrap to two lines before it is ellipsized, while the title stays
            // on one line.
            Text(
                text = detail,
                color = textColor.copy(alpha = 0.85f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // The button appears only for a non-null label; with a null label, `onAction` is never
        // wired. The border uses the warning color even when `ok` is true. `clip` comes before the
        // background and click so both follow the rounded shape, and the padding comes after
        // `clickable`, so the whole 44dp box responds to taps.
        action?.let { label ->
            Box(
                modifier = Modifier
                    .height(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .border(1.dp, colors.warning, RoundedCornerShape(12.dp))
                    .clickable(role = Role.Button, onClick = onAction)
                    .padding(horizontal = 14.dp)
                    .fnbTestTag("${tag}Action"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = colors.onWarningContainer,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}
