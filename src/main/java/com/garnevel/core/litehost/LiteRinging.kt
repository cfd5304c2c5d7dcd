/*
 * Draws the warning that online orders are being taken while the phone is not ringing, either as a
 * card with title, body and button or as a compact clickable chip, both in one shared colour pair.
 * LiteNotRingingOnSale reads the shop state from composition and shows the chip only when
 * LiteRingingRule.warn allows it. Taps go to the caller's callbacks, and nothing here changes
 * state.
 */
package com.garnevel.core.litehost

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Warnings shown while the till is taking online orders but the phone is not ringing.
private val WarnInk = Color(0xFF8A4B00)

private val WarnGround = Color(0xFFFFF1D6)

@Composable

fun LiteNotRingingCard(onTurnRingingOn: () -> Unit, modifier: Modifier = Modifier) {

    // Modifier order matters: the outer padding insets the rounded background from the screen
    // edges, and the 14 dp padding applied after it spaces the content inside the shape.
    Column(

        modifier

            .fillMaxWidth()

            .padding(horizontal = 16.dp, vertical = 8.dp)

            .background(WarnGround, RoundedCornerShape(16.dp))

            .padding(14.dp)

            .semantics { testTag = "onlineNotRinging" },

        horizontalAlignment = Alignment.Start,

    ) {

        Text(

            stringResource(R.string.litehost_not_ringing),

            color = WarnInk, fontSize = 16.sp, fontWeight = FontWeight.Bold,

        )

        Text(

            stringResource(R.string.litehost_not_ringing_body),

            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),

            color = WarnInk, fontSize = 14.sp,

        )

        // The button reverses the card's colours, with the ink as fill and white content, and
        // hands clicks to onTurnRingingOn without acting itself.
        Button(

            onClick = onTurnRingingOn,

            modifier = Modifier.semantics { testTag = "onlineTurnRingingOn" },

            colors = ButtonDefaults.buttonColors(

                containerColor = WarnInk,

                contentColor = Color.White,

            ),

            content = `ComposableSingletons$LiteRingingKt`.turnRingingOnText,

        )

    }

}

@Composable

fun LiteNotRingingChip(onClick: () -> Unit) {

    // Since clickable comes before the inner padding, the whole pill, padding included, is the tap
    // target; RoundedCornerShape(50) fully rounds the ends.
    Text(

        stringResource(R.string.litehost_not_ringing_chip),

        color = WarnInk,

        fontSize = 13.sp,

        fontWeight = FontWeight.Bold,

        maxLines = 1,

        overflow = TextOverflow.Ellipsis,

        modifier = Modifier

            .background(WarnGround, RoundedCornerShape(50))

            .clickable(onClick = onClick)

            .padding(horizontal = 12.dp, vertical = 6.dp)

            .semantics { testTag = "posNotRinging" },

    )

}

/** The POS prompt. Shows the not-ringing chip only while the till is taking online orders and the
 *  phone is not ringing; shows nothing when there is no online shop. */

@Composable

fun LiteNotRingingOnSale(phoneRinging: Boolean, onClick: () -> Unit) {

    // With no LiteSaleOnline provided, the composable returns early and draws nothing.
    val online = LocalLiteSaleOnline.current ?: return

    // Reading takingOrders, a Compose state, recomposes this when it changes; for example,
    // takingOrders true with phoneRinging false makes warn true and shows the chip.
    if (LiteRingingRule.warn(online.takingOrders, phoneRinging)) LiteNotRingingChip(onClick)

}
