/*
 * Same as popBackStackFirst: pops one entry and ignores whether it succeeded.
 */
package com.garnevel.fullservice.lite.ui

import androidx.navigation.NavHostController

internal suspend fun popBackStackSecond(nav: NavHostController) {
    nav.popBackStack()
}
