/*
 * Suspending calls the controller uses to create a counter session for a store and device, read
 * its status, and cancel it.
 */
package com.garnevel.quickreceive

import com.garnevel.core.stockops.CounterSessionInvitation
import com.garnevel.core.stockops.CounterSessionSnapshot
import java.util.UUID

interface CounterReceiveGateway {
  suspend fun create(storeId: UUID, deviceLabel: String): CounterSessionInvitation

  suspend fun status(sessionId: UUID): CounterSessionSnapshot

  suspend fun cancel(sessionId: UUID)
}
