/*
 * Pushes the current online flag from the observed state into the shelf view model.
 */
package com.garnevel.shelf

import androidx.compose.runtime.State
import com.garnevel.shelf.ui.ShelfViewModel

suspend fun provisionedAppSetOnline(shelfVm: ShelfViewModel, onlineState: State<Boolean>) { shelfVm.setOnline(onlineState.value) }
