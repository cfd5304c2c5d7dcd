/*
 * Colours a LedService can show; Off turns the light out.
 */
package com.garnevel.core.hardware

enum class LedColor { Off, Green, Red, Orange }
