package com.garnevel.shelf.ui

import com.garnevel.shelf.net.ShelfTask

/** Bound reference to [ShelfViewModel.adoptClaimed]. */
internal fun inspectAdopter(model: ShelfViewModel): (List<ShelfTask>) -> Unit = model::adoptClaimed
