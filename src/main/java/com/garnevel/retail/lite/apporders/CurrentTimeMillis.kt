package com.garnevel.retail.lite.apporders

// A clock.
internal object CurrentTimeMillis : () -> Long { override fun invoke(): Long = System.currentTimeMillis() }
