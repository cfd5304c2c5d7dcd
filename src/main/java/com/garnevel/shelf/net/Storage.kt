/*
 * Enumerates four storage kinds: ambient, chilled, frozen and unknown.
 */
package com.garnevel.shelf.net

enum class Storage {
    Ambient,
    Chilled,
    Frozen,
    Unknown,
}
