/*
 * Defines a fixed set of four button kinds, with no other data.
 */
package com.garnevel.core.signupkit.ui

/**
 * Order sets each ordinal, so reordering changes ordinal values.
 */
enum class ButtonKind { Primary, Outline, Quiet, Khai }
