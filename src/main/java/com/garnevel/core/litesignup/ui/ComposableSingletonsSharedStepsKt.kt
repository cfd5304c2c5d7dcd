/*
 * Holds reusable composable lambdas that the sign-up step screens pass in as slot content: art
 * sized from the parent's constraints, small row icons, a payments badge and a status tag. Each
 * value is created once, when the object is first used, so every caller gets the same lambda
 * instance.
 */
package com.garnevel.core.litesignup.ui

import com.garnevel.core.liteui.LiteType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.litesignup.R
import com.garnevel.core.signupkit.ui.Text

// Shared composable lambdas used by the sign-up steps.
internal object `ComposableSingletons$SharedStepsKt` {
  internal val emptyContent: @Composable () -> Unit = {}

  /**
   * Draws the map art at the full available width and 200dp tall, then overlays the attribution
   * text in the bottom-start corner. The padding before the background sets the chip's offset from
   * the corner, and the padding after it sets the chip's inner spacing.
   */
  internal val mapArtWithAttribution: @Composable BoxWithConstraintsScope.() -> Unit = {
    MapArt(maxWidth, 200.dp)
    Text(
      stringResource(R.string.lsu_map_attribution),
      Modifier.align(Alignment.BottomStart)
        .padding(start = 12.dp, bottom = 6.dp)
        .background(Color.White.copy(alpha = 0.8f), RoundedCornerShape(4.dp))
        .padding(horizontal = 4.dp, vertical = 1.dp),
      color = Color(0xFF56606F),
      fontSize = 9.sp,
    )
  }

  /**
   * Height follows the box width: a 350dp wide box gives 350 × 0.45714286 ≈ 160dp.
   */
  internal val ownerWaveArt: @Composable BoxWithConstraintsScope.() -> Unit = {
    OwnerWaveArt(stringResource(R.string.lsu_owner_tag), maxWidth, maxWidth * 0.45714286f)
  }

  /**
   * Height scales with width in the same way, so a 350dp wide box gives about 230dp.
   */
  internal val goOnlineArt: @Composable BoxWithConstraintsScope.() -> Unit = {
    GoOnlineArt(maxWidth, maxWidth * 0.6571429f)
  }

  /**
   * Renders the same bag icon as bagIcon; the two values have equal output.
   */
  internal val pickupBagIcon: @Composable () -> Unit = {
    RowIconArt(RowIcon.Bag)
  }

  internal val bagIcon: @Composable () -> Unit = {
    RowIconArt(RowIcon.Bag)
  }

  internal val deliveryRiderIcon: @Composable () -> Unit = {
    RowIconArt(RowIcon.Rider)
  }

  internal val readyInClockIcon: @Composable () -> Unit = {
    RowIconArt(RowIcon.Clock)
  }

  internal val clockIcon: @Composable () -> Unit = {
    RowIconArt(RowIcon.Clock)
  }

  /**
   * The icon is 22dp and centered in a 40dp rounded tile. Its null content description makes it
   * decorative, so accessibility services do not announce it.
   */
  internal val paymentsBadge: @Composable () -> Unit = {
    Box(
      modifier = Modifier.size(40.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(Color(0xFFFFF1D6)),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        Icons.Filled.Payments,
        null,
        Modifier.size(22.dp),
        tint = Color(0xFF7A4B00),
      )
    }
  }

  internal val shareQrArt: @Composable () -> Unit = {
    ShareQrArt()
  }

  /**
   * A 350dp wide box gives about 200dp of height.
   */
  internal val setupCodeArt: @Composable BoxWithConstraintsScope.() -> Unit = {
    SetupCodeArt(maxWidth, maxWidth * 0.5714286f)
  }

  /**
   * Has a RowScope receiver, so it can only fill a Row slot.
   */
  internal val setupFoundTag: @Composable RowScope.() -> Unit = {
    SuTag(stringResource(R.string.lsu_setup_found), LiteType.okBg, LiteType.okInk)
  }
}
