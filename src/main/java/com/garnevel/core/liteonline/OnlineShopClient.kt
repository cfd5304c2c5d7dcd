package com.garnevel.core.liteonline

import com.garnevel.core.litemove.MoveCode
import java.io.IOException
import org.json.JSONException

/** The online shop's server calls. */
interface OnlineShopClient {
    fun shop(): OnlineShop
    /**
     * Clients without name editing keep this default, which throws IllegalStateException instead
     * of returning a shop.
     */
    fun saveName(name: String): OnlineShop =
        error("Shop name editing is unavailable")
    fun saveDetails(details: ShopDetails): OnlineShop =
        error("Shop details are unavailable")
    /**
     * Returns nothing, unlike the other saves, so no updated shop comes back from it.
     */
    fun saveShopfront(photo: ByteArray)
    fun removeShopfront()
    fun saveHours(hours: List<DayHours>): OnlineShop
    fun saveClosedDays(days: List<ClosedDay>): OnlineShop
    fun pause(minutes: Int): OnlineShop
    fun pauseRestOfToday(): OnlineShop
    fun resume(): OnlineShop
    /** One page of the menu, searched by [query] and narrowed by [filter]. */
    fun menu(query: String = "", filter: MenuFilter = MenuFilter.All, page: Int = 1): MenuPage
    fun setOnline(productId: String, online: Boolean): MenuItem
    fun setSoldOut(productId: String, soldOut: Boolean): MenuItem
    /** Suggested shop types; empty unless a client provides them. */
    fun shopTypeSuggestions(): List<String> = emptyList()
    /** The shop's current types. */
    fun shopTypes(): OnlineShopTypes =
        error("Shop types are unavailable")
    /** Saves [types] and returns the saved shop types. */
    fun saveShopTypes(types: List<String>): OnlineShopTypes =
        error("Shop types are unavailable")
    /** Reads items out of an uploaded file; [contentType] is sent when the caller knows it. */
    @Throws(OnlineShopHttpException::class)
    fun readItems(fileName: String, bytes: ByteArray, contentType: String? = null): ItemsRead
    /**
     * Declares JSONException so that Java callers must handle it.
     */
    @Throws(JSONException::class)
    fun moveCode(ownerPin: String): MoveCode
    /** The shopkeeper's screening reply: text and/or photo. */
    fun screeningReply(text: String, photo: String? = null)
    @Throws(OnlineShopHttpException::class, IOException::class)
    fun picture(url: String): ByteArray
    fun removePicture(kind: ShopPictureKind): ShopPictureUrls
    /**
     * The reply carries the picture URLs as they stand after the upload.
     */
    fun uploadPicture(kind: ShopPictureKind, webp: ByteArray): ShopPictureUrls
}
