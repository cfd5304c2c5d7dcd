package com.garnevel.core.litesignup

/** State of the country lookup. */
internal enum class CountryLookup { Idle, Looking, Found, Failed }
