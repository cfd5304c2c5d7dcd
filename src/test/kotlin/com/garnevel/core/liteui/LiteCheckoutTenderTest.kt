package com.garnevel.core.liteui

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The lite checkout with a cash tender, wired the way the apps' checkout screens wire it: keys
 * reach the cash received, "exact" tenders the amount due, cash short of the due is refused with
 * the check-tender hint, and the change is shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1000dp")
class LiteCheckoutTenderTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun cashShortOfTheDueIsRefusedExactPaysAndChangeIsShown() {
        val due = BigDecimal("12.50")
        var amountText by mutableStateOf("")
        var payments = 0
        compose.setContent {
            LiteTheme {
                CompositionLocalProvider(LocalCurrencySymbol provides "RM") {
                    val tendered = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO
                    LiteCheckout(
                        title = "Checkout",
                        onBack = {},
                        bottomBar = {
                            LitePayActionBar(
                                enabled = tendered >= due,
                                busy = false,
                                allowNoSlip = true,
                                onPayPrint = { payments++ },
                                onPay = { payments++ },
                                hasPrinter = false,
                            )
                        },
                        keypad = { LitePinPad(onKey = { amountText += it }, onDelete = { amountText = amountText.dropLast(1) }) },
                    ) {
                        LiteAmountDue(due, BigDecimal.ZERO)
                        LiteTenderSegments(listOf("Cash", "Card"), 0) {}
                        LiteCashTender(amountText, tendered, tendered.subtract(due).max(BigDecimal.ZERO), due, listOf(BigDecimal(20))) {
                            amountText = it.toPlainString()
                        }
                    }
                }
            }
        }

        // 10 is short of 12.50: the pay button shows the check-tender hint instead of paying.
        compose.onNodeWithTag("num-1").performClick()
        compose.onNodeWithTag("num-0").performClick()
        compose.onNodeWithText("RM10.00").assertIsDisplayed()
        compose.onNodeWithTag("btnPay").performClick()
        compose.onNodeWithText(context.getString(R.string.checkout_check_tender)).assertIsDisplayed()
        assertEquals(0, payments)

        // Exact tenders the amount due, with no change, and paying goes through.
        compose.onNodeWithTag("btnPayExact").performClick()
        assertEquals("12.50", amountText)
        compose.onNodeWithTag("btnPay").performClick()
        assertEquals(1, payments)

        // A 20 note against 12.50 leaves 7.50 change.
        compose.onNodeWithTag("tender-RM20.00").performClick()
        compose.onNodeWithText("RM7.50").assertIsDisplayed()
    }
}
