package com.garnevel.retail.lite.ui

import com.garnevel.retail.lite.apporders.AppOrdersHub

/** Callback for [AppOrdersHub.afterThisSale]. */
fun AppOrdersHub.afterThisSaleAction(): () -> Unit = { afterThisSale() }
