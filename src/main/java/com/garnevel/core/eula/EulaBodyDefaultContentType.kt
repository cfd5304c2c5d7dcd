package com.garnevel.core.eula

/** Default content type of the EULA section list: no item has one. */
object EulaBodyDefaultContentType : (Any?) -> Nothing? {
        /**
         * Returning null for every index puts all sections under one shared content type.
         */
        override fun invoke(p1: Any?): Nothing? { return null }
    }
