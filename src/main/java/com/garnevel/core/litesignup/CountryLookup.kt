package com.garnevel.core.litesignup

/** State of the country lookup. */
enum class CountryLookup { Idle, Looking, Found, Failed }
