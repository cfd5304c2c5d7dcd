/*
 * Holds shared composable text lambdas for the receipt list screen, each showing one localized
 * string. The placeholder is wrapped with composableLambdaInstance under a fixed key. The two
 * button labels take a RowScope receiver to fit row-content slots.
 */
package com.garnevel.service.lite.ui.receipts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.garnevel.service.lite.R

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ReceiptListScreenKt` {
    internal var searchPlaceholder: @Composable () -> Unit = composableLambdaInstance(
        -206293119,
        false,
        @Composable { // Search bar placeholder
            Text(stringResource(id = R.string.receipts_search_placeholder))
        }
    ) as (@Composable () -> Unit)

    /**
     * Unlike the other two lambdas, this label takes its string from the core POS UI module's
     * resources rather than this app's R.
     */
    internal var changePaymentText: @Composable RowScope.() -> Unit = @Composable { _: RowScope -> // Change payment button label
            Text(stringResource(id = com.garnevel.core.posui.R.string.receipts_change_payment))
        }

    internal var refundText: @Composable RowScope.() -> Unit = @Composable { _: RowScope -> // Refund button label
            Text(stringResource(id = R.string.receipts_refund))
        }
}

