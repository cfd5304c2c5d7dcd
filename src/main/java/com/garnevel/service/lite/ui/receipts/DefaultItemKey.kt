package com.garnevel.service.lite.ui.receipts

/** Yields null for every item. */
internal val DefaultItemKey: (Any) -> Any? = { null }
