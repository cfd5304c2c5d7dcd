/*
 * Two-valued tone choice with the constants Open and Neutral.
 */
package com.garnevel.quickreceive.ui

enum class BadgeTone { Open, Neutral }
