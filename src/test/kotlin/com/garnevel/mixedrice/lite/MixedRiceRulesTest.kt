/*
 * Checks the plate sale's rules as plain values, with no activity or backend: a cart line's total
 * under a portion and its add-ons, the portions a dish offers, which lines count as plain, when
 * checkout lets a payment through and how much change it gives, and how the money keypad grows its
 * text. The tests share no state and need no order: each builds its own objects and asserts on
 * their computed properties.
 */
package com.garnevel.mixedrice.lite

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.PortionPreset
import com.garnevel.core.model.Product
import com.garnevel.core.model.PaymentChannel
import com.garnevel.mixedrice.lite.ui.checkout.CheckoutUiState
import com.garnevel.mixedrice.lite.ui.checkout.TenderMethod
import com.garnevel.mixedrice.lite.ui.checkout.appendCheckoutMoneyKey
import com.garnevel.mixedrice.lite.ui.pos.CartLine
import com.garnevel.mixedrice.lite.ui.pos.NASI_DEFAULT_PORTIONS
import com.garnevel.mixedrice.lite.ui.pos.portionPresetsFor
import java.math.BigDecimal
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The rules the plate sale rests on: portioned line totals, the portions a dish offers, which lines
 * the line editor takes, and what the checkout lets through.
 */
class MixedRiceRulesTest {

    @Test
    fun aPortionScalesThePlateButNotItsAddOnsAndTheDiscountComesOff() {
        // The multiplier scales only quantity × unit price (8.00 becomes 6.40); the add-on's 1.20
        // is added unscaled and the 0.50 discount comes off once for the whole line.
        val line = CartLine(
            lineId = UUID.randomUUID(),
            productId = UUID.randomUUID(),
            name = "Fried Chicken (Small)",
            quantity = BigDecimal(2),
            unitPrice = BigDecimal("4.00"),
            discount = BigDecimal("0.50"),
            addOnItems = listOf(AddOnItem(quantity = BigDecimal.ONE, unitPrice = BigDecimal("1.20"))),
            portionMultiplier = BigDecimal("0.8"),
            portionLabel = "Small",
        )
        // 4.00 × 2 × 0.8 + 1.20 − 0.50
        assertEquals(0, BigDecimal("7.10").compareTo(line.lineTotal))
    }

    @Test
    fun aDishWithoutUsablePortionsOffersTheStallDefaults() {
        // A product built with no presets of its own falls back to the stall-wide default list.
        val plain = Product(UUID.randomUUID(), name = "White Rice")
        assertEquals(NASI_DEFAULT_PORTIONS, portionPresetsFor(plain))
        // The blank-labelled preset is dropped; "Half tray" still counts as usable, so the stall
        // defaults are not mixed in.
        val own = listOf(PortionPreset("Half tray", BigDecimal("0.5")), PortionPreset("", BigDecimal.ONE))
        assertEquals(listOf(own[0]), portionPresetsFor(plain.copy(portionPresets = own)))
    }

    @Test
    fun onlyABareLineGoesToTheLineEditor() {
        // Positional arguments: line id, product id, name, quantity, unit price, with no portion,
        // add-ons or open amount.
        val bare = CartLine(UUID.randomUUID(), UUID.randomUUID(), "Mineral Water 500ml", BigDecimal.ONE, BigDecimal("1.80"))
        assertTrue(bare.isPlain)
        // A portion, an add-on or an open amount sends the line back to its choices instead.
        assertFalse(bare.copy(portionLabel = "Large").isPlain)
        assertFalse(bare.copy(addOnItems = listOf(AddOnItem(quantity = BigDecimal.ONE, unitPrice = BigDecimal.ONE))).isPlain)
        assertFalse(bare.copy(isOpenAmount = true).isPlain)
    }

    @Test
    fun cashMustCoverTheRoundedTotalWhileACardNeedsNoAmount() {
        val cash = TenderMethod("Cash", TenderMethod.Kind.Cash, PaymentChannel.Cash)
        val card = TenderMethod("Card", TenderMethod.Kind.Card, PaymentChannel.Card)
        // methodIndex 1 picks cash from the card-then-cash list, so the cash rules apply.
        val sale = CheckoutUiState(total = BigDecimal("4.72"), itemCount = 2, methods = listOf(card, cash), methodIndex = 1, country = "MY")
        // Malaysia rounds a counter payment to five sen: 4.72 is paid as 4.70.
        assertEquals(0, BigDecimal("4.70").compareTo(sale.finalTotal))
        assertFalse(sale.copy(amountText = "4.65").canConfirm)
        assertTrue(sale.copy(amountText = "4.70").canConfirm)
        // Change is taken from the rounded 4.70, not from 4.72: 10 − 4.70 = 5.30.
        assertEquals(0, BigDecimal("5.30").compareTo(sale.copy(amountText = "10").change))
        val byCard = sale.copy(methodIndex = 0)
        // Switching to the card needs no amount text, and the change stays zero.
        assertTrue(byCard.canConfirm && byCard.change.signum() == 0)
        // A QR tender without the shop's QR can't be charged.
        assertFalse(sale.copy(methods = listOf(TenderMethod("QR", TenderMethod.Kind.Qr, PaymentChannel.QR)), methodIndex = 0).canConfirm)
    }

    @Test
    fun theCashKeypadTakesOneDotAndTwoDecimals() {
        // A leading dot gets a zero, a lone "0" is replaced by the next digit, a second dot is
        // ignored, and a third decimal digit is dropped.
        assertEquals("0.", appendCheckoutMoneyKey("", "."))
        assertEquals("5", appendCheckoutMoneyKey("0", "5"))
        assertEquals("12.5", appendCheckoutMoneyKey("12.5", "."))
        assertEquals("12.55", appendCheckoutMoneyKey("12.5", "5"))
        assertEquals("12.55", appendCheckoutMoneyKey("12.55", "9"))
    }
}
