package com.garnevel.core.litesignup

import com.garnevel.core.litechoices.SharedGroup
import com.garnevel.core.liteonline.ShopPictureKind
import com.garnevel.core.liteonline.ShopPictureUrls
import com.garnevel.core.liteonline.payments.QrCheck
import com.garnevel.core.signupkit.OtpChannel
import java.io.UnsupportedEncodingException
import java.math.BigDecimal

/**
 * The Lite wizard's view of the sign-up backend.
 */
interface LiteSignUpApi {

    /** Config bootstrap. */
    fun config(country: String): SignUpConfig

    /** Shop-type suggestions for the picker; none by default. */
    fun shopTypeSuggestions(kind: LiteKind, retailType: RetailType?, country: String): List<String> = emptyList()

    /** GPS → country. */
    fun country(proof: String, latitude: Double, longitude: Double): PinCountry

    /**
     * OTP start.  [channel] picks the inbox; [country]/[language] are passed along as hints.
     */
    fun startOtp(phone: String?, email: String?, channel: OtpChannel, country: String, language: String): OtpChallenge

    /**
     * Completes an OTP challenge begun with [startOtp]. The returned OtpProof is the same type
     * [googleSignIn] gives, so both sign-in routes end in one shape.
     */
    fun verifyOtp(challengeId: String, code: String): OtpProof

    /**
     * Register the shop.
     */
    fun createShop(request: CreateShopRequest, idempotencyKey: String): CreatedShop

    /**
     * Upload the shopfront photo.
     */
    fun uploadShopfront(token: String, photo: ByteArray)

    /**
     * The starter catalogue for the picker.
     */
    fun starter(token: String): List<StarterGroup>

    /**
     * One JPEG of a dish → the photo URL.
     */
    @Throws(UnsupportedEncodingException::class)
    fun uploadDishPhoto(token: String, productId: String, jpeg: ByteArray): String

    /** A top-up payment link for [amount]. */
    fun topUpLink(token: String, amount: BigDecimal): String

    /**
     * Unlike [finish], this return type is not nullable. A missing offer has to come back as a
     * value or a thrown error, never as null.
     */
    fun credit(token: String): CreditOffer

    /** Go live. */
    fun goLive(token: String, request: GoLiveRequest): GoLiveResult

    /**
     * The wrap-up poll.
     */
    fun finish(token: String): FinishResult?

    /**
     * Read menu items out of an uploaded file.
     */
    fun readItems(
        token: String,
        file: ByteArray,
        fileName: String,
        contentType: String,
    ): MenuRead

    /**
     * Read a draft menu out of a photo.
     */
    fun readMenu(token: String, photo: ByteArray, contentType: String): MenuRead

    // region — the menu tabs.

    /**
     * File the draft menu into the shop.
     */
    fun saveMenu(token: String, items: List<DraftItem>, onKhaiDelivery: Boolean): SavedMenu

    /**
     * Save the menu together with shared choice groups.  The default ignores [sharedGroups] and
     * [groupKeys] and delegates to the plain [saveMenu].
     */
    fun saveMenu(
        token: String,
        items: List<DraftItem>,
        onKhaiDelivery: Boolean,
        sharedGroups: List<SharedGroup>,
        groupKeys: Map<String, List<String>>,
    ): SavedMenu = saveMenu(token, items, onKhaiDelivery)

    /**
     * Upload a shop-branding picture of the given [kind] → the published URLs.
     */
    fun uploadShopPicture(token: String, kind: ShopPictureKind, webp: ByteArray): ShopPictureUrls

    // endregion

    /**
     * Customer QR pre-check from the QR's text.  Not supported by default: fails with a 404.
     */
    fun checkQr(token: String, text: String): QrCheck = throw SignUpHttpException(404, null, null)

    /**
     * Customer QR pre-check from a photo of the QR.  [image] is the picture bytes; [contentType] its MIME
     * type.  Not supported by default: fails with a 404.
     */
    @Throws(SignUpHttpException::class)
    fun checkQrPhoto(token: String, image: ByteArray, contentType: String): QrCheck =
        throw SignUpHttpException(404, null, null)

    /** Exchange a native Google Credential Manager **id_token** for an [OtpProof], the same shape as
     *  [verifyOtp] returns. */
    fun googleSignIn(idToken: String): OtpProof
}
