package com.garnevel.core.data

import com.garnevel.core.data.db.PassThroughProviderMirror
import com.garnevel.core.data.db.PassThroughProviderMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.PassThroughAccountMode
import com.garnevel.core.model.PassThroughProvider
import java.util.UUID

/**
 * Caches the outlet's external-payment accounts (pass-through providers).
 *
 * The cache is a full snapshot and is simply replaced on each refresh
 * ([replaceAll]).
 *
 * Every operation is wrapped in [runCatching]: when the cache cannot be
 * read/written, reads fall back to an empty / null / false result and writes
 * are silently skipped.
 */
class PassThroughProviderStore(db: GarneVelDatabase) {
    private val q = db.passThroughProviderMirrorQueries

    /** Replace the whole cached account set with [providers], in one transaction. */
    fun replaceAll(providers: List<PassThroughProvider>) {
        // A failed refresh is swallowed, so the caller cannot tell whether the cache was replaced.
        runCatching {
            // The delete and the inserts share one transaction, so readers never see an empty or
            // half-written snapshot. If any insert throws, the delete is rolled back and the
            // previous snapshot stays.
            q.transaction {
                q.deleteAll()
                for (provider in providers) {
                    q.insert(
                        supplierId = provider.supplierId.toString(),
                        name = provider.name,
                        code = provider.code,
                        mode = provider.mode.name,
                    )
                }
            }
        }
    }

    /** All cached accounts. Empty if none. */
    fun all(): List<PassThroughProvider> =
        runCatching { q.selectAll().executeAsList().map { it.toModel() } }
            .getOrDefault(emptyList())

    /** The cached account with [supplierId], or null. */
    fun byId(supplierId: UUID): PassThroughProvider? =
        runCatching {
            // If more than one row matches, executeAsOneOrNull throws. A stored id that is not a
            // UUID makes toModel throw. Both cases return null.
            q.selectById(supplierId.toString()).executeAsOneOrNull()?.toModel()
        }.getOrNull()

    /** True if at least one External Payment account is cached. */
    fun any(): Boolean =
        runCatching { q.countAll().executeAsOne() > 0 }.getOrDefault(false)

    /** Unknown stored modes fall back to [PassThroughAccountMode.Prepaid]. */
    private fun PassThroughProviderMirror.toModel() = PassThroughProvider(
        supplierId = UUID.fromString(supplierId),
        name = name,
        code = code,
        mode = runCatching { PassThroughAccountMode.valueOf(mode) }
            .getOrDefault(PassThroughAccountMode.Prepaid),
    )
}
