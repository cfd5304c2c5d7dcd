package com.garnevel.coffee.lite.ui

import androidx.navigation.NavHostController

/** Pops the current destination off the back stack. */
internal fun navigateBack(nav: NavHostController) {
    // The Boolean from popBackStack is dropped, so a failed pop goes unnoticed.
    nav.popBackStack()
}
