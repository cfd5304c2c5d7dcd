package com.garnevel.core.liteonline

import com.garnevel.core.designsystem.shoptypes.ShopTypes
import java.util.Base64
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.Locale

/**
 * State and server calls behind the online shop settings screen. Shop calls share one busy flag,
 * so only one of them is in flight at a time.
 */
class OnlineShopViewModel(
    private val scope: CoroutineScope,
    private val client: OnlineShopClient,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val timeZone: () -> TimeZone = { TimeZone.getDefault() },
) {
    private val _state = MutableStateFlow(OnlineShopUiState())
    val state: StateFlow<OnlineShopUiState> = _state.asStateFlow()

    // Kept apart from `state`: the shopfront photo and the screening reply track their own progress.
    private val _screening = MutableStateFlow(ScreeningUiState())
    val screening: StateFlow<ScreeningUiState> = _screening.asStateFlow()

    /** Reports a shopfront photo that could not be read. */
    fun photoProblem() {
        _screening.value = _screening.value.copy(photoProblem = ScreeningProblem.Photo)
    }

    /** Reports a reply photo that could not be read. */
    fun replyPhotoProblem() {
        _screening.value = _screening.value.copy(replyProblem = ScreeningProblem.Photo)
    }

    /** Typing the reply clears the last reply problem and the sent mark. */
    fun setReply(text: String) {
        _screening.value = _screening.value.copy(reply = text, replyProblem = null, replySent = false)
    }

    /** Attaching or dropping the reply photo clears the last reply problem and the sent mark. */
    fun setReplyPhoto(photo: ByteArray?) {
        _screening.value = _screening.value.copy(replyPhoto = photo, replyProblem = null, replySent = false)
    }

    fun saveShopfront(photo: ByteArray) = changePhoto { client.saveShopfront(photo) }

    fun removeShopfront() = changePhoto { client.removeShopfront() }

    private fun changePhoto(call: () -> Unit) {
        // Photo changes have their own busy flag, so they can run alongside the other shop calls.
        if (_screening.value.photoBusy) return
        _screening.value = _screening.value.copy(photoBusy = true, photoProblem = null)
        scope.launch {
            try {
                // The photo change lands on the server before the shop is fetched to show it.
                val shop = withContext(io) {
                    call()
                    client.shop()
                }
                _state.value = _state.value.copy(shop = shop)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _screening.value = _screening.value.copy(photoProblem = screeningProblem(e))
            } finally {
                // The photo busy flag is cleared on success, failure and cancellation.
                _screening.value = _screening.value.copy(photoBusy = false)
            }
        }
    }

    fun sendReply() {
        val screening = _screening.value
        if (screening.replyBusy) return
        val shop = _state.value.shop

        // Checked here before the call, not only on the screen.
        val kept = when {
            // The order decides which single problem shows: unavailable before blank, blank before
            // too long. 1001 characters is refused.
            shop == null || shop.screening?.canReply != true -> ScreeningProblem.ReplyUnavailable
            screening.reply.isBlank() -> ScreeningProblem.ReplyRequired
            screening.reply.length > 1000 -> ScreeningProblem.ReplyTooLong
            else -> null
        }
        if (kept != null) {
            _screening.value = screening.copy(replyProblem = kept)
            return
        }
        _screening.value = screening.copy(replyBusy = true, replyProblem = null, replySent = false)
        scope.launch {
            try {
                withContext(io) {
                    // Sends the reply and photo captured when sendReply was called; typing during
                    // the send does not change what goes out. The text is trimmed only here, so
                    // the length check above counts surrounding spaces.
                    screening.let {
                        client.screeningReply(it.reply.trim(), it.replyPhoto?.let { jpeg ->
                            Base64.getEncoder().encodeToString(jpeg)
                        })
                    }
                }
                // On success the reply text and photo are emptied and marked sent, even if they
                // were edited while the call ran.
                _screening.value = _screening.value.copy(reply = "", replyPhoto = null, replySent = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _screening.value = _screening.value.copy(replyProblem = screeningProblem(e))
            } finally {
                _screening.value = _screening.value.copy(replyBusy = false)
            }
        }
    }

    fun load() = call(ShopAction.Load) { client.shop() }

    fun saveName(name: String, onSaved: (OnlineShop) -> Unit) = call(ShopAction.Name, { _state.value.shop?.let(onSaved) }) {
        client.saveName(name)
    }

    /** Saves the details, when they need sending, and then the name. */
    fun saveNameAndDetails(name: String, details: ShopDetails, onSaved: (OnlineShop) -> Unit) {
        // Ignored while busy. Every details problem is reported at once, as its wire codes joined
        // with commas.
        if (_state.value.busy != null) return
        val missing = ShopDetailsRules.problems(details)
        if (missing.isNotEmpty()) {
            _state.value = _state.value.copy(
                error = OnlineError(OnlineErrorKind.Details, missing.joinToString(",") { it.wire }),
            )
            return
        }
        // Details are skipped only when the shop holds exactly these and they were already saved.
        val current = _state.value.shop
        val sendDetails = current == null || !current.detailsSaved ||
            ShopDetailsRules.trimmed(details) != ShopDetailsRules.trimmed(current.details)
        call(ShopAction.Name, { _state.value.shop?.let(onSaved) }) {
            // This runs on the io dispatcher inside call. The shop returned by saveDetails goes
            // into the state before the name is saved, so if saveName then fails, the saved
            // details are still shown.
            if (sendDetails) client.saveDetails(details).let { saved -> update { it.copy(shop = saved) } }
            client.saveName(name)
        }
    }

    /**
     * Opens the type picker with the saved types. When none are saved, suggestions are offered,
     * once per view model.
     */
    fun editTypes() {
        if (_state.value.typesBusy) return
        update { it.copy(typesDraft = null, typesBusy = true, typesError = null) }
        scope.launch {
            try {
                var draft = withContext(io) { client.shopTypes() }
                // suggestionsOffered is set even when the lookup failed. A later empty picker
                // therefore stays empty instead of asking again.
                if (draft.types.isEmpty() && !suggestionsOffered) {
                    // Suggestions are optional: a failed lookup leaves the picker empty.
                    val picks = try {
                        withContext(io) { client.shopTypeSuggestions() }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        emptyList()
                    }
                    suggestionsOffered = true
                    draft = draft.copy(
                        types = ShopTypes.suggestions(picks, draft.groups, draft.country),
                    )
                }
                update { it.copy(typesDraft = draft, typesBusy = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                update { it.copy(typesBusy = false, typesError = "error") }
            }
        }
    }

    /**
     * A type may be added only where the shop's country allows it, and never past the limit;
     * a type already chosen can always be removed.
     */
    fun toggleType(id: String) = update {
        val draft = it.typesDraft
        // A type outside the country can still be removed, because the country check applies only
        // to ids not yet chosen. toggle returning null is taken as the limit being reached.
        if (draft == null || it.typesBusy || (id !in draft.types && !ShopTypes.allowedInCountry(id, draft.country))) it else {
            when (val next = ShopTypes.toggle(draft.types, id)) {
                null -> it.copy(typesError = "limit")
                else -> it.copy(typesDraft = draft.copy(types = next), typesError = null)
            }
        }
    }

    /** Types not allowed in the shop's country are refused before the call. */
    fun saveTypes(onSaved: () -> Unit) {
        val draft = _state.value.typesDraft ?: return
        if (_state.value.typesBusy) return
        if (draft.types.any { !ShopTypes.allowedInCountry(it, draft.country) }) {
            update { it.copy(typesError = "unavailable") }
            return
        }
        update { it.copy(typesBusy = true, typesError = null) }
        scope.launch {
            try {
                val saved = withContext(io) { client.saveShopTypes(draft.types) }
                update {
                    it.copy(
                        typesDraft = null,
                        typesBusy = false,
                        shop = it.shop?.copy(types = saved.types),
                    )
                }
                onSaved()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Server reasons map to the screen's error codes. UnknownType and TypeNotAllowed
                // both show as "unavailable", and anything unrecognised shows as "error".
                val code = (e as? OnlineShopHttpException)?.reason
                update {
                    it.copy(
                        typesBusy = false,
                        typesError = when (code) {
                            "TooManyTypes" -> "limit"
                            "UnknownType" -> "unavailable"
                            "DuplicateType" -> "duplicate"
                            "TypeNotAllowed" -> "unavailable"
                            else -> "error"
                        },
                    )
                }
            }
        }
    }

    fun pause(minutes: Int) =
        call(if (minutes <= 30) ShopAction.Pause30 else ShopAction.Pause60) { client.pause(minutes) }

    fun pauseRestOfToday() = call(ShopAction.PauseRest) { client.pauseRestOfToday() }

    fun resume() = call(ShopAction.Resume) { client.resume() }

    /** Opens the week as saved, or the every-day default when no day is open yet. */
    fun editHours() = update {
        // A saved week in which every day is closed counts as no hours, so the every-day default
        // opens instead.
        val standing = it.shop?.hours?.takeIf { week -> week.any { day -> !day.closed } }
        it.copy(error = null, hoursDraft = HoursRules.normalize(standing ?: HoursRules.everyDay()), hoursProblem = null)
    }

    fun changeHours(week: List<DayHours>) =
        update { it.copy(error = null, hoursDraft = HoursRules.normalize(week), hoursProblem = null) }

    /** Clears any hours problem along with the draft. */
    fun closeHours() = update { it.copy(hoursDraft = null, hoursProblem = null) }

    /** The draft is dropped only once the server has accepted the hours. */
    fun saveHours(onSaved: () -> Unit = {}) {
        val draft = _state.value.hoursDraft ?: return
        val wrong = HoursRules.validate(draft)
        if (wrong != null) {
            update { it.copy(hoursProblem = wrong) }
            return
        }
        // On failure the draft stays open. If the error is an hours error, call marks it BadTime.
        call(ShopAction.Hours, {
            update { it.copy(hoursDraft = null) }
            onSaved()
        }) { client.saveHours(draft) }
    }

    /** Tomorrow as yyyy-MM-dd in the screen's time zone. */
    fun tomorrow(): String = dateAfter(1)

    fun tomorrowClosed(): Boolean =
        _state.value.shop?.closedDays?.any { it.date == tomorrow() } == true

    fun toggleTomorrow() {
        val shop = _state.value.shop ?: return
        val day = tomorrow()
        // Toggles tomorrow. future() then drops past days and duplicates from whatever was saved
        // before.
        val minus = shop.closedDays.any { it.date == day }
        val days = if (minus) shop.closedDays.filter { it.date != day }
        else shop.closedDays + ClosedDay(day)
        call(ShopAction.Tomorrow) { client.saveClosedDays(future(days)) }
    }

    /** Inclusive on both ends, and never a day already closed. */
    fun addClosedDays(from: String, to: String, note: String?) {
        val shop = _state.value.shop ?: return
        val wanted = datesBetween(from, to)
        if (wanted.isEmpty()) return
        // The note is trimmed, then cut to 60 characters. Blank becomes no label.
        val label = note?.trim()?.take(60)?.ifBlank { null }
        val existing = shop.closedDays
        // Days already closed keep their own label, so only newly added days get this note.
        val added = wanted.filter { day -> existing.none { it.date == day } }
            .map { ClosedDay(it, label) }
        call(ShopAction.ClosedDays) { client.saveClosedDays(future(existing + added)) }
    }

    fun removeClosedDays(dates: Collection<String>) {
        val shop = _state.value.shop ?: return
        call(ShopAction.ClosedDays) {
            client.saveClosedDays(future(shop.closedDays.filter { it.date !in dates }))
        }
    }

    fun dismissError() = update { it.copy(error = null) }

    // Picture changes share the busy guard with the other shop calls.
    fun uploadPicture(kind: ShopPictureKind, webp: ByteArray) =
        pictureCall(kind) { client.uploadPicture(kind, webp) }

    fun removePicture(kind: ShopPictureKind) = pictureCall(kind) { client.removePicture(kind) }

    // Reports a picked picture that could not be read.
    fun pictureUnreadable() =
        update { it.copy(error = OnlineError(OnlineErrorKind.Photo)) }

    private fun pictureCall(kind: ShopPictureKind, change: () -> ShopPictureUrls) {
        // Only the two picture URLs are merged into the shop, and nothing is merged when no shop
        // is loaded yet.
        if (_state.value.busy != null) return
        update {
            it.copy(
                busy = if (kind == ShopPictureKind.Logo) ShopAction.Logo else ShopAction.ShopPhoto,
                error = null,
            )
        }
        scope.launch {
            try {
                val urls = withContext(io) { change() }
                update { state ->
                    state.copy(
                        busy = null,
                        shop = state.shop?.copy(
                            logoUrl = urls.logoUrl,
                            shopPhotoUrl = urls.shopPhotoUrl,
                        ),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                update { it.copy(busy = null, error = errorOf(e)) }
            }
        }
    }

    // Only days after today, one entry per date, in date order.
    private fun future(all: List<ClosedDay>): List<ClosedDay> {
        val today = dateAfter(0)
        // Plain string comparison works as date order because every date is zero-padded
        // yyyy-MM-dd, so "2024-09-30" < "2024-10-01". distinctBy keeps the first entry per date,
        // so an existing closed day keeps its label over a newly added duplicate.
        return all.filter { it.date > today }.distinctBy { it.date }.sortedBy { it.date }
    }

    private fun dateAfter(days: Int): String {
        // A clock and time zone are passed in, so "today" is the screen's local day. Adding
        // DAY_OF_YEAR rolls into the next month or year, so 31 Dec plus one day becomes 1 Jan.
        val calendar = Calendar.getInstance(timeZone()).apply { timeInMillis = now() }
        calendar.add(Calendar.DAY_OF_YEAR, days)
        return ymd(calendar)
    }

    private fun datesBetween(from: String, to: String): List<String> {
        val a = from.parse() ?: return emptyList()
        val b = to.parse() ?: return emptyList()
        // A reversed range is swapped, so "2024-05-10" to "2024-05-08" yields the 8th, 9th and
        // 10th.
        val (start, end) = if (a.before(b) || a == b) a to b else b to a
        val days = mutableListOf<String>()
        val cursor = start.clone() as Calendar
        // Caps the range at 366 days.
        while (!cursor.after(end) && days.size < 366) {
            days += ymd(cursor)
            cursor.add(Calendar.DAY_OF_YEAR, 1)
        }
        return days
    }

    private fun String.parse(): Calendar? {
        val match = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").matchEntire(this) ?: return null
        return Calendar.getInstance(timeZone()).apply {
            // clear() drops the time fields, so parsed days compare at midnight and before/equals
            // in datesBetween compare whole days.
            clear()
            set(match.groupValues[1].toInt(), match.groupValues[2].toInt() - 1, match.groupValues[3].toInt())
        }
    }

    // Returns without doing anything while another shop or picture call is busy. applied runs only
    // after the new shop is in the state, so callbacks read the saved shop.
    private fun call(action: ShopAction, applied: () -> Unit = {}, change: () -> OnlineShop) {
        if (_state.value.busy != null) return
        update { it.copy(busy = action, error = null) }
        scope.launch {
            try {
                val shop = withContext(io) { change() }
                update { it.copy(busy = null, shop = shop) }
                // Runs once the new shop is in the state.
                applied()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An hours error from the server marks the draft's times as bad.
                val error = errorOf(e)
                update {
                    it.copy(
                        busy = null,
                        error = error,
                        hoursProblem = if (error.kind == OnlineErrorKind.Hours) HoursProblem.BadTime else it.hoursProblem,
                    )
                }
            }
        }
    }

    private fun update(change: (OnlineShopUiState) -> OnlineShopUiState) {
        _state.update(change)
    }

    companion object {
        /** Formats a calendar day as yyyy-MM-dd. */
        fun ymd(c: Calendar): String =
            "%04d-%02d-%02d".format(Locale.ROOT, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    // Type suggestions are offered at most once.
    private var suggestionsOffered: Boolean = false
}
