/*
 * Lists the four counter kinds that Lite Fnb orders can use.
 */
package com.garnevel.core.fnbui.liteorders

enum class LiteFnbCounter {
    FullService,
    MixedRice,
    Qsr,
    Coffee,
}
