/*
 * Declares an empty internal class with no members or behaviour.
 */
package com.garnevel.coffee.lite.ui.itemmodify

internal class ItemModifyScreenKtExternalSyntheticBackportWithForwarding0
