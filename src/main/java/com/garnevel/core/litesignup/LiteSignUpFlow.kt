/*
 * Runs the sign-up wizard on screen. It builds one SignUpHolder through viewModel, collects its
 * state, and wires the camera, gallery, file and QR launchers so that each result is routed back
 * into the wizard by a string target kept in saved state. When the wizard's state gains a setup
 * code, a LaunchedEffect drives the SetupCodeViewModel through preview, confirm and start, then
 * drops the draft and passes the PIN on. The top-level helpers after the composable are the bodies
 * of the actions handed to the screen. They share the same MutableState holders, so a launcher's
 * callback reads what the helper wrote just before launching.
 */
package com.garnevel.core.litesignup

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garnevel.core.eula.EulaAudience
import com.garnevel.core.eula.EulaGate
import com.garnevel.core.eula.EulaGateStyle
import com.garnevel.core.litesignup.ui.LocalFlowBack
import com.garnevel.core.litesignup.ui.LocalSignUpPalette
import com.garnevel.core.litesignup.ui.LocalStageBack
import com.garnevel.core.litesignup.ui.SignUpActions
import com.garnevel.core.litesignup.ui.SignUpScreen
import com.garnevel.core.litesignup.ui.SignUpField
import com.garnevel.core.litesignup.ui.SuButton
import com.garnevel.core.litesignup.ui.SuCard
import com.garnevel.core.litesignup.ui.forStep
import com.garnevel.core.litesignup.ui.saveDishPhotoOrNull
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.LiteTheme
import com.garnevel.core.setupui.QrScannerPanel
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.setupui.SetupStage
import com.garnevel.core.signupkit.ui.SuButtonKind
import com.garnevel.core.signupkit.ui.tag
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Lite sign-up: a new shop signs up step by step; at the end the counter is set up with the
 * setup code the sign-up gives, and [onPinEntered] gets the owner's PIN for the cashier lock.
 * [onProvision] opens the app's own setup for a shop that already has a setup code.
 */
@Composable
fun LiteSignUpFlow(
    kind: LiteKind?,
    defaultServerUrl: String,
    setupViewModel: () -> SetupCodeViewModel,
    onProvision: () -> Unit,
    onPinEntered: (String) -> Unit,
    localeSelector: @Composable () -> Unit = `ComposableSingletons$LiteSignUpFlowKt`.emptyContent,
) {
    // The application context is taken inside the factory because the holder can outlive the
    // activity this context belongs to.
    val context = LocalContext.current
    val language = remember { Locale.getDefault().language }
    // viewModel runs this factory only when no holder exists yet. A holder that survived
    // recreation keeps the kind, server URL and language it was first built with.
    val holder = viewModel {
        SignUpHolder(
            context = context.applicationContext,
            kind = kind,
            serverUrl = defaultServerUrl,
            language = language,
            country = Locale.getDefault().country,
            defaultCategory = context.getString(
                if (kind == LiteKind.Retail) R.string.lsu_default_category_retail else R.string.lsu_default_category_fnb,
            ),
        )
    }
    val vm = holder.vm
    // The State object is kept as well as its value. Callbacks that run later, such as the setup
    // effect and useFit, read state.value and so see the newest state rather than the s captured
    // at this composition.
    val state = vm.state.collectAsState()
    val s = state.value
    // remember keeps this setup view model only while the composable stays in composition. Unlike
    // the holder, it is built again after the activity is recreated.
    val setup = remember { setupViewModel() }
    val scope = rememberCoroutineScope()

    // Pickers and the camera, each handing its result to the wizard.
    val fitting = remember { mutableStateOf(false) }
    // The camera writes into the file behind this URI. Together with shotPath and shotFor it is
    // saved so the TakePicture result can still be matched after the activity is recreated.
    val shotUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val shotPath = rememberSaveable { mutableStateOf<String?>(null) }
    val shotFor = rememberSaveable { mutableStateOf<String?>(null) }
    // The camera target waiting for the permission answer. The permission callback reads it and
    // clears it.
    val pendingShot = rememberSaveable { mutableStateOf<String?>(null) }
    // Key of the list file a new pick should replace; null means the picked file is added as a new
    // one.
    val replaceFile = rememberSaveable { mutableStateOf<String?>(null) }
    val menuPhotoPath = rememberSaveable { mutableStateOf<String?>(null) }
    val scanningQr = remember { mutableStateOf(false) }
    val setupCode = rememberSaveable { mutableStateOf<String?>(null) }
    val setupCodeOpen = rememberSaveable { mutableStateOf(false) }
    // Key of the draft row whose photo is being picked. The PICK_DISH branch of picked reads it
    // once the gallery returns.
    val dishPhotoFor = rememberSaveable { mutableStateOf<String?>(null) }

    // Dispatches one picked or shot image by its target. Each call runs in its own coroutine, and
    // file copies go to Dispatchers.IO. Any copy helper that returns null turns into the wizard's
    // PhotoUnreadable error rather than a silent drop.
    fun picked(uri: Uri, target: String?) {
        scope.launch {
            when (target) {
                SHOT_MENU -> {
                    // The saved path is also kept in menuPhotoPath, which the screen receives as
                    // the latest menu photo. addMenuPhoto then queues the photo and starts a read.
                    val path = withContext(Dispatchers.IO) { menuPhotoPath(context, uri) }
                    if (path == null) vm.onPhotoUnreadable() else {
                        menuPhotoPath.value = path
                        vm.addMenuPhoto(path)
                    }
                }
                // List photos and QR photos are handed on with the raw URI; the helpers that take
                // them do their own reading.
                SHOT_LIST -> takePicture(vm, context, uri)
                SHOT_LOGO, PICK_LOGO -> {
                    // Both logo sources end in setLogoSource, which moves the wizard to the
                    // fitting step.
                    val path = withContext(Dispatchers.IO) { picturePath(true, context, uri) }
                    if (path == null) vm.onPhotoUnreadable() else vm.setLogoSource(path)
                }
                PICK_SHOP_PHOTO -> {
                    val path = withContext(Dispatchers.IO) { picturePath(false, context, uri) }
                    if (path == null) vm.onPhotoUnreadable() else vm.setShopPhoto(path)
                }
                PICK_QR -> pickQrPhoto(vm, context, uri)
                PICK_DISH -> {
                    val path = withContext(Dispatchers.IO) { saveDishPhotoOrNull(context, uri) }
                    // The row key is read only after the copy finishes. A pick with no row key
                    // recorded counts as unreadable, so the photo never lands on a wrong row.
                    val key = dishPhotoFor.value
                    if (path == null || key == null) vm.onPhotoUnreadable() else vm.setDraftPhoto(key, path)
                }
            }
        }
    }

    // Saved because the gallery result arrives after the picker closes, possibly into a recreated
    // activity.
    val pickTarget = rememberSaveable { mutableStateOf<String?>(null) }
    // A cancelled pick returns null and is ignored, with no error shown.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) picked(uri, pickTarget.value)
    }
    // Each chosen photo goes through picked separately, so several copies can run at once.
    // SignUpViewModel.readMenu starts no second read while one is active.
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        uris.forEach { picked(it, SHOT_MENU) }
    }
    // On cancel the replace key is cleared, so a later pick is not taken as a replacement by
    // mistake.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { pickFileAndAttach(vm, context, uri, replaceFile) } else replaceFile.value = null
    }
    // TakePicture reports whether it wrote to the given URI. Only then is the image passed on,
    // under the target shoot recorded.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = shotUri.value
        if (saved && uri != null) picked(uri, shotFor.value)
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val target = pendingShot.value
        pendingShot.value = null
        // A refusal shows the photo error. A grant with no pending target does nothing.
        if (granted && target != null) {
            if (!shoot(context, takePicture, shotUri, shotPath, shotFor, target)) vm.onPhotoUnreadable()
        } else if (!granted) vm.onPhotoUnreadable()
    }

    fun camera(target: String) {
        // With the permission already held, the camera starts at once. Otherwise the target waits
        // in pendingShot for the permission result.
        if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (!shoot(context, takePicture, shotUri, shotPath, shotFor, target)) vm.onPhotoUnreadable()
        } else {
            pendingShot.value = target
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    fun gallery(target: String) {
        // The target must be set before launching, because the GetContent callback reads it to
        // route the result.
        pickTarget.value = target
        try {
            pickImage.launch("image/*")
        } catch (e: ActivityNotFoundException) {
            vm.onPhotoUnreadable()
        }
    }

    // The sign-up is done: the counter is set up with the code it gave, then the PIN goes on.
    LaunchedEffect(s.setupCode) {
        // The effect restarts whenever the setup code changes. A null code, which is the case
        // until finish succeeds, does nothing.
        val code = s.setupCode ?: return@LaunchedEffect
        setup.onAppear()
        // The backend's provision URL is preferred; without one the bare code is given to the
        // setup.
        setup.onUrlChange(s.provisionUrl ?: code)
        setup.connect()
        // Suspends until the setup state satisfies isPreviewed. A non-empty preview error ends the
        // hand-over with ProvisionFailed and no confirm is sent.
        val previewed = setup.state.first { isPreviewed(it) }
        if (previewed.error.isNotEmpty()) return@LaunchedEffect vm.onProvisionFailed()
        // Confirm is sent only after a clean preview, and the effect then waits for isSetupDone.
        setup.confirm()
        val done = setup.state.first { isSetupDone(it) }
        // A completed setup is started as the setup screen's Start button starts it.
        if (done.stage == SetupStage.Complete) setup.start()
        // The provisioned flag is read from the setup's current state after start. The handled
        // flag is reset before the draft is dropped and the PIN is passed on.
        if (setup.state.value.provisioned) {
            setup.onProvisionedHandled()
            vm.handedOver()
            // The PIN is read from state.value, not from s, so it is the value at hand-over time.
            onPinEntered(state.value.pin)
        } else {
            vm.onProvisionFailed()
        }
    }

    // The palette depends on the fixed kind, the picked kind, the current step and whether the
    // setup-code box is open.
    val palette = LitePalette.forStep(kind, s.kind, s.step, setupCodeOpen.value)
    LiteTheme(palette) {
        androidx.compose.runtime.CompositionLocalProvider(
            LocalStageBack provides stageJumper(vm),
            LocalFlowBack provides requestLeaveAction(vm),
        ) {
            // System back always goes to vm.back. That walks the step history and, at its start,
            // raises the leave dialog instead of closing the screen.
            BackHandler { vm.back() }
            SignUpScreen(
                vm = vm,
                s = s,
                actions = SignUpActions(
                    haveCode = HaveCodeAction(onProvision, setup, setupCode, setupCodeOpen),
                    signIn = OpenSignInAction(context, defaultServerUrl),
                    google = { scope.launch { googleSignIn(context, vm) } },
                    takeLogo = { camera(SHOT_LOGO) },
                    pickLogo = { gallery(PICK_LOGO) },
                    pickShopPhoto = { gallery(PICK_SHOP_PHOTO) },
                    fitting = fitting.value,
                    useFit = fitAction(scope, state, fitting, vm, context),
                    scanMenu = ScanMenuAction(vm, context, cameraPermission, takePicture, shotUri, shotPath, shotFor, pendingShot),
                    pickMenuPhotos = PickMenuPhotoAction(vm, pickPhotos),
                    menuPhotoPath = menuPhotoPath.value,
                    chooseFile = ChooseFileAction(pickFile, vm, replaceFile),
                    takeListPhoto = { camera(SHOT_LIST) },
                    scanQr = { scanningQr.value = true },
                    pickQrPhoto = { gallery(PICK_QR) },
                    pickDishPhoto = { key -> dishPhotoFor.value = key; gallery(PICK_DISH) },
                    eula = {
                        val p = LocalSignUpPalette.current
                        EulaGate(
                            server = defaultServerUrl,
                            audience = EulaAudience.Shop,
                            language = language,
                            acceptedScope = null,
                            fallbackVersion = s.config.eula?.version,
                            style = EulaGateStyle(
                                background = p.ground, surface = androidx.compose.ui.graphics.Color.White, ink = p.ink,
                                muted = p.muted, line = p.line, accent = p.primary, onAccent = androidx.compose.ui.graphics.Color.White,
                            ),
                            accept = ::noOpPair,
                            onAccepted = eulaAcceptedAction(vm),
                            onBack = vm::back,
                        )
                    },
                    setupCodeBox = {
                        if (setupCodeOpen.value) {
                            // The box is shown only after the first tap on "have a code". Every
                            // edit is passed through SignUpRules.sanitizeSetupCode before it is
                            // stored.
                            SuCard(Modifier.tag("signupSetupCodeBox")) {
                                SignUpField(
                                    setupCode.value.orEmpty(),
                                    { setupCode.value = SignUpRules.sanitizeSetupCode(it) },
                                    stringResource(R.string.lsu_setup_title),
                                    Modifier.tag("signupSetupCode"),
                                )
                                // The button hands the code to check, which ignores a code
                                // SignUpRules does not yet consider ready.
                                SuButton(
                                    stringResource(R.string.lsu_continue),
                                    CheckSetupCodeAction(setup, setupCode),
                                    Modifier.tag("signupSetupCodeCheck"),
                                )
                            }
                        }
                    },
                ),
            )
            // The dialog closes before the text goes to vm.checkQr. That call rejects non-payment
            // text locally, before any backend call.
            if (scanningQr.value) {
                AlertDialog(
                    onDismissRequest = { scanningQr.value = false },
                    confirmButton = `ComposableSingletons$LiteSignUpFlowKt`.emptyContent,
                    dismissButton = {
                        TextButton(onClick = { scanningQr.value = false }, content = `ComposableSingletons$LiteSignUpFlowKt`.cancelText)
                    },
                    title = `ComposableSingletons$LiteSignUpFlowKt`.scanQrTitle,
                    text = {
                        Box(Modifier.fillMaxWidth().height(280.dp)) {
                            QrScannerPanel({ text ->
                                scanningQr.value = false
                                vm.checkQr(text)
                            }, Modifier.fillMaxWidth().height(280.dp))
                        }
                    },
                )
            }
            // Dismissing the dialog and tapping keep-going both resume the wizard. Only the leave
            // button calls vm.leave.
            if (s.showingLeave) {
                AlertDialog(
                    onDismissRequest = resumeSignupAction(vm),
                    confirmButton = {
                        TextButton(onClick = resumeSignupAction(vm), content = `ComposableSingletons$LiteSignUpFlowKt`.keepGoingText)
                    },
                    dismissButton = {
                        TextButton(onClick = { vm.leave() }, content = `ComposableSingletons$LiteSignUpFlowKt`.leaveSignupText)
                    },
                )
            }
        }
    }
    // Composed after and outside LiteTheme, so the selector does not take the wizard's palette.
    localeSelector()
}

/** Forgets a sign-up left unfinished, once the device is set up some other way. */
fun clearPendingSignUp(context: Context) {
    // Clears the store the wizard restores its draft from, so a wizard built after this starts at
    // the welcome.
    PrefsSignUpStore(context).clear()
}

/** A setup code from the welcome: the app's own setup takes it from here. */
internal fun haveCode(
    onHaveSetupCode: () -> Unit,
    setup: SetupCodeViewModel,
    setupCode: MutableState<String?>,
    setupCodeOpen: MutableState<Boolean>,
) {
    // Two taps with different effects. The first opens the code box empty and wakes the setup view
    // model. The next closes the box and hands over to the full setup screen.
    if (!setupCodeOpen.value) {
        // The first tap opens the box for the code on the welcome.
        setupCode.value = null
        setupCodeOpen.value = true
        setup.onAppear()
    } else {
        // Asked again: the full setup screen, with its scanner, takes over.
        setupCodeOpen.value = false
        onHaveSetupCode()
    }
}

/** Hands the typed setup code to the setup, which previews and confirms it. */
internal fun check(setup: SetupCodeViewModel, setupCode: MutableState<String?>) {
    // A code that is null or not yet ready returns silently. The box stays open and nothing is
    // sent.
    val code = setupCode.value?.takeIf { SignUpRules.setupCodeReady(it) } ?: return
    setup.onUrlChange(code)
    setup.connect()
}

/** A shop that already has an account signs in on the web. */
internal fun openSignIn(context: Context, serverUrl: String) {
    // FLAG_ACTIVITY_NEW_TASK lets the browser start even when the context is not an activity.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(serverUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // No browser on the device: nothing opens.
    }
}

/** A list file to pick; [replace] names the file it takes the place of, blank for a new one. */
internal fun chooseFile(
    pickFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    vm: SignUpViewModel,
    replaceFile: MutableState<String?>,
    replace: String,
) {
    // A blank key becomes null, which makes addListFile append the file instead of replacing one.
    replaceFile.value = replace.ifBlank { null }
    try {
        // The accepted types are images, PDF, plain text and both Excel spreadsheet formats. A
        // missing document picker shows as the photo error.
        pickFile.launch(arrayOf("image/*", "application/pdf", "text/*", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
    } catch (e: ActivityNotFoundException) {
        vm.onPhotoUnreadable()
    }
}

/** Photos of the printed menu from the gallery. */
internal fun pickMenuPhoto(
    vm: SignUpViewModel,
    pickPhotos: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
) {
    try {
        // Only images are offered; videos are left out of the picker.
        pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } catch (e: ActivityNotFoundException) {
        vm.onPhotoUnreadable()
    }
}

/** A photo of the printed menu with the camera, asking for the camera first when needed. */
internal fun scanMenu(
    vm: SignUpViewModel,
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    photoUri: MutableState<Uri?>,
    photoPath: MutableState<String?>,
    shotFor: MutableState<String?>,
    pendingShot: MutableState<String?>,
) {
    // Same permission path as the camera helper in LiteSignUpFlow, fixed to the menu target.
    if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        if (!shoot(context, takePicture, photoUri, photoPath, shotFor, SHOT_MENU)) vm.onPhotoUnreadable()
    } else {
        pendingShot.value = SHOT_MENU
        cameraPermission.launch(Manifest.permission.CAMERA)
    }
}

/** Opens the sheet for a typed dish. */
internal fun typeIt(vm: SignUpViewModel, sheetBarcode: MutableState<String?>, dishSheet: MutableState<String?>) {
    vm.dismissError()
    sheetBarcode.value = null
    // "new" marks the sheet as one for a new dish rather than an existing draft row. The barcode
    // is cleared so the new row starts without one.
    dishSheet.value = "new"
}

/** Saves the logo as fitted ([zoom], [panX], [panY] on [background]) and makes it the shop's logo. */
internal fun useFit(
    scope: CoroutineScope,
    s: State<SignUpUiState>,
    fitting: MutableState<Boolean>,
    vm: SignUpViewModel,
    context: Context,
    zoom: Float,
    panX: Float,
    panY: Float,
    background: Int,
) {
    // Nothing is fitted without a picked logo. While a fit runs, further taps return at once, so
    // at most one fitted file is written at a time.
    val source = s.value.logoSource ?: return
    if (fitting.value) return
    fitting.value = true
    scope.launch {
        val path = withContext(Dispatchers.IO) { fittedLogoPath(context, source, zoom, panX, panY, background) }
        // The flag is lowered before the result is handled, so a failed fit can be tried again
        // straight away.
        fitting.value = false
        if (path == null) vm.onPhotoUnreadable() else vm.useLogo(path)
    }
}

/** Starts the camera on a fresh file for [target]; false when no camera app is there. */
private fun shoot(
    context: Context,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    photoUri: MutableState<Uri?>,
    photoPath: MutableState<String?>,
    shotFor: MutableState<String?>,
    target: String,
): Boolean {
    // Each shot gets its own file in the cache, named by the current time in milliseconds. The
    // FileProvider authority must match the one the app declares, or getUriForFile throws.
    val dir = File(context.cacheDir, "litesignup-shots").apply { mkdirs() }
    val file = File(dir, "shot-${System.currentTimeMillis()}.jpg")
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // URI, path and target are stored before launching, because the TakePicture callback reads
    // them to route the result.
    photoUri.value = uri
    photoPath.value = file.absolutePath
    shotFor.value = target
    return try {
        takePicture.launch(uri)
        true
    } catch (e: ActivityNotFoundException) {
        // The state written above stays in place; the caller turns false into the photo error.
        false
    }
}

/**
 * Target keys kept in saved state and matched in picked. Each must stay distinct, or results would
 * be routed to the wrong step.
 */
private const val SHOT_MENU = "menu"
private const val SHOT_LIST = "list"
private const val SHOT_LOGO = "logo"
private const val PICK_LOGO = "pickLogo"
private const val PICK_SHOP_PHOTO = "shopPhoto"
private const val PICK_QR = "qr"
private const val PICK_DISH = "dish"
