package com.garnevel.core.fnbui

/** Chip penapis untuk rel meja. */
enum class RailFilter { All, Free, InUse, Bill }
