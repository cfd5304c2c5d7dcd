package com.garnevel.feature.onlineorders

/** Which print: slip or chit. */
enum class PrintKind { Slip, Chit }
