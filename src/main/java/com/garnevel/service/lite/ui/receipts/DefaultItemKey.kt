package com.garnevel.service.lite.ui.receipts

/** Yields null for every item. */
private val DefaultItemKey: (Any) -> Any? = { null }
