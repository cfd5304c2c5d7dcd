/*
 * Key function that ignores its argument; every item maps to null.
 */
package com.garnevel.retail.lite.ui.receipts

private object DefaultItemKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
