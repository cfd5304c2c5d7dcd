package com.garnevel.core.litesignup

/** Wall-clock time source for [SignUpViewModel]. */
internal object CurrentTimeMillis : () -> Long { override fun invoke() = System.currentTimeMillis() }
