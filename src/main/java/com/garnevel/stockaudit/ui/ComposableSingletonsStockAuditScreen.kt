/*
 * Holds fixed composable lambdas for the audit UI: dialog titles, bodies and button labels, icons,
 * and short notes for list items. Each lambda is a property of one singleton object, so it is
 * built once and every reader shares the same instance. The receiver type decides where a lambda
 * fits: plain ones suit title, text or icon slots, RowScope ones suit row-scoped slots such as
 * button content, and LazyItemScope ones suit lazy list items. Every text is read from string
 * resources during composition, so it follows the current locale.
 */
package com.garnevel.stockaudit.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.stockaudit.R

/**
 * Because these lambdas live in one shared object, editing one here changes it everywhere it is
 * read.
 */
object `ComposableSingletons$StockAuditScreenKt` {

    /**
     * The content description comes from a string resource so screen readers announce the icon.
     * The onSurfaceVariant tint matches the close icon below.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = KhaiDIcons.sliders,
            contentDescription = stringResource(R.string.audit_settings),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val discardTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.audit_discard_title))
    }

    internal val discardMessage: @Composable () -> Unit = {
        Text(text = stringResource(R.string.audit_discard_message))
    }

    /**
     * The RowScope receiver only lets this lambda fill a row-scoped slot. The Text inside uses no
     * RowScope member.
     */
    internal val discardConfirmText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.audit_discard_confirm))
    }

    internal val discardCancelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.audit_discard_cancel))
    }

    internal val exitTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.audit_exit_title))
    }

    internal val exitBody: @Composable () -> Unit = {
        Text(text = stringResource(R.string.audit_exit_body))
    }

    internal val exitConfirmText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.audit_exit_confirm))
    }

    internal val exitCancelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.audit_exit_cancel))
    }

    internal val idleTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.audit_idle_title))
    }

    internal val idleContinueText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.audit_idle_continue))
    }

    internal val idleLockText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.audit_idle_lock))
    }

    /**
     * A 19sp line height on 13sp text gives spacing of about 1.46 times the font size.
     */
    internal val rankingHintItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.audit_ranking_hint),
            modifier = Modifier.padding(horizontal = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }

    /**
     * Unlike the ranking hint, this note fills the full item width even when its text is short.
     * Its 17sp line height on 12sp text is about 1.42 times the font size.
     */
    internal val truncatedItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.audit_truncated),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.audit_close),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The bold weight sets this cancel label apart from the other button labels, which keep the
     * default weight.
     */
    internal val keypadCancelText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.audit_keypad_cancel),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * A 21sp line height on 14sp text gives exactly 1.5 spacing. Its font is the largest of the
     * three list notes.
     */
    internal val reviewNoteItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.audit_review_note),
            modifier = Modifier.padding(horizontal = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
    }

    /**
     * The Box adds no size or padding. It only centers the icon when the surrounding slot gives
     * more room than the icon needs.
     */
    internal val backIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center
        ) {
            // The auto-mirrored arrow flips in right-to-left layouts, so it points backward in
            // either direction. The onSurface tint is stronger than the onSurfaceVariant used by
            // the other icons.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = stringResource(R.string.audit_back),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }

    /**
     * The onErrorContainer color is meant to be read against an error-container background drawn
     * around this label. The 7dp by 2dp padding and maxLines = 1 keep it a compact one-line badge.
     */
    internal val discontinuedLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.audit_discontinued),
            modifier = Modifier.padding(
                horizontal = 7.dp,
                vertical = 2.dp,
            ),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
