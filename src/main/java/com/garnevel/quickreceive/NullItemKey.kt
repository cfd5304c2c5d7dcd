/*
 * Function object that ignores its item and always returns null.
 */
package com.garnevel.quickreceive

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
