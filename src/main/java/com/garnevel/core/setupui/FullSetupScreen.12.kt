package com.garnevel.core.setupui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val FullTeal = Color(0xFF00977D)

@Composable
internal fun FullSetupPaired(
    deviceName: String,
    subtitle: String?,
    deviceLabel: String?,
    loading: Boolean,
    onKeep: () -> Unit,
    onUnpair: () -> Unit,
    heroBackground: Color,
    heroColor: Color?,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Wide screens show the hero beside the content, narrow ones above it.
        val wide = maxWidth >= 760.dp
        // Only the wide layout scrolls here, because the narrow layout's outer Column already
        // scrolls. Nesting two vertical scrolls would hand this Column an unbounded height, which
        // Compose rejects at measure time.
        val content: @Composable (Modifier) -> Unit = { m ->
            Column(
                m.then(if (wide) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                    .padding(if (wide) 48.dp else 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.fullsetup_title),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineLarge,
                )
                Spacer(Modifier.height(28.dp))
                FullSetupBanner(
                    title = stringResource(R.string.fullsetup_paired_title, deviceName),
                    subtitle = subtitle ?: deviceLabel?.let {
                        stringResource(R.string.fullsetup_paired_known, it, deviceName)
                    } ?: stringResource(R.string.fullsetup_paired_unknown),
                )
                // The bar takes space only while loading, so the buttons shift down by its height.
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())

                Spacer(Modifier.height(24.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = onKeep,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp)
                            .automationId("btnKeepCounter"),
                    ) { Text(stringResource(R.string.fullsetup_keep, deviceName)) }
                    Button(
                        onClick = onUnpair,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp)
                            .automationId("btnUnpairCounter"),
                        colors = ButtonDefaults.buttonColors(containerColor = FullTeal),
                    ) { Text(stringResource(R.string.fullsetup_unpair, deviceName)) }
                }
            }
        }
        if (wide) {
            Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
                SetupHero(
                    Modifier
                        .weight(0.42f)
                        .fillMaxHeight(),
                    SetupIllustration.Paired,
                    heroBackground,
                    heroColor,
                )
                content(Modifier.weight(0.58f).fillMaxHeight())
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                Arrangement.Top,
                Alignment.Start,
            ) {
                SetupHero(
                    Modifier
                        .fillMaxWidth()
                        .height(190.dp),
                    SetupIllustration.Paired,
                    heroBackground,
                    heroColor,
                )
                content(Modifier.fillMaxWidth())
            }
        }
    }
}
