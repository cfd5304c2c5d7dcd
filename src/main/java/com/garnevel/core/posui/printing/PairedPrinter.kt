/*
 * Holds a paired printer's display name and its address as plain strings.
 */
package com.garnevel.core.posui.printing

data class PairedPrinter(val name: String, val address: String)
