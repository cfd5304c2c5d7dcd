package com.garnevel.core.setupui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

enum class FullSetupStep {
    EnterCode, PreviewCheck, WaitingForConfirmation, LoginPinSetup,
    CounterSelection, RegistrationInProgress, Done
}

enum class FullSetupPreviewState { Loading, LockedForDevice, Error }

data class FullSetupPreview(
    val setupId: String,
    val setupToken: String,
    val shopName: String,
    val branchName: String,
    val maskedCode: String,
    val expiresLabel: String,
    val deviceLabel: String,
    val previewState: FullSetupPreviewState,
    val warning: String? = null
)

data class FullSetupCounter(
    val id: String,
    val name: String,
    val status: String,
    val accent: Color
)

data class FullSetupUiState(
    val step: FullSetupStep = FullSetupStep.EnterCode,
    val manualCode: String = "",
    val setupUrl: String = "",
    val loginSuccessPayload: String = "",
    val preview: FullSetupPreview? = null,
    val storeExpectedPreview: FullSetupPreview? = null,
    val replacementRequiresReprovision: Boolean = false,
    val hardAppLockMessage: String? = null,
    val counters: List<FullSetupCounter> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val success: String? = null
)

interface FullSetupProvisioningClient {
    suspend fun redeemSetupCode(setupCode: String): FullSetupPreview
    suspend fun redeemLoginSuccessPayload(payload: String? = null, setupUrl: String? = null): FullSetupPreview
    suspend fun storeAndConfirm(preview: FullSetupPreview, counterId: String): FullSetupUiState
    suspend fun completeRegistration(selectedCounterId: String?, pinConfigured: Boolean): FullSetupUiState
}

class FullSetupProvisioningClientMock : FullSetupProvisioningClient {
    private val counters = listOf(
        FullSetupCounter("cnt-1", "Counter 1", "Available", BrandTeal),
        FullSetupCounter("cnt-2", "Counter 2", "Available", BrandAmber),
        FullSetupCounter("cnt-3", "Counter 3", "Available", Color(0xFF7C3AED))
    )

    override suspend fun redeemSetupCode(setupCode: String): FullSetupPreview {
        // A blank code falls back to a fixed sample. The word "expired", in any case, yields an
        // Error preview so that failure path can be exercised.
        return samplePreview(
            code = setupCode.ifBlank { "RP-SETUP-7K2M-9QF4" },
            setupId = "setup-manual-${System.currentTimeMillis()}",
            previewState = if (setupCode.equals("expired", ignoreCase = true)) FullSetupPreviewState.Error else FullSetupPreviewState.LockedForDevice
        )
    }

    override suspend fun redeemLoginSuccessPayload(payload: String?, setupUrl: String?): FullSetupPreview {
        // A null payload is treated as empty, and setupUrl is not read here.
        val brand = (payload ?: "").lowercase()
        return samplePreview(
            code = "RP-SETUP-QR4",
            setupId = "setup-login-${System.currentTimeMillis()}",
            previewState = if (brand.contains("expired")) FullSetupPreviewState.Error else FullSetupPreviewState.LockedForDevice
        )
    }

    /**
     * The counterId is not used, and the returned state always moves to RegistrationInProgress.
     */
    override suspend fun storeAndConfirm(preview: FullSetupPreview, counterId: String): FullSetupUiState = FullSetupUiState(
        step = FullSetupStep.RegistrationInProgress,
        preview = preview,
        counters = counters,
        success = "Secrets stored and confirmed for ${preview.deviceLabel}."
    )

    override suspend fun completeRegistration(selectedCounterId: String?, pinConfigured: Boolean): FullSetupUiState {
        // A null or unknown counter id falls back to "General Counter" instead of failing.
        val counterName = counters.firstOrNull { it.id == selectedCounterId }?.name ?: "General Counter"
        return FullSetupUiState(
            step = FullSetupStep.Done,
            counters = counters,
            success = "Registered successfully to $counterName with PIN ${if (pinConfigured) "configured" else "skipped"}."
        )
    }

    private fun samplePreview(code: String, setupId: String, previewState: FullSetupPreviewState) = FullSetupPreview(
        setupId = setupId,
        setupToken = "sealed:$setupId",
        shopName = "Sample Pharmacy",
        branchName = "Main Counter Hub - BKK",
        maskedCode = maskCode(code),
        expiresLabel = "10 mins",
        deviceLabel = "Demo Counter A",
        previewState = previewState
    )
}

@Composable
fun FullSetupPreview(
    state: SetupUiState,
    shopName: String,
    branchName: String,
    deviceLabel: String,
    icon: (@Composable () -> Unit)?,
    badgeText: String,
    counter: FullSetupCounter?,
    onBack: () -> Unit,
    onConfirm: () -> Unit
) {
    Surface {
        Column(
            modifier = Modifier.padding(32.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (icon != null) {
                    icon()
                } else {
                    Icon(
                        Icons.Default.Storefront,
                        contentDescription = null,
                        modifier = Modifier.size(60.dp),
                        tint = FullTeal
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        stringResource(R.string.fullsetup_right_shop),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Surface(shape = RoundedCornerShape(50), color = Color(0xFFEDF4F1)) {
                        Text(
                            badgeText,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Color(0xFF587068)
                        )
                    }
                }
            }
            // The stored preview no longer matches what the server returned
            if (state.error == "preview-changed") {
                // Shown only when error holds exactly this marker string. Any other error text
                // does not show this banner.
                FullSetupBanner(
                    stringResource(R.string.fullsetup_preview_changed_title),
                    stringResource(R.string.fullsetup_preview_changed)
                )
            }
            PreviewRow(stringResource(R.string.fullsetup_shop), shopName)
            PreviewRow(stringResource(R.string.fullsetup_branch), branchName)
            PreviewRow(stringResource(R.string.fullsetup_device), deviceLabel)
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(R.string.fullsetup_counter), modifier = Modifier.weight(0.35f))
                // With no counter, the chip shows an empty name in the default teal.
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = (counter?.accent ?: FullTeal).copy(alpha = 0.12f)
                ) {
                    Text(
                        counter?.name ?: "",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        color = counter?.accent ?: FullTeal,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both buttons are disabled while busy, so Back and Confirm cannot fire while a
                // call is in flight.
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp).automationId("btnProvisionBack"),
                    enabled = !state.busy
                ) {
                    Text(stringResource(R.string.fullsetup_back))
                }
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1.6f).heightIn(min = 56.dp).automationId("btnConfirmProvision"),
                    enabled = !state.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = FullTeal)
                ) {
                    // With no counter, the label is formatted with an empty name.
                    Text(stringResource(R.string.fullsetup_start_counter, counter?.name ?: ""))
                }
            }
        }
    }
}

/**
 * Normalizes any spacing, dash or case variant to one form. For example, "rp-setup-ab12 cd34"
 * gives "RPSETUPAB12CD34", then the body "AB12CD34", then "RP-SETUP-AB12-CD34". A short body such
 * as "ab1" gives "RP-SETUP-AB1". Characters past the eighth body character are dropped. Input that
 * cleans to nothing is returned exactly as given, untrimmed.
 */
fun formatSetupCode(raw: String): String {
    val clean = raw.replace("-", "").uppercase().filterNot { it.isWhitespace() }
    val body = if (clean.startsWith("RPSETUP")) clean.drop(7) else clean
    val groups = body.take(8).chunked(4).filter { it.isNotEmpty() }
    return if (groups.isEmpty()) raw else "RP-SETUP-${groups.joinToString("-")}"
}

/**
 * Keeps only the first dash-separated part, so "RP-SETUP-AB12-CD34" becomes "RP-••••-••••-••••". A
 * code without dashes comes back unchanged.
 */
fun maskCode(code: String): String {
    val parts = code.split("-")
    return parts.mapIndexed { index, part ->
        if (index == 0) part else "••••"
    }.joinToString("-")
}

fun extractSetupCodeFromManualPaste(paste: String): String {
    // Only plain spaces are removed before matching, and the first match wins. Without a match,
    // the raw paste still goes through formatSetupCode.
    val match = Regex("(RP-SETUP-[A-Z0-9]{4}-[A-Z0-9]{4}|RPSETUP[A-Z0-9]{8})", RegexOption.IGNORE_CASE)
        .find(paste.replace(" ", ""))
    return formatSetupCode(match?.value ?: paste)
}

fun extractSetupCodeFromQrPayload(payload: String): String {
    val decoded = decodeGarnevelSetupPayload(payload)
    // A decoded setupCode takes precedence over manualCode. If neither is present, the whole
    // trimmed payload is treated as the code.
    return formatSetupCode(
        decoded["setupCode"]
            ?: decoded["manualCode"]
            ?: payload.trim()
    )
}

fun extractSetupIdFromDeepLink(deepLink: String): String? {
    val decoded = decodeGarnevelSetupPayload(deepLink)
    // Returns null when the link carries no setupId parameter.
    return decoded["setupId"]
}

/**
 * With no "?", the whole string is parsed as a query, so bare "k=v&k2=v2" text works too. Only the
 * first "=" splits a pair, so values may contain "=". Pieces without "=" are dropped, and an empty
 * input gives an empty map. For a repeated key, the last value wins. Only values are URL-decoded,
 * not keys.
 */
fun decodeGarnevelSetupPayload(raw: String): Map<String, String> = raw
    .substringAfter("?", raw)
    .split("&")
    .mapNotNull {
        val parts = it.split("=", limit = 2)
        if (parts.size != 2) null else parts[0] to parts[1]
    }
    .toMap()
    .mapValues {
        Uri.decode(it.value)
    }

private val FullTeal = Color(0xFF00977D)
