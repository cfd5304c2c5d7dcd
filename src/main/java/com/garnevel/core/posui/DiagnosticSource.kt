/*
 * Lists the two diagnostic sources, General and Printer, as an enum.
 */
package com.garnevel.core.posui

enum class DiagnosticSource { General, Printer }
