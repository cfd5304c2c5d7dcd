/*
 * Pops one navigation back-stack entry and discards popBackStack's Boolean success result.
 */
package com.garnevel.fullservice.lite.ui

import androidx.navigation.NavHostController

internal suspend fun popBackStackFirst(nav: NavHostController) {
    nav.popBackStack()
}
