package com.garnevel.core.litesignup

import com.garnevel.core.designsystem.components.MenuScanPhase
import com.garnevel.core.litechoices.ChoiceDish
import com.garnevel.core.litechoices.SharedGroup
import com.garnevel.core.litechoices.SharedStart
import com.garnevel.core.liteonline.DayHours
import com.garnevel.core.liteonline.HoursRules
import com.garnevel.core.liteonline.ScreeningProblem
import com.garnevel.core.liteonline.ShopPictureKind
import com.garnevel.core.liteonline.delivery.DeliveryPricingView
import com.garnevel.core.liteonline.payments.QrCheck
import com.garnevel.core.signupkit.ChannelOption
import com.garnevel.core.signupkit.ContactMode
import com.garnevel.core.signupkit.OtpChannel
import com.garnevel.core.signupkit.PhoneRules

import java.math.BigDecimal

/**
 * Everything the sign-up screen shows, in one value. Every field has a default.
 */
data class SignUpUiState(
    val step: SignUpStep = SignUpStep.Welcome,
    /** Whether a step is busy. */
    val busy: Boolean = false,
    /** Which step the spinner belongs to. */
    val busyFor: SignUpStep? = null,
    /** The problem shown for the current step. */
    val error: SignUpError? = null,
    /** What the server lets this app do. */
    val config: SignUpConfig = SignUpConfig(),
    /** The shop's country, once set. */
    val country: String? = null,
    /** The country whose dialling code is selected. */
    val dialCountry: String = "MY",
    val countryConfirmed: Boolean = false,
    /** State of looking up the pinned place's country. */
    val countryLookup: CountryLookup = CountryLookup.Idle,
    /** What the map said about the pinned place. */
    val pinCountry: PinCountry? = null,
    /** The device's own country reading; used only when the lookup failed. */
    val deviceCountry: String? = null,
    val moveHint: Boolean = false,
    val contactMode: ContactMode = ContactMode.Phone,
    val showingLeave: Boolean = false,
    val leftSignup: Boolean = false,
    val phone: String = "",
    val email: String = "",
    val channel: OtpChannel = OtpChannel.Sms,
    val channelSoon: Boolean = false,
    val sentTo: String = "",
    val challengeId: String? = null,
    val resendAtMillis: Long = 0L,
    val code: String = "",
    val existingShops: List<ExistingShop> = emptyList(),
    val shopName: String = "",
    /** Where the shop was pinned. */
    val latitude: Double? = null,
    val longitude: Double? = null,
    val addressLine: String = "",
    val city: String? = null,
    val region: String? = null,
    val postcode: String? = null,
    val taxRegistered: Boolean = false,
    val taxNo: String = "",
    /** Eat-in tables. */
    val tables: Int = 8,
    /** How the shop runs, once picked. */
    val kind: LiteKind? = null,
    /** The kind being looked at before it is picked as [kind]. */
    val kindPick: LiteKind = LiteKind.FullService,
    /** Which kind of retail, when the shop is retail. */
    val retailType: RetailType = RetailType.Grocery,
    val shopTypes: List<String>? = null,
    val ownerName: String = "",
    val pin: String = "",
    val accountNo: String? = null,
    /** The starter dishes for this kind. */
    val starter: List<StarterGroup>? = null,
    /** Starter picks, by group id. */
    val starterPicks: Map<String, String> = emptyMap(),
    val draft: List<DraftItem> = emptyList(),
    val lastRead: Int? = null,
    val scan: List<DraftItem> = emptyList(),
    /** How many rows the last read added to the draft. */
    val draftAdded: Int = 0,
    /** Scans settled so far. */
    val scansDone: Int = 0,
    /** How many dishes the scans came to. */
    val scannedDishes: Int = 0,
    val credit: CreditInfo? = null,
    val creditOffer: CreditOffer? = null,
    val topUpAmount: BigDecimal? = null,
    val topUpUrl: String? = null,
    val toppedUp: Boolean = false,
    val reading: Boolean = false,
    val scanPhase: MenuScanPhase = MenuScanPhase.Idle,
    val photoUploads: List<PhotoUpload> = emptyList(),
    val logoChoice: LogoChoice = LogoChoice.None,
    val logoSource: String? = null,
    val logoBackground: Int = 0,
    /** Logo and shop photo uploads, with their outcome. */
    val pictureUploads: List<PictureUpload> = emptyList(),
    val shopfrontSaved: Boolean = false,
    val shopfrontBusy: Boolean = false,
    /** What of a storefront photo failed screening. */
    val shopfrontProblem: ScreeningProblem? = null,
    val savedCount: Int = 0,
    /** Default minutes to prepare an item. */
    val prepMinutes: Int = 15,
    /** The raw text behind the shop's payment QR. */
    val paymentQrText: String = "",
    /** Items in the shop's catalogue; null until counted. */
    val listedCount: Int? = null,
    /** Photos of the printed menu. */
    val menuPhotos: List<MenuPhoto> = emptyList(),
    /** Shared choice groups. */
    val sharedGroups: List<SharedGroup> = emptyList(),
    val sharedStart: SharedStart = SharedStart.List,
    val itemSource: ItemSource = ItemSource.Barcode,
    val listFiles: List<ListFile> = emptyList(),
    val review: List<DraftItem> = emptyList(),
    val reviewNeedsLook: Boolean = false,
    /** Which choice-setup screen is showing; null when none. */
    val choicesKey: String? = null,
    /** Groups being typed this visit. */
    val choicesDraft: List<ChoiceGroup> = emptyList(),
    // A set: a name, a price, its drinks and add-ons.
    val setName: String = "",
    val setPrice: String = "",
    val setDrinks: List<ChoiceOption> = emptyList(),
    val setAddOns: List<ChoiceOption> = emptyList(),
    /** How many sets are saved, and their names. */
    val setsSaved: Int = 0,
    val savedNames: List<String> = emptyList(),
    /** The drink sets saved, by name. */
    val savedDrinks: List<String> = emptyList(),
    val pickupSet: Boolean = false,
    val hoursSet: Boolean = false,
    /** Dishes picked for the meal-period item. */
    val mrPicks: Set<String> = emptySet(),
    /** The serving window: opening time, closing time and days (0..6). */
    val windowOpens: String = "11:00",
    val windowCloses: String = "15:00",
    val windowDays: Set<Int> = (0..6).toSet(),
    val pickup: Boolean = true,
    /** On by default, like pickup. */
    val delivery: Boolean = true,
    val hours: List<DayHours> = HoursRules.everyDay(),
    val cashAtPickup: Boolean = true,
    val qrCheck: QrCheck? = null,
    val cashOnDelivery: Boolean = false,
    val codNote: Boolean = false,
    val bankTransfer: Boolean = false,
    val bankName: String = "",
    val bankAccountName: String = "",
    val bankAccountNumber: String = "",
    val deliveryPricing: DeliveryPricingView? = null,
    val deliveryChanged: Boolean = false,
    val deliveryEditing: Boolean = false,
    val live: GoLiveResult? = null,
    /** The code that hands Lite to the POS. */
    val setupCode: String? = null,
    /** The link form of [setupCode]. */
    val provisionUrl: String? = null,
    /** Sign-up is finished. */
    val done: Boolean = false,
) {
    /** Derived from the draft, not stored. */
    val selectedDraft: List<DraftItem> get() = draft.filter { it.selected }

    /** Draft items that are not restricted, offered as choice dishes. */
    val choiceDishes: List<ChoiceDish>
        get() = draft.filter { !it.restricted }
            .map { ChoiceDish(it.key, it.name, it.category) }

    /** The country the pin says this place is in, or the device's when the lookup failed. */
    val placeCountry: PinCountry? get() = when (countryLookup) {
        // A found lookup whose pin carries no country counts as no place country, so
        // needsCountryPicker turns true and the user is asked to pick one.
        CountryLookup.Found -> pinCountry?.takeIf { it.country != null }
        // The device's own reading is consulted only here, after the lookup failed. While the
        // lookup is idle or still running there is no place country at all, even if the device
        // reading is already known.
        CountryLookup.Failed -> SignUpRules.pinCountryFromDevice(deviceCountry)
        else -> null
    }

    /** Ask for the country only when the lookup finished without one. */
    val needsCountryPicker: Boolean
        get() = !countryConfirmed && placeCountry == null &&
            (countryLookup == CountryLookup.Found || countryLookup == CountryLookup.Failed)

    /** The chosen country, else the place's. */
    val moneyCountry: String? get() = country ?: placeCountry?.country

    /** The currency of [moneyCountry]. */
    val currency: String? get() = moneyCountry?.let { SignUpRules.currencyOf(it) }

    /** What a scan costs: the offer's positive price, else the last charge. */
    val scanPrice: BigDecimal? get() = creditOffer?.scanPrice?.takeIf { it.signum() > 0 } ?: credit?.lastCharge

    /** Selected items flagged for a check. */
    val toCheck: Int get() = draft.count { it.selected && it.check }
    /** The PIN's length for this config. */
    val pinLength: Int get() = SignUpRules.pinLength(config)
    /** Selected delivery items that have no positive price. */
    val needPrice: Int get() = draft.count { it.selected && it.onKhaiDelivery && !it.restricted && (it.price?.signum() ?: 0) <= 0 }

    // The three review counts split the review list with no overlap: restricted items go only to
    // reviewCounterOnly; the rest are ready when unflagged and priced, and need a look otherwise.
    // So the three always add up to review.size. For example, 10 items with 2 restricted and 3
    // flagged or unpriced give 5 ready, 3 needing a look and 2 counter-only. A price of zero still
    // counts as ready here, because only a null price is checked, unlike needPrice, which asks for
    // a positive one.
    val reviewReady: Int get() = review.count { !it.restricted && !it.check && it.price != null }
    /** Needs a look — a flag, or a price that has not been entered. */
    val reviewNeedsLookCount: Int get() = review.count { !it.restricted && (it.check || it.price == null) }
    // A restricted item lands here whatever its price or check flag, and never in the other two
    // counts.
    val reviewCounterOnly: Int get() = review.count { it.restricted }

    /** Channels usable in [dialCountry], without email. */
    val phoneChannels: List<OtpChannel>
        get() = PhoneRules.orderedChannels(config.usableFor(dialCountry), dialCountry).filter { !it.isEmail }

    /** Channel options for [dialCountry], limited to the ones shown there. */
    val channelOptions: List<ChannelOption> get() {
        // Per-country options from the config are used as they are when present. Otherwise the
        // general OTP channel list is ordered for dialCountry and each channel is wrapped as a
        // plain ChannelOption.
        val usable = config.channelsFor(dialCountry) ?: PhoneRules.orderedChannels(config.otpChannels, dialCountry).map { ChannelOption(it) }
        // The shown set is matched against each channel's wire value, not the channel itself.
        val shown = PhoneRules.shownChannels(dialCountry)
        // A channel the config allows but that is not shown for dialCountry is dropped. The order
        // of the usable list is kept, and the result can be empty when nothing matches.
        return usable.filter { it.channel.wire in shown }
    }

    /** The logo's upload. */
    val logoUpload: PictureUpload? get() = pictureUploads.firstOrNull { it.kind == ShopPictureKind.Logo }
    /** The storefront photo's upload. */
    val shopPhotoUpload: PictureUpload? get() = pictureUploads.firstOrNull { it.kind == ShopPictureKind.ShopPhoto }
    /** Whether any picture upload failed. */
    val picturesFailed: Boolean get() = pictureUploads.any { it.status == PhotoUploadStatus.Failed }
}
