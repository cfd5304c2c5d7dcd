package com.garnevel.core.eula

/** One EULA section. A part heading has a one-character [id] and a blank [body]. */
data class EulaSection(val id: String, val heading: String, val body: String) {
  /**
   * For example, id "A" with an empty body is a part heading, but "A1" is not.
   */
  val isPart: Boolean get() = body.isBlank() && id.length == 1
}
