/*
 * Names the four report kinds that a ReportFlow can carry.
 */
package com.garnevel.shelf.ui

enum class ReportKind { Empty, Low, Refill, CountOnly }
