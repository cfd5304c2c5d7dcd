/*
 * Holds the fixed slot content used by the session setup screen: icons, field labels,
 * placeholders, dialog button texts and a back-date hint. Each piece is created once as a property
 * of one object, so every use shares the same lambda instance. No lambda reads parameters or
 * outside state. Text is looked up through stringResource each time a lambda is composed.
 */
package com.garnevel.count.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.components.AppVersionBadge
import com.garnevel.count.R
import com.garnevel.count.ui.automationId

// Capture-free composable lambdas shared as singletons by the session setup screen.
internal object `ComposableSingletons$SessionSetupScreenKt` {
    internal val appVersionBadge: @Composable () -> Unit = {
        AppVersionBadge()
    }

    /**
     * AutoMirrored flips the arrow in right-to-left layouts. The description from session_back
     * makes the icon announceable, while the other icons here pass null and are treated as
     * decorative.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.session_back)
        )
    }

    internal val locationLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.session_location))
    }

    internal val locationPlaceholder: @Composable () -> Unit = {
        Text(text = stringResource(R.string.session_location_hint))
    }

    /**
     * contentDescription is null because the neighbouring location label already names the field.
     */
    internal val locationIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Place,
            contentDescription = null
        )
    }

    internal val noteLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.session_note))
    }

    internal val notePlaceholder: @Composable () -> Unit = {
        Text(text = stringResource(R.string.session_note_hint))
    }

    internal val noteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Notes,
            contentDescription = null
        )
    }

    /**
     * The RowScope receiver lets this lambda fill slots that expect row content, such as a
     * Material 3 button's content parameter; the plain () -> Unit lambdas would not fit there.
     */
    internal val okTextOnClosingDate: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.session_ok))
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.session_cancel))
    }

    /**
     * Sized with FilterChipDefaults.IconSize so the check matches the icon size that Material 3
     * filter chips use.
     */
    internal val selectedCheckIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(FilterChipDefaults.IconSize)
        )
    }

    /**
     * Top alignment keeps the icon beside the first line when the hint wraps onto several lines;
     * 12.dp padding and 10.dp spacing separate the content from the container and from each other.
     */
    internal val backDateHintContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The onPrimaryContainer tint, shared with the text below, makes the hint readable on
            // a primaryContainer-coloured surface.
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
            val hint = stringResource(R.string.session_back_date_hint)
            // The automationId modifier attaches the fixed id backDateHint to this text only, not
            // to the icon.
            Text(
                text = hint,
                modifier = Modifier.automationId("backDateHint"),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Shows the same session_ok text as okTextOnClosingDate but is kept as a separate property for
     * the counted-date dialog.
     */
    internal val okTextOnCountedDate: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.session_ok))
    }

    internal val cancelTextOnCountedDate: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.session_cancel))
    }

    internal val okTextOnCountedTime: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.session_ok))
    }

    internal val cancelTextOnCountedTime: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.session_cancel))
    }

    /**
     * Plain title content for the counted-time dialog; it is not row-scoped, unlike the button
     * texts above it.
     */
    internal val countedTimeTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.session_time_title))
    }
}
