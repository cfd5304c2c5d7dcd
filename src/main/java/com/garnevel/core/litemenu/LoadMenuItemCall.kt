package com.garnevel.core.litemenu

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.UUID

/** Loads the menu item node for [id] through the repository. */
suspend fun DishEditorViewModel.loadMenuItemCall(id: UUID): Result<ObjectNode> =
    repo.loadMenuItemNode(id)
