/*
 * Fixed set of five icon constants: Bag, Rider, Clock, Cash, Copy.
 */
package com.garnevel.core.litesignup.ui

enum class RowIcon { Bag, Rider, Clock, Cash, Copy }
