package com.garnevel.core.setupui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnevel.core.provisioning.ProvisionRefusalCode

/**
 * Chooses between a side-by-side and a stacked setup-code layout from the available width. Both
 * branches pass the same arguments to fullSetupCodeDetail, so keep them in sync.
 */
@Composable
private fun BoxWithConstraintsScope.fullSetupCodeScreen(
    pair: Pair<String, String>?,
    state: SetupUiState,
    onSubmit: (String, String) -> Unit,
    onStep: (SetupStep) -> Unit,
    code: () -> Unit,
    allowFallback: Boolean,
    onRemindLater: (String, String) -> Unit,
    onConfirm: () -> Unit,
) {
    // Side-by-side layout from 760dp up, stacked and scrollable below that
    val wide = maxWidth >= 760.dp
    // A null pair always shows the Setup illustration, whatever the error. Otherwise the refusal
    // code picks the picture, and any other refusal or no error falls back to LitePhone.
    val illustration = when {
        pair == null -> SetupIllustration.Setup
        SetupCodeErrors.refusal(state.error) == ProvisionRefusalCode.StockToolCode -> SetupIllustration.Stock
        SetupCodeErrors.refusal(state.error) == ProvisionRefusalCode.KdsCode -> SetupIllustration.Kds
        SetupCodeErrors.refusal(state.error) == ProvisionRefusalCode.NotAFullCounter -> SetupIllustration.Handheld
        else -> SetupIllustration.LitePhone
    }
    if (wide) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Weights split the row width, so at 1000dp the hero gets 420dp and the detail 580dp.
            SetupHero(Modifier.weight(0.42f).fillMaxHeight(), illustration)
            fullSetupCodeDetail(
                modifier = Modifier.weight(0.58f),
                wide = wide,
                onSubmit = onSubmit,
                state = state,
                onDismissError = onStep,
                pairedEntryMode = pair,
                onBack = code,
                allowFallback = allowFallback,
                onRemindLater = onRemindLater,
                onConfirm = onConfirm,
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Fixed height, because inside a vertical scroll the height is unbounded and
            // fillMaxHeight has nothing to fill.
            SetupHero(Modifier.fillMaxWidth().height(190.dp), illustration)
            fullSetupCodeDetail(
                modifier = Modifier.fillMaxWidth(),
                wide = wide,
                onSubmit = onSubmit,
                state = state,
                onDismissError = onStep,
                pairedEntryMode = pair,
                onBack = code,
                allowFallback = allowFallback,
                onRemindLater = onRemindLater,
                onConfirm = onConfirm,
            )
        }
    }
}
