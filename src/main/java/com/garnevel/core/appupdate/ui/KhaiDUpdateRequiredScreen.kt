/*
 * Shows the required-update screen: it reads the update controller's flows, returns without
 * drawing until a manifest is pending, and then passes plain values and callbacks to a stateless
 * content composable. That content composable has a scrolling body (app mark, title, version card,
 * release notes) and an action area pinned to the bottom. The action area switches on
 * UpdateUiState: it shows a progress bar while downloading or installing, and otherwise an update
 * or retry button and, when the controller allows it, a way to continue for now. The help button
 * is shown in every state. The preview calls the content composable directly, so no controller is
 * needed.
 */
package com.garnevel.core.appupdate.ui

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.R
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateManifest
import com.garnevel.core.appupdate.UpdateUiState

/**
 * Required-update screen for the Khaid skin.
 *
 * Renders nothing until the controller has a pending manifest.
 */
@Composable
fun KhaiDUpdateRequiredScreen(
    appMark: Painter,
    appName: String,
    controller: UpdateController,
    modifier: Modifier = Modifier,
) {
    // The three flows are collected with the lifecycle, so collection pauses while the lifecycle
    // is below STARTED and picks up the latest value when it resumes.
    val state by controller.state.collectAsStateWithLifecycle()
    val manifest by controller.pendingManifest.collectAsStateWithLifecycle()
    val required by controller.enforced.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val actions = rememberUpdateActions(controller)
    // Looked up once per context rather than on every recomposition; a null versionName becomes an
    // empty string.
    val installedVersion = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
    // The early return comes after the flows are collected, so the subscriptions stay active while
    // the manifest is null and the screen appears as soon as one arrives.
    val updateManifest = manifest ?: return
    KhaiDUpdateRequiredContent(
        appMark = appMark,
        appName = appName,
        installedVersion = installedVersion,
        manifest = updateManifest,
        state = state,
        enforcedByLaters = required && controller.requiredBecauseOfLaters(updateManifest),
        canContinue = controller.canContinueForNow(state),
        onContinue = remember(controller) { controller::continueForNow },
        onUpdate = actions.update,
        modifier = modifier,
        onHelp = actions.help,
    )
}

/**
 * Stateless: every value and callback comes from the caller, which lets the preview supply fixed
 * data without a controller.
 */
@Composable
private fun KhaiDUpdateRequiredContent(
    appMark: Painter,
    appName: String,
    installedVersion: String,
    manifest: UpdateManifest,
    state: UpdateUiState,
    enforcedByLaters: Boolean,
    canContinue: Boolean,
    onContinue: () -> Unit,
    onUpdate: () -> Unit,
    modifier: Modifier = Modifier,
    onHelp: () -> Unit = {},
) {
    // Null notes give an empty list. Each line is trimmed and blank lines are dropped, so "Faster
    // sync\n\n  Scanner " becomes two bullets. The list is recomputed only when the notes string
    // changes.
    val notes = remember(manifest.notes) {
        manifest.notes.orEmpty().lines().map(String::trim).filter(String::isNotEmpty)
    }
    val view = LocalView.current
    // The insets call is skipped in edit mode. Outside it, a context that is not an Activity makes
    // the cast null, and then nothing is changed.
    if (!view.isInEditMode) {
        // Dark status bar icons on the light background.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = true
            }
        }
    }
    // Setting contentColor to ink gives every Text without its own colour the ink colour.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = KhaiDUpdateColors.background,
        contentColor = KhaiDUpdateColors.ink,
    ) {
        // System bar padding is applied once here, so both the scrolling body and the action area
        // stay clear of the bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // weight(1f) gives this column the height that remains after the action area is
            // measured. The actions therefore stay pinned to the bottom while the body scrolls.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, top = 56.dp, end = 24.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                // The 104dp box holds the 96dp mark at the top start and the 38dp badge at the
                // bottom end. The badge spans 66dp to 104dp, so it overlaps the mark's corner by
                // 30dp. Its 3dp border uses the background colour to cut a ring around it.
                Box(modifier = Modifier.size(104.dp)) {
                    Image(
                        painter = appMark,
                        contentDescription = null,
                        modifier = Modifier
                            .size(96.dp)
                            .clip(RoundedCornerShape(26.dp)),
                    )
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(38.dp)
                            .background(KhaiDUpdateColors.amber, CircleShape)
                            .border(3.dp, KhaiDUpdateColors.background, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        KhaiDUpdateIcon(KhaiDUpdateColors.ink, Modifier, 20.dp)
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = stringResource(R.string.appupdate_khaid_required_title, appName),
                        fontSize = 26.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 32.sp,
                    )
                    // The literal 2 is passed as the format argument of the string used when the
                    // update is enforced by laters.
                    Text(
                        text = if (enforcedByLaters) {
                            stringResource(
                                R.string.appupdate_required_after_laters,
                                2,
                            )
                        } else {
                            stringResource(R.string.appupdate_required_body)
                        },
                        color = KhaiDUpdateColors.slate,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                }

                // The first row draws a divider and the second does not, so a line appears only
                // between the two rows.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = KhaiDUpdateColors.surface,
                    border = BorderStroke(1.dp, KhaiDUpdateColors.outline),
                ) {
                    Column {
                        KhaiDVersionRow(
                            label = stringResource(R.string.appupdate_khaid_on_device),
                            version = installedVersion,
                            showDivider = true,
                        )
                        KhaiDVersionRow(
                            label = stringResource(R.string.appupdate_khaid_required_label),
                            version = manifest.versionName,
                            showDivider = false,
                        )
                    }
                }

                // The whole "what's new" section, heading included, is left out when no non-blank
                // notes remain.
                if (notes.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            text = stringResource(R.string.appupdate_whats_new).uppercase(),
                            color = KhaiDUpdateColors.slate,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                            lineHeight = 16.sp,
                        )
                        notes.forEach { note ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The 7dp top padding plus the dot's 3dp radius puts its centre
                                // 10dp down. That is the middle of the first 20sp line at default
                                // font scale, so the dot lines up with the first line of a wrapped
                                // note.
                                Box(
                                    modifier = Modifier
                                        .padding(top = 7.dp)
                                        .size(6.dp)
                                        .background(KhaiDUpdateColors.note, CircleShape),
                                )
                                Text(
                                    text = note,
                                    modifier = Modifier.weight(1f),
                                    fontSize = 14.sp,
                                    lineHeight = 20.sp,
                                )
                            }
                        }
                    }
                }

                // Arrangement.spacedBy adds a 22dp gap before this 1dp spacer, which leaves 23dp
                // of space below the last visible item when the body is scrolled to the end.
                Spacer(Modifier.height(1.dp))
            }

            KhaiDRequiredUpdateAction(
                state = state,
                canContinue = canContinue,
                onContinue = onContinue,
                onUpdate = onUpdate,
                onHelp = onHelp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 28.dp),
            )
        }
    }
}

/**
 * Renders one label and version pair. A 1dp outline-coloured rule is drawn under the pair only
 * when showDivider is set.
 */
@Composable
private fun KhaiDVersionRow(
    label: String,
    version: String,
    showDivider: Boolean,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label takes all leftover width, so a long label wraps instead of squeezing the
            // bold version text.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = KhaiDUpdateColors.slate,
                fontSize = 14.sp,
            )
            Text(text = version, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(KhaiDUpdateColors.outline),
            )
        }
    }
}

@Composable
private fun KhaiDRequiredUpdateAction(
    state: UpdateUiState,
    canContinue: Boolean,
    onContinue: () -> Unit,
    onUpdate: () -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the else branch offers actions. While downloading or installing, the update and
        // continue buttons are not shown, even when canContinue is true.
        when (state) {
            is UpdateUiState.Downloading -> {
                Text(
                    text = stringResource(R.string.appupdate_downloading, state.percent),
                    color = KhaiDUpdateColors.slate,
                    fontSize = 14.sp,
                )
                // The percent is clamped before it is scaled, so 130 draws as 1.0f and -5 draws as
                // 0f. The lambda is read when the bar draws.
                LinearProgressIndicator(
                    progress = { state.percent.coerceIn(0, 100) / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .height(4.dp),
                    color = KhaiDUpdateColors.primary,
                    trackColor = KhaiDUpdateColors.outline,
                )
            }

            is UpdateUiState.Installing -> {
                Text(
                    text = stringResource(R.string.appupdate_installing),
                    color = KhaiDUpdateColors.slate,
                    fontSize = 14.sp,
                )
                // With no progress argument, the bar is indeterminate, because the installer
                // reports no percentage.
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .height(4.dp),
                    color = KhaiDUpdateColors.primary,
                    trackColor = KhaiDUpdateColors.outline,
                )
            }

            else -> {
                // Error messages are capped at four lines with an ellipsis, so a long message
                // cannot push the button off the bottom.
                if (state is UpdateUiState.Error) {
                    Text(
                        text = stringResource(R.string.appupdate_failed, state.message),
                        modifier = Modifier.padding(bottom = 12.dp),
                        color = KhaiDUpdateColors.error,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center,
                    )
                }
                Text(
                    text = stringResource(R.string.appupdate_khaid_install_notice),
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = KhaiDUpdateColors.slate,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Center,
                )
                Button(
                    onClick = onUpdate,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = KhaiDUpdateColors.primary,
                        contentColor = KhaiDUpdateColors.surface,
                    ),
                ) {
                    KhaiDUpdateIcon(KhaiDUpdateColors.surface, Modifier, 22.dp)
                    // The label changes to retry in the Error state, but the click still goes to
                    // the same onUpdate callback.
                    Text(
                        text = stringResource(
                            if (state is UpdateUiState.Error) R.string.appupdate_retry
                            else R.string.appupdate_update_now,
                        ),
                        modifier = Modifier.padding(start = 10.dp),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                if (canContinue) {
                    KhaiDContinueForNow(onContinue)
                }
            }
        }

        // Help stays visible in every state.
        UpdateHelpButton(onClick = onHelp)
    }
}

/**
 * Emits two siblings into the caller's centred Column: a full-width 48dp text button and a hint
 * line. The literal 3 is the hint's format argument.
 */
@Composable
private fun KhaiDContinueForNow(onContinue: () -> Unit) {
    TextButton(
        onClick = onContinue,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .height(48.dp)
            .updateTestTag("btnUpdateContinueForNow"),
    ) {
        // The TextButton content lambda has a RowScope receiver, which is what lets this RowScope
        // extension be called here.
        ContinueForNowLabel()
    }
    Text(
        text = stringResource(
            R.string.appupdate_continue_for_now_hint,
            3,
        ),
        color = KhaiDUpdateColors.slate,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        textAlign = TextAlign.Center,
    )
}

/** The "Continue for now" button label, kept in [ComposableSingletonsKhaiDUpdateRequiredScreen]. */
@Composable
private fun RowScope.ContinueForNowLabel() {
    // The RowScope receiver is passed on, so the shared label content is laid out inside the
    // button's row.
    ComposableSingletonsKhaiDUpdateRequiredScreen.continueForNowText(this)
}

/**
 * Fixed data is passed with canContinue false and an Available state, so the preview shows the
 * idle update button without the continue option, three note bullets, and 1.3.8 against 1.4.0.
 */
@Preview
@Composable
private fun KhaiDUpdateRequiredPreview() {
    val manifest = UpdateManifest(
        versionCode = 200,
        versionName = "1.4.0",
        apkUrl = "https://example.invalid/app.apk",
        minSupported = 200,
        notes = "Faster sync\nClearer stock status\nImproved scanner recovery",
    )
    // onHelp is omitted, so it takes its empty default.
    KhaiDUpdateRequiredContent(
        appMark = painterResource(R.drawable.khaid_mark),
        appName = stringResource(R.string.appupdate_khaid_brand),
        installedVersion = "1.3.8",
        manifest = manifest,
        state = UpdateUiState.Available(manifest, required = true),
        enforcedByLaters = false,
        canContinue = false,
        onContinue = {},
        onUpdate = {},
    )
}
