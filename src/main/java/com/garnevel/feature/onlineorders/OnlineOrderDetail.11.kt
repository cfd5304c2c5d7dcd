package com.garnevel.feature.onlineorders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.posui.DiagnosticText
import com.garnevel.core.posui.automationId

@Composable
fun SectionLabel(text: String) {
    // Kotlin's uppercase() ignores the device locale, so headings are cased the same under every
    // system language.
    Text(
        text.uppercase(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.9.sp,
    )
}

@Composable
fun Banner(text: String, tone: Tone, tag: String, onDismiss: (() -> Unit)? = null) {
    // Passing a null failure means this banner always uses the plain bold Text branch.
    Banner(text, tone, tag, null, onDismiss)
}

@Composable
fun Banner(text: String, tone: Tone, tag: String, failure: Throwable?, onDismiss: (() -> Unit)? = null) {
    // Without onDismiss the Surface is disabled, so taps on a non-dismissible banner do nothing.
    val dismissible = onDismiss != null
    Surface(
        onClick = { onDismiss?.invoke() },
        enabled = dismissible,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = container(tone),
        contentColor = content(tone),
    ) {
        if (failure != null) {
            // Shows the text together with details of the failure
            DiagnosticText(
                text,
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp).automationId(tag),
                color = content(tone),
                failure = failure,
            )
        } else {
            Text(
                text,
                fontWeight = FontWeight.Bold, fontSize = 14.sp, lineHeight = 19.sp,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp).automationId(tag),
            )
        }
    }
}

@Composable
fun PrimaryButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String,
    height: Dp = 60.dp,
) {
    val scheme = MaterialTheme.colorScheme
    // A disabled button changes its container to surfaceVariant instead of fading primary.
    // heightIn lets a two-line label grow past the minimum height.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = if (enabled) scheme.primary else scheme.surfaceVariant,
        contentColor = if (enabled) scheme.onPrimary else scheme.onSurfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = height)
            .automationId(tag),
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(horizontal = 18.dp)) {
            // Labels longer than two lines are cut off, so keep them short enough for the
            // narrowest button.
            Text(
                label,
                fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}

@Composable
fun SecondaryButton(label: String, onClick: () -> Unit, tag: String, enabled: Boolean = true) {
    val scheme = MaterialTheme.colorScheme
    // Only the content colour shows the disabled state. The container stays surface and the
    // outline is unchanged.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = scheme.surface,
        contentColor = if (enabled) scheme.onSurface else scheme.onSurfaceVariant,
        border = BorderStroke(1.dp, scheme.outline.copy(alpha = 0.7f)),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .automationId(tag),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(label, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}
