/*
 * Decides at launch, for apps that update themselves, whether to show a branded launch screen, a
 * required-update screen or the app's own content. KhaiDLaunchGate builds a state flow from the
 * controller's check state, update state and pending manifest. It seeds that flow with a state
 * computed synchronously from the same values, then switches on whatever the flow reports.
 * KhaiDLaunchScreen reads the installed version name and lays out the app mark, name, optional
 * subtitle, a progress bar and a branded footer.
 */
package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.R
import com.garnevel.core.appupdate.UpdateCheckState
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateUiState

// Launch gate for self-updating apps. It shows a launch screen while the startup
// update check is pending, a full-screen required-update screen for mandatory
// updates, and the app content otherwise.
@Composable
fun KhaiDLaunchGate(
 appMark: Painter,
 appName: String,
 subtitle: String?,
 controller: UpdateController,
 content: @Composable () -> Unit,
) {
 // When the controller does not self-update, the gate is bypassed entirely and no flow is built or
 // collected, so content composes directly.
 if (!controller.selfUpdates) {
 content()
 return
 }

 // Keyed on the controller, so the flow is rebuilt only for a different controller instance;
 // rebuilding it on every recomposition would restart collection.
 val flow = remember(controller) {
 khaiDLaunchGateStates(
 checkState = controller.checkState,
 updateState = controller.state,
 pendingManifest = controller.pendingManifest,
 isRequired = controller::isRequired,
 )
 }
 val initial = remember(controller) {
 // Derive the first state synchronously from the controller so the first
 // frame already matches what the flow will report.
 val updateState = controller.state.value
 val manifest = controller.pendingManifest.value
 when {
 // Because && binds tighter than ||, Required is chosen in two cases: an Available state that is
 // required, or a required pending manifest while the update state is anything but Idle. For
 // example, a check state of Checking with a required manifest and a non-Idle update state gives
 // Required, not Launch.
 updateState is UpdateUiState.Available && updateState.required ||
 manifest != null &&
 controller.isRequired(manifest) &&
 updateState !is UpdateUiState.Idle -> {
 KhaiDLaunchGateState.Required
 }
 // Only NotStarted and Checking keep the launch screen, and every other check state falls through
 // to Content.
 controller.checkState.value == UpdateCheckState.NotStarted ||
 controller.checkState.value == UpdateCheckState.Checking -> {
 KhaiDLaunchGateState.Launch
 }
 else -> KhaiDLaunchGateState.Content
 }
 }
 // The seeded initial value is shown until the flow emits, and collection runs only while the
 // lifecycle is at least STARTED.
 when (flow.collectAsStateWithLifecycle(initialValue = initial).value) {
 KhaiDLaunchGateState.Launch -> KhaiDLaunchScreen(
 appMark = appMark,
 appName = appName,
 subtitle = subtitle,
 )
 KhaiDLaunchGateState.Required -> KhaiDUpdateRequiredScreen(
 appMark = appMark,
 appName = appName,
 controller = controller,
 )
 KhaiDLaunchGateState.Content -> content()
 }
}

@Composable
private fun KhaiDLaunchScreen(
 appMark: Painter,
 appName: String,
 subtitle: String?,
) {
 val context = LocalContext.current
 // The version name is read once per context. orEmpty turns a null versionName into an empty
 // footer value, and the suppression covers the int-flags getPackageInfo overload, which is
 // deprecated on newer API levels.
 val installed = remember(context) {
 @Suppress("DEPRECATION")
 context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
 }
 Surface(
 modifier = Modifier.fillMaxSize(),
 color = KhaiDUpdateColors.background,
 contentColor = KhaiDUpdateColors.ink,
 ) {
 Column(
 modifier = Modifier
 .fillMaxSize()
 .statusBarsPadding()
 .navigationBarsPadding(),
 verticalArrangement = Arrangement.Top,
 ) {
 // weight(1f) gives this column all the height left over after the footer column, so the mark and
 // name are centred in the space above the footer.
 Column(
 modifier = Modifier
 .fillMaxWidth()
 .weight(1f)
 .padding(horizontal = 32.dp),
 horizontalAlignment = Alignment.CenterHorizontally,
 verticalArrangement = Arrangement.Center,
 ) {
 Image(
 painter = appMark,
 contentDescription = null,
 modifier = Modifier
 .size(112.dp)
 .clip(RoundedCornerShape(30.dp)),
 )
 Spacer(Modifier.height(18.dp))
 Text(
 text = appName,
 fontSize = 26.sp,
 fontWeight = FontWeight.ExtraBold,
 letterSpacing = (-0.2).sp,
 textAlign = TextAlign.Center,
 lineHeight = 32.sp,
 )
 // A null or blank subtitle is omitted entirely, so its top padding is not added either.
 if (!subtitle.isNullOrBlank()) {
 Text(
 text = subtitle,
 modifier = Modifier.padding(top = 4.dp),
 color = KhaiDUpdateColors.slate,
 fontSize = 14.sp,
 textAlign = TextAlign.Center,
 lineHeight = 20.sp,
 )
 }
 }
 Column(
 modifier = Modifier
 .fillMaxWidth()
 .padding(start = 48.dp, end = 48.dp, bottom = 28.dp),
 horizontalAlignment = Alignment.CenterHorizontally,
 ) {
 // No progress value is passed, so the bar runs indeterminately for as long as the check is
 // pending.
 LinearProgressIndicator(
 modifier = Modifier
 .fillMaxWidth()
 .height(4.dp)
 .clip(RoundedCornerShape(2.dp)),
 color = KhaiDUpdateColors.primary,
 trackColor = KhaiDUpdateColors.outline,
 )
 Text(
 text = stringResource(R.string.appupdate_khaid_checking),
 modifier = Modifier.padding(top = 12.dp),
 color = KhaiDUpdateColors.slate,
 fontSize = 14.sp,
 lineHeight = 20.sp,
 )
 Row(
 modifier = Modifier.padding(top = 18.dp),
 verticalAlignment = Alignment.CenterVertically,
 horizontalArrangement = Arrangement.spacedBy(8.dp),
 ) {
 Image(
 painter = painterResource(R.drawable.khaid_mark),
 contentDescription = null,
 modifier = Modifier.size(20.dp),
 )
 Text(
 text = stringResource(R.string.appupdate_khaid_brand),
 fontSize = 13.sp,
 fontWeight = FontWeight.Bold,
 )
 // Fills the footer version format string with the installed version name, which may be empty.
 Text(
 text = stringResource(
 R.string.appupdate_khaid_footer_version,
 installed,
 ),
 color = KhaiDUpdateColors.slate,
 fontSize = 12.sp,
 fontFamily = FontFamily.Monospace,
 )
 }
 }
 }
 }
}

/**
 * The subtitle is null here, so the preview never renders the subtitle branch.
 */
@Preview(showBackground = true, widthDp = 390, heightDp = 760)
@Composable
private fun KhaiDLaunchScreenPreview() {
 KhaiDLaunchScreen(
 appMark = painterResource(R.drawable.khaid_mark),
 appName = stringResource(R.string.appupdate_khaid_brand),
 subtitle = null,
 )
}
