package com.garnevel.core.setupui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Teal accent used for the outlined button border. */
private val FullTeal = Color(0xFF00977D)

/** The full-screen setup page's scanner variant. */
@Composable
fun FullSetupScanner(
    onType: () -> Unit,
    onDecoded: (String) -> Unit,
    content: (@Composable (onDecoded: (String) -> Unit) -> Unit)? = null,
) {
    // Back behaves like choosing to type the code instead.
    BackHandler(onBack = onType)
    // Opaque page: fill the window, inset the bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF101B18))
            .systemBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Modifier.weight is only available on direct children of a Column or Row, so the scanner
        // frame must stay a direct child of this Column. The unweighted prompt and button are
        // measured first, and the frame gets whatever height is left over.
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.fullsetup_scan_prompt),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.headlineSmall,
            )
            // The scanner takes the remaining height in a centred frame capped at 800dp
            // wide. An injected scanner slot renders into the same frame.
            Box(
                modifier = Modifier.weight(1f).widthIn(max = 800.dp).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The slot gets the same onDecoded callback as the built-in panel, so a decode
                // from an injected scanner reaches the caller by the same path. The slot itself
                // decides when to call it.
                if (content != null) {
                    // The injected content is not given a modifier, so it picks its own size, and
                    // the frame centres it.
                    content(onDecoded)
                } else {
                    // No scanner injected: fall back to the built-in QR scanner panel,
                    // so the page is never an empty frame.
                    QrScannerPanel(
                        onDecoded = onDecoded,
                        modifier = Modifier.fillMaxSize(),
                        autoStart = true,
                        showGuide = true,
                    )
                }
            }
            // Outlined "type it instead" button below the scanner frame.
            OutlinedButton(
                onClick = onType,
                modifier = Modifier.heightIn(min = 52.dp).automationId("btnTypeSetupCode"),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color(0xFF172722),
                    contentColor = Color.White,
                ),
                border = BorderStroke(1.dp, FullTeal),
            ) { Text(stringResource(R.string.fullsetup_type_code)) }
        }
    }
}
