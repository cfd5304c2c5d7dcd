package com.garnevel.coffee.lite.ui

import androidx.navigation.NavHostController

/** Pops the current destination off the back stack. */
internal fun navigateBackOnce(nav: NavHostController) {
    // popBackStack returns false when nothing was popped; that result is ignored.
    nav.popBackStack()
}
