/*
 * Holds one composable lambda in an object, so callers reuse a single instance that passes its
 * decode callback and modifier unchanged to QrScannerPanel.
 */
package com.garnevel.core.litehost

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garnevel.core.setupui.QrScannerPanel

object `ComposableSingletons$LitePaymentsHostKt` {
    internal val qrScannerPanel: @Composable (onDecoded: (String) -> Unit, modifier: Modifier) -> Unit = { onDecoded: (String) -> Unit, modifier: Modifier ->
        QrScannerPanel(onDecoded, modifier)
    }
}
