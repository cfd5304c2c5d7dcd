package com.garnevel.count.ui.count

import com.garnevel.core.model.Product

/** Create a product from a name and a code through the recorder. */
internal suspend fun createProductSnapshot(model: CountViewModel, name: String, code: String): Product =
    model.recorder.createProduct(name, code)
