package com.garnevel.core.i18n

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Row of the supported languages ([AppLanguage]). Each chip is labelled with
 * the language's native name. Observes [controller] and reports the selection
 * via [controller.set]. Splits the width evenly; labels shrink to fit on a
 * single line.
 */
@Composable
fun LanguagePicker(
    controller: LanguageController,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED.
    val current by controller.language.collectAsStateWithLifecycle()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips appear in AppLanguage declaration order, so adding or reordering entries changes
        // the row.
        for (language in AppLanguage.entries) {
            // Clicking the already selected chip still calls controller.set with the same
            // language.
            LanguageChip(language, selected = language == current) { controller.set(language) }
        }
    }
}

/**
 * The RowScope receiver supplies weight, so this chip only works inside a Row.
 */
@Composable
private fun RowScope.LanguageChip(
    language: AppLanguage,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // BasicText does not read LocalContentColor, so the label copies it into its style; without
    // that the text would ignore the chip's selected and unselected colours. The "lang-" test tag
    // follows the language's tag.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            // Single line, centred; the font size steps down from the
            // current text style's size to fit the chip's width.
            val baseStyle = LocalTextStyle.current
            BasicText(
                text = language.nativeName,
                style = baseStyle.copy(
                    color = LocalContentColor.current,
                    textAlign = TextAlign.Center,
                ),
                modifier = Modifier.fillMaxWidth(),
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 10.sp,
                    maxFontSize = baseStyle.fontSize,
                    stepSize = 0.5.sp,
                ),
            )
        },
        // Equal weight so the row is even regardless of label length.
        modifier = Modifier
            .weight(1f)
            .testTag("lang-${language.tag}"),
        colors = FilterChipDefaults.filterChipColors(),
    )
}
