package com.garnevel.retail.lite.apporders.ui

/**
 * A key function that returns null for every item it receives.
 */
private object ItemPickerNoKey : (Any) -> Any? { override fun invoke(p: Any) = null }
