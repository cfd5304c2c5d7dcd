/*
 * Stores messages per order and thread, and photos per order and photo id, on the device; photo
 * may return null.
 */
package com.garnevel.core.khaimedia

interface PhoneMediaArchive {
    suspend fun messages(order: String, thread: MediaThread): List<MediaMessage>
    suspend fun saveMessages(order: String, thread: MediaThread, messages: List<MediaMessage>)
    suspend fun photo(order: String, photo: String): ByteArray?
    suspend fun savePhoto(order: String, photo: String, bytes: ByteArray)
}
