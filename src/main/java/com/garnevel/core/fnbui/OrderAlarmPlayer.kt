package com.garnevel.core.fnbui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays the alarm configured in [OrderAlarmSettings] for an order, with optional vibration
 * on the same trigger.
 *
 * With full volume on, the bell is played with alarm usage and STREAM_ALARM is moved to the
 * requested percentage, then restored shortly after the bell ends. Otherwise the percentage
 * is applied through [MediaPlayer.setVolume].
 *
 * All MediaPlayer work happens on the main thread; only creating the player runs on I/O.
 */
class OrderAlarmPlayer(
    context: Context,
    private val scope: CoroutineScope,
    /** Spoken language, used to pick a localized kitchen bell. Re-read per play. */
    private val language: (() -> String?)? = null,
) {
    private val appContext = context.applicationContext
    /**
     * Can be null; raising and restoring the alarm stream then do nothing.
     */
    private val audio = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private var player: MediaPlayer? = null
    private var playerFinished: (() -> Unit)? = null
    private var savedAlarmVolume: Int? = null
    private var restoreJob: Job? = null

    /** Plays the alarm now. Fire-and-forget. */
    fun play(settings: OrderAlarmSettings, minuteOfDay: Int) {
        // The percentage is fixed for the minuteOfDay passed at call time, before the coroutine
        // runs.
        val percent = OrderAlarmVolume.effectivePercent(settings, minuteOfDay)
        scope.launch(Dispatchers.Main) {
            playSound(settings, percent)
            // Runs once the bell has started, or once nothing could play, not after the bell ends.
            if (settings.vibrate) vibrate()
        }
    }

    /**
     * Plays the plain bell, then runs [onFinished] (also when nothing plays). A raised alarm
     * volume is held until [endHold] or [MAX_HOLD_MS]. Vibration starts along with the bell.
     */
    fun playBeforeSpeech(settings: OrderAlarmSettings, minuteOfDay: Int, onFinished: () -> Unit) {
        val percent = OrderAlarmVolume.effectivePercent(settings, minuteOfDay)
        scope.launch(Dispatchers.Main) {
            playSound(settings, percent, clip = true, holdUntilReleased = true, onFinished = onFinished)
            if (settings.vibrate) vibrate()
        }
    }

    /**
     * Ends a hold started by [playBeforeSpeech]: the alarm stream is restored after a short
     * grace period, so the tail of a bell is not cut by the stream snapping back.
     */
    fun endHold() {
        scope.launch(Dispatchers.Main) {
            // Replaces any pending restore, including the MAX_HOLD_MS one, with the short grace
            // period.
            restoreJob?.cancel()
            restoreJob = scope.launch(Dispatchers.Main) {
                delay(RESTORE_GRACE_MS)
                restoreAlarmVolume()
            }
        }
    }

    /**
     * The language is read again on each call, so a change applies from the next bell onward.
     */
    internal fun resourcesFor(sound: AlarmSound): List<Int> = rawCandidates(sound, language?.invoke())

    private suspend fun playSound(
        settings: OrderAlarmSettings,
        percent: Int,
        clip: Boolean = false,
        holdUntilReleased: Boolean = false,
        onFinished: (() -> Unit)? = null,
    ) {
        stopCurrent()

        val attributes = AudioAttributes.Builder()
            .setUsage(if (settings.fullVolume) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Raise the alarm stream before the player is created.
        if (settings.fullVolume) raiseAlarmVolume(percent)

        // MediaPlayer.create parses the resource and opens an audio session, so it runs off Main.
        // Volume, completion listener and start wait until it comes back.
        // A resource that fails to open is logged and skipped; the next candidate is tried.
        // Without an AudioManager the session id is 0.
        val next = withContext(Dispatchers.IO) {
            // clip = the plain bell, without the localized kitchen reads.
            val candidates =
                if (clip) listOf(rawOf(settings.sound)) else resourcesFor(settings.sound)
            firstPlayable(candidates) { localeOrChime ->
                try {
                    MediaPlayer.create(
                        appContext,
                        localeOrChime,
                        attributes,
                        audio?.generateAudioSessionId() ?: 0,
                    )
                } catch (t: Throwable) {
                    Log.w(TAG, "alarm player failed: ${t.message}")
                    null
                }
            }
        }
        if (next == null) {
            // Nothing to play, but a volume raised above does not know that: bring it back now
            // instead of leaving the alarm stream raised until the next bell.
            if (settings.fullVolume && !holdUntilReleased) restoreAlarmVolume()
            // A held alarm still restores the stream once the hold ends.
            if (holdUntilReleased && settings.fullVolume) holdVolume(MAX_HOLD_MS)
            onFinished?.invoke()
            return
        }
        // Another bell may have started while this one was being created.
        stopCurrent()

        // Full volume plays at the player's maximum; otherwise the percentage sets the player volume.
        val level = if (settings.fullVolume) 1f else (percent / 100f).coerceIn(0f, 1f)
        try {
            next.setVolume(level, level)
            // A one-shot clip, not a loop: the player is released once it completes.
            next.setOnCompletionListener {
                // A later play may already have replaced this player; only clear the field if it
                // still points here.
                if (player === it) {
                    player = null
                    playerFinished = null
                }
                it.release()
                onFinished?.invoke()
            }
            next.start()
            // Tracked only after start succeeds, so a player whose start threw is never stopped or
            // released a second time.
            player = next
            playerFinished = onFinished
        } catch (t: Throwable) {
            Log.w(TAG, "alarm play failed: ${t.message}")
            try {
                next.release()
            } catch (ignored: Throwable) {
            }
            // Called on failure as well, so a caller waiting to speak is never left waiting.
            onFinished?.invoke()
        }

        // Reached after a failed start too, so a raised stream is still scheduled for restore.
        if (holdUntilReleased) {
            // The speech has not played yet: keep the alarm stream raised until endHold(),
            // with MAX_HOLD_MS bounding a caller that never returns.
            if (settings.fullVolume) holdVolume(MAX_HOLD_MS)
        } else if (settings.fullVolume) {
            // Put the stream back once the bell has had time to ring out — the full
            // duration for a short clip, capped so a long one cannot hold it hostage.
            restoreJob?.cancel()
            val durationMs = try {
                // Reading the duration of a player that was already released may throw; 2 s then
                // stands in for its length.
                next.duration.toLong()
            } catch (ignored: Throwable) {
                2_000L
            }
            // Duration 3200 ms restores after 3600 ms. A clip of 120 ms, or a duration of -1,
            // waits 900 ms. A 60 s clip waits 5400 ms.
            val hold = durationMs.coerceIn(500L, 5_000L)
            restoreJob = scope.launch(Dispatchers.Main) {
                delay(hold + 400L) // a beat of tail so the end of the bell is not cut
                restoreAlarmVolume()
            }
        }
    }

    /** Restores the alarm stream after [ms], replacing any pending restore. */
    private fun holdVolume(ms: Long) {
        // Only one restore is pending at a time; a newer bell's hold replaces an older one.
        restoreJob?.cancel()
        restoreJob = scope.launch(Dispatchers.Main) {
            delay(ms)
            restoreAlarmVolume()
        }
    }

    private fun stopCurrent() {
        val done = playerFinished
        playerFinished = null
        val p = player
        if (p != null) {
            try {
                p.stop()
            } catch (ignored: Throwable) {
            }
            try {
                p.release()
            } catch (ignored: Throwable) {
            }
        }
        player = null
        done?.invoke()
    }

    /**
     * Moves the alarm stream to [percent] of its max, remembering where it was — but only the
     * first time, so raising again for a second bell does not overwrite the original value.
     */
    private fun raiseAlarmVolume(percent: Int) {
        val a = audio ?: return
        try {
            val max = a.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // Rounds to the nearest step: max 7 at 50% gives (350 + 50) / 100 = 4. The floor of 1
            // keeps a low percentage from muting the alarm stream, and anything over 100% stops at
            // max.
            val target = (max * percent + 50) / 100
            val level = target.coerceIn(1, max)
            // Saved only when nothing is already saved, so back-to-back bells restore to the level
            // from before the first raise.
            if (savedAlarmVolume == null) savedAlarmVolume = a.getStreamVolume(AudioManager.STREAM_ALARM)
            a.setStreamVolume(AudioManager.STREAM_ALARM, level, 0)
        } catch (t: Throwable) {
            Log.w(TAG, "alarm volume not changed: ${t.message}")
        }
    }

    private fun restoreAlarmVolume() {
        val saved = savedAlarmVolume ?: return
        // Cleared before the write, so a second restore, or a restore with no raise before it,
        // does nothing.
        savedAlarmVolume = null
        try {
            audio?.setStreamVolume(AudioManager.STREAM_ALARM, saved, 0)
        } catch (ignored: Throwable) {
        }
    }

    /** Vibrates [PATTERN] once (0 delay, then on/off in ms), if the device has a vibrator. */
    private fun vibrate() {
        val vibrator = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (ignored: Throwable) {
            null
        } ?: return

        if (!vibrator.hasVibrator()) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the pattern once.
                vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, -1))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(PATTERN, -1)
            }
        } catch (ignored: Throwable) {
        }
    }

    fun release() {
        scope.launch(Dispatchers.Main) {
            stopCurrent()
            // Restores at once, without the grace delay used after a bell.
            restoreAlarmVolume()
        }
    }

    companion object {
        private const val TAG = "OrderAlarm"
        private val PATTERN = longArrayOf(0, 400, 200, 400)

        private const val RESTORE_GRACE_MS = 400L

        /** Ceiling on holding the raised alarm volume for speech. */
        const val MAX_HOLD_MS = 40_000L

        /** First non-null result of [open] over [candidates], or null when none opens. */
        internal fun <T> firstPlayable(candidates: List<Int>, open: (Int) -> T?): T? =
            candidates.firstNotNullOfOrNull(open)

        /**
         * Raw resource(s) for [sound] in the speaking [language]: for the kitchen bell, the
         * localized read first with English as fallback.
         */
        fun rawCandidates(sound: AlarmSound, language: String?): List<Int> {
            if (sound != AlarmSound.KitchenBell || language == null) return listOf(rawOf(sound))
            // " TH_th " becomes "th-th" and then "th"; "en-US" becomes "en".
            val tag = language.trim().lowercase().replace('_', '-').substringBefore('-')
            // An unbundled language falls back to the English read.
            val locale = when (tag) {
                "ms" -> R.raw.order_alarm_kitchen_bell_ms
                "th" -> R.raw.order_alarm_kitchen_bell_th
                else -> R.raw.order_alarm_kitchen_bell_en
            }
            val english = R.raw.order_alarm_kitchen_bell_en
            // English is listed once, so a failing English read is not opened twice.
            return if (locale == english) listOf(english) else listOf(locale, english)
        }

        fun rawOf(sound: AlarmSound): Int = when (sound) {
            AlarmSound.Bell -> R.raw.order_alarm_bell
            AlarmSound.KitchenBell -> R.raw.order_alarm_kitchen_bell
            AlarmSound.Siren -> R.raw.order_alarm_siren
            AlarmSound.Chime -> R.raw.order_alarm_chime
        }
    }
}
