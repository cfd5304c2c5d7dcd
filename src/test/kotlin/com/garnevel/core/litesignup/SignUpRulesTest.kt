package com.garnevel.core.litesignup

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sign-up rules: the payment QR's EMVCo checksum, weak PINs, typed prices. */
class SignUpRulesTest {

    @Test
    fun crcIsCcittFalse() {
        // The standard check input of CRC-16/CCITT-FALSE.
        assertEquals("29B1", SignUpRules.crc16("123456789"))
    }

    @Test
    fun paymentQrNeedsItsChecksum() {
        val body = "00020101021126370016A000000615000101061234560210123456789052045812530345854045.005802MY5909KEDAI NASI6002KL6304"
        val qr = body + SignUpRules.crc16(body)
        assertTrue(SignUpRules.isPaymentQr(qr))
        // One digit of the amount changed: the checksum no longer matches.
        assertFalse(SignUpRules.isPaymentQr(qr.replace("5.00", "6.00")))
        // Not a payment QR at all.
        assertFalse(SignUpRules.isPaymentQr("https://example.com/menu"))
        // The checksum must be the last field.
        assertFalse(SignUpRules.isPaymentQr(body.dropLast(4) + "6304" + "ABCD" + "5802MY"))
    }

    @Test
    fun repeatedAndRunningPinsAreWeak() {
        assertTrue(SignUpRules.isWeakPin("111111"))
        assertTrue(SignUpRules.isWeakPin("123456"))
        assertTrue(SignUpRules.isWeakPin("654321"))
        assertFalse(SignUpRules.isWeakPin("482913"))
    }

    @Test
    fun typedPricesReadWithCommaOrDot() {
        assertEquals(0, BigDecimal("12.50").compareTo(SignUpRules.parsePrice("12,50")))
        assertEquals(0, BigDecimal("7").compareTo(SignUpRules.parsePrice(" 7 ")))
        assertNull(SignUpRules.parsePrice("abc"))
    }
}
