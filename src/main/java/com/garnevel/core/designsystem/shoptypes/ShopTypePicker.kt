/*
 * Renders shop types as selectable icon cards in a three-column grid and as compact pills, both
 * sharing one palette, the same label lookup and an animated check badge. The grid holds no state
 * of its own: it reads the caller's ordered selection ids and reports each tap as a type id
 * through onToggle, so the caller must update the selection for any change to appear. The first id
 * in that selection earns a "main" badge. Pills carry their own selected and main flags and become
 * interactive only when given a callback. ShopTypeCheck draws an accent circle with a white tick.
 */
package com.garnevel.core.designsystem.shoptypes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.R

/**
 * Selected cards and pills swap the white fill for ShopTypeSelectedFill and the ShopTypeOutline
 * border for ShopTypeAccent; ShopTypeInk colours the labels.
 */
private val ShopTypeInk = Color(0xFF2D1D18)
private val ShopTypeAccent = Color(0xFFD1361F)
private val ShopTypeSelectedFill = Color(0xFFFDECE8)
private val ShopTypeOutline = Color(0xFFF0E3D8)

@Composable
fun ShopTypeIcon(type: ShopType, modifier: Modifier = Modifier) {
    // A null contentDescription keeps the icon out of accessibility, so the label text beside it
    // carries the meaning.
    Image(painter = painterResource(type.icon), contentDescription = null, modifier = modifier)
}

/** A selectable icon-card grid; the first selected id is marked as main. */
@Composable
fun ShopTypeGrid(
    types: List<ShopType>,
    selection: List<String>,
    onToggle: (String) -> Unit,
) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Seven types give rows of 3, 3 and 1; the padding spacers below keep every card one third
        // of the row width.
        types.chunked(3).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                row.forEach { type ->
                    val selected = selection.contains(type.id)
                    val shape = RoundedCornerShape(16.dp)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 104.dp)
                            .background(if (selected) ShopTypeSelectedFill else Color.White, shape)
                            .border(1.dp, if (selected) ShopTypeAccent else ShopTypeOutline, shape)
                            .toggleable(
                                value = selected,
                                role = Role.Checkbox,
                                onValueChange = { onToggle(type.id) },
                            )
                            .testTag("shopType-${type.id}"),
                    ) {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(start = 4.dp, top = 15.dp, end = 4.dp, bottom = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            ShopTypeIcon(type, modifier = Modifier.size(44.dp))
                            // A type with no label resource shows its raw id instead.
                            Text(type.label?.let { stringResource(it) } ?: type.id, color = ShopTypeInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 16.sp)
                        }
                        // With selection ["b", "a"], only card "b" shows the main badge, wherever
                        // it sits in the grid; an empty selection shows none.
                        if (selection.firstOrNull() == type.id) {
                            Text(
                                stringResource(R.string.shop_types_main),
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .padding(5.dp)
                                    .background(ShopTypeAccent, RoundedCornerShape(8.dp))
                                    .padding(horizontal = 5.dp),
                                color = Color.White,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // The check badge fades and scales in over 180 ms and 280 ms when a card
                        // becomes selected; since no exit transition is given,
                        // AnimatedVisibility's default exit applies.
                        androidx.compose.animation.AnimatedVisibility(
                            visible = selected,
                            modifier = Modifier.align(Alignment.TopEnd).padding(7.dp),
                            enter = scaleIn(tween(280)) + fadeIn(tween(180)),
                            content = ComposableSingletonsShopTypePicker.firstShopTypeCheck,
                        )
                    }
                }
                // For a last row of one card this adds two weighted spacers, so that card does not
                // stretch across the full width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Shows one shop type as a rounded pill; main is independent of selected, so the caller decides
 * which pill is marked main.
 */
@Composable
fun ShopTypePill(
    type: ShopType,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    main: Boolean = false,
    onToggle: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(24.dp)
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = 44.dp)
            .background(if (selected) ShopTypeSelectedFill else Color.White, shape)
            .border(1.dp, if (selected) ShopTypeAccent else ShopTypeOutline, shape)
            .then(onToggle?.let { toggle -> Modifier.toggleable(value = selected, role = Role.Checkbox, onValueChange = { toggle() }).testTag("shopTypeFilter-${type.id}") } ?: Modifier)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShopTypeIcon(type, modifier = Modifier.size(28.dp))
        Text(type.label?.let { stringResource(it) } ?: type.id, color = ShopTypeInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (main) {
            Text(stringResource(R.string.shop_types_main), color = ShopTypeAccent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        // The check appears only on selected pills that can be toggled, so display-only pills
        // never show it even when selected.
        AnimatedVisibility(
            visible = selected && onToggle != null,
            enter = scaleIn(tween(280)) + fadeIn(tween(180)),
            content = ComposableSingletonsShopTypePicker.secondShopTypeCheck,
        )
    }
}

@Composable
internal fun ShopTypeCheck() {
    Canvas(Modifier.size(15.dp)) {
        drawCircle(ShopTypeAccent)
        val path = Path().apply {
            // The tick points are fractions of the canvas size; on the 15 dp canvas they land near
            // (4.05, 7.5), (6.6, 9.9) and (10.95, 5.1) dp.
            moveTo(size.width * 0.27f, size.height * 0.50f)
            lineTo(size.width * 0.44f, size.height * 0.66f)
            lineTo(size.width * 0.73f, size.height * 0.34f)
        }
        // The stroke width is converted from dp, so the tick keeps the same visual weight on every
        // screen density.
        drawPath(path, Color.White, style = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round))
    }
}
