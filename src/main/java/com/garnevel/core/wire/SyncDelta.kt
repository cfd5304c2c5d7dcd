/*
 * Builds the binary delta-sync request and parses the server's reply, both as msgpack. The request
 * wraps a map of entity keys to optional since values in a one-element array. The reply is read
 * strictly by position, and each expected array length is checked with require, which throws
 * IllegalArgumentException on a mismatch.
 */
package com.garnevel.core.wire

import org.msgpack.core.MessagePack
import java.io.IOException
import java.util.UUID

/** Binary request: msgpack `[ map { key -> since | nil } ]`. */
@Throws(IOException::class)
fun encodeSyncDeltaRequest(timestamps: Map<String, String?>): ByteArray {
    val packer = MessagePack.newDefaultBufferPacker()
    packer.packArrayHeader(1)
    packer.packMapHeader(timestamps.size)
    for ((hhMm, since) in timestamps) {
        packer.packString(hhMm)
        // A null since becomes msgpack nil, which fills the since | nil slot of the request.
        if (since == null) packer.packNil() else packer.packString(since)
    }
    // Closing flushes the buffer packer before its bytes are read.
    packer.close()
    return packer.toByteArray()
}

/**
 * Decodes the server's `SyncDeltaResponse` =
 * `[ map<entityName, [seq[[id, rowJson]], seq[id]]>, serverTimestamp ]`.
 */
@Throws(IOException::class)
fun decodeSyncDeltaResponse(bytes: ByteArray): SyncDeltaResponse {
    MessagePack.newDefaultUnpacker(bytes).use { u ->
        require(u.unpackArrayHeader() == 2) { "SyncDeltaResponse: expected array[2]" }

        val entityCount = u.unpackMapHeader()
        // LinkedHashMap keeps entities in the order the server sent them, and a repeated name
        // overwrites the earlier delta.
        val entities = LinkedHashMap<String, SyncEntityDelta>(entityCount)
        for (i in 0 until entityCount) {
            val name = u.unpackString()
            require(u.unpackArrayHeader() == 2) { "SyncEntityDelta: expected array[2]" }

            val rowCount = u.unpackArrayHeader()
            val rows = ArrayList<SyncRow>(rowCount)
            for (r in 0 until rowCount) {
                require(u.unpackArrayHeader() == 2) { "SyncRow: expected array[2]" }
                // UUID.fromString throws IllegalArgumentException on a malformed id, which aborts
                // the whole decode.
                val id = UUID.fromString(u.unpackString())
                val rowBytes = u.unpackString()
                rows.add(
                    SyncRow(
                        id = id!!,
                        json = rowBytes!!,
                    ),
                )
            }

            val deletedCount = u.unpackArrayHeader()
            val deleted = ArrayList<UUID>(deletedCount)
            for (d in 0 until deletedCount) deleted.add(UUID.fromString(u.unpackString()))

            entities[name] = SyncEntityDelta(rows = rows, deletedIds = deleted)
        }

        // The server timestamp is read only after every entity, as the second element of the outer
        // array.
        val serverTimestamp = u.unpackString()
        return SyncDeltaResponse(
            entities = entities,
            serverTimestamp = serverTimestamp!!,
        )
    }
}
