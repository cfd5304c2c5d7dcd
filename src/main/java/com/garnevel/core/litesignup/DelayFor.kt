package com.garnevel.core.litesignup

import kotlinx.coroutines.delay

/** Coroutine delay used by [SignUpViewModel]; suspends for [millis]. */
internal suspend fun delayFor(millis: Long) = delay(millis)
