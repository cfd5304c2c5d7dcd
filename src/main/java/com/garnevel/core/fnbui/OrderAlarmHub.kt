package com.garnevel.core.fnbui

import android.content.Context
import android.content.res.Configuration
import java.math.BigDecimal
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The running order-alarm service: mutates the controller from order events and
 *  drives the ring loop; [state] carries the current snapshot. */
class OrderAlarmHub(
    context: Context,
    private val scope: CoroutineScope,
    /** The alarm settings. */
    val settingsStore: OrderAlarmSettingsStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val minuteOfDay: () -> Int = { LocalTime.now().let { it.hour * 60 + it.minute } },
    private val language: () -> String = { "en" },
    speakerFactory: ((Context) -> OrderAlarmSpeaker)? = { TtsOrderAlarmSpeaker(it) },
) {
    private val appContext = context.applicationContext
    private val controller = OrderAlarmController()
    private val lock = Any()
    private val player = OrderAlarmPlayer(context, scope, language)
    internal var playSound: (OrderAlarmSettings, Int) -> Unit = player::play
    // Asked after speech whether any of the announced ids is still waiting.
    internal var orderStillWaiting: (Set<String>) -> Boolean = { ids -> stillWaiting(ids) }
    /** Null when no factory is given or the factory fails. */
    // A failing factory leaves the hub without a voice; announcements fall back to the tone
    internal var speaker: OrderAlarmSpeaker? = try {
        speakerFactory?.invoke(appContext)
    } catch (_: Throwable) {
        null
    }
    // Plays the melody, then runs the callback; [endHold] releases the held melody
    internal var playBeforeSpeech: (OrderAlarmSettings, Int, () -> Unit) -> Unit =
        player::playBeforeSpeech
    internal var endHold: () -> Unit = player::endHold
    internal var phrases: (String) -> AnnouncementPhrases = this::loadPhrases
    /** Wake signal for the ring loop: a new order, an acknowledgement or a settings
     *  change reschedules the next ring at once instead of only at the next tick. */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    // Empty until the ticker's first pass publishes a snapshot.
    private val _state = MutableStateFlow(OrderAlarmSnapshot())

    private var ticker: Job? = null

    /** The current alarm snapshot. */
    val state: StateFlow<OrderAlarmSnapshot> = _state.asStateFlow()

    val settings: StateFlow<OrderAlarmSettings>
        get() = settingsStore.settings

    // ── Order feed ─────────────────────────────────────────────────────

    /** Replaces a feed's open orders. */
    fun replaceFeed(feed: String, orders: List<AlarmOrder>) = mutate { controller.replaceFeed(feed, orders, clock()) }

    /** Adds one order to a feed. */
    fun add(feed: String, order: AlarmOrder) = mutate { controller.add(feed, order, clock()) }

    // ── Controls ───────────────────────────────────────────────────────

    /** Acknowledges an order and silences the voice. */
    fun acknowledge(id: String) {
        // The voice is silenced before the order leaves the list, so an in-flight speech callback
        // already sees the bumped counter.
        silenceVoice()
        mutate { controller.acknowledge(id) }
    }

    /** Undo for the row menu: put an acknowledged order back on the alarm list. */
    fun unacknowledge(id: String) = mutate { controller.unacknowledge(id) }

    // Silences the voice and snoozes the alarm from the current time.
    fun snooze() {
        silenceVoice()
        mutate { controller.snooze(clock()) }
    }

    /** The snooze button: skip the remaining wait and ring again immediately. */
    fun ringNow() = mutate { controller.cancelSnooze(clock()) }

    /** Applies a settings change and reruns the ring path. */
    fun updateSettings(change: OrderAlarmSettings.() -> OrderAlarmSettings) {
        settingsStore.update(change)
        refresh()
    }

    /** Restores the default settings and reruns the ring path. */
    fun resetSettings() {
        settingsStore.resetToDefaults()
        refresh()
    }

    /** The debug simulator: one synthetic order through the real feed path. */
    private var simulated = 0

    fun simulateOrder() {
        add(
            FEED_SIMULATED,
            AlarmOrder(
                id = "$FEED_SIMULATED:${++simulated}",
                source = AlarmSource.OnlineStore,
                number = "TEST-$simulated",
                fulfilment = AlarmFulfilment.Pickup,
                amount = BigDecimal("12.50"),
                payment = AlarmPayment.PayAtPickup,
                items = listOf(AlarmItem("1", "Test order $simulated")),
                placedAtMs = clock(),
            ),
        )
    }

    /** Online ordering answered a proposal: plays the sound when online-store orders ring. */
    fun proposalAnswered() {
        // Reads the settings at call time. A disabled online-store source plays nothing.
        if (settingsStore.current.rings(AlarmSource.OnlineStore)) playSound(settingsStore.current, minuteOfDay())
    }

    // ── Page actions ───────────────────────────────────────────────────

    /** A delivery-platform request arrived: plays the melody unless the voice is speaking. */
    fun deliveryAskArrived() {
        val currentSettings = settingsStore.current
        if (currentSettings.rings(AlarmSource.DeliveryPlatform)) {
            // A running announcement keeps the audio; the cue does not interrupt it
            val currentSpeaker = speaker
            if (currentSpeaker?.isSpeaking() == true) return
            playBeforeSpeech(
                currentSettings,
                minuteOfDay(),
                endHold,
            )
        }
    }

    /** Play test sound: silence any running voice and announce a sample order. */
    fun playTest() {
        val settings = settingsStore.current
        silenceVoice()
        // Built locally, never added anywhere: this never enters the controller.
        val sample = sampleOrder(language())
        // Through the real decision path, with a sample order the controller never sees
        announce(settings, AlarmRing(listOf(sample), listOf(sample)))
    }

    /** Counts as a press even when there is nothing to silence, so a speech callback
     *  from before the press does not fall back to the tone. */
    private fun silenceVoice() {
        // Bumped on every press, even with nothing speaking, so that a speech callback started
        // earlier sees a changed counter.
        silenced++
        speaker?.stop()
    }

    /** Bumped by [silenceVoice]; a speaking callback from before the press must not
     *  play the tone — the operator just told the station to be quiet. */
    @Volatile
    private var silenced = 0

    // ── The voice (read by the button row) ─────────────────────────────

    /** The spoken-announcement engine's state for the current UI language. */
    fun voiceStatus(): AlarmVoiceStatus = speaker?.status(language()) ?: AlarmVoiceStatus.Missing

    // ── Private ────────────────────────────────────────────────────────

    /** The ring decision for everything that DID happen since the last tick. */
    internal fun announce(settings: OrderAlarmSettings, ring: AlarmRing) {
        val minute = minuteOfDay()
        val language = language()
        val currentSpeaker = speaker
        // Words only when the voice is on and the engine is ready for this language
        val ready = settings.voice != AlarmVoice.Off &&
            currentSpeaker?.status(language) == AlarmVoiceStatus.Ready
        val spoken = if (!ready) {
            emptyList()
        } else {
            // Missing or failing resources leave the list empty, which falls through to the plain
            // ring sound below.
            val phrases = runCatching { phrases(language) }.getOrNull()
            if (phrases == null) emptyList()
            else if (ring.arrivals.isNotEmpty()) {
                // At most three arrivals are spoken per ring. Orders that yield no announcement
                // are skipped instead of leaving an empty phrase.
                ring.arrivals.take(MAX_SPOKEN_ARRIVALS).mapNotNull { order ->
                    OrderAnnouncement.arrival(order, settings.voice, phrases)
                }
            } else listOfNotNull(OrderAnnouncement.repeat(ring.waiting, settings.voice, phrases))
        }
        if (spoken.isEmpty() || currentSpeaker == null) {
            playSound(settings, minute) // No words: the plain ring sound.
            return
        }
        // The slider stays useful in voice mode: it is the level the words speak at
        val volume = speechVolume(settings, minute)
        val currency = language
        // The press counter at this moment; if any silencing press happens before the speech
        // callback runs, the counter differs and no fallback tone plays.
        val armedBy = silenced
        // Every order named in this ring, arrivals and waiting alike; the fallback tone plays only
        // while at least one of these ids is still waiting.
        val shown = (ring.arrivals + ring.waiting).mapTo(HashSet()) { it.id }
        // Guards rescue so that a rejected speak and a failed-speech callback together still ring
        // only once.
        var rang = false
        // Plays the ring sound at most once when the voice fails
        val rescue = {
            if (!rang) {
                rang = true
                playSound(settings, minute)
            }
        }
        // Runs after the words. It releases the melody hold once the speaker is idle, then decides
        // whether the plain tone must stand in for speech that did not go out.
        val condition: () -> Unit = {
            if (!currentSpeaker.isSpeaking()) endHold()
            // Fine when silenced meanwhile or the words went out; otherwise the tone plays
            val spokeFine = silenced != armedBy ||
                (currentSpeaker.status(currency) != AlarmVoiceStatus.Missing &&
                    !currentSpeaker.lastAttemptFailed(currency))
            // …but only while an announced order is still waiting
            if (!spokeFine && orderStillWaiting(shown)) rescue()
        }
        // While already speaking, only new arrivals are queued. A repeat for waiting orders is
        // dropped, so the running words are not followed by a duplicate reminder.
        if (currentSpeaker.isSpeaking()) {
            // A new arrival mid-announcement has its words queued behind; on rejection
            // its tone plays instead
            if (ring.arrivals.isNotEmpty() && !currentSpeaker.speak(spoken, currency, volume, condition)) rescue()
            return
        }
        // Idle speaker: the melody plays first, then the words; a rejected speak ends
        // the hold and rings instead
        playBeforeSpeech(settings, minute) {
            if (!currentSpeaker.speak(spoken, currency, volume, condition)) {
                // The melody is still held at this point because the words never started, so it is
                // released before the tone rings.
                endHold()
                rescue()
            }
        }
    }

    /** True while any of [ids] is still waiting; the sound-test id always counts. */
    private fun stillWaiting(ids: Set<String>): Boolean {
        // The sound-test order never enters the controller, so the controller snapshot would never
        // list it.
        if (TEST_ORDER_ID in ids) return true
        // Reads a fresh snapshot under the lock, because this runs from a speech callback outside
        // the ticker loop.
        return synchronized(lock) { controller.snapshot(clock(), settingsStore.current).waiting }
            .any { it.order.id in ids }
    }

    /** The level the announcement speaks at: full volume, otherwise the scheduled percent. */
    private fun speechVolume(settings: OrderAlarmSettings, minute: Int): Float = when {
        // Full volume overrides the schedule. Otherwise a scheduled 40 percent becomes a speech
        // level of 0.4f.
        settings.fullVolume -> 1f
        else -> OrderAlarmVolume.effectivePercent(settings, minute) / 100f
    }

    /** A sample order with localized dish names for the sound test. */
    private fun sampleOrder(language: String): AlarmOrder {
        val l = localized(language)
        return AlarmOrder(
            id = TEST_ORDER_ID,
            source = AlarmSource.OnlineStore,
            number = "1042",
            items = listOf(
                AlarmItem("2", l.getString(R.string.v1_voice_sample_dish_1)),
                AlarmItem("1", l.getString(R.string.v1_voice_sample_dish_2)),
            ),
        )
    }

    /** Announcement phrases resolved in the requested language. */
    private fun loadPhrases(language: String): AnnouncementPhrases {
        val l = localized(language)
        return AnnouncementPhrases(
            newOrder = l.getString(R.string.v1_voice_new_order),
            platformOrder = l.getString(R.string.v1_voice_platform_order),
            tableOrder = l.getString(R.string.v1_voice_table_order),
            line = l.getString(R.string.v1_voice_line),
            separator = l.getString(R.string.v1_voice_separator),
            itemsEnd = l.getString(R.string.v1_voice_items_end),
            itemsMore = l.getString(R.string.v1_voice_items_more),
            itemsMoreOne = l.getString(R.string.v1_voice_items_more_one),
            waitingOne = l.getString(R.string.v1_voice_waiting_one),
            waitingTable = l.getString(R.string.v1_voice_waiting_table),
            waitingMany = l.getString(R.string.v1_voice_waiting_many),
        )
    }

    // Resources for the requested language, so every string resolves in that language
    // rather than the device locale
    private fun localized(language: String) = Configuration(appContext.resources.configuration)
        .apply { setLocale(TtsOrderAlarmSpeaker.localeOf(language)) }
        .let(appContext::createConfigurationContext)
        .resources

    private fun mutate(block: () -> Unit) {
        // Only the controller change holds the lock. The wake is sent after the lock is released,
        // so the loop can take the lock straight away.
        synchronized(lock) { block() }
        refresh()
    }

    private fun refresh() {
        ensureTicker()
        // The channel is conflated, so trySend never suspends, and a burst of events collapses
        // into one wake.
        wake.trySend(Unit)
    }

    /** The alarm never depends on the overlay being composed: the loop starts with the
     *  first event. */
    private fun ensureTicker() {
        // At most one loop runs. A cancelled or finished ticker is relaunched on the next event.
        if (ticker?.isActive == true) return
        ticker = scope.launch(Dispatchers.Default) {
            while (isActive) {
                val current = settingsStore.current
                val now = clock()
                val (ring, snapshot, active) = synchronized(lock) {
                    // All three values come from a single lock hold, so the ring, the published
                    // snapshot and the idle decision describe the same moment.
                    Triple(controller.tickRing(now, current), controller.snapshot(now, current), controller.hasEntries)
                }
                // The snapshot is published before announce, so the UI never shows less than is
                // being rung.
                _state.value = snapshot
                ring?.let { announce(current, it) }
                // Wait for the next tick, or only for a wake while there are no entries.
                // Stale CONFLATED wakes are harmless: the next tick recomputes from current state.
                withTimeoutOrNull(if (active) TICK_MS else Long.MAX_VALUE) { wake.receive() }
            }
        }
    }

    private companion object {
        const val FEED_SIMULATED = "simulated"

        /** Id of the sound-test sample order; always treated as still waiting. */
        const val TEST_ORDER_ID = "test"

        /** At most this many arrivals are spoken per ring. */
        const val MAX_SPOKEN_ARRIVALS = 3

        /**
         * The tick length while entries exist, so the next ring is rescheduled at least once a
         * second.
         */
        const val TICK_MS = 1_000L
    }
}
