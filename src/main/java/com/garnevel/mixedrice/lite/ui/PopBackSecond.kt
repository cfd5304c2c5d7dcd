/*
 * Identical to popBackFirst: pops one entry and discards popBackStack's Boolean result.
 */
package com.garnevel.mixedrice.lite.ui

import androidx.navigation.NavHostController

suspend fun popBackSecond(nav: NavHostController) {
    nav.popBackStack()
}
