/*
 * Renders a non-blocking amber banner that offers an optional app update and opens UpdateSheet
 * when tapped. KhaiDUpdateStrip reads three flows from UpdateController (state, pendingManifest,
 * latersLeft), decides whether anything should show, and passes plain values to the stateless
 * KhaiDUpdateStripContent. Whether the sheet is open lives in saveable state, and an effect closes
 * it once the offer stops qualifying.
 */
package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.R
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateUiState

/**
 * Soft update strip: offers a pending update without blocking the app.
 * The "Update" action opens [UpdateSheet].
 *
 * `selfUpdates = false` renders nothing. The strip also hides itself when no
 * update is pending, while the state is idle, or when the update is required.
 */
@Composable
fun KhaiDUpdateStrip(controller: UpdateController, modifier: Modifier = Modifier) {
    // Returns before collecting any flow, so with selfUpdates false nothing here subscribes to the
    // controller's flows.
    if (!controller.selfUpdates) return

    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // strip stops reacting while the screen is in the background.
    val state by controller.state.collectAsStateWithLifecycle()
    val manifest by controller.pendingManifest.collectAsStateWithLifecycle()
    val latersLeft by controller.latersLeft.collectAsStateWithLifecycle()
    // rememberSaveable keeps this flag across activity recreation, so an open sheet reopens after
    // rotation; the effect below stops a restored true from showing a sheet for an offer that is
    // gone.
    var sheetOpen by rememberSaveable { mutableStateOf(false) }

    // Copies the delegated property into a local val so the null checks below can smart-cast it.
    val pending = manifest
    // Keyed on pending and state, so it reruns on every change to either. It closes the sheet when
    // the manifest is cleared, the state returns to Idle, or the manifest becomes required. The
    // visibility checks below only hide the strip and leave sheetOpen untouched.
    LaunchedEffect(pending, state) {
        if (pending == null || state is UpdateUiState.Idle || controller.isRequired(pending)) {
            sheetOpen = false
        }
    }

    // The Elvis return draws nothing when no manifest is pending and gives a non-null offer for
    // the rest of the function.
    val offer = pending ?: return
    // Only the optional tier gets the strip; idle and required updates show nothing.
    if (state is UpdateUiState.Idle || controller.isRequired(offer)) return
    // For latersLeft = 1 the subtitle shows the plain version label. For 0 or any negative value
    // it shows the required-next-time message instead.
    val requiredNextTime = latersLeft <= 0

    KhaiDUpdateStripContent(
        versionName = offer.versionName,
        requiredNextTime = requiredNextTime,
        onUpdate = { sheetOpen = true },
        modifier = modifier,
    )

    // Composed only while sheetOpen is true. Its onDismiss clears the flag, which is the only way
    // to close the sheet apart from the effect above.
    if (sheetOpen) UpdateSheet(controller = controller, onDismiss = { sheetOpen = false })
}

/**
 * Stateless layout: every decision arrives as a parameter, so the preview can render it without a
 * controller.
 */
@Composable
private fun KhaiDUpdateStripContent(
    versionName: String,
    requiredNextTime: Boolean,
    onUpdate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The test tags on the strip and its button give UI tests stable handles that do not depend on
    // the localized text.
    Surface(
        modifier = modifier.fillMaxWidth().updateTestTag("khaiDUpdateStrip"),
        shape = RoundedCornerShape(14.dp),
        color = KhaiDUpdateColors.amberContainer,
        contentColor = KhaiDUpdateColors.ink,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, KhaiDUpdateColors.amberBorder),
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KhaiDUpdateIcon(color = KhaiDUpdateColors.amberText, size = 22.dp)

            // weight(1f) gives the text column all leftover row width, so the button keeps its
            // natural size and long titles wrap instead.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.appupdate_khaid_strip_title),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
                // Both branches format versionName into their string resource. Only the wording
                // and colour differ.
                if (requiredNextTime) {
                    Text(
                        text = stringResource(R.string.appupdate_khaid_strip_required_next, versionName),
                        color = KhaiDUpdateColors.amberText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 16.sp,
                    )
                } else {
                    Text(
                        text = stringResource(R.string.appupdate_version_label, versionName),
                        color = KhaiDUpdateColors.slate,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
            }

            // The 44dp height keeps the button a comfortable touch target inside the compact
            // strip.
            Button(
                onClick = onUpdate,
                modifier = Modifier.height(44.dp).updateTestTag("btnKhaiDUpdate"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = KhaiDUpdateColors.surface,
                    contentColor = KhaiDUpdateColors.amberText,
                ),
                border = BorderStroke(1.dp, Color(0xFFE5C98F)),
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                Text(
                    text = stringResource(R.string.appupdate_khaid_strip_update),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/**
 * Previews only the optional case with requiredNextTime false. The background colour imitates the
 * page behind the strip.
 */
@Preview(name = "KhaiDUpdateStrip", showBackground = true, backgroundColor = 0xFFF7F9FB)
@Composable
private fun KhaiDUpdateStripPreview() {
    KhaiDUpdateStripContent(
        versionName = "1.5.0",
        requiredNextTime = false,
        onUpdate = {},
        modifier = Modifier.padding(16.dp),
    )
}
