package com.garnevel.core.posui.cash

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.model.CashMovementType
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Taking cash out of the till: the amount is keyed in on the money pad, an amount over what the
 * drawer holds cannot be recorded, and a recorded one reaches the host as a [CashCapture].
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1000dp")
class CashMovementDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun keyedAmountIsCappedByTheDrawerAndRecorded() {
        var captured: CashCapture? = null
        compose.setContent {
            CompositionLocalProvider(LocalCurrencySymbol provides "RM") {
                CashMovementDialog(
                    req = CashReq(CashMovementType.CashOut, "Cash out", requireReason = false),
                    onConfirm = { captured = it },
                    onDismiss = {},
                    availableCash = { BigDecimal("50.00") },
                )
            }
        }
        compose.waitForIdle()

        // 60 is more than the 50 in the drawer.
        compose.onNodeWithTag("num-6").performClick()
        compose.onNodeWithTag("num-0").performClick()
        compose.onNodeWithTag("cashAmount").assertTextEquals("RM60")
        compose.onNodeWithTag("cashOverDrawer").assertExists()
        compose.onNodeWithTag("btnCashConfirm").assertIsNotEnabled()

        // Back to 6, then 6.5 and a third decimal that the pad refuses: 6.50.
        compose.onNodeWithTag("num-del").performClick()
        compose.onNodeWithTag("num-dot").performClick()
        compose.onNodeWithTag("num-5").performClick()
        compose.onNodeWithTag("num-0").performClick()
        compose.onNodeWithTag("num-9").performClick()
        compose.onNodeWithTag("cashAmount").assertTextEquals("RM6.50")
        assertNull(captured)
        compose.onNodeWithTag("btnCashConfirm").assertIsEnabled().performClick()

        assertEquals(BigDecimal("6.50"), captured?.amount)
        assertEquals(emptyList<String>(), captured?.photoPaths)
    }
}
