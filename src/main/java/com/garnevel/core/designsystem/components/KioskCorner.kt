/*
 * Three fixed options, None, Clear and Dot, carrying no data.
 */
package com.garnevel.core.designsystem.components

enum class KioskCorner { None, Clear, Dot }
