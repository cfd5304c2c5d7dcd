/*
 * Seven fixed page values; their ordinals follow declaration order, Home first.
 */
package com.garnevel.core.liteonline

enum class OnlinePage {
    Home,
    Menu,
    Today,
    Hours,
    Pictures,
    Types,
    Name
}
