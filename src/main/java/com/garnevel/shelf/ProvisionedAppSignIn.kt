/*
 * Passes the signed-in employee's id and name to the shelf view model as a Me record, or reports
 * locked when the state holds null.
 */
package com.garnevel.shelf

import androidx.compose.runtime.State
import com.garnevel.core.stockops.session.ProvenEmployee
import com.garnevel.shelf.ui.Me
import com.garnevel.shelf.ui.ShelfViewModel

suspend fun provisionedAppSignIn(shelfVm: ShelfViewModel, signedInState: State<ProvenEmployee?>) { signedInState.value?.let({ me -> shelfVm.onSignedIn(Me(me.employeeId, me.name)) }) ?: shelfVm.onLocked() }
