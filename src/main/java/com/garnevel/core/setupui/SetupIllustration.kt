package com.garnevel.core.setupui

/** Icon chosen for each setup/unpair card. */
enum class SetupIllustration { Setup, LitePhone, Stock, Kds, Handheld, Paired, Unpair }
