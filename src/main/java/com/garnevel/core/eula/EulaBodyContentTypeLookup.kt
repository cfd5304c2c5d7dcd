package com.garnevel.core.eula

/** Maps a list index to the content type of the section at that index. */
class EulaBodyContentTypeLookup(private val contentType: (EulaSection) -> Any?, private val items: List<EulaSection>) : (Int) -> Any? {
        /**
         * The index must lie within items, otherwise items[p1] throws an out-of-bounds exception.
         */
        override fun invoke(p1: Int): Any? { return contentType(items[p1]) }
    }
