package com.garnevel.core.data

/**
 * A till round failed to commit its own stock write-back.
 */
class TillStockPersistenceException(message: String) : IllegalStateException(message)
