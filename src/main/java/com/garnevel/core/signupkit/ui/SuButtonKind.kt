package com.garnevel.core.signupkit.ui

/** The four signup button variants. */
enum class SuButtonKind { Primary, Quiet, Line, Khai }
