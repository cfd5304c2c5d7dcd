/*
 * Eight named steps with Detail first and Done last; their ordinals follow this declaration order.
 */
package com.garnevel.shelf.domain

enum class Step { Detail, ScanSource, Pick, ScanDestination, Place, Count, CountResult, Done }
