package com.garnevel.core.setupui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnevel.core.provisioning.ProvisionPreview
import com.garnevel.core.provisioning.ProvisionResult

// Preview card for the full setup flow. The shop, branch and device labels come from the
// display preview, falling back to the provisioning result, and the card sits centred
// inside a padded, background-coloured box.
@Composable
private fun FullSetupPreview(
    state: SetupUiState,
    counter: FullSetupCounter,
    language: String,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    brandMark: @Composable () -> Unit,
) {
    val result = state.preview
    val display = state.displayPreview
    // With neither preview present nothing is drawn.
    if (result == null && display == null) return
    // When display is null, the guard above means result is non-null, so the `!!` fallbacks rely
    // on that check staying in place.
    val shopName = display?.shopName ?: result!!.organizationName
    val branchName = display?.branchName ?: result!!.storeName
    val deviceName = display?.deviceName ?: result!!.deviceName
    // Background is applied before the system-bar and 28dp padding, so the colour fills behind the
    // bars while the card stays inset.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF5FAF7))
            .systemBarsPadding()
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn comes before fillMaxWidth, so the card fills narrow screens but stops at 680dp
        // on wide ones.
        Surface(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            shadowElevation = 4.dp,
        ) {
            fullSetupPreviewContent(
                state = state,
                shopName = shopName,
                branchName = branchName,
                deviceName = deviceName,
                brandMark = brandMark,
                language = language,
                counter = counter,
                onBack = onBack,
                onConfirm = onConfirm,
            )
        }
    }
}
