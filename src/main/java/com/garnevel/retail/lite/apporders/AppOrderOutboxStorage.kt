package com.garnevel.retail.lite.apporders

/** Reads and writes the serialized outbox. */
interface AppOrderOutboxStorage {
    /**
     * Both directions allow null, so callers must handle an absent serialized outbox.
     */
    fun read(): String?
    fun write(json: String?)
}
