/*
 * Maps any argument to null, so it supplies no key.
 */
package com.garnevel.quickreceive.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
