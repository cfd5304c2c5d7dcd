package com.garnevel.core.litemenu

import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.Uuid7
import java.io.IOException
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Owner-side menu management against the server through [LiteMenuApi].
 *
 * Menu changes are online operations. After a successful save the local copy is updated and
 * [LiteMenuHost.onSaved] is told, so the change shows immediately.
 */
class DishRepository(internal val host: LiteMenuHost) {

    /** Codes this session already issued, so two saves in a row can't collide locally. */
    private val issued = mutableSetOf<String>()

    /**
     * A fresh LiteMenuApi wraps the current connection on every call. A null connection means the
     * device is not provisioned.
     */
    private fun api(): LiteMenuApi? = host.connection()?.let(::LiteMenuApi)

    /** What can go wrong saving a dish, reduced to language any screen can show in one line. */
    fun error(e: Throwable): DishSaveError = when (e) {
        is NotSetUp -> DishSaveError.NotSetUp
        is IOException -> DishSaveError.Offline
        else -> DishSaveError.Failed
    }

    /**
     * This is private, so outside this class it is only recognisable through [error].
     */
    private class NotSetUp : Exception("not provisioned")

    /**
     * Create a dish. The product code comes from [DishForm.codeToSave], which is given every code
     * already in the catalogue or issued this session. Returns the created product on success.
     */
    suspend fun create(
        name: String,
        barcode: String,
        category: String,
        selling: BigDecimal,
        onCounter: Boolean = true,
        needsPriceCheck: Boolean = false,
    ): kotlin.Result<Product> {
        val api = api() ?: return kotlin.Result.failure(NotSetUp())
        /**
         * The code is chosen and recorded under one lock, so two creates running at once can't
         * both pick the same code. It stays recorded even if the server create below fails.
         */
        val code = synchronized(issued) {
            DishForm.codeToSave(barcode, null, host.catalog.value.map { it.code } + issued)
                .also { issued += it }
        }
        /**
         * The id is made here, so the server row and the local Product share it without a second
         * fetch.
         */
        val id = Uuid7.next()
        val created = api.createProduct(
            DishForm.buildCreateNode(id, name, code, category, selling, onCounter, needsPriceCheck)
        )
        /**
         * isFailure guarantees exceptionOrNull() is non-null here.
         */
        if (created.isFailure) return kotlin.Result.failure(created.exceptionOrNull()!!)
        return try {
            val product = Product(
                productId = id,
                name = name.trim(),
                code = code,
                type = ProductType.InventoryGoods,
                category = category.trim().ifBlank { null },
                selling = selling,
                isMarketPrice = false,
                canSell = onCounter,
            )
            // The local save only happens after the server accepted the dish. If it throws, the
            // dish exists on the server but the call still reports failure.
            withContext(Dispatchers.IO) { host.saveLocal(product) }
            host.onSaved(product)
            kotlin.Result.success(product)
        } catch (e: Throwable) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * Update a dish. Fetches the server row first and only overwrites the fields being edited,
     * so everything else on that row is preserved.
     */
    suspend fun update(
        id: UUID,
        name: String,
        barcode: String,
        category: String,
        selling: BigDecimal,
        onCounter: Boolean,
    ): kotlin.Result<Product> {
        val api = api() ?: return kotlin.Result.failure(NotSetUp())
        // A dish not cached locally is rebuilt from Product(id) defaults plus the edited fields.
        val existing = withContext(Dispatchers.IO) { host.loadLocal(id) }
            ?: Product(id)
        val code = synchronized(issued) {
            DishForm.codeToSave(barcode, existing.code, host.catalog.value.map { it.code } + issued)
        }
        val fetched = api.fetchProduct(id)
        if (fetched.isFailure) return kotlin.Result.failure(fetched.exceptionOrNull()!!)
        return try {
            // Only the edited fields change on the fetched node. Everything else goes back to the
            // server as it was read.
            val node = DishForm.applyEdits(fetched.getOrThrow(), name, code, category, selling, onCounter)
            api.updateProduct(id, node).getOrThrow()
            val product = existing.copy(
                name = name.trim(),
                code = code,
                category = category.trim().ifBlank { null },
                selling = selling,
                canSell = onCounter,
            )
            withContext(Dispatchers.IO) { host.saveLocal(product) }
            host.onSaved(product)
            kotlin.Result.success(product)
        } catch (e: Throwable) {
            kotlin.Result.failure(e)
        }
    }

    /** Load a dish's choice groups from its full online menu item. */
    suspend fun loadChoices(id: UUID): kotlin.Result<List<DishChoiceGroup>> {
        val api = api() ?: return kotlin.Result.failure(NotSetUp())
        // getOrElse is inline, so this return leaves loadChoices with the fetch failure.
        val node = api.fetchMenuItem(id).getOrElse { return kotlin.Result.failure(it) }
        return try {
            kotlin.Result.success(DishChoicesWire.parse(node))
        } catch (e: Throwable) {
            kotlin.Result.failure(e)
        }
    }

    /** Load the full menu-item JSON for one product. */
    suspend fun loadMenuItemNode(id: UUID): kotlin.Result<ObjectNode> =
        api()?.fetchMenuItem(id) ?: kotlin.Result.failure(NotSetUp())

    /**
     * One round-trip for the choices editor: the menu item carries both the product's choice
     * groups and its online switches. Falls back to default switches when the item has none.
     */
    suspend fun loadMenuItem(id: UUID): kotlin.Result<Pair<List<DishChoiceGroup>, OnlineFlags>> {
        val api = api() ?: return kotlin.Result.failure(NotSetUp())
        val node = api.fetchMenuItem(id).getOrElse { return kotlin.Result.failure(it) }
        return try {
            kotlin.Result.success(
                DishChoicesWire.parse(node) to (OnlineFlags.of(node) ?: OnlineFlags(id, false, false, false))
            )
        } catch (e: Throwable) {
            kotlin.Result.failure(e)
        }
    }

    /** Replace a dish's choice groups. */
    suspend fun saveChoices(id: UUID, groups: List<DishChoiceGroup>): kotlin.Result<Unit> {
        val api = api() ?: return kotlin.Result.failure(NotSetUp())
        return api.putChoices(id, DishChoicesWire.body(groups))
    }

    /** The online switches for every product on the online menu, keyed by product id. */
    suspend fun onlineFlags(): kotlin.Result<Map<UUID, OnlineFlags>> {
        val api = api() ?: return kotlin.Result.failure(NotSetUp())
        // associateBy keeps the last entry when two entries share a product id.
        return api.fetchOnlineMenu().map { list -> list.associateBy { it.productId } }
    }

    /** The online switches for one product, read from its menu item. */
    suspend fun onlineFlags(id: UUID): kotlin.Result<OnlineFlags> {
        val api = api() ?: return kotlin.Result.failure(NotSetUp())
        return api.fetchMenuItem(id).mapCatching { OnlineFlags.of(it) ?: OnlineFlags(id, false, false, false) }
    }

    suspend fun setOnline(id: UUID, online: Boolean): kotlin.Result<Unit> =
        api()?.setOnline(id, online) ?: kotlin.Result.failure(NotSetUp())

    suspend fun setSoldOut(id: UUID, soldOut: Boolean): kotlin.Result<Unit> =
        api()?.setSoldOut(id, soldOut) ?: kotlin.Result.failure(NotSetUp())

    suspend fun setDailyCount(id: UUID, count: Int?): kotlin.Result<Unit> =
        api()?.setDailyCount(id, count) ?: kotlin.Result.failure(NotSetUp())

    /**
     * Pull the server's truth for one dish into the local cache and onto the screen.
     *
     * The fresh server row is merged into the local copy via `LiteProductRefresh`, and the
     * add-ons that dish points at are fetched and stored alongside it.
     */
    suspend fun refreshLocal(id: UUID): kotlin.Result<Product> {
        val api = api() ?: return kotlin.Result.failure(NotSetUp())
        val node = api.fetchProduct(id).getOrElse { return kotlin.Result.failure(it) }
        return try {
            val local = withContext(Dispatchers.IO) { host.loadLocal(id) }
                ?: error("dish $id is not on this phone")
            val fresh = LiteProductRefresh.merge(local, node)

            // Pull the add-ons this dish points at; any that fail to load are skipped.
            val addOnIds = LiteProductRefresh.addOnIds(fresh)
            // An add-on that fails to fetch is dropped, and the dish is still saved.
            val addOns = addOnIds.mapNotNull { addOnId ->
                api.fetchAddOn(addOnId).getOrNull()?.let(LiteProductRefresh::addOn)
            }
            // Add-ons are stored before the dish. If saveAddOns throws, the dish is not saved and
            // the call fails.
            withContext(Dispatchers.IO) {
                host.saveAddOnsLocal(addOns)
                host.saveLocal(fresh)
            }
            host.onSaved(fresh)
            kotlin.Result.success(fresh)
        } catch (e: Throwable) {
            kotlin.Result.failure(e)
        }
    }

    suspend fun uploadPhoto(id: UUID, jpeg: ByteArray): kotlin.Result<Unit> =
        api()?.uploadPhoto(id, jpeg, "image/jpeg") ?: kotlin.Result.failure(NotSetUp())

    /**
     * Change only a dish's Selling price. Same fetch-then-patch as [update] so nothing else on
     * the server row is lost, and the price lands on the device's own catalogue immediately.
     */
    suspend fun setPrice(product: Product, selling: BigDecimal): kotlin.Result<Product> {
        val api = api() ?: return kotlin.Result.failure(NotSetUp())
        val fetched = api.fetchProduct(product.productId)
        if (fetched.isFailure) return kotlin.Result.failure(fetched.exceptionOrNull()!!)
        return try {
            val node = fetched.getOrThrow()
            // Reuse the row's own casing of the field when it has one.
            val sellingField = node.fieldNames().asSequence()
                .firstOrNull { it.equals("Selling", ignoreCase = true) } ?: "Selling"
            node.put(sellingField, selling)
            api.updateProduct(product.productId, node).getOrThrow()
            // This reloads the local row so fields changed since [product] was read are kept. The
            // passed product is used only when nothing is stored.
            val updated = (withContext(Dispatchers.IO) { host.loadLocal(product.productId) } ?: product)
                .copy(selling = selling)
            withContext(Dispatchers.IO) { host.saveLocal(updated) }
            host.onSaved(updated)
            kotlin.Result.success(updated)
        } catch (e: Throwable) {
            kotlin.Result.failure(e)
        }
    }

    /** Sets `FreeOnPurpose` on [product]'s server row. */
    suspend fun setFreeOnPurpose(product: Product): kotlin.Result<Unit> {
        val api = api() ?: return kotlin.Result.failure(NotSetUp())
        val fetched = api.fetchProduct(product.productId)
        if (fetched.isFailure) return kotlin.Result.failure(fetched.exceptionOrNull()!!)
        return try {
            val node = fetched.getOrThrow()
            // Reuse the row's own casing of the field when it has one.
            val freeField = node.fieldNames().asSequence()
                .firstOrNull { it.equals("FreeOnPurpose", ignoreCase = true) } ?: "FreeOnPurpose"
            node.put(freeField, true)
            api.updateProduct(product.productId, node).getOrThrow()
            kotlin.Result.success(Unit)
        } catch (e: Throwable) {
            kotlin.Result.failure(e)
        }
    }

    /** Lower-case ids of the online products flagged `FreeOnPurpose`. */
    suspend fun freeOnPurposeIds(): kotlin.Result<Set<String>> =
        onlineFlags().map { flags ->
            flags.values.filter { it.freeOnPurpose }.map { it.productId.toString().lowercase() }.toSet()
        }

    suspend fun trash(id: UUID): kotlin.Result<Unit> {
        val api = api() ?: return kotlin.Result.failure(NotSetUp())
        val fetched = api.fetchProduct(id)
        if (fetched.isFailure) return kotlin.Result.failure(fetched.exceptionOrNull()!!)
        return try {
            // Trashing is an update stamped with the device's current time. The local row is
            // removed only after the server accepts it.
            api.updateProduct(id, DishForm.applyTrash(fetched.getOrThrow(), OffsetDateTime.now())).getOrThrow()
            // If removeLocal throws, the server row is already trashed but the call reports
            // failure.
            withContext(Dispatchers.IO) { host.removeLocal(id) }
            host.onRemoved(id)
            kotlin.Result.success(Unit)
        } catch (e: Throwable) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * Rename a category everywhere — products under [from] move to [to] on the server and the
     * local mirror follows.
     */
    suspend fun renameCategory(from: String, to: String) {
        // This throws instead of returning a Result. NotSetUp is private, so callers can only
        // recognise it through [error].
        val api = api() ?: throw NotSetUp()
        // The server rename is sent even when [from] equals [to]. Only the local pass is skipped.
        api.renameCategory(from, to).getOrThrow()
        if (from == to) return
        val changed = withContext(Dispatchers.IO) {
            // The catalogue snapshot picks the candidates. Each stored row is checked again, and
            // only those still under [from] are rewritten.
            host.catalog.value.filter { it.category == from }.mapNotNull { existing ->
                host.loadLocal(existing.productId)?.let { local ->
                    if (local.category == from) local.copy(category = to).also(host::saveLocal) else local
                }
            }
        }
        changed.forEach { host.onSaved(it) }
    }
}
