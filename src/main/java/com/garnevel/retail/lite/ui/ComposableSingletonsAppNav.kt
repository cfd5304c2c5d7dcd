/*
 * Holds fixed composable lambdas that show localized texts for the QR-required refusal notice and
 * the add-QR and back buttons, so they are built once and reused.
 */
package com.garnevel.retail.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.retail.lite.R

internal object ComposableSingletonsAppNavKt {
    val refusedQrRequiredText: @Composable () -> Unit = {
        Text(stringResource(R.string.ao_refused_qr_required))
    }

    /**
     * The RowScope receiver lets this lambda fill a button's content slot.
     */
    val addQrButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ao_add_qr))
    }

    val backButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.checkout_back))
    }
}
