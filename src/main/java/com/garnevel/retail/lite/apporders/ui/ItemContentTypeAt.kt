/*
 * Wraps an item-to-content-type function so it is looked up by index.
 */
package com.garnevel.retail.lite.apporders.ui

private class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
