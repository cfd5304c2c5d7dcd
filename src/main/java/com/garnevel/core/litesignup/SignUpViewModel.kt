/*
 * Keeps the whole Lite sign-up wizard in one MutableStateFlow of SignUpUiState and moves it
 * forward step by step. A public action first checks its input locally, reporting problems through
 * fail. Any backend call then runs inside work, which marks the step busy and maps a failure to a
 * SignUpError. On success the action moves the step and calls persist, which writes a
 * SignUpSnapshot. Backend credentials such as the sign-up proof, the sign-up token and the
 * idempotency key stay in private fields rather than in the UI state, but they go into the
 * snapshot and are read back by restore from init. Every call made after the shop exists needs
 * signUpToken and does nothing while it is null.
 */
package com.garnevel.core.litesignup

import com.garnevel.core.designsystem.components.MenuScanPhase
import com.garnevel.core.litechoices.SharedChoices
import com.garnevel.core.litechoices.SharedGroup
import com.garnevel.core.litechoices.SharedStart
import com.garnevel.core.liteonline.DayHours
import com.garnevel.core.liteonline.HoursRules
import com.garnevel.core.liteonline.ScreeningPhoto
import com.garnevel.core.liteonline.ShopPictureKind
import com.garnevel.core.liteonline.delivery.DeliveryJson
import com.garnevel.core.liteonline.delivery.DeliveryPricingView
import com.garnevel.core.liteonline.delivery.DeliveryRules
import com.garnevel.core.liteonline.payments.PaymentsChange
import com.garnevel.core.liteonline.payments.PaymentsRules
import com.garnevel.core.signupkit.ContactMode
import com.garnevel.core.signupkit.OtpChannel
import com.garnevel.core.signupkit.PhoneRules
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The Lite sign-up wizard: one [SignUpUiState], the steps behind the current one, and the calls
 * to the sign-up backend that move it on. Every change that should survive the process is
 * written to [store] as a [SignUpSnapshot]; a restarted wizard picks up where it was left.
 *
 * [kind] is fixed when an app signs up only one kind of shop; otherwise the owner picks it.
 */
class SignUpViewModel(
    private val scope: CoroutineScope,
    internal val api: LiteSignUpApi,
    private val store: SignUpStore,
    kind: LiteKind?,
    private val language: String,
    private val country: String,
    private val defaultCategory: String,
    private val now: () -> Long = CurrentTimeMillis,
) {
    /** Nothing was read from the photo. */
    class ReaderEmptyException : Exception("ReaderEmpty")

    /** The saved photo file is gone from the device. */
    class PhotoGoneException : Exception("PhotoGone")

    /**
     * When set, it overrides the kind everywhere, including startOver and restore. The owner's
     * pick then never takes effect.
     */
    private val fixedKind: LiteKind? = kind

    /**
     * kindPick starts at FullService when no kind is fixed. dialCountry falls back to "MY" when
     * the device country is not one SignUpRules accepts as a shop country.
     */
    internal val _state = MutableStateFlow(
        SignUpUiState(
            kind = kind,
            kindPick = kind ?: LiteKind.FullService,
            country = SignUpRules.shopCountry(country),
            dialCountry = SignUpRules.shopCountry(country) ?: "MY",
            deviceCountry = country,
        ),
    )
    val state: StateFlow<SignUpUiState> = _state.asStateFlow()

    /** The steps behind the current one; [back] returns along them. */
    internal var history: List<SignUpStep> = emptyList()

    /** Set while [back] moves, so the step it leaves is not pushed again. */
    internal var movingBack: Boolean = false

    // What the backend handed out along the way; kept with the snapshot.
    private var signUpProof: String? = null
    /**
     * Made once in createShop and reused for every later attempt. It is saved in the snapshot, so
     * a retry after a restart sends the same key.
     */
    private var idempotencyKey: String? = null
    private var posDeviceId: String? = null
    /**
     * Given by createShop. Until it exists, uploads, reads, top-ups, QR checks, go-live, finish
     * and stage jumps all return without doing anything.
     */
    private var signUpToken: String? = null
    private var eulaVersion: String? = null
    private var contactPhone: String? = null
    private var contactEmail: String? = null
    /**
     * One job is shared by menu-photo reads and list-file reads, so only one of them runs at a
     * time.
     */
    private var readJob: Job? = null
    /**
     * Counter behind newKey. It is not saved and starts at 0 again after a restart; the
     * millisecond time in each key keeps new keys apart from restored ones.
     */
    private var sharedKeys = 0

    /** The kind of shop being signed up: the fixed one, else the one picked. */
    val kind: LiteKind get() = fixedKind ?: _state.value.kind ?: _state.value.kindPick

    /** The category new items land in when they name none. */
    internal val defaultCategoryName: String get() = defaultCategory

    init {
        // The saved draft is restored synchronously, before the first state is observed. The
        // config fetch runs afterwards; if it fails, the default config in the state stays.
        store.load()?.let { restore(it) }
        scope.launch {
            val config = runCatching { withContext(Dispatchers.IO) { fetchConfig(this@SignUpViewModel, country) } }.getOrNull()
            if (config != null) updateState { it.copy(config = config) }
        }
    }

    // ── moving between steps ────────────────────────────────────────────

    private fun go(step: SignUpStep) = updateState { it.copy(step = step, error = null, busy = false, busyFor = null) }

    /** One step back along the way the owner came; the welcome asks whether to leave. */
    fun back() {
        // Back is ignored only while the current step's own work runs. Work busy for another step
        // does not block it.
        val s = _state.value
        if (s.busy && s.busyFor == s.step) return
        val previous = history.lastOrNull()
        // With no history left the owner is at the start of the way, so the leave question is
        // raised instead of moving.
        if (previous == null) {
            requestLeave()
            return
        }
        // The finally lowers the flag even if the update throws; otherwise the next step change
        // would not be pushed onto the history.
        movingBack = true
        try {
            history = history.dropLast(1)
            updateState { it.copy(step = previous, error = null) }
        } finally {
            movingBack = false
        }
        persist()
    }

    /** Ask before leaving the wizard. */
    fun requestLeave() = updateState { it.copy(showingLeave = true) }

    /** Stay in the wizard after all. */
    fun resumeSignup() = updateState { it.copy(showingLeave = false) }

    /** Leave the wizard; what was entered stays for the next visit. */
    fun leave() {
        // Only the leave flags change; the draft is persisted as it is.
        updateState { it.copy(showingLeave = false, leftSignup = true) }
        persist()
    }

    /** Throws the draft away and starts at the welcome. */
    fun startOver() {
        // The running read is cancelled and the saved draft deleted, and all backend credentials
        // are dropped. The fetched config is carried into the new state, so it is not fetched
        // again.
        readJob?.cancel()
        store.clear()
        history = emptyList()
        signUpProof = null
        idempotencyKey = null
        posDeviceId = null
        signUpToken = null
        eulaVersion = null
        _state.value = SignUpUiState(
            kind = fixedKind,
            kindPick = fixedKind ?: LiteKind.FullService,
            config = _state.value.config,
            country = SignUpRules.shopCountry(country),
            dialCountry = SignUpRules.shopCountry(country) ?: "MY",
            deviceCountry = country,
        )
    }

    /**
     * A tap on a finished stage of the stage bar: back to where that stage starts. The sign-up
     * stage can't be opened again once the shop exists.
     */
    fun jumpToStage(stage: Int) {
        val s = _state.value
        // Stage 1 starts at RetailType for retail shops and at Menu otherwise; stage 2 starts at
        // GoLive. Any other number is ignored.
        val target = when (stage) {
            1 -> if (kind == LiteKind.Retail) SignUpStep.RetailType else SignUpStep.Menu
            2 -> SignUpStep.GoLive
            else -> return
        }
        // Only backward jumps are allowed, by step order, and none before the shop exists. So a
        // tap on the current or a later stage does nothing.
        if (target >= s.step || signUpToken == null) return
        movingBack = true
        try {
            // History is cut just before the target's first entry. For example, [Owner, Menu,
            // Scan, Prices] with target Menu becomes [Owner]. A target that is not in the history
            // leaves it as it was.
            val at = history.indexOf(target)
            history = if (at >= 0) history.take(at) else history
            updateState { it.copy(step = target, error = null) }
        } finally {
            movingBack = false
        }
        persist()
    }

    fun dismissError() = updateState { it.copy(error = null) }

    // ── welcome, kind, shop types ───────────────────────────────────────

    /** Off the welcome: the kind, or straight to the types when the app fixes it. */
    fun start() = go(if (fixedKind == null) SignUpStep.Kind else SignUpStep.ShopTypes)

    fun pickKind(kind: LiteKind) = updateState { it.copy(kindPick = kind) }

    fun confirmKind() {
        val pick = _state.value.kindPick
        // Shop types are reset to null for the new kind, which lets suggestShopTypes fetch again.
        updateState { it.copy(kind = pick, shopTypes = null, step = SignUpStep.ShopTypes, error = null) }
        persist()
        suggestShopTypes()
    }

    private fun suggestShopTypes() {
        val s = _state.value
        // Null means not yet suggested. A failed fetch stores an empty list, which counts as
        // suggested, so it is not retried automatically.
        if (s.shopTypes != null) return
        scope.launch {
            val picks = runCatching {
                withContext(Dispatchers.IO) {
                    // The retail type is sent only for retail shops. The country is the money
                    // country when known, else the device's.
                    api.shopTypeSuggestions(kind, s.retailType.takeIf { kind == LiteKind.Retail }, s.moneyCountry ?: country)
                }
            }.getOrDefault(emptyList())
            // The suggestions apply only if the list is still null. An owner who already toggled a
            // type keeps their own list, and suggestions are cut to SHOP_TYPE_LIMIT.
            updateState { if (it.shopTypes == null) it.copy(shopTypes = picks.take(SHOP_TYPE_LIMIT)) else it }
        }
    }

    fun toggleShopType(id: String) = updateState { s ->
        val types = s.shopTypes.orEmpty()
        when {
            // Removing a type is always allowed. Adding one beyond the limit keeps the list
            // unchanged and shows ShopTypesLimit; with a limit of 5, a sixth pick fails.
            id in types -> s.copy(shopTypes = types - id, error = null)
            types.size >= SHOP_TYPE_LIMIT -> s.copy(error = SignUpError(SignUpErrorKind.ShopTypesLimit))
            else -> s.copy(shopTypes = types + id, error = null)
        }
    }

    fun confirmShopTypes() {
        if (_state.value.shopTypes.isNullOrEmpty()) {
            updateState { it.copy(error = SignUpError(SignUpErrorKind.ShopTypesRequired)) }
            return
        }
        go(SignUpStep.Contact)
        persist()
    }

    // ── contact and code ────────────────────────────────────────────────

    fun setContactMode(mode: ContactMode) = updateState {
        // E-mail mode forces the e-mail channel. Phone mode takes the first channel available for
        // the dial country, keeping the current one when there is none.
        it.copy(
            contactMode = mode,
            channel = if (mode == ContactMode.Email) OtpChannel.Email else it.phoneChannels.firstOrNull() ?: it.channel,
            error = null,
        )
    }

    fun setPhone(value: String) = updateState { it.copy(phone = value, error = null) }

    fun setEmail(value: String) = updateState { it.copy(email = value, error = null) }

    fun setDialCountry(value: String) = updateState { s ->
        s.copy(dialCountry = value, channel = s.copy(dialCountry = value).phoneChannels.firstOrNull() ?: s.channel, error = null)
    }

    fun setChannel(wire: String) = updateState { s ->
        val channel = OtpChannel.of(wire) ?: return@updateState s
        s.copy(channel = channel, channelSoon = s.config.isComingSoon(channel, s.dialCountry), error = null)
    }

    fun setCode(value: String) = updateState { it.copy(code = SignUpRules.sanitizeCode(value), error = null) }

    /** Sends a sign-in code to the phone or e-mail typed in. */
    fun sendCode() {
        val s = _state.value
        val email = s.contactMode == ContactMode.Email
        // Checked locally before any call. A phone number must convert to E.164 for the dial
        // country, and a null result means it is invalid.
        if (email && !SignUpRules.isEmail(s.email)) return fail(SignUpErrorKind.EmailInvalid)
        val phone = if (email) null else PhoneRules.toE164(s.phone, s.dialCountry)
        if (!email && phone == null) return fail(SignUpErrorKind.PhoneInvalid)
        val channel = if (email) OtpChannel.Email else s.channel
        work(SignUpStep.Contact, ::mapOtpError) {
            val challenge = withContext(Dispatchers.IO) {
                api.startOtp(phone, if (email) s.email.trim() else null, channel, s.dialCountry, language)
            }
            updateState {
                it.copy(
                    challengeId = challenge.challengeId,
                    sentTo = if (email) s.email.trim() else phone.orEmpty(),
                    resendAtMillis = now() + challenge.resendAfterSec * 1000L,
                    code = "",
                    step = SignUpStep.Code,
                )
            }
            persist()
        }
    }

    /** Checks the code typed in; a good one signs the owner in. */
    fun verifyCode() {
        val s = _state.value
        // The challenge id is not part of the snapshot, so after a restart on the code step the
        // owner is sent back to Contact.
        val challenge = s.challengeId ?: return go(SignUpStep.Contact)
        // A code shorter than SignUpRules.SETUP_CODE_LENGTH is reported as wrong without calling
        // the backend.
        if (s.code.length < SignUpRules.SETUP_CODE_LENGTH) return fail(SignUpErrorKind.CodeWrong)
        work(SignUpStep.Code, ::mapOtpError) {
            val proof = withContext(Dispatchers.IO) { api.verifyOtp(challenge, s.code) }
            acceptProviderProof(proof)
        }
    }

    /** A sign-in proof, by code or from a provider: on to the terms. */
    fun acceptProviderProof(proof: OtpProof) {
        // Public because provider sign-ins call it directly. That is why it clears busy itself
        // rather than leaving it to work.
        signUpProof = proof.signUpProof
        contactPhone = proof.phone
        contactEmail = proof.email
        updateState { it.copy(existingShops = proof.existingShops, step = SignUpStep.Eula, busy = false, busyFor = null, error = null) }
        persist()
    }

    fun signInWithGoogle(idToken: String) {
        work(SignUpStep.Contact, ::mapOtpError) {
            val proof = withContext(Dispatchers.IO) { api.googleSignIn(idToken) }
            acceptProviderProof(proof)
        }
    }

    fun onGoogleNoAccount() = fail(SignUpErrorKind.GoogleNoAccount)

    /** The words for a failed code or sign-in call. */
    fun mapOtpError(t: Throwable): SignUpError = when {
        // Reasons are matched ignoring case, top to bottom. An expired code wins over a 429
        // status, and anything unmatched falls through to common.
        t is SignUpHttpException && t.reason.equals("CodeExpired", true) -> SignUpError(SignUpErrorKind.CodeExpired)
        t is SignUpHttpException && (t.reason.equals("CodeWrong", true) || t.reason.equals("Code", true)) ->
            SignUpError(SignUpErrorKind.CodeWrong)
        t is SignUpHttpException && t.status == 429 -> SignUpError(SignUpErrorKind.TooMany)
        t is SignUpHttpException && t.reason.equals("Phone", true) -> SignUpError(SignUpErrorKind.PhoneInvalid)
        t is SignUpHttpException && t.reason.equals("Email", true) -> SignUpError(SignUpErrorKind.EmailInvalid)
        t is SignUpHttpException && t.reason.equals("Google", true) -> SignUpError(SignUpErrorKind.GoogleRefused)
        else -> common(t)
    }

    /** The terms were accepted in [version] ("" when the backend gates no version). */
    fun eulaAccepted(version: String) {
        // A blank version becomes null, so createShop then sends no terms version.
        eulaVersion = version.ifBlank { null }
        go(SignUpStep.Shop)
        persist()
    }

    // ── the shop: name, place, country ──────────────────────────────────

    fun setShopName(value: String) = updateState { it.copy(shopName = value.take(80), error = null) }

    fun setAddress(value: String) = updateState { it.copy(addressLine = value.take(200), error = null) }

    fun setTaxRegistered(on: Boolean) = updateState { it.copy(taxRegistered = on, error = null) }

    fun setTaxNo(value: String) = updateState { it.copy(taxNo = value.take(40), error = null) }

    /** The map pin moved: the place's country is looked up again. */
    fun setPlace(latitude: Double, longitude: Double) {
        // Moving the pin drops any confirmed country and starts a new lookup.
        updateState {
            it.copy(
                latitude = latitude, longitude = longitude, countryLookup = CountryLookup.Looking,
                countryConfirmed = false, moveHint = false, error = null,
            )
        }
        // Without a sign-up proof there is no lookup; it is marked failed at once.
        val proof = signUpProof ?: return updateState { it.copy(countryLookup = CountryLookup.Failed) }
        scope.launch {
            val found = runCatching { withContext(Dispatchers.IO) { fetchPinCountry(this@SignUpViewModel, proof, latitude, longitude) } }.getOrNull()
            updateState {
                // A result arriving after the pin moved again is dropped, so only the lookup for
                // the current pin's coordinates is shown.
                if (it.latitude != latitude || it.longitude != longitude) it
                else it.copy(pinCountry = found, countryLookup = if (found != null) CountryLookup.Found else CountryLookup.Failed)
            }
        }
    }

    /** What the map read for the pinned place fills the address parts it has. */
    fun setPlaceAddress(line: String?, city: String?, region: String?, postcode: String?) = updateState {
        // The address line is filled only while blank, so typed text wins. City, region and
        // postcode are overwritten by any non-null value the map gives.
        it.copy(
            addressLine = if (it.addressLine.isBlank() && !line.isNullOrBlank()) line else it.addressLine,
            city = city ?: it.city,
            region = region ?: it.region,
            postcode = postcode ?: it.postcode,
        )
    }

    /** The shop is in [code]. */
    fun confirmCountry(code: String) {
        // The confirmed shop country also becomes the dial country.
        updateState { it.copy(country = code, countryConfirmed = true, dialCountry = code, moveHint = false, error = null) }
        persist()
    }

    /** The country is wrong because the pin is: move it instead. */
    fun moveThePin() = updateState { it.copy(countryConfirmed = false, moveHint = true) }

    fun confirmShop() {
        val s = _state.value
        when {
            // Checked in this order, and only the first problem is reported. A tax number is
            // needed only when the shop is tax registered.
            s.shopName.isBlank() -> return fail(SignUpErrorKind.NameMissing)
            s.latitude == null || s.longitude == null || s.addressLine.isBlank() -> return fail(SignUpErrorKind.AddressMissing)
            !s.countryConfirmed || s.country == null -> return fail(SignUpErrorKind.CountryMissing)
            s.taxRegistered && s.taxNo.isBlank() -> return fail(SignUpErrorKind.TaxNoMissing)
        }
        go(SignUpStep.Logo)
        persist()
    }

    // ── logo and shop photo ─────────────────────────────────────────────

    /** A picked logo picture waits to be fitted. */
    fun setLogoSource(path: String) = updateState { it.copy(logoSource = path, step = SignUpStep.FitLogo, error = null) }

    /** The fitted logo is the shop's logo. */
    fun useLogo(path: String) {
        // Any earlier logo upload is replaced, so there is at most one logo entry in the upload
        // list.
        updateState { s ->
            s.copy(
                logoChoice = LogoChoice.Photo,
                pictureUploads = s.pictureUploads.filterNot { it.kind == ShopPictureKind.Logo } +
                    PictureUpload(ShopPictureKind.Logo, path),
                step = SignUpStep.Logo,
                error = null,
            )
        }
        persist()
    }

    fun cancelFit() = updateState { it.copy(logoSource = null, step = SignUpStep.Logo) }

    fun setLogoBackground(index: Int) = updateState { it.copy(logoBackground = index) }

    /**
     * Initials need no upload, so the logo picture entry is removed.
     */
    fun makeInitialsLogo() {
        updateState { s ->
            s.copy(logoChoice = LogoChoice.Initials, pictureUploads = s.pictureUploads.filterNot { it.kind == ShopPictureKind.Logo })
        }
        persist()
    }

    /**
     * At most one shop photo entry is kept; a new one replaces the old.
     */
    fun setShopPhoto(path: String) {
        updateState { s ->
            s.copy(pictureUploads = s.pictureUploads.filterNot { it.kind == ShopPictureKind.ShopPhoto } + PictureUpload(ShopPictureKind.ShopPhoto, path))
        }
        persist()
    }

    fun removeShopPhoto() {
        updateState { s -> s.copy(pictureUploads = s.pictureUploads.filterNot { it.kind == ShopPictureKind.ShopPhoto }) }
        persist()
    }

    fun continueLogo() {
        // Food-and-beverage kinds pass through the serving step; every other kind goes straight to
        // the owner.
        go(if (kind.isFnb) SignUpStep.Serve else SignUpStep.Owner)
        persist()
    }

    fun skipLogo() {
        updateState { s -> s.copy(logoChoice = LogoChoice.None, pictureUploads = s.pictureUploads.filterNot { it.kind == ShopPictureKind.Logo }) }
        continueLogo()
    }

    // ── serving and owner ───────────────────────────────────────────────

    fun setTables(count: Int) = updateState { it.copy(tables = count.coerceIn(0, it.config.maxTables)) }

    fun confirmServe() {
        go(SignUpStep.Owner)
        persist()
    }

    fun setOwnerName(value: String) = updateState { it.copy(ownerName = value.take(60), error = null) }

    /**
     * Only digits are kept, cut to the PIN length. For example, "12a3456" with pinLength 4 becomes
     * "1234".
     */
    fun setOwnerPin(value: String) = updateState { it.copy(pin = value.filter(Char::isDigit).take(it.pinLength), error = null) }

    /** Registers the shop with everything the sign-up stage collected. */
    fun createShop() {
        val s = _state.value
        when {
            // Checked in this order: name, full-length PIN, then a PIN that SignUpRules calls
            // weak.
            s.ownerName.isBlank() -> return fail(SignUpErrorKind.NameMissing)
            s.pin.length < s.pinLength -> return fail(SignUpErrorKind.PinMissing)
            SignUpRules.isWeakPin(s.pin) -> return fail(SignUpErrorKind.PinWeak)
        }
        // Without a proof the shop cannot be created, so the owner is sent back to sign in again.
        val proof = signUpProof ?: return go(SignUpStep.Contact)
        // The key is created on the first attempt and persisted before the request goes out. A
        // retry, even after a restart, reuses it.
        val key = idempotencyKey ?: UUID.randomUUID().toString().also { idempotencyKey = it }
        persist()
        val request = CreateShopRequest(
            signUpProof = proof,
            kind = kind,
            shopName = s.shopName.trim(),
            country = s.country ?: country,
            language = language,
            latitude = s.latitude ?: 0.0,
            longitude = s.longitude ?: 0.0,
            addressLine = s.addressLine.trim(),
            city = s.city,
            state = s.region,
            postcode = s.postcode,
            taxRegistered = s.taxRegistered,
            taxNo = s.taxNo.trim().ifBlank { null },
            tables = if (kind == LiteKind.FullService) s.tables else null,
            ownerName = s.ownerName.trim(),
            pin = s.pin,
            retailType = s.retailType.takeIf { kind == LiteKind.Retail },
            eulaVersion = eulaVersion,
            shopTypes = s.shopTypes,
        )
        work(SignUpStep.Owner, ::createError) {
            // The device id and token are kept and the wizard moves to the first step of the menu
            // stage. The picture uploads then start on their own; a failed upload does not fail
            // the creation.
            val created = withContext(Dispatchers.IO) { api.createShop(request, key) }
            posDeviceId = created.posDeviceId
            signUpToken = created.signUpToken
            updateState {
                it.copy(
                    accountNo = created.accountNo,
                    step = if (kind == LiteKind.Retail) SignUpStep.RetailType else SignUpStep.Menu,
                )
            }
            persist()
            uploadShopPictures()
        }
    }

    private fun createError(t: Throwable): SignUpError = when {
        // Reasons specific to creating a shop; anything else goes to common.
        t is SignUpHttpException && t.reason.equals("TooManyShops", true) -> SignUpError(SignUpErrorKind.TooManyShops)
        t is SignUpHttpException && t.reason.equals("Pin", true) -> SignUpError(SignUpErrorKind.PinWeak)
        t is SignUpHttpException && t.reason.equals("Country", true) -> SignUpError(SignUpErrorKind.CountryMismatch)
        t is SignUpHttpException && t.reason.equals("ShopTypes", true) -> SignUpError(SignUpErrorKind.ShopTypesUnavailable)
        t is SignUpHttpException && t.reason.equals("DuplicateType", true) -> SignUpError(SignUpErrorKind.ShopTypesDuplicate)
        else -> common(t)
    }

    // ── pictures ────────────────────────────────────────────────────────

    private fun uploadShopPictures() {
        // Uploads run one after another over the list as it was at the start. Every entry not yet
        // Done is tried, and each try counts as an attempt.
        val token = signUpToken ?: return
        scope.launch {
            for (next in _state.value.pictureUploads.filter { it.status != PhotoUploadStatus.Done }) {
                setPicture(next.kind) { it.copy(status = PhotoUploadStatus.Uploading, attempts = it.attempts + 1) }
                // A failure marks only that picture Failed and the loop goes on. The results are
                // persisted once, after the whole list.
                val ok = runCatching { withContext(Dispatchers.IO) { uploadShopPicturesFile(token, next) } }.isSuccess
                setPicture(next.kind) { it.copy(status = if (ok) PhotoUploadStatus.Done else PhotoUploadStatus.Failed) }
            }
            persist()
        }
    }

    /**
     * Entries are found by picture kind, which holds because each kind appears at most once.
     */
    private fun setPicture(kind: ShopPictureKind, change: (PictureUpload) -> PictureUpload) = updateState { s ->
        s.copy(pictureUploads = s.pictureUploads.map { if (it.kind == kind) change(it) else it })
    }

    fun retryShopPictures() = uploadShopPictures()

    /** The storefront photo for screening. */
    fun uploadShopfront(photo: ByteArray) {
        val token = signUpToken ?: return
        // The busy flag and earlier problem are reset before the upload. A cancellation is
        // rethrown without clearing busy; any other exception becomes a screening problem.
        updateState { it.copy(shopfrontBusy = true, shopfrontProblem = null) }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { uploadShopfrontFile(token, ScreeningPhoto.requireType(photo).let { photo }) }
                updateState { it.copy(shopfrontBusy = false, shopfrontSaved = true) }
                persist()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                updateState { it.copy(shopfrontBusy = false, shopfrontProblem = com.garnevel.core.liteonline.screeningProblem(e)) }
            }
        }
    }

    fun onShopfrontUnreadable() = updateState { it.copy(shopfrontProblem = com.garnevel.core.liteonline.ScreeningProblem.Photo) }

    // ── the menu ────────────────────────────────────────────────────────

    fun setRetailType(type: RetailType) = updateState { it.copy(retailType = type) }

    fun confirmRetailType() {
        go(SignUpStep.Menu)
        persist()
    }

    /** How the menu is started; each source has its step. */
    fun pickItemSource(source: ItemSource) {
        updateState { it.copy(itemSource = source) }
        // The starter source moves to its step only after the starter groups load. Photo and
        // upload sources get their own steps, and barcode goes straight to pricing.
        when (source) {
            ItemSource.Starter -> loadStarter()
            ItemSource.Photo -> go(SignUpStep.Scan)
            ItemSource.Upload -> go(SignUpStep.Upload)
            ItemSource.Barcode -> go(SignUpStep.Prices)
        }
        // Persisted at once, before a starter load has finished.
        persist()
    }

    private fun loadStarter() {
        val token = signUpToken ?: return
        work(SignUpStep.Menu, ::common) {
            val groups = withContext(Dispatchers.IO) { fetchStarterGroups(this@SignUpViewModel, token) }
            updateState { it.copy(starter = groups, step = SignUpStep.Starter) }
        }
    }

    fun pickStarter(group: String, item: String) = updateState { s ->
        val picks = if (s.starterPicks[group] == item) s.starterPicks - group else s.starterPicks + (group to item)
        s.copy(starterPicks = picks)
    }

    /** The picked starter items become draft rows to price. */
    fun useStarter() {
        val s = _state.value
        // Every starter item picked in its group becomes a new draft row, appended to the draft.
        val picked = s.starter.orEmpty().flatMap { g -> g.items.filter { s.starterPicks[g.name] == it.name } }
        val rows = picked.map {
            draftItem(it.name, it.category, it.price, DraftSource.Starter, choices = it.choices, description = it.contents)
        }
        updateState { it.copy(draft = it.draft + rows, step = SignUpStep.Prices) }
        persist()
    }

    /** A typed item joins the draft. */
    fun addTyped(name: String, price: String, barcode: String? = null) {
        if (name.isBlank()) return fail(SignUpErrorKind.NameMissing)
        // The price text is parsed by SignUpRules; the row goes into the default category.
        val row = draftItem(name.trim(), defaultCategory, SignUpRules.parsePrice(price), DraftSource.Typed, barcode = barcode)
        updateState { it.copy(draft = it.draft + row, error = null) }
        persist()
    }

    fun setDraftPrice(key: String, text: String) = setDraft(key) { it.copy(priceText = SignUpRules.sanitizePriceInput(text)) }

    fun toggleDraft(key: String) = setDraft(key) { it.copy(selected = !it.selected) }

    fun toggleOnKhaiDelivery(key: String) = setDraft(key) { it.copy(onKhaiDelivery = !it.onKhaiDelivery) }

    fun setDraftPhoto(key: String, path: String?) = setDraft(key) { it.copy(photoPath = path) }

    /**
     * Rows are matched by key. Any edit also clears the shown error.
     */
    private fun setDraft(key: String, change: (DraftItem) -> DraftItem) = updateState { s ->
        s.copy(draft = s.draft.map { if (it.key == key) change(it) else it }, error = null)
    }

    /** The draft row already carrying [barcode], if any. */
    fun draftWithBarcode(barcode: String): DraftItem? = _state.value.draft.firstOrNull { it.barcode == barcode }

    fun onBarcodeUnreadable() = fail(SignUpErrorKind.BarcodeUnreadable)

    fun onPhotoUnreadable() = fail(SignUpErrorKind.PhotoUnreadable)

    // Menu photos -------------------------------------------------------

    /** A photo of the printed menu, saved at [path], joins the ones to read. */
    fun addMenuPhoto(path: String) {
        // The photo gets a fresh key, is saved, and a read starts, unless one is already running.
        updateState { it.copy(menuPhotos = it.menuPhotos + MenuPhoto(key = newKey("photo"), path = path), error = null) }
        persist()
        readMenu()
    }

    /** Reads the waiting menu photos, one after the other. */
    fun readMenu() {
        val token = signUpToken ?: return
        val waiting = _state.value.menuPhotos.filter { it.status == ReadStatus.Waiting }
        // Nothing starts without waiting photos or while another read holds readJob. Photos added
        // meanwhile stay Waiting until readMenu is called again.
        if (waiting.isEmpty() || readJob?.isActive == true) return
        updateState {
            // The scanning display counts the photos in this read and starts from the dishes
            // already found.
            it.copy(reading = true, scanPhase = MenuScanPhase.Scanning(photoTotal = waiting.size, foundCount = it.scannedDishes), error = null)
        }
        // Row keys from before the read; rows outside this set afterwards are what this read
        // added.
        val before = _state.value.draft.map { it.key }.toSet()
        readJob = scope.launch {
            // Whatever error the read leaves here is mapped by readError into the shown error;
            // null means the read ended without one.
            val lastError = Ref.ObjectRef<Throwable?>()
            try {
                readMenuPhotos(waiting, lastError, token)
                updateState {
                    // New rows already in the scan list are not added twice.
                    it.copy(
                        reading = false,
                        // What this read found, for the owner to tick or drop.
                        scan = it.scan + it.draft.filter { d -> d.key !in before && it.scan.none { x -> x.key == d.key } },
                        scanPhase = MenuScanPhase.Idle,
                        error = lastError.element?.let(::readError),
                    )
                }
            } catch (e: NoCreditException) {
                // Running out of credit moves to the NoCredit step and fetches the current offer.
                // A cancelled read resets the flags and rethrows, so nothing is persisted for it.
                updateState { it.copy(reading = false, scanPhase = MenuScanPhase.Idle, step = SignUpStep.NoCredit) }
                refreshCredit(token)
            } catch (e: CancellationException) {
                updateState { it.copy(reading = false, scanPhase = MenuScanPhase.Idle) }
                throw e
            }
            persist()
        }
    }

    fun cancelMenuRead() {
        readJob?.cancel()
        updateState { it.copy(reading = false, scanPhase = MenuScanPhase.Idle) }
    }

    internal fun setMenuPhoto(key: String, change: (MenuPhoto) -> MenuPhoto) = updateState { s ->
        s.copy(menuPhotos = s.menuPhotos.map { if (it.key == key) change(it) else it })
    }

    /** The rows a read found, as draft rows from [source]. */
    internal fun newDraftLines(items: List<ReadItem>, source: DraftSource): List<DraftItem> = items.map {
        // A read item without a category goes to the default category.
        draftItem(
            it.name, it.category ?: defaultCategory, it.price, source,
            check = it.check, choices = it.choices, barcode = it.barcode, restricted = it.restricted,
        )
    }

    /** The shared groups a read found, joined to the ones already there, with their dishes. */
    internal fun mergeReadGroups(
        existing: List<SharedGroup>,
        read: List<SharedGroup>,
        @Suppress("UNUSED_PARAMETER") all: List<DraftItem>,
        fresh: List<DraftItem>,
        items: List<ReadItem>,
    ): List<SharedGroup> {
        if (read.isEmpty()) return existing
        // A read item names its groups by the read's keys; the draft rows made from it carry them.
        val dishesByGroup = items.zip(fresh).flatMap { (item, row) -> item.groupKeys.map { it to row.key } }
            .groupBy({ it.first }, { it.second })
        val added = read.map { g -> g.copy(dishKeys = g.dishKeys + dishesByGroup[g.key].orEmpty()) }
        // Nothing read means the existing groups are returned as they are.
        return SharedChoices.merge(existing, added)
    }

    /** Scanned rows ticked for the menu. */
    fun addScanned() {
        val scanned = _state.value.scan.map { it.key }.toSet()
        // Every row still in the scan list is ticked in the draft. The scan list is then emptied
        // and the wizard moves to pricing.
        updateState { s -> s.copy(draft = s.draft.map { if (it.key in scanned) it.copy(selected = true) else it }, scan = emptyList(), step = SignUpStep.Prices) }
        persist()
    }

    fun removeScanned(key: String) {
        // A dropped scanned row leaves both the scan list and the draft.
        updateState { s -> s.copy(scan = s.scan.filterNot { it.key == key }, draft = s.draft.filterNot { it.key == key }) }
        persist()
    }

    /** Another photo after a read. */
    fun scanAgain() = updateState { it.copy(step = if (it.step == SignUpStep.ConfirmQr) SignUpStep.PayQr else SignUpStep.Scan, error = null) }

    /** Out of credit: carry on with the dishes read so far. */
    fun continueWithDishes() {
        go(SignUpStep.Prices)
        persist()
    }

    /** Top-up amounts to offer: the backend's presets above its minimum, else the defaults. */
    fun topUpChoices(s: SignUpUiState): List<BigDecimal> {
        val offer = s.creditOffer
        // Backend presets are used when there are any, else the currency's defaults. Amounts below
        // the backend minimum are dropped; for example, presets 5, 10, 20 with minimum 10 leave 10
        // and 20.
        val presets = offer?.presets?.takeIf { it.isNotEmpty() } ?: SignUpRules.defaultTopUps(s.currency)
        return presets.filter { amount -> offer?.minimum?.let { amount >= it } ?: true }
    }

    fun setTopUpAmount(amount: BigDecimal) = updateState { it.copy(topUpAmount = amount) }

    /** Opens a payment link for the chosen top-up. */
    fun topUp() {
        val token = signUpToken ?: return
        // Without a chosen amount the first offered one is used; with none offered nothing
        // happens.
        val amount = _state.value.topUpAmount ?: topUpChoices(_state.value).firstOrNull() ?: return
        work(SignUpStep.NoCredit, ::common) {
            val url = withContext(Dispatchers.IO) { api.topUpLink(token, amount) }
            updateState { it.copy(topUpUrl = url, toppedUp = true) }
        }
    }

    private fun refreshCredit(token: String) {
        scope.launch {
            // A failed fetch keeps the old offer. The last charge is carried over from the credit
            // already known.
            val offer = runCatching { withContext(Dispatchers.IO) { fetchCreditOffer(this@SignUpViewModel, token) } }.getOrNull()
            if (offer != null) updateState { it.copy(creditOffer = offer, credit = CreditInfo(offer.left, offer.currency, it.credit?.lastCharge)) }
        }
    }

    private fun readError(t: Throwable): SignUpError = when (t) {
        is ReaderEmptyException -> SignUpError(SignUpErrorKind.ReaderEmpty)
        is PhotoGoneException -> SignUpError(SignUpErrorKind.PhotoUnreadable)
        is SignUpHttpException -> if (t.status == 503) SignUpError(SignUpErrorKind.ReaderUnavailable) else common(t)
        else -> common(t)
    }

    // Item lists -------------------------------------------------------

    /** A picked list file joins the ones to read, or takes the place of [replace]. */
    fun addListFile(name: String, path: String, contentType: String?, bytes: Long, replace: String? = null) {
        val type = contentType ?: "application/octet-stream"
        // The cap is 10 MiB, so a file of 10,485,761 bytes or more fails. A missing content type
        // is stored as application/octet-stream.
        if (bytes > MAX_LIST_FILE) return fail(SignUpErrorKind.FileTooBig)
        val file = ListFile(key = replace ?: newKey("file"), name = name, path = path, contentType = type, bytes = bytes)
        updateState { s ->
            val files = if (replace != null && s.listFiles.any { it.key == replace }) s.listFiles.map { if (it.key == replace) file else it }
            else s.listFiles + file
            s.copy(listFiles = files, error = null)
        }
        persist()
    }

    internal fun setListFile(key: String, change: (ListFile) -> ListFile) = updateState { s ->
        s.copy(listFiles = s.listFiles.map { if (it.key == key) change(it) else it })
    }

    /** Reads the waiting list files into the review list. */
    fun readListFiles() {
        val token = signUpToken ?: return
        val waiting = _state.value.listFiles.filter { it.status == ReadStatus.Waiting }
        // Same gate as readMenu: one read job at a time, and only when files are waiting.
        if (waiting.isEmpty() || readJob?.isActive == true) return
        updateState { it.copy(reading = true, error = null) }
        readJob = scope.launch {
            val lastError = Ref.ObjectRef<Throwable?>()
            try {
                readListFiles(this@SignUpViewModel, waiting, lastError, token)
                updateState {
                    it.copy(
                        reading = false,
                        reviewNeedsLook = it.review.any { r -> r.check || r.price == null },
                        step = if (it.review.isNotEmpty()) SignUpStep.Review else it.step,
                        error = lastError.element?.let(::readError),
                    )
                }
            } catch (e: NoCreditException) {
                // Out of credit: same path as a menu read, to NoCredit with a fresh offer.
                updateState { it.copy(reading = false, step = SignUpStep.NoCredit) }
                refreshCredit(token)
            }
            persist()
        }
    }

    /** The read rows, as reviewed, join the draft. */
    fun acceptReview() {
        // Reviewed rows are appended to the draft, ticked unless restricted, and the review list
        // is emptied.
        updateState { s -> s.copy(draft = s.draft + s.review.map { it.copy(selected = !it.restricted) }, review = emptyList(), step = SignUpStep.Prices) }
        persist()
    }

    /** The bytes of a file this wizard saved, or null when it is gone. */
    internal suspend fun readFile(path: String): ByteArray? =
        withContext(Dispatchers.IO) { runCatching { File(path).readBytes() }.getOrNull() }

    // Shared choices ---------------------------------------------------

    fun openShared(start: SharedStart = SharedStart.List) = updateState { it.copy(sharedStart = start, step = SignUpStep.SharedChoices) }

    fun saveSharedGroup(group: SharedGroup) {
        // A group with the same key is replaced and moved to the end of the list.
        updateState { s -> s.copy(sharedGroups = s.sharedGroups.filterNot { it.key == group.key } + group) }
        persist()
    }

    fun removeSharedGroup(key: String) {
        updateState { s -> s.copy(sharedGroups = s.sharedGroups.filterNot { it.key == key }) }
        persist()
    }

    fun closeShared() = back()

    fun newSharedKey(): String = newKey("group")

    // Saving the menu --------------------------------------------------

    /** Files the ticked rows into the shop, then uploads their photos. */
    fun saveMenu() {
        val s = _state.value
        // Without a token nothing happens and no error is shown.
        val token = signUpToken ?: return
        val picked = s.selectedDraft
        if (picked.isEmpty()) return fail(SignUpErrorKind.NothingSelected)
        // Among ticked rows, an unrestricted row marked for onKhaiDelivery needs a price above
        // zero; a row without a price counts as zero.
        if (picked.any { !it.restricted && it.onKhaiDelivery && (it.price?.signum() ?: 0) <= 0 }) return fail(SignUpErrorKind.PriceMissing)
        if (picked.any { d -> SignUpRules.hasDuplicateChoiceNames(d.choices) }) return fail(SignUpErrorKind.ChoiceDuplicate)
        work(SignUpStep.Prices, ::common) {
            // The photo uploads start only after the rows are saved; a failed save skips them.
            withContext(Dispatchers.IO) { saveMenuRows(s, picked, picked, token) }
            uploadPhotosAction()
        }
    }

    /** Sets, pickup and serving-window extras are left to the back office: on to going online. */
    fun skipExtras() {
        go(SignUpStep.GoLive)
        persist()
    }

    /** Where the wizard goes once the menu is saved. */
    internal fun afterSave(): SignUpStep = SignUpStep.GoLive

    /** Uploads the dish photos that are still due. */
    fun uploadPhotos() {
        val token = signUpToken ?: return
        scope.launch {
            // Only Pending and Failed photos are tried, one after another. Entries are matched by
            // product id, and the results are persisted after the loop.
            for (next in _state.value.photoUploads.filter { it.status == PhotoUploadStatus.Pending || it.status == PhotoUploadStatus.Failed }) {
                setPhoto(next.productId) { it.copy(status = PhotoUploadStatus.Uploading, attempts = it.attempts + 1) }
                val ok = runCatching { withContext(Dispatchers.IO) { uploadDishPhotoFile(token, next) } }.isSuccess
                setPhoto(next.productId) { it.copy(status = if (ok) PhotoUploadStatus.Done else PhotoUploadStatus.Failed) }
            }
            persist()
        }
    }

    private fun setPhoto(productId: String, change: (PhotoUpload) -> PhotoUpload) = updateState { s ->
        s.copy(photoUploads = s.photoUploads.map { if (it.productId == productId) change(it) else it })
    }

    // ── going online ────────────────────────────────────────────────────

    fun setPickup(on: Boolean) = updateState { it.copy(pickup = on, error = null) }

    fun setDelivery(on: Boolean) = updateState { it.copy(delivery = on, error = null) }

    /**
     * Clamped to 5–120 minutes; for example, 150 becomes 120 and 2 becomes 5.
     */
    fun setPrepMinutes(minutes: Int) = updateState { it.copy(prepMinutes = minutes.coerceIn(5, 120)) }

    /** The delivery set-up to show: the one edited, else the country's defaults. */
    fun deliveryView(): DeliveryPricingView = _state.value.deliveryPricing ?: DeliveryRules.signUpDefaults(
        country = _state.value.moneyCountry,
        state = _state.value.region,
        latitude = _state.value.latitude,
        longitude = _state.value.longitude,
    )

    /** Whether the shop delivers with its own riders. */
    fun selfDelivery(s: SignUpUiState): Boolean = (s.deliveryPricing ?: deliveryView()).selfDelivery

    fun openDelivery() = updateState { it.copy(deliveryEditing = true) }

    /** The delivery editor closed with [view]; [changed] when the owner changed it. */
    fun closeDelivery(view: DeliveryPricingView, changed: Boolean) {
        // deliveryChanged, once true, stays true even if a later close reports no change. Only a
        // changed set-up is sent with go-live and saved in the snapshot.
        updateState { it.copy(deliveryPricing = view, deliveryChanged = it.deliveryChanged || changed, deliveryEditing = false) }
        persist()
    }

    fun confirmGoLive() {
        val s = _state.value
        // At least one of pickup or delivery must be on.
        if (!s.pickup && !s.delivery) return fail(SignUpErrorKind.PickupOrDelivery)
        go(SignUpStep.Hours)
        persist()
    }

    fun setHours(week: List<DayHours>) = updateState { it.copy(hours = HoursRules.normalize(week), error = null) }

    fun confirmHours() {
        // HoursRules.validate returns null for valid hours; anything else blocks the step.
        if (HoursRules.validate(_state.value.hours) != null) return fail(SignUpErrorKind.Hours)
        updateState { it.copy(hoursSet = true, step = SignUpStep.PayQr, error = null) }
        persist()
    }

    // Payment QR -------------------------------------------------------

    /** The text of a scanned QR, checked by the backend. */
    fun checkQr(text: String) {
        // Text that is not a payment QR is refused locally, even before the shop exists.
        if (!SignUpRules.isPaymentQr(text)) return fail(SignUpErrorKind.QrNotPayment)
        val token = signUpToken ?: return
        work(SignUpStep.PayQr, QrErrorMapper(this)) {
            val check = withContext(Dispatchers.IO) { api.checkQr(token, text.trim()) }
            // The backend's cleaned text is preferred; when it is blank, the trimmed scanned text
            // is kept.
            updateState { it.copy(qrCheck = check, paymentQrText = check.paymentQrText.ifBlank { text.trim() }, step = SignUpStep.ConfirmQr) }
            persist()
        }
    }

    /** A photo of the QR; [text] is what the device read from it, when it could. */
    fun checkQrPhoto(image: ByteArray, contentType: String, text: String?) {
        // If the device already read payment text from the photo, the text check is used.
        // Otherwise the image itself goes to the backend.
        if (text != null && SignUpRules.isPaymentQr(text)) return checkQr(text)
        val token = signUpToken ?: return
        work(SignUpStep.PayQr, QrPhotoErrorMapper(this)) {
            val check = withContext(Dispatchers.IO) { api.checkQrPhoto(token, image, contentType) }
            // Only the backend's text is stored here, even when it is blank.
            updateState { it.copy(qrCheck = check, paymentQrText = check.paymentQrText, step = SignUpStep.ConfirmQr) }
            persist()
        }
    }

    fun onQrUnreadable() = fail(SignUpErrorKind.QrNotFound)

    /** The words for a failed QR check. */
    fun qrError(t: Throwable): SignUpError = when {
        t is SignUpHttpException && (t.reason.equals("NotPaymentQr", true) || t.reason.equals("PaymentQrText", true)) ->
            SignUpError(SignUpErrorKind.QrNotPayment)
        t is SignUpHttpException && t.reason.equals("QrNotFound", true) -> SignUpError(SignUpErrorKind.QrNotFound)
        t is SignUpHttpException && t.reason.equals("NotAnImage", true) -> SignUpError(SignUpErrorKind.PhotoUnreadable)
        else -> common(t)
    }

    fun setCashAtPickup(on: Boolean) = updateState { it.copy(cashAtPickup = on) }

    fun setCashOnDelivery(on: Boolean) = updateState { s ->
        // Cash on delivery needs riders the shop trusts; with KhaiRider it waits for approvals.
        s.copy(cashOnDelivery = on, codNote = on && !selfDelivery(s))
    }

    fun setBankTransfer(on: Boolean) = updateState { it.copy(bankTransfer = on) }

    fun setBankName(value: String) = updateState { it.copy(bankName = value) }

    fun setBankAccountName(value: String) = updateState { it.copy(bankAccountName = value) }

    fun setBankAccountNumber(value: String) = updateState { it.copy(bankAccountNumber = value) }

    /** Takes the shop live with what the online stage collected. */
    fun publish() {
        val s = _state.value
        // The account number is checked only when bank transfer is on; a null from
        // normalizeBankAccount means it is invalid.
        if (s.bankTransfer && PaymentsRules.normalizeBankAccount(s.bankAccountNumber) == null) {
            return fail(SignUpErrorKind.BankAccountNumber)
        }
        goLive()
    }

    /** The go-live call; once it is through, [finish] winds the sign-up up. */
    fun goLive() {
        val token = signUpToken ?: return
        val s = _state.value
        // maxKm comes from the edited set-up or the defaults. Hours are sent only after
        // confirmHours; delivery charges only when changed.
        val view = deliveryView()
        val request = GoLiveRequest(
            prepMinutes = s.prepMinutes,
            pickup = s.pickup,
            delivery = s.delivery,
            maxKm = view.maxKm,
            paymentQrText = s.paymentQrText.ifBlank { null },
            hours = s.hours.takeIf { s.hoursSet },
            cashAtPickup = s.cashAtPickup,
            deliveryCharges = if (s.deliveryChanged) DeliveryRules.toChange(view) else null,
            payments = PaymentsChange(
                cashOnDelivery = s.cashOnDelivery.takeIf { it },
                bankTransfer = s.bankTransfer.takeIf { it },
                bankName = s.bankName.trim().ifBlank { null },
                bankAccountName = s.bankAccountName.trim().ifBlank { null },
                bankAccountNumber = PaymentsRules.normalizeBankAccount(s.bankAccountNumber),
            ),
        )
        work(SignUpStep.ConfirmQr, GoLiveErrorMapper(this)) {
            val live = withContext(Dispatchers.IO) { api.goLive(token, request) }
            updateState { it.copy(live = live, step = SignUpStep.Live) }
            persist()
        }
    }

    /** The words for a failed go-live. */
    fun goLiveError(t: Throwable): SignUpError = when {
        t is SignUpHttpException && t.reason.equals("QrRequired", true) -> SignUpError(SignUpErrorKind.QrRequired)
        t is SignUpHttpException && t.reason.equals("NeedsRiders", true) -> SignUpError(SignUpErrorKind.NeedsRiders)
        t is SignUpHttpException && t.reason.equals("BankAccountNumber", true) -> SignUpError(SignUpErrorKind.BankAccountNumber)
        t is SignUpHttpException && t.reason.equals("PickupOrDelivery", true) -> SignUpError(SignUpErrorKind.PickupOrDelivery)
        t is SignUpHttpException && t.reason.equals("Hours", true) -> SignUpError(SignUpErrorKind.Hours)
        else -> common(t)
    }

    /** Winds the sign-up up: the backend gives the setup code that hands the shop to the counter. */
    fun finish() {
        val token = signUpToken ?: return
        work(SignUpStep.Finish, ::common) {
            val result = withContext(Dispatchers.IO) { api.finish(token) }
                ?: throw SignUpHttpException(200, "NoSetupCode", null)
            // A non-null setup code here starts the hand-over effect in LiteSignUpFlow, which is
            // keyed on this field.
            updateState { it.copy(setupCode = result.setupCode, provisionUrl = result.provisionUrl, step = SignUpStep.Finish) }
            persist()
        }
    }

    /** The counter is set up with the setup code: the draft is no longer needed. */
    fun handedOver() {
        // The saved draft is deleted. A later process start then begins at the welcome.
        store.clear()
        updateState { it.copy(done = true) }
    }

    fun onProvisionFailed() = fail(SignUpErrorKind.ProvisionFailed)

    // ── plumbing ────────────────────────────────────────────────────────

    /** Runs [block] as [step]'s work: busy meanwhile, a failure mapped by [error] onto the step. */
    private fun work(step: SignUpStep, error: (Throwable) -> SignUpError, block: suspend () -> Unit) {
        // A second call while any work is busy returns silently. Busy is tied to the step so that
        // back can tell whose work is running.
        if (_state.value.busy) return
        updateState { it.copy(busy = true, busyFor = step, error = null) }
        scope.launch {
            try {
                block()
                updateState { it.copy(busy = false, busyFor = null) }
            } catch (e: CancellationException) {
                // A cancellation clears busy and is rethrown. Any other Exception is mapped by the
                // caller's mapper into the shown error.
                updateState { it.copy(busy = false, busyFor = null) }
                throw e
            } catch (e: Exception) {
                updateState { it.copy(busy = false, busyFor = null, error = error(e)) }
            }
        }
    }

    /**
     * A local failure also clears busy, so an error never leaves a spinner behind.
     */
    private fun fail(kind: SignUpErrorKind) = updateState { it.copy(error = SignUpError(kind), busy = false, busyFor = null) }

    private fun common(t: Throwable): SignUpError = when {
        // Checked in order: network errors first, then status codes, then reasons. Anything else
        // is a server error carrying the server's message, or the exception's message.
        t is IOException -> SignUpError(SignUpErrorKind.Network)
        t is SignUpHttpException && t.status == 401 -> SignUpError(SignUpErrorKind.SessionExpired)
        t is SignUpHttpException && t.status == 429 -> SignUpError(SignUpErrorKind.TooMany)
        t is SignUpHttpException && t.reason.equals("FileType", true) -> SignUpError(SignUpErrorKind.FileType)
        t is SignUpHttpException && t.reason.equals("FileTooLarge", true) -> SignUpError(SignUpErrorKind.FileTooBig)
        t is SignUpHttpException && t.reason.equals("CreditNotYet", true) -> SignUpError(SignUpErrorKind.CreditNotYet)
        else -> SignUpError(SignUpErrorKind.Server, (t as? SignUpHttpException)?.serverMessage ?: t.message)
    }

    /**
     * Keys look like "item-<millis>-3": prefix, current time and a counter that grows with every
     * key in this instance.
     */
    private fun newKey(prefix: String): String = "$prefix-${now()}-${++sharedKeys}"

    private fun draftItem(
        name: String,
        category: String,
        price: BigDecimal?,
        source: DraftSource,
        check: Boolean = false,
        choices: List<ChoiceGroup> = emptyList(),
        barcode: String? = null,
        restricted: Boolean = false,
        description: String? = null,
    ) = DraftItem(
        key = newKey("item"),
        name = name,
        category = category.ifBlank { defaultCategory },
        priceText = price?.let(SignUpRules::formatPrice).orEmpty(),
        selected = !restricted,
        check = check,
        source = source,
        choices = choices,
        barcode = barcode,
        restricted = restricted,
        description = description,
    )

    /** Writes what should survive the process. A failed write leaves the last good one. */
    internal fun persist() {
        // Any failure while saving is swallowed, so the store keeps whatever it last held.
        runCatching { store.save(snapshot()) }
    }

    private fun snapshot(): SignUpSnapshot {
        val s = _state.value
        // Not everything is saved. The challenge id, config, starter groups, credit offer, QR
        // check, setup code and provision URL are not part of the snapshot.
        return SignUpSnapshot(
            step = s.step,
            history = history,
            menuPhotos = s.menuPhotos,
            sharedGroups = s.sharedGroups,
            scan = s.scan,
            review = s.review,
            listFiles = s.listFiles,
            typedPhone = s.phone,
            typedEmail = s.email,
            contactMode = s.contactMode,
            country = s.country,
            contactPhone = contactPhone,
            contactEmail = contactEmail,
            signUpProof = signUpProof,
            existingShops = s.existingShops,
            shopName = s.shopName,
            latitude = s.latitude,
            longitude = s.longitude,
            addressLine = s.addressLine,
            city = s.city,
            state = s.region,
            postcode = s.postcode,
            taxRegistered = s.taxRegistered,
            taxNo = s.taxNo,
            tables = s.tables,
            ownerName = s.ownerName,
            idempotencyKey = idempotencyKey,
            accountNo = s.accountNo,
            posDeviceId = posDeviceId,
            signUpToken = signUpToken,
            draft = s.draft,
            savedCount = s.savedCount,
            prepMinutes = s.prepMinutes,
            paymentQrText = s.paymentQrText,
            retailType = s.retailType,
            shopTypes = s.shopTypes,
            photoUploads = s.photoUploads,
            listedCount = s.listedCount,
            eulaVersion = eulaVersion,
            dialCountry = s.dialCountry,
            countryConfirmed = s.countryConfirmed,
            kind = s.kind,
            hours = s.hours,
            pickup = s.pickup,
            delivery = s.delivery,
            cashAtPickup = s.cashAtPickup,
            payments = SignUpPayments.toJson(s),
            deliveryCharges = s.deliveryPricing?.takeIf { s.deliveryChanged }
                ?.let { DeliveryJson.changeJson(DeliveryRules.toChange(it)).toString() },
            live = s.live?.listed == true,
            liveSlug = s.live?.slug,
            liveShareUrl = s.live?.shareUrl,
            savedNames = s.savedNames,
            savedDrinks = s.savedDrinks,
            pickupSet = s.pickupSet,
            hoursSet = s.hoursSet,
            logoChoice = s.logoChoice,
            logoSource = s.logoSource,
            logoBackground = s.logoBackground,
            pictureUploads = s.pictureUploads,
            shopfrontSaved = s.shopfrontSaved,
        )
    }

    private fun restore(snap: SignUpSnapshot) {
        // Private fields come first, then the state built over the current base. Null country,
        // dial country, retail type and hours fall back to the base values.
        history = snap.history
        signUpProof = snap.signUpProof
        idempotencyKey = snap.idempotencyKey
        posDeviceId = snap.posDeviceId
        signUpToken = snap.signUpToken
        eulaVersion = snap.eulaVersion
        contactPhone = snap.contactPhone
        contactEmail = snap.contactEmail
        val base = _state.value
        val restored = base.copy(
            step = snap.step,
            menuPhotos = snap.menuPhotos,
            sharedGroups = snap.sharedGroups,
            scan = snap.scan,
            review = snap.review,
            listFiles = snap.listFiles,
            phone = snap.typedPhone,
            email = snap.typedEmail,
            contactMode = snap.contactMode,
            country = snap.country ?: base.country,
            existingShops = snap.existingShops,
            shopName = snap.shopName,
            latitude = snap.latitude,
            longitude = snap.longitude,
            addressLine = snap.addressLine,
            city = snap.city,
            region = snap.state,
            postcode = snap.postcode,
            taxRegistered = snap.taxRegistered,
            taxNo = snap.taxNo,
            tables = snap.tables,
            ownerName = snap.ownerName,
            accountNo = snap.accountNo,
            draft = snap.draft,
            savedCount = snap.savedCount,
            prepMinutes = snap.prepMinutes,
            paymentQrText = snap.paymentQrText,
            retailType = snap.retailType ?: base.retailType,
            shopTypes = snap.shopTypes,
            photoUploads = snap.photoUploads,
            listedCount = snap.listedCount,
            dialCountry = snap.dialCountry ?: base.dialCountry,
            countryConfirmed = snap.countryConfirmed,
            kind = fixedKind ?: snap.kind,
            kindPick = fixedKind ?: snap.kind ?: base.kindPick,
            hours = snap.hours ?: base.hours,
            pickup = snap.pickup,
            delivery = snap.delivery,
            cashAtPickup = snap.cashAtPickup,
            savedNames = snap.savedNames,
            savedDrinks = snap.savedDrinks,
            pickupSet = snap.pickupSet,
            hoursSet = snap.hoursSet,
            logoChoice = snap.logoChoice,
            logoSource = snap.logoSource,
            logoBackground = snap.logoBackground,
            pictureUploads = snap.pictureUploads,
            shopfrontSaved = snap.shopfrontSaved,
            live = if (snap.live) GoLiveResult(true, snap.listedCount ?: 0, snap.liveSlug, snap.liveShareUrl) else null,
        )
        // Saved delivery changes are applied again over fresh defaults for the restored place.
        // JSON that fails to parse is dropped, leaving the defaults with deliveryChanged false.
        val withDelivery = snap.deliveryCharges
            ?.let { runCatching { DeliveryJson.parseChange(JSONObject(it)) }.getOrNull() }
            ?.let { change ->
                restored.copy(
                    deliveryPricing = DeliveryRules.apply(
                        DeliveryRules.signUpDefaults(restored.moneyCountry, restored.region, latitude = restored.latitude, longitude = restored.longitude),
                        change,
                    ),
                    deliveryChanged = true,
                )
            } ?: restored
        // A read or an upload that was under way when the process ended starts over.
        _state.value = SignUpPayments.apply(withDelivery, snap.payments).copy(
            menuPhotos = withDelivery.menuPhotos.map { if (it.status == ReadStatus.Reading) it.copy(status = ReadStatus.Waiting) else it },
            listFiles = withDelivery.listFiles.map { if (it.status == ReadStatus.Reading) it.copy(status = ReadStatus.Waiting) else it },
        )
    }

    private companion object {
        /**
         * At most 5 shop types can be picked.
         */
        const val SHOP_TYPE_LIMIT = 5
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes, the largest list file accepted.
         */
        const val MAX_LIST_FILE = 10L * 1024 * 1024
    }
}
