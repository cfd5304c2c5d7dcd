package com.garnevel.core.litesignup

import com.garnevel.core.litechoices.SharedGroup
import com.garnevel.core.liteonline.DayHours
import com.garnevel.core.signupkit.ContactMode

/**
 * Immutable state of the sign-up flow: the current step, the steps behind it and everything
 * entered or saved so far.
 */
data class SignUpSnapshot(
    val step: SignUpStep,
    val history: List<SignUpStep> = emptyList(),

    // ── Wizard / menu ──
    val menuPhotos: List<MenuPhoto> = emptyList(),
    val sharedGroups: List<SharedGroup> = emptyList(),
    /** What the scan found. */
    val scan: List<DraftItem> = emptyList(),
    val review: List<DraftItem> = emptyList(),
    val listFiles: List<ListFile> = emptyList(),
    /** What the owner has typed into the contact fields. */
    val typedPhone: String = "",
    val typedEmail: String = "",
    val contactMode: ContactMode = ContactMode.Email,

    // ── Identity ──
    val country: String?,
    val contactPhone: String?,
    val contactEmail: String?,
    val signUpProof: String?,
    val existingShops: List<ExistingShop>,

    // ── Shop details ──
    val shopName: String,
    val latitude: Double?,
    val longitude: Double?,
    val addressLine: String,
    val city: String?,
    val state: String?,
    val postcode: String?,
    val taxRegistered: Boolean,
    val taxNo: String,
    val tables: Int,
    val ownerName: String,

    // ── Progress ──
    val idempotencyKey: String?,
    val accountNo: String?,
    val posDeviceId: String?,

    // ── Menu ──
    val signUpToken: String?,
    val draft: List<DraftItem>,
    val savedCount: Int,
    val prepMinutes: Int,
    val paymentQrText: String,
    val retailType: RetailType? = null,
    val shopTypes: List<String>? = null,
    val photoUploads: List<PhotoUpload> = emptyList(),
    val listedCount: Int? = null,
    val eulaVersion: String? = null,
    val dialCountry: String? = null,
    val countryConfirmed: Boolean = false,
    /** The kind of business. */
    val kind: LiteKind? = null,
    val hours: List<DayHours>? = null,
    val pickup: Boolean = true,
    val delivery: Boolean = true,
    val cashAtPickup: Boolean = true,
    val payments: String? = null,
    val deliveryCharges: String? = null,
    val live: Boolean = false,
    val liveSlug: String? = null,
    val liveShareUrl: String? = null,
    /** The names added to the list so far. */
    val savedNames: List<String> = emptyList(),
    val savedDrinks: List<String> = emptyList(),
    val pickupSet: Boolean = false,
    val hoursSet: Boolean = false,
    val logoChoice: LogoChoice = LogoChoice.None,
    val logoSource: String? = null,
    val logoBackground: Int = 0,
    val pictureUploads: List<PictureUpload> = emptyList(),
    val shopfrontSaved: Boolean = false,
)
