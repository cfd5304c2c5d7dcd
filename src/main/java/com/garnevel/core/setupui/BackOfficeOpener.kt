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
    internal var showDialog by mutableStateOf(false)
    internal var pin by mutableStateOf("")
    internal var busy by mutableStateOf(false)
    internal var error by mutableStateOf<BackOfficePinError?>(null)

    // 忘记 PIN reset 流程
    internal var resetStep by mutableStateOf(false)
    internal var sentTo by mutableStateOf("")
    internal var code by mutableStateOf("")
    internal var newPin by mutableStateOf("")
    internal var resetNote by mutableStateOf<OwnerPinResetNote?>(null)
    internal var resendLeft by mutableStateOf(0)
    internal var pinChanged by mutableStateOf(false)

    /** 是否有异步操作进行中。 */
    val working: Boolean get() = busy

    private var challengeId: String? = null
    private var job: Job? = null
    private var countdown: Job? = null

    /** 点击「管理端」。无 target 时直接打开 plainUrl；否则先走 PIN 流程。 */
    fun open(target: BackOfficeLinkTarget?, plainUrl: String?) {
        if (target == null) {
            plainUrl?.let { launchBrowser(it) }
            return
        }
        // Taps while a lookup is still running are ignored, so only one flow.start runs at a time.
        if (job?.isActive == true) return // 飞行中不重复点
        busy = true
        job = scope.launch {
            // The finally block clears busy even if the call throws or is cancelled, so the
            // spinner never sticks.
            val step = try {
                flow.start(target)
            } finally {
                busy = false
            }
            // The target is set only after start returns, so submit and requestCode have no target
            // until the first step is known.
            this@BackOfficeOpener.target = target
            apply(step)
        }
    }

    /** PIN 输入变化：清洗输入并清掉提示。 */
    internal fun onPinChange(value: String) {
        pin = BackOfficeLinkFlow.cleanPin(value)
        error = null
        resetNote = null
        pinChanged = false
    }

    /** 提交 PIN。 */
    internal fun submit() {
        val t = target ?: return
        if (busy) return
        if (!BackOfficeLinkFlow.canSubmit(pin, busy)) {
            error = BackOfficePinError.PinShort
            return
        }
        // The PIN is captured before launching, so typing during the request cannot change what
        // gets sent.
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
        // The first request always goes through, but once the reset step is shown, resending waits
        // until the countdown reaches 0.
        if (busy || (resetStep && resendLeft > 0)) return // 锁定期内不发
        error = null
        resetNote = null
        pinChanged = false
        busy = true
        job = scope.launch {
            val result = try {
                resetClient.start(t.baseUrl, t.token, language())
            } finally {
                busy = false
            }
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
        // Without a challenge id from a CodeSent step there is nothing to finish, so this returns
        // silently.
        val cid = challengeId ?: return
        if (busy) return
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
        // reset() clears busy at once instead of waiting for the cancelled job's finally block.
        job?.cancel()
        reset()
    }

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
                // The dialog and target are cleared before the browser opens, so returning to the
                // app shows no stale dialog.
                reset()
                launchBrowser(step.url)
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

    private fun applyReset(step: OwnerPinResetStep) {
        when (step) {
            is OwnerPinResetStep.CodeSent -> {
                challengeId = step.challengeId
                sentTo = step.sentTo
                code = ""
                newPin = ""
                resetNote = null
                resetStep = true
                startCountdown(step.resendAfterSec)
            }
            is OwnerPinResetStep.Note -> {
                resetNote = step.note
                if (step.clearCode) code = ""
                if (step.clearNewPin) newPin = ""
                // resendNow runs before waitSec, so when both are set the wait wins.
                if (step.resendNow) startCountdown(0)
                // A wait time only starts a countdown once the reset step is visible.
                if (resetStep) step.waitSec?.let { startCountdown(it) }
            }
            // pinChanged stays true until the next PIN edit or code request.
            OwnerPinResetStep.Changed -> {
                leaveReset()
                pin = ""
                error = null
                pinChanged = true
            }
        }
    }

    /** 「重新发送」倒计时：每秒 -1；归零即可点发送。 */
    private fun startCountdown(seconds: Int) {
        countdown?.cancel()
        // Negative values become 0, and 0 starts no timer. For example, 30 gives about 30
        // one-second ticks.
        resendLeft = seconds.coerceAtLeast(0)
        if (resendLeft == 0) return
        countdown = scope.launch {
            while (resendLeft > 0) {
                delay(1000)
                resendLeft -= 1
            }
        }
    }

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
        // Locale.ROOT keeps lowercasing independent of the device locale. Only the first preferred
        // locale is used.
        val tag = context.resources.configuration.locales.get(0)?.language?.lowercase(Locale.ROOT)
        return tag?.takeIf { it in setOf("en", "ms", "th") }
    }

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
        // If no app can open the URL, the failure is swallowed and nothing happens.
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
