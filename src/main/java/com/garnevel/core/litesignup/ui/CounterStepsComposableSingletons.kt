/*
 * Holds the composable lambdas that the sign-up counter steps pass around as slots. Each is a
 * property of a singleton object, so each is created once and reused on every recomposition. Icons
 * and tiles take no receiver, cards use ColumnScope, and art lambdas read maxWidth from
 * BoxWithConstraintsScope to derive their height.
 */
package com.garnevel.core.litesignup.ui

import com.garnevel.core.liteui.LiteType
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.garnevel.core.litesignup.R
import com.garnevel.core.signupkit.ui.Text

object CounterStepsComposableSingletons {
    val bagIcon: @Composable (() -> Unit) =
        @Composable { RowIconArt(RowIcon.Bag) }

    /**
     * The tag reads the on string in okBg and okInk, and only works inside a RowScope slot such as
     * SuRow's trailing.
     */
    val takeawayTag: @Composable (RowScope.() -> Unit) =
        @Composable { SuTag(stringResource(R.string.lsu_on), LiteType.okBg, LiteType.okInk) }

    // Declared after its icon and tag, which it uses.
    val takeawayCard: @Composable (ColumnScope.() -> Unit) =
        @Composable { SuRow(stringResource(R.string.lsu_takeaway), icon = bagIcon, trailing = takeawayTag) }

    val photoTile: @Composable (() -> Unit) =
        @Composable { TileIconArt(TileIcon.Photo) }

    val starterTile: @Composable (() -> Unit) =
        @Composable { TileIconArt(TileIcon.Starter) }

    val typeTile: @Composable (() -> Unit) =
        @Composable { TileIconArt(TileIcon.Type) }

    val smallPrintCard: @Composable (ColumnScope.() -> Unit) =
        @Composable {
            // Uses the rowSub style with only the font size changed to 13sp, drawn in the warning
            // ink colour.
            Text(
                stringResource(R.string.lsu_small_print),
                color = LiteType.warnInk,
                style = LiteType.rowSub.copy(fontSize = 13.sp)
            )
        }

    val bagBadge: @Composable (() -> Unit) =
        @Composable { BagBadgeArt() }

    val copyIcon: @Composable (() -> Unit) =
        @Composable { RowIconArt(RowIcon.Copy) }

    /**
     * Draws the same Copy art as copyIcon but is a separate lambda instance.
     */
    val secondCopyIcon: @Composable (() -> Unit) =
        @Composable { RowIconArt(RowIcon.Copy) }

    /**
     * Height is derived from the available width, so at 350dp wide the art is 350 × 0.42857143 =
     * 150dp tall.
     */
    val setArt: @Composable (BoxWithConstraintsScope.() -> Unit) =
        @Composable { SetArt(stringResource(R.string.lsu_one_set), maxWidth, maxWidth * 0.42857143f) }

    /**
     * At 350dp wide this gives 350 × 0.54285717 = 190dp of height.
     */
    val uploadArt: @Composable (BoxWithConstraintsScope.() -> Unit) =
        @Composable { UploadArt(maxWidth, maxWidth * 0.54285717f) }

    val traysArt: @Composable (BoxWithConstraintsScope.() -> Unit) =
        @Composable { TraysArt(maxWidth, maxWidth * 0.54285717f) }

    val plateArt: @Composable (() -> Unit) =
        @Composable { PlateArt() }

    /**
     * At 350dp wide this gives 350 × 0.5714286 = 200dp of height.
     */
    val pickupShelfArt: @Composable (BoxWithConstraintsScope.() -> Unit) =
        @Composable { PickupShelfArt(maxWidth, maxWidth * 0.5714286f) }
}
