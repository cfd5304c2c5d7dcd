package com.garnevel.core.posui.receipts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.garnevel.core.posui.R

/**
 * Composable lambdas used by ChangePaymentSheet.kt.
 */
object ComposableSingletons_ChangePaymentSheet {

    // Bold green "corrected" confirmation text
    internal val correctedLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.change_payment_corrected),
            color = ApprovedGreen,
            fontWeight = FontWeight.Bold,
        )
    }

    // OK button text (Button)
    internal val okButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.change_payment_ok))
    }

    // Bold sheet title
    internal val titleLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.change_payment_title),
            fontWeight = FontWeight.Bold,
        )
    }

    // PIN field label
    internal val pinLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.change_payment_pin_label))
    }

    // Empty content slot
    internal val emptyContent: @Composable () -> Unit = {}

    // Cancel button text (TextButton)
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    // Bold title of the second dialog
    internal val secondTitleLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.change_payment_title),
            fontWeight = FontWeight.Bold,
        )
    }

    // Split button text (TextButton)
    internal val splitButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.change_payment_split))
    }

    // Reason field hint
    internal val reasonHint: @Composable () -> Unit = {
        Text(stringResource(R.string.change_payment_reason_hint))
    }

    // Confirm button text (Button)
    internal val confirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.change_payment_confirm))
    }

    // Cancel button text of the second dialog (TextButton)
    internal val secondCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    // Red remove button text (TextButton)
    internal val removeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.change_payment_remove),
            color = ShortRed,
        )
    }

    // Amount field label
    internal val amountLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.change_payment_amount))
    }

    // Add button text (OutlinedButton)
    internal val addButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.change_payment_add))
    }
}
