/*
 * Pops the top back-stack entry, ignoring whether anything was popped.
 */
package com.garnevel.qsr.lite.ui

import androidx.navigation.NavHostController

internal suspend fun popBackStackFromNavAlt(nav: NavHostController) {
    nav.popBackStack()
}
