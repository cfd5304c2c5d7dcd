/*
 * Maps a list index to a key by applying the key function to that item.
 */
package com.garnevel.mixedrice.lite.ui.options

internal class AddOnGroupKeyLookup(private val key: (kotlin.Any?) -> Any,
    private val items: List<Any?>,) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
      return key(items[index])
    }
  }
