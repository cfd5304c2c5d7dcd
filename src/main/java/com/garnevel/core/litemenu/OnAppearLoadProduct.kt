package com.garnevel.core.litemenu

import com.garnevel.core.model.Product

/** Loads the edited product from local storage. */
fun DishEditorViewModel.loadOnAppearProduct(): Product? = productId?.let(host::loadLocal)
