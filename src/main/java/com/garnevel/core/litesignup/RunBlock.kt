package com.garnevel.core.litesignup

/** Runs an arbitrary suspending block directly. */
internal suspend fun runBlock(block: suspend () -> Unit) = block()
