package com.garnevel.core.litemenu

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.UUID

/**
 * Fetches the shared product for [id] over [connection]; null when the request fails.
 */
suspend fun DishEditorViewModel.fetchSharedProduct(connection: LiteMenuConnection, id: UUID): ObjectNode? {
    val api = LiteMenuApi(connection)
    // getOrNull drops the failure cause, so callers cannot tell why it's null.
    return api.fetchProduct(id).getOrNull()
}
