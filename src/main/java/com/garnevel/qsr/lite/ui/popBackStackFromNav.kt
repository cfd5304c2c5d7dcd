/*
 * Pops the navigation controller's top destination; its Boolean result is dropped.
 */
package com.garnevel.qsr.lite.ui

import androidx.navigation.NavHostController

internal suspend fun popBackStackFromNav(nav: NavHostController) {
    nav.popBackStack()
}
