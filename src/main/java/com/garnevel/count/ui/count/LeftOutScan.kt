/*
 * Wraps one ProductLookup in a data class, so equality compares the lookup.
 */
package com.garnevel.count.ui.count

import com.garnevel.core.sync.ProductLookup

data class LeftOutScan(val lookup: ProductLookup)
