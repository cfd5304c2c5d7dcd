package com.garnevel.core.setupui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// A label-and-value preview row and the full setup opening screen,
// which shows a counter sweep animation.
private val FullTeal = Color(0xFF00977D)

@Composable private fun PreviewRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The weights split the width left after the 16 dp gap. For example, a 316 dp row gives
        // 105 dp for the label and 195 dp for the value.
        Text(label, modifier = Modifier.weight(0.35f), color = Color(0xFF587068))
        Text(value, modifier = Modifier.weight(0.65f), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun FullSetupOpening(shop: String, accent: Color, stillSettingUp: Boolean = false) {
    var entered by remember { mutableStateOf(false) }
    // LaunchedEffect with the Unit key runs once, after the first frame, so entered starts false
    // and the sweep animates from 0 to 1. Recomposition does not restart it.
    LaunchedEffect(Unit) { entered = true }
    val counterSweep by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(650),
        label = "counterSweep",
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FullTeal),
        contentAlignment = Alignment.Center,
    ) {
        // The width fraction follows counterSweep from 0 to 1 over 650 ms. CenterStart makes the
        // accent colour grow from the left edge across the teal.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(counterSweep)
                .background(accent)
                .align(Alignment.CenterStart),
        )
        // This is declared after the sweep box so it draws on top of it.
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = Color.White)
            // When stillSettingUp is true, shop is not shown.
            Text(
                if (stillSettingUp) stringResource(R.string.fullsetup_still_title)
                else stringResource(R.string.fullsetup_opening, shop),
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}
