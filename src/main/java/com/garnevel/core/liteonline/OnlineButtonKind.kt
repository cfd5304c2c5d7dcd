package com.garnevel.core.liteonline

/** The online buttons: filled primary, filled Khai red, white with a line, and bare text. */
enum class OnlineButtonKind { Primary, Khai, Line, Quiet }
