/*
 * Turns the hub's refresh into a reusable no-argument UI callback.
 */
package com.garnevel.retail.lite.ui

import com.garnevel.retail.lite.apporders.AppOrdersHub

fun AppOrdersHub.refreshAction(): () -> Unit = { refresh() }
