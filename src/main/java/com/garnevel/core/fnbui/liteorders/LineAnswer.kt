package com.garnevel.core.fnbui.liteorders

/** A cashier's answer for one line: [Make] it, or [Cant]. */
enum class LineAnswer { Make, Cant }
