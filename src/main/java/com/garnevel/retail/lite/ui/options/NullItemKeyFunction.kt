package com.garnevel.retail.lite.ui.options

// stable-immutable: pure callback/key/flag constant
public object NullItemKeyFunction : (Any?) -> Nothing? {
  /**
   * Always returns null, whatever the item, including a null item.
   */
  override operator fun invoke(item: Any?): Nothing? = null
}
