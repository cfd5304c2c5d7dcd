package com.garnevel.core.provisioning

/** App tier; [wire] is its lowercase string form. */
enum class AppTier(val wire: String) {
    Lite("lite"),
    Full("full");
}
