/*
 * Speaks order-ready alarm texts through the platform TextToSpeech engine and tracks, per
 * language, whether speech really starts, so voices that fail stop being offered. speak() queues
 * each text under the id alarm-<batch>-<index>, stores the caller's completion under the last id,
 * and posts watchStart to check that the batch began. Engine callbacks update the shared maps
 * under lock, and completions are posted to the main looper. A batch settles through finish on its
 * last utterance, an error, a start timeout or stop(); whichever removes the completion from
 * pending runs it, so it runs at most once.
 */
package com.garnevel.core.fnbui

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * On-device text-to-speech for order ready alarms.
 *
 * Everything here is best-effort: when a voice fails, the caller falls back
 * to the recorded clip.
 */
class TtsOrderAlarmSpeaker(context: Context) : OrderAlarmSpeaker {

    /**
     * Completions and start checks are posted here, so the caller's onDone runs on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Batch numbers start at 1 and rise with each queued batch, keeping utterance ids distinct.
     */
    private val seq = AtomicInteger()
    /**
     * Guards every collection below, which both callers and the engine's listener thread touch.
     */
    private val lock = Any()

    /** Last utterance id of a batch -> one-shot completion. */
    private val pending = HashMap<String, () -> Unit>()

    /** Batch id -> language it spoke, held from speak() until it settles. */
    private val batchLanguage = HashMap<Int, String>()

    /** Batches whose speech has started. */
    private val started = HashSet<Int>()

    /** Languages known broken this session. */
    private val failedLanguages = HashSet<String>()

    /** Language key -> consecutive times its speech never started. */
    private val timeouts = HashMap<String, Int>()

    /** Language keys whose last attempt failed. Cleared when one starts. */
    private val lastFailed = HashSet<String>()

    /** Set once any utterance has started; until then the longer start timeout applies. */
    @Volatile private var anyStarted = false

    /**
     * Set by the asynchronous init callback; until one of them is set, status reports Checking and
     * speak returns false.
     */
    @Volatile private var ready = false
    @Volatile private var failed = false

    // Null when the engine could not be created.
    private val tts: TextToSpeech? = runCatching {
        TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) ready = true else failed = true
        }
    }.onFailure {
        // Construction threw, so tts stays null and every public call degrades to Missing, false
        // or a no-op.
        failed = true
        Log.w(TTS_DEBUG_TAG, "speech engine not started: ${it.message}")
    }.getOrNull().also { engine ->
        engine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                anyStarted = true
                // Ids that do not parse to a batch are ignored; a start clears the
                // consecutive-miss count and last-failed flag for the batch's language.
                batchOf(utteranceId)?.also {
                    synchronized(lock) {
                        started.add(it)
                        batchLanguage[it]?.let { language ->
                            val key = keyOf(language)
                            timeouts.remove(key)
                            lastFailed.remove(key)
                        }
                    }
                }
            }

            // Only the last id of a batch has a completion in pending, so finish does nothing for
            // earlier utterances.
            override fun onDone(utteranceId: String) = finish(utteranceId)

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = onSpeechError(utteranceId, "error")

            // Both error callbacks mark the language failed and settle the whole batch at once.
            override fun onError(utteranceId: String, errorCode: Int) =
                onSpeechError(utteranceId, "error $errorCode")

            override fun onStop(utteranceId: String, interrupted: Boolean) = finish(utteranceId)
        })
        // Wrapped separately so a refused attribute call does not discard the engine.
        runCatching {
            engine?.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
        }
    }

    /**
     * Checked in this order; voiceFor returns null for a language in failedLanguages, so a failed
     * language reads Missing even with the engine ready.
     */
    override fun status(language: String): AlarmVoiceStatus = when {
        failed || tts == null -> AlarmVoiceStatus.Missing
        !ready -> AlarmVoiceStatus.Checking
        voiceFor(language) != null -> AlarmVoiceStatus.Ready
        else -> AlarmVoiceStatus.Missing
    }

    /**
     * True after a refusal or start timeout, until a later start in that language.
     */
    override fun lastAttemptFailed(language: String): Boolean =
        synchronized(lock) { keyOf(language) in lastFailed }

    /** Record a live failure so we stop choosing a voice that will not speak. */
    private fun markFailed(language: String, why: String) {
        val key = keyOf(language)
        // HashSet.add returns false when present, so the warning logs once per language key while
        // lastFailed is set every time.
        val first = synchronized(lock) {
            lastFailed.add(key)
            failedLanguages.add(key)
        }
        if (first) {
            Log.w(TTS_DEBUG_TAG, "voice for $key failed ($why); using the recorded clip from now on")
        }
    }

    override fun isSpeaking(): Boolean {
        // A queued batch counts as speaking even before the engine has started it.
        if (synchronized(lock) { pending.isNotEmpty() }) return true
        return runCatching { tts?.isSpeaking == true }.getOrDefault(false)
    }

    override fun speak(texts: List<String>, language: String, volume: Float, onDone: () -> Unit): Boolean {
        val engine = tts ?: return false
        // Blank texts are dropped; [" A ", " "] becomes ["A"], so the completion is stored under
        // alarm-N-0.
        val clean = texts.map { it.trim() }.filter { it.isNotEmpty() }
        if (!ready || clean.isEmpty()) return false

        val voice = voiceFor(language) ?: return false

        return runCatching {
            if (engine.setVoice(voice) != TextToSpeech.SUCCESS) {
                markFailed(language, "voice refused")
                return@runCatching false
            }
            val params = Bundle().apply {
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume.coerceIn(0f, 1f))
            }
            val batch = seq.incrementAndGet()
            val lastId = "alarm-$batch-${clean.lastIndex}"
            // Stored before queuing so an early onDone for the last utterance finds its
            // completion.
            synchronized(lock) {
                pending[lastId] = onDone
                batchLanguage[batch] = language
            }
            // Every text is queued, even after one is refused.
            val accepted = clean.foldIndexed(true) { index, ok, text ->
                (engine.speak(text, TextToSpeech.QUEUE_ADD, params, "alarm-$batch-$index") == TextToSpeech.SUCCESS) && ok
            }
            // Because speak sits left of "&& ok", every text is queued even after a refusal; then
            // the completion is withdrawn uncalled, the queue stopped and false returned.
            if (!accepted) {
                synchronized(lock) {
                    pending.remove(lastId)
                    batchLanguage.remove(batch)
                }
                runCatching { engine.stop() }
                markFailed(language, "speak refused")
            } else {
                // 12000 ms until any utterance has ever started, 6000 ms afterwards.
                val window = if (anyStarted) START_TIMEOUT_MS else FIRST_START_TIMEOUT_MS
                main.postDelayed({ watchStart(batch, window) }, window)
            }
            accepted
        }.getOrElse {
            // Any exception counts as undelivered, and the also block marks the language failed
            // for every false result.
            Log.w(TTS_DEBUG_TAG, "speak failed: ${it.message}")
            false
        }.also { delivered ->
            if (!delivered) markFailed(language, "speak failed")
        }
    }

    private fun watchStart(batch: Int, waitedMs: Long) {
        val (language, didStart) = synchronized(lock) { batchLanguage[batch] to (batch in started) }
        // The batch already settled or started, so there is nothing to time out.
        if (language == null || didStart) return
        // The engine is still busy speaking: keep waiting, up to a cap.
        if (runCatching { tts?.isSpeaking == true }.getOrDefault(false) && waitedMs < 40000L) {
            // Rechecks every 6000 ms while the engine speaks; from a 12000 ms first window the
            // checks fall at 18000, 24000 and so on to 42000, which is no longer under the cap and
            // counts as a miss.
            main.postDelayed({ watchStart(batch, waitedMs + START_TIMEOUT_MS) }, START_TIMEOUT_MS)
            return
        }
        val key = keyOf(language)
        // A first miss gives times 1 and only logs; a second in a row gives 2 and drops the
        // language.
        val times = synchronized(lock) {
            lastFailed.add(key)
            ((timeouts[key] ?: 0) + 1).also { timeouts[key] = it }
        }
        // A language is dropped only after repeated misses in a row.
        if (times >= TIMEOUTS_BEFORE_MISSING) {
            markFailed(language, "never started, $times times in a row")
        } else {
            Log.w(TTS_DEBUG_TAG, "voice for $key did not start in time; recorded clip for this ring")
        }
        // Stops the stuck queue so it cannot speak late, then runs the completion.
        runCatching { tts?.stop() }
        settleBatch(batch)
    }

    private fun onSpeechError(utteranceId: String, why: String) {
        val batch = batchOf(utteranceId)
        batch?.let { synchronized(lock) { batchLanguage[it] } }?.let { markFailed(it, why) }
        // An id without a batch number falls back to finish.
        if (batch != null) settleBatch(batch) else finish(utteranceId)
    }

    /** Forget a batch and run every completion still pending for it. */
    private fun settleBatch(batch: Int) {
        // The trailing dash keeps batch 1 from matching ids of batch 12.
        val prefix = "alarm-$batch-"
        synchronized(lock) {
            batchLanguage.remove(batch)
            started.remove(batch)
            // Completions are collected under lock but posted after it is released.
            pending.keys.filter { it.startsWith(prefix) }.mapNotNull { pending.remove(it) }
        }.forEach { main.post(it) }
    }

    /**
     * Clears all state, so pending start checks find no language and return; every waiting
     * completion still runs.
     */
    override fun stop() {
        runCatching { tts?.stop() }
        synchronized(lock) {
            batchLanguage.clear()
            started.clear()
            val callbacks = pending.values.toList()
            pending.clear()
            callbacks
        }.forEach { main.post(it) }
    }

    override fun release() {
        stop()
        // Called after stop so waiting completions are posted before the engine shuts down.
        runCatching { tts?.shutdown() }
    }

    private fun finish(utteranceId: String) {
        val callback = synchronized(lock) {
            // Removing the batch here makes a later watchStart return early.
            pending.remove(utteranceId)?.also {
                // The batch is done once its last utterance is.
                batchOf(utteranceId)?.also { batch ->
                    batchLanguage.remove(batch)
                    started.remove(batch)
                }
            }
        } ?: return
        main.post(callback)
    }

    private fun voiceFor(language: String): Voice? {
        val engine = tts ?: return null
        val locale = localeOf(language)
        // Failed languages skip the engine queries entirely.
        if (synchronized(lock) { keyOf(language) in failedLanguages }) return null
        // Engine errors read as LANG_NOT_SUPPORTED and an empty voice list.
        val level = runCatching { engine.isLanguageAvailable(locale) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
        val candidates = runCatching { engine.voices.orEmpty().toList() }.getOrDefault(emptyList())
        val infos = candidates.map { voice ->
            AlarmVoiceInfo(
                language = voice.locale.language,
                country = voice.locale.country,
                quality = voice.quality,
                networkRequired = voice.isNetworkConnectionRequired,
                notInstalled = voice.features.orEmpty().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED),
            )
        }
        // infos keeps the order of candidates, so the picked index maps back to the same Voice.
        return AlarmVoiceChoice.pick(infos, locale, level, false)?.let { candidates[it] }
    }

    /**
     * batchOf turns "alarm-7-2" into "7-2", then "7", giving 7; other ids give null.
     */
    companion object {
        private const val TTS_DEBUG_TAG = "OrderAlarmVoice"

        /** Batch number from an utterance id of the form alarm-<batch>-<index>. */
        private fun batchOf(utteranceId: String): Int? =
            utteranceId
                .removePrefix("alarm-")
                .substringBefore('-')
                .toIntOrNull()

        /**
         * Also the interval between repeated start checks.
         */
        private const val START_TIMEOUT_MS = 6000L

        /** The first start also waits for the engine to come up. */
        private const val FIRST_START_TIMEOUT_MS = 12000L

        /** Consecutive misses before a language is dropped for the session. */
        const val TIMEOUTS_BEFORE_MISSING = 2

        /**
         * "ms_MY" becomes "ms-my", then "ms", giving ms-MY; "th" gives th-TH; anything else, the
         * empty string included, gives en-US.
         */
        fun localeOf(language: String): Locale =
            when (language.trim().lowercase(Locale.ROOT).replace('_', '-').substringBefore('-')) {
                "ms" -> Locale.forLanguageTag("ms-MY")
                "th" -> Locale.forLanguageTag("th-TH")
                else -> Locale.forLanguageTag("en-US")
            }

        /**
         * "ms" and "ms-MY" share key "ms", and every unmapped language shares the "en" key, so
         * their failures are counted together.
         */
        private fun keyOf(language: String): String =
            localeOf(language).language
    }
}
