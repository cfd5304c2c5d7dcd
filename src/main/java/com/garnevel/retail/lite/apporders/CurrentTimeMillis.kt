package com.garnevel.retail.lite.apporders

// A clock.
private object CurrentTimeMillis : () -> Long { override fun invoke(): Long = System.currentTimeMillis() }
