package com.garnevel.core.liteui

/** What the numpad is entering. */
enum class LitePadMode { Pin, Money }
