package com.garnevel.core.eula

/** Maps a list index to the key of the section at that index. */
class EulaBodyKeyLookup(private val key: (EulaSection) -> Any, private val items: List<EulaSection>) : (Int) -> Any {
        /**
         * The index must lie within items, and the lazy list requires keys to be unique.
         */
        override fun invoke(p1: Int): Any { return key(items[p1]) }
    }
