/*
 * Renders diagnostic text in Compose, either as plain text or as a structured message when a
 * presenter is supplied through LocalDiagnosticPresenter. DiagnosticText reads that local and, if
 * it holds nothing, passes the raw text and all styling straight to Text. Otherwise it calls the
 * presenter with the text, source and cause, and hands the result to DiagnosticMessageText. That
 * composable shows a semibold headline, plus a detail block when one exists.
 */
package com.garnevel.core.posui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

// Turns raw diagnostic text into a structured message; when absent, DiagnosticText shows the raw text.
val LocalDiagnosticPresenter = staticCompositionLocalOf<
    ((raw: String, source: DiagnosticSource?, cause: Throwable?) -> DiagnosticMessage)?
> { null }

@Composable
fun DiagnosticText(
    text: String,
    modifier: Modifier = Modifier,
    source: DiagnosticSource? = DiagnosticSource.General,
    color: Color = Color.Unspecified,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    cause: Throwable? = null
) {
    val presenter = LocalDiagnosticPresenter.current
    // Without a presenter, style, fontSize and fontWeight take effect; with one, only modifier and
    // color carry over and those three are ignored.
    if (presenter == null) {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            style = style
        )
        return
    }

    // The presenter runs each time this composable recomposes, with no caching, and source may
    // reach it as null because callers can override the General default.
    DiagnosticMessageText(
        message = presenter(text, source, cause),
        modifier = modifier,
        color = color
    )
}

@Composable
fun DiagnosticMessageText(
    message: DiagnosticMessage,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified
) {
    // The color argument tints only the headline; the detail always uses onSurfaceVariant, and the
    // two sit 4 dp apart.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = message.headline,
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
        // A null detail leaves just the headline, so no spacing gap is added below it.
        message.detail?.let { detail ->
            // Long details scroll within a capped height and stay selectable for copying.
            Box(
                modifier = Modifier
                    .heightIn(max = 160.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                SelectionContainer {
                    Text(
                        text = detail,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
