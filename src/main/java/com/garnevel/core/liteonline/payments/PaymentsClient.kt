/*
 * Declares the payment operations: settings and rider calls return the updated view, and QR checks
 * return a QrCheck.
 */
package com.garnevel.core.liteonline.payments

/** Seam over `/api/lite/payments`. */
interface PaymentsClient {
    fun load(): PaymentsView
    fun save(change: PaymentsChange): PaymentsView
    fun checkText(text: String): QrCheck
    fun checkPhoto(image: ByteArray, contentType: String): QrCheck
    fun saveQr(text: String): PaymentsView
    fun addRider(phone: String): PaymentsView
    fun removeRider(riderId: String): PaymentsView
}
