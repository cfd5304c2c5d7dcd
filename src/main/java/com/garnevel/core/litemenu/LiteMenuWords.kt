package com.garnevel.core.litemenu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

/** The current host's Lite Menu flavour; screen sites that draw the word "Dish" ask [lmText]. */
val LocalLiteMenuKind = staticCompositionLocalOf { LiteMenuKind.Dishes }

/** Picks the dish or the item resource id for the current kind. */
@Composable
@ReadOnlyComposable
fun lmText(dish: Int, item: Int): Int =
    if (LocalLiteMenuKind.current == LiteMenuKind.Items) item else dish
