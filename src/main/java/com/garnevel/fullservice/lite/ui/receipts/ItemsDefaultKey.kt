/*
 * Key function that returns null for any item given.
 */
package com.garnevel.fullservice.lite.ui.receipts

object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
