/*
 * Holds nullable country, currency, tax name and time zone, plus a border flag that defaults to
 * false.
 */
package com.garnevel.core.litesignup

data class PinCountry(
  val country: String?,
  val currency: String?,
  val taxName: String?,
  val timeZone: String?,
  val border: Boolean = false,
)
