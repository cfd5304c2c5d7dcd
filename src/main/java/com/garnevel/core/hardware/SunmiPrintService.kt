/*
 * Identifies a service component by package and class name, with whether it is enabled.
 */
package com.garnevel.core.hardware

data class SunmiPrintService(val packageName: String, val className: String, val enabled: Boolean)
