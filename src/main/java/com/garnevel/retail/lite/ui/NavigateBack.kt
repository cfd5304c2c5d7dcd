package com.garnevel.retail.lite.ui

import androidx.navigation.NavHostController

/** Walk one screen back in the NavHost. */
private fun navigateBack(nav: NavHostController) {
    // Returns false on an empty back stack; the result is ignored.
    nav.popBackStack()
}
