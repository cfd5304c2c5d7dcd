/*
 * Turns the hub's pause into a reusable no-argument UI callback.
 */
package com.garnevel.retail.lite.ui

import com.garnevel.retail.lite.apporders.AppOrdersHub

fun AppOrdersHub.pauseAction(): () -> Unit = { pause() }
