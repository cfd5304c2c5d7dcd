/*
 * Exposes the hub's resume as a callback, run again on each invocation.
 */
package com.garnevel.retail.lite.ui

import com.garnevel.retail.lite.apporders.AppOrdersHub

fun AppOrdersHub.resumeAction(): () -> Unit = { resume() }
