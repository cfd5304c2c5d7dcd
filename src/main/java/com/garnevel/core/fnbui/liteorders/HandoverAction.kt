package com.garnevel.core.fnbui.liteorders

/** What a hand-over tap means: [Dispatch], [Complete], or [None]. */
enum class HandoverAction { Dispatch, Complete, None }
