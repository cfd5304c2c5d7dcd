package com.garnevel.core.litechoices

/** How a button looks. */
enum class BtnKind { Primary, Quiet, Line, Danger }
