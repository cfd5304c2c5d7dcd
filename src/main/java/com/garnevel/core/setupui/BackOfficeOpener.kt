/*
 * Drives the setup screen's back-office link. A tap either opens a plain URL at once or first asks
 * for a PIN, and a forgotten PIN can be reset with an emailed code or through an owner-account
 * dialog. BackOfficeOpener holds Compose state that the dialogs read, and changes it only through
 * its methods. BackOfficeLinkFlow and OwnerPinResetRules decide each outcome, and apply or
 * applyReset write it back into state. Each request sets busy, runs on the given scope, clears
 * busy in finally, then applies its result. rememberBackOfficeOpener creates the opener and shows
 * the PIN dialog while showDialog is true.
 */
package com.garnevel.core.setupui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garnevel.core.provisioning.BackOfficeLinkTarget
import com.garnevel.core.provisioning.OwnerPinResetClient
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.nativeauth.CodeChannelChips
import com.garnevel.core.nativeauth.MarketCountryLink
import com.garnevel.core.nativeauth.NativeAuthClient
import com.garnevel.core.nativeauth.OtherWays
import com.garnevel.core.nativeauth.OwnerAccountDialog
import com.garnevel.core.nativeauth.rememberMarket
import java.util.UUID

/**
 * 平板 Setup 页「管理端」点击驱动：fetch + PIN 流程 + reset 流程。
 *
 * 决定「何时弹、何时发请求、Toast 文案」的纯逻辑走
 * [BackOfficeLinkFlow] / [OwnerPinResetRules]，本类只负责接 `CoroutineScope` /
 * `Context`，把异步结果应用到弹窗状态，并异步调 [OwnerPinResetClient] 完成 reset start/finish 请求。
 */
internal class BackOfficeOpener(
    private val context: Context,
    private val scope: CoroutineScope,
    private val flow: BackOfficeLinkFlow,
    private val resetClient: OwnerPinResetClient = OwnerPinResetClient(),
) {
    // 目标 + 填 PIN 弹窗
    internal var target by mutableStateOf<BackOfficeLinkTarget?>(null)
    /**
     * Only an AskPin step sets this true, and reset() clears it; while it is true
     * rememberBackOfficeOpener composes BackOfficePinDialog.
     */
    internal var showDialog by mutableStateOf(false)
    internal var pin by mutableStateOf("")
    /**
     * Set before every launched request and cleared in its finally block, so it drops even when
     * the request throws or is cancelled; every button and field in both dialogs is disabled while
     * it is true.
     */
    internal var busy by mutableStateOf(false)
    /**
     * PIN-gate message; any PIN keystroke clears it, and a PinError step sets it.
     */
    internal var error by mutableStateOf<BackOfficePinError?>(null)

    // 忘记 PIN reset 流程
    internal var resetStep by mutableStateOf(false)
    /**
     * Destination reported by a CodeSent step; when blank, the reset dialog shows the plain sent
     * text instead of naming it.
     */
    internal var sentTo by mutableStateOf("")
    internal var code by mutableStateOf("")
    internal var newPin by mutableStateOf("")
    internal var resetNote by mutableStateOf<OwnerPinResetNote?>(null)
    /**
     * Seconds left before a resend is allowed; only the countdown job lowers it, and requestCode
     * refuses while the reset step is open and it is above zero.
     */
    internal var resendLeft by mutableStateOf(0)
    /**
     * Makes the PIN dialog show the changed message after a reset or an owner-account change;
     * typing a PIN, requesting a code or reset() clears it.
     */
    internal var pinChanged by mutableStateOf(false)

    /** 是否有异步操作进行中。 */
    val working: Boolean get() = busy

    /**
     * Set by CodeSent and needed by submitReset, which does nothing while it is null; leaveReset
     * clears it.
     */
    private var challengeId: String? = null
    /**
     * Latest launched request; open uses isActive to ignore repeated taps, and cancel() cancels
     * it.
     */
    private var job: Job? = null
    /**
     * Kept apart from job so a new request does not stop the resend timer; leaveReset cancels it.
     */
    private var countdown: Job? = null

    /** 点击「管理端」。无 target 时直接打开 plainUrl；否则先走 PIN 流程。 */
    fun open(target: BackOfficeLinkTarget?, plainUrl: String?) {
        // With no target there is no PIN gate; if plainUrl is also null the tap does nothing.
        if (target == null) {
            plainUrl?.let { launchBrowser(it) }
            return
        }
        // Only open checks the job itself; the other entry points rely on busy instead.
        if (job?.isActive == true) return // 飞行中不重复点
        busy = true
        job = scope.launch {
            // If flow.start throws, the finally block still clears busy, and neither target nor
            // apply is reached.
            val step = try {
                flow.start(target)
            } finally {
                busy = false
            }
            // Stored only after start returns; the qualified name is needed because the parameter
            // shadows the property.
            this@BackOfficeOpener.target = target
            apply(step)
        }
    }

    /** PIN 输入变化：清洗输入并清掉提示。 */
    internal fun onPinChange(value: String) {
        // The error, reset note and changed flag are cleared so no stale message stays visible
        // while the owner retypes.
        pin = BackOfficeLinkFlow.cleanPin(value)
        error = null
        resetNote = null
        pinChanged = false
    }

    /** 提交 PIN。 */
    internal fun submit() {
        // Without a target nothing happens; one is set only when open's coroutine has finished.
        val t = target ?: return
        if (busy) return
        // busy is known to be false here, so a rejected PIN shows PinShort without sending any
        // request.
        if (!BackOfficeLinkFlow.canSubmit(pin, busy)) {
            error = BackOfficePinError.PinShort
            return
        }
        // The PIN is copied before launch so later edits cannot change what gets sent.
        val entered = pin
        busy = true
        job = scope.launch {
            val step = try {
                flow.submit(t, entered)
            } finally {
                busy = false
            }
            apply(step)
        }
    }

    /** 发送重置码（首次，或到点后「重新发送」）。 */
    internal fun requestCode() {
        val t = target ?: return
        // The first request comes from the PIN dialog while resetStep is false, so it is never
        // blocked; inside the reset step a resend waits for the countdown, the same rule that
        // disables the Resend button.
        if (busy || (resetStep && resendLeft > 0)) return // 锁定期内不发
        error = null
        resetNote = null
        pinChanged = false
        busy = true
        job = scope.launch {
            val result = try {
                // language() is null when the device language is not one the server supports.
                resetClient.start(t.baseUrl, t.token, language())
            } finally {
                busy = false
            }
            // A CodeSent result turns on resetStep, which swaps the PIN dialog for the reset
            // dialog.
            applyReset(OwnerPinResetRules.afterStart(result))
        }
    }

    /** 重置码输入变化：仅数字。 */
    internal fun onCodeChange(value: String) {
        code = OwnerPinResetRules.cleanDigits(value)
        resetNote = null
    }

    /** 新 PIN 输入变化：仅数字。 */
    internal fun onNewPinChange(value: String) {
        newPin = OwnerPinResetRules.cleanDigits(value)
        resetNote = null
    }

    /** 提交重置（验证码 + 新 PIN）。 */
    internal fun submitReset() {
        val t = target ?: return
        // Without a challenge from a previous CodeSent, the submit is ignored silently.
        val cid = challengeId ?: return
        if (busy) return
        // When inputs are missing, the note from missing is shown and no request is sent.
        val missing = OwnerPinResetRules.missing(code, newPin)
        if (missing != null) {
            resetNote = missing
            return
        }
        val entered = code
        val entNew = newPin
        busy = true
        job = scope.launch {
            val result = try {
                resetClient.finish(t.baseUrl, t.token, cid, entered, entNew)
            } finally {
                busy = false
            }
            applyReset(OwnerPinResetRules.afterFinish(result))
        }
    }

    /** 取消（关弹窗 / 收起 reset 流程）。 */
    internal fun cancel() {
        // A request that stops on cancellation skips apply or applyReset, and its finally block
        // still clears busy.
        job?.cancel()
        reset()
    }

    /**
     * AskPin opens the dialog with an empty PIN; PinError keeps the dialog open and may wipe the
     * PIN; Open tears down all state before leaving for the browser.
     */
    private fun apply(step: BackOfficeStep) {
        when (step) {
            BackOfficeStep.AskPin -> {
                pin = ""
                error = null
                showDialog = true
            }
            is BackOfficeStep.PinError -> {
                error = step.error
                if (step.clearPin) pin = ""
            }
            is BackOfficeStep.Open -> {
                // Runs before the browser launch so the dialog closes and target is cleared.
                reset()
                launchBrowser(step.url)
                // A fallback link also shows a long toast.
                if (step.fallbackNotice) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.bo_link_fallback),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    /**
     * CodeSent enters the reset step, Note only updates messages and timers, and Changed returns
     * to the PIN gate with a success message.
     */
    private fun applyReset(step: OwnerPinResetStep) {
        when (step) {
            is OwnerPinResetStep.CodeSent -> {
                challengeId = step.challengeId
                sentTo = step.sentTo
                code = ""
                newPin = ""
                resetNote = null
                resetStep = true
                // For example, 60 disables Resend and shows a count of 60, 59 and so on, until it
                // reaches 0 and Resend is enabled again.
                startCountdown(step.resendAfterSec)
            }
            is OwnerPinResetStep.Note -> {
                resetNote = step.note
                if (step.clearCode) code = ""
                if (step.clearNewPin) newPin = ""
                // resendNow sets the count to zero at once; if the step also has a waitSec, that
                // runs afterward and its countdown wins.
                if (step.resendNow) startCountdown(0)
                // Outside the reset step, such as after the first request from the PIN dialog, a
                // wait shows only as note text and starts no timer.
                if (resetStep) step.waitSec?.let { startCountdown(it) }
            }
            OwnerPinResetStep.Changed -> {
                // showDialog and target stay set, so the PIN dialog reappears with an empty PIN
                // and the changed message.
                leaveReset()
                pin = ""
                error = null
                pinChanged = true
            }
        }
    }

    /** 「重新发送」倒计时：每秒 -1；归零即可点发送。 */
    private fun startCountdown(seconds: Int) {
        // Cancelling the earlier loop first keeps two loops from ever lowering the count together.
        countdown?.cancel()
        // Negative values become 0, and 0 returns without a job, so Resend is enabled at once.
        resendLeft = seconds.coerceAtLeast(0)
        if (resendLeft == 0) return
        countdown = scope.launch {
            // The loop re-reads the state each second; from 3 it goes to 2, 1 and 0 over about
            // three seconds, then exits.
            while (resendLeft > 0) {
                delay(1000)
                resendLeft -= 1
            }
        }
    }

    /**
     * Clears only reset-step state; showDialog and target are left alone, so the PIN dialog stays
     * up.
     */
    private fun leaveReset() {
        countdown?.cancel()
        resetStep = false
        challengeId = null
        sentTo = ""
        code = ""
        newPin = ""
        resetNote = null
        resendLeft = 0
    }

    /** 把系统首选语言映射到服务端支持的 en / ms / th（不支持返回 null）。 */
    private fun language(): String? {
        // Uses the language of the first configured locale, lowercased with the root locale; for
        // example th-TH gives th, which is kept, while zh gives null.
        val tag = context.resources.configuration.locales.get(0)?.language?.lowercase(Locale.ROOT)
        return tag?.takeIf { it in setOf("en", "ms", "th") }
    }

    /**
     * Full teardown used by cancel and by Open; busy is also forced false because a cancelled
     * request may still be in flight.
     */
    private fun reset() {
        leaveReset()
        showDialog = false
        pin = ""
        error = null
        pinChanged = false
        busy = false
        target = null
    }

    private fun launchBrowser(url: String) {
        // runCatching drops launch failures, such as no app that can handle the URL;
        // FLAG_ACTIVITY_NEW_TASK is set because the context may not be an Activity.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

@Composable
internal fun rememberBackOfficeOpener(): BackOfficeOpener {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context and scope, so a change to either builds a new opener and drops all dialog
    // state.
    val opener = remember(context, scope) { BackOfficeOpener(context, scope, BackOfficeLinkFlow()) }
    // The dialog is composed wherever this function is called, next to the caller's content.
    if (opener.showDialog) {
        BackOfficePinDialog(opener)
    }
    return opener
}

/**
 * Shows the owner-account dialog first, then the reset dialog when resetStep is set, and otherwise
 * the PIN gate with its error and note texts.
 */
@Composable
private fun BackOfficePinDialog(opener: BackOfficeOpener) {
    // Whether the owner-account dialog (forgot-PIN via the owner account) is shown instead of the PIN gate.
    var showAccount by remember { mutableStateOf(false) }
    if (showAccount) {
        val context = LocalContext.current
        val target = opener.target
        // With no target, nothing is composed while showAccount stays true.
        if (target != null) {
            // Stable per-install device id for the native auth client.
            val deviceId = remember {
                // The id is read from the native-owner preferences under the key device, and a
                // random UUID is saved there on first use so later runs reuse it.
                val prefs = context.getSharedPreferences("native-owner", Context.MODE_PRIVATE)
                prefs.getString("device", null) ?: UUID.randomUUID().toString().also {
                    prefs.edit().putString("device", it).apply()
                }
            }
            // The client is rebuilt only when the base URL changes.
            val client = remember(target.baseUrl) { NativeAuthClient(target.baseUrl, "lite", deviceId) }
            val token = target.token
            // TH when the first locale's country is TH; any other country gives MY.
            val market = if (context.resources.configuration.locales[0].country == "TH") "TH" else "MY"
            OwnerAccountDialog(
                client,
                token,
                market,
                false,
                { showAccount = false },
                {
                    // On success the owner returns to the PIN gate, which then shows the changed
                    // message.
                    showAccount = false
                    opener.pinChanged = true
                },
            )
        }
        return
    }
    if (opener.resetStep) {
        OwnerPinResetDialog(opener)
        return
    }
    // Dismissing does nothing while a request is running, so busy state is not torn down
    // mid-flight.
    AlertDialog(
        onDismissRequest = { if (!opener.busy) opener.cancel() },
        confirmButton = {
            TextButton(
                onClick = opener::submit,
                modifier = Modifier.automationId("boLinkOpen"),
                enabled = !opener.busy,
            ) {
                if (opener.busy) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.bo_link_open))
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = opener::cancel,
                modifier = Modifier.automationId("boLinkCancel"),
                enabled = !opener.busy,
            ) {
                Text(stringResource(R.string.bo_link_cancel))
            }
        },
        title = { Text(stringResource(R.string.bo_link_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.bo_link_body))
                OutlinedTextField(
                    value = opener.pin,
                    onValueChange = opener::onPinChange,
                    modifier = Modifier.fillMaxWidth().automationId("boLinkPin"),
                    enabled = !opener.busy,
                    readOnly = false,
                    label = { Text(stringResource(R.string.bo_link_pin)) },
                    isError = opener.error != null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                TextButton(
                    onClick = { showAccount = true },
                    modifier = Modifier.align(Alignment.End).automationId("boPinForgot"),
                    enabled = !opener.busy,
                ) {
                    Text(stringResource(R.string.bo_pin_forgot))
                }
                // This path starts the emailed-code reset through requestCode.
                OtherWays({ opener.requestCode() })
                if (opener.pinChanged) {
                    Text(
                        stringResource(R.string.bo_pin_reset_changed),
                        modifier = Modifier.automationId("boPinResetChanged"),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                opener.error?.let { error ->
                    Text(
                        stringResource(
                            when (error) {
                                BackOfficePinError.WrongPin -> R.string.bo_link_wrong_pin
                                BackOfficePinError.TooMany -> R.string.bo_link_too_many
                                BackOfficePinError.PinShort -> R.string.bo_link_pin_short
                            }
                        ),
                        modifier = Modifier.automationId("boLinkError"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Reset notes from a first code request show here, because resetStep is still
                // false when the request fails.
                opener.resetNote?.let { ResetNoteText(it) }
            }
        },
    )
}

/**
 * Shown while resetStep is true: the owner types the emailed code and a new PIN, and may resend
 * the code once the countdown ends.
 */
@Composable
private fun OwnerPinResetDialog(opener: BackOfficeOpener) {
    AlertDialog(
        onDismissRequest = { if (!opener.busy) opener.cancel() },
        confirmButton = {
            TextButton(
                onClick = opener::submitReset,
                modifier = Modifier.automationId("boPinResetSubmit"),
                enabled = !opener.busy,
            ) {
                if (opener.busy) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.bo_pin_reset_submit))
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = opener::cancel,
                modifier = Modifier.automationId("boPinResetCancel"),
                enabled = !opener.busy,
            ) {
                Text(stringResource(R.string.bo_pin_reset_cancel))
            }
        },
        title = { Text(stringResource(R.string.bo_pin_reset_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // An empty string is passed while target is null.
                MarketCountryLink(rememberMarket(opener.target?.baseUrl ?: ""))
                CodeChannelChips("Email")
                Text(
                    if (opener.sentTo.isBlank()) {
                        stringResource(R.string.bo_pin_reset_sent_plain)
                    } else {
                        stringResource(R.string.bo_pin_reset_sent, opener.sentTo)
                    }
                )
                // The code field turns red for missing, wrong or expired code notes.
                OutlinedTextField(
                    value = opener.code,
                    onValueChange = opener::onCodeChange,
                    modifier = Modifier.fillMaxWidth().automationId("boPinResetCode"),
                    enabled = !opener.busy,
                    readOnly = false,
                    label = { Text(stringResource(R.string.bo_pin_reset_code)) },
                    isError = opener.resetNote is OwnerPinResetNote.CodeMissing ||
                        opener.resetNote is OwnerPinResetNote.WrongCode ||
                        opener.resetNote is OwnerPinResetNote.Expired,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                // The new-PIN field turns red only for PinShort and PinWeak notes.
                OutlinedTextField(
                    value = opener.newPin,
                    onValueChange = opener::onNewPinChange,
                    modifier = Modifier.fillMaxWidth().automationId("boPinResetNewPin"),
                    enabled = !opener.busy,
                    readOnly = false,
                    label = { Text(stringResource(R.string.bo_pin_reset_new_pin)) },
                    isError = opener.resetNote is OwnerPinResetNote.PinShort ||
                        opener.resetNote is OwnerPinResetNote.PinWeak,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                // Resend is only enabled once the countdown has run out.
                TextButton(
                    onClick = opener::requestCode,
                    modifier = Modifier.align(Alignment.End).automationId("boPinResetResend"),
                    enabled = !opener.busy && opener.resendLeft == 0,
                ) {
                    Text(
                        if (opener.resendLeft > 0) {
                            // Shows the number of seconds remaining from the countdown.
                            stringResource(R.string.bo_pin_reset_resend_in, opener.resendLeft)
                        } else {
                            stringResource(R.string.bo_pin_reset_resend)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                opener.resetNote?.let { ResetNoteText(it) }
            }
        },
    )
}

/**
 * Every reset note is drawn in the error colour under a single automation id.
 */
@Composable
private fun ResetNoteText(note: OwnerPinResetNote) {
    Text(
        resetNoteText(note),
        modifier = Modifier.automationId("boPinResetError"),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Maps each reset note to its message; Wait and WrongCode add counts through plural resources.
 */
@Composable
private fun resetNoteText(note: OwnerPinResetNote): String = when (note) {
    OwnerPinResetNote.NoEmail -> stringResource(R.string.bo_pin_reset_no_email)
    OwnerPinResetNote.NotAvailable -> stringResource(R.string.bo_pin_reset_not_available)
    is OwnerPinResetNote.Wait -> {
        val seconds = note.seconds
        // A null or non-positive wait falls back to the generic too-many text.
        if (seconds != null && seconds > 0) {
            // When waitMinutes returns null the wait is given in seconds; otherwise in minutes.
            val minutes = OwnerPinResetRules.waitMinutes(seconds)
            val wait = if (minutes == null) {
                pluralStringResource(R.plurals.bo_pin_reset_seconds, seconds, seconds)
            } else {
                pluralStringResource(R.plurals.bo_pin_reset_minutes, minutes, minutes)
            }
            // tooMany picks the too-many wording; otherwise the too-soon wording is used, with the
            // same wait text.
            stringResource(
                if (note.tooMany) R.string.bo_pin_reset_too_many else R.string.bo_pin_reset_too_soon,
                wait,
            )
        } else {
            stringResource(R.string.bo_link_too_many)
        }
    }
    OwnerPinResetNote.NotSent -> stringResource(R.string.bo_pin_reset_not_sent)
    OwnerPinResetNote.Failed -> stringResource(R.string.bo_pin_reset_failed)
    OwnerPinResetNote.CodeMissing -> stringResource(R.string.bo_pin_reset_code_missing)
    OwnerPinResetNote.PinShort -> stringResource(R.string.bo_pin_reset_pin_short)
    OwnerPinResetNote.PinWeak -> stringResource(R.string.bo_pin_reset_pin_weak)
    is OwnerPinResetNote.WrongCode -> {
        val triesLeft = note.triesLeft
        // A positive triesLeft shows the number of tries remaining; null or 0 shows the plain
        // wrong-code text.
        if (triesLeft != null && triesLeft > 0) {
            pluralStringResource(R.plurals.bo_pin_reset_wrong_code_left, triesLeft, triesLeft)
        } else {
            stringResource(R.string.bo_pin_reset_wrong_code)
        }
    }
    OwnerPinResetNote.Expired -> stringResource(R.string.bo_pin_reset_expired)
}
