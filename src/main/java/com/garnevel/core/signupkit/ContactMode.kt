package com.garnevel.core.signupkit

/** Which identity the user enters to receive the code - a PHONE (sent via phone channels)
 * or an EMAIL. */
enum class ContactMode { Phone, Email }
