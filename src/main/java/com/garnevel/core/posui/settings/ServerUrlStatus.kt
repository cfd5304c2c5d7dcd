package com.garnevel.core.posui.settings

/** Outcome of saving the server URL. */
enum class ServerUrlStatus { None, Invalid, Saved, ResetToDefault }
