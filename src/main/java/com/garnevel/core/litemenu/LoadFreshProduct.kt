package com.garnevel.core.litemenu

import com.garnevel.core.model.Product
import java.util.UUID

/** Reloads the product with [id] from local storage. */
fun DishEditorViewModel.loadFreshProduct(id: UUID): Product? = host.loadLocal(id)
