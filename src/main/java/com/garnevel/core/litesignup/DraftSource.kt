package com.garnevel.core.litesignup

/** Where a draft row came from. */
enum class DraftSource { Photo, Starter, Typed }
