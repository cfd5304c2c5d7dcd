/*
 * Holds composable lambdas as top-level values, so each is built once and the same instance is
 * handed to every caller. Some are content for the move screen's buttons and back icon. The rest
 * are previews that render SheetContent and MoveContent with fixed sample data and do-nothing
 * callbacks. The four MoveContent previews share the name and icon and differ only in their
 * MoveState and pin input.
 */
package com.garnevel.core.litemove

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import java.time.Instant

/**
 * Renders the sheet with a sample name and icon, and passes empty lambdas for both callbacks so
 * tapping does nothing.
 */
internal val sheetContentPreview: @Composable () -> Unit = {
    SheetContent("Sample Shop", painterResource(R.drawable.litemove_preview_old), {}, {})
}

/**
 * The RowScope receiver lets this fill a Material 3 button's content slot. Bold weight sets it
 * apart from the retry label below, which uses the same color.
 */
internal val laterTextButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.lm_later),
        color = MoveColors.PrimaryDark,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The string resource gives screen readers a localized label for the auto-mirrored arrow.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.lm_back),
    )
}

internal val retryTextButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.lm_retry),
        color = MoveColors.PrimaryDark,
    )
}

/**
 * Calls sheetContentPreview only when composed, then draws it on a white surface.
 */
internal val surfacePreview: @Composable () -> Unit = {
    Surface(color = Color.White) { sheetContentPreview() }
}

/**
 * Passes a partly typed pin of "123" so the preview shows entered digits.
 */
internal val moveContentPreviewDefault: @Composable () -> Unit = {
    MoveContent(
        shortName = "Sample Shop",
        icon = painterResource(R.drawable.litemove_preview_old),
        state = MoveState(0, 12),
        pinInput = "123",
        onPinInputChange = {},
        onValidatePin = {},
        onCheckForSale = {},
        onCancel = {},
    )
}

/**
 * Shows the in-progress state by setting work to SendingSales with an empty pin.
 */
internal val moveContentPreviewSending: @Composable () -> Unit = {
    MoveContent(
        shortName = "Sample Shop",
        icon = painterResource(R.drawable.litemove_preview_old),
        state = MoveState(
            1,
            1,
            work = MoveWork.SendingSales,
        ),
        pinInput = "",
        onPinInputChange = {},
        onValidatePin = {},
        onCheckForSale = {},
        onCancel = {},
    )
}

internal val moveContentPreviewOwnerPin: @Composable () -> Unit = {
    MoveContent(
        shortName = "Sample Shop",
        icon = painterResource(R.drawable.litemove_preview_old),
        state = MoveState(
            0,
            12,
            problem = MoveProblem.OwnerPin,
        ),
        pinInput = "",
        onPinInputChange = {},
        onValidatePin = {},
        onCheckForSale = {},
        onCancel = {},
    )
}

/**
 * Uses a fixed parsed Instant for the code's expiry, so the preview renders the same on every run.
 */
internal val moveContentPreviewWithCode: @Composable () -> Unit = {
    MoveContent(
        shortName = "Sample Shop",
        icon = painterResource(R.drawable.litemove_preview_old),
        state = MoveState(
            0,
            12,
            moveCode = MoveCode(
                code = "K7MX9P",
                expiresAt = Instant.parse("2026-11-10T12:10:00Z"),
            ),
            destination = MoveDestination.Store,
        ),
        pinInput = "",
        onPinInputChange = {},
        onValidatePin = {},
        onCheckForSale = {},
        onCancel = {},
    )
}
