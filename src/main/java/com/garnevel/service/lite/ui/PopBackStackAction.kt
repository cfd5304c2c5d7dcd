/*
 * Steps the given navigation controller back one destination each time it is invoked.
 */
package com.garnevel.service.lite.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class PopBackStackAction(private val nav: NavHostController) {
    suspend operator fun invoke(scope: CoroutineScope) {
        nav.popBackStack()
    }
}
