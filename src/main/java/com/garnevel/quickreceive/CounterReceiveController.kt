/*
 * Runs a counter receive session. open() asks the gateway for a session invitation, and tick(),
 * called repeatedly, either polls that session's status or replaces it shortly before it expires.
 * close() stops further work and cancels a session that is still open. Gateway calls run in
 * coroutines on the given scope, and results are published through the state flow. onDeliveryReady
 * fires once per delivery id when a session reaches Sent.
 */
package com.garnevel.quickreceive

import com.garnevel.core.stockops.CounterSessionState
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class CounterReceiveController(
  private val gateway: CounterReceiveGateway,
  private val storeId: UUID,
  private val deviceLabel: String,
  private val scope: CoroutineScope,
  private val onDeliveryReady: (UUID, UUID) -> Unit,
) {
  private val _state = MutableStateFlow(CounterReceiveState())
  val state: StateFlow<CounterReceiveState> = _state.asStateFlow()

  private var closed = false
  /**
   * Last delivery id handed to onDeliveryReady. It is cleared whenever a new invitation arrives,
   * so repeated polls of the same Sent session fire the callback only once.
   */
  private var openedDeliveryId: UUID? = null
  /**
   * Set before each create or status coroutine is launched and cleared when it finishes, so open
   * and tick start nothing new while one is pending.
   */
  private var requestRunning = false

  fun open() {
    if (closed || _state.value.invitation != null || requestRunning) {
      return
    }
    replaceSession(cancelCurrent = false)
  }

  fun tick(now: Instant = Instant.now()) {
    if (closed) {
      return
    }
    val current = _state.value
    val invitation = current.invitation ?: return
    if (requestRunning) {
      return
    }
    val state = current.snapshot?.state
    // A session that is still in progress is only polled; otherwise it is replaced once close to expiry.
    val inProgress = state != null && state != CounterSessionState.Waiting && state != CounterSessionState.Expired &&
      state != CounterSessionState.Cancelled
    // With expiry at T, a waiting or unpolled session is replaced from T minus 30 seconds onward;
    // the old session is cancelled first.
    if (!inProgress && !now.isBefore(invitation.expiresAt.minus(REFRESH_BEFORE_EXPIRY))) {
      replaceSession(cancelCurrent = true)
      return
    }
    poll(invitation.sessionId)
  }

  fun close() {
    closed = true
    _state.value.invitation?.let { invitation ->
      val state = _state.value.snapshot?.state
      // Sessions that were already sent, received, expired or cancelled are left alone. Any other
      // state, or no snapshot yet, gets a cancel whose errors are ignored.
      if (state !in setOf(
          CounterSessionState.Sent,
          CounterSessionState.Received,
          CounterSessionState.Expired,
          CounterSessionState.Cancelled,
        )
      ) {
        scope.launch { runCatching { gateway.cancel(invitation.sessionId) } }
      }
    }
  }

  private fun replaceSession(cancelCurrent: Boolean) {
    val previous = _state.value.invitation
    requestRunning = true
    _state.update { it.copy(isRequesting = true, errorMessage = null) }
    scope.launch {
      if (cancelCurrent && previous != null) {
        runCatching { gateway.cancel(previous.sessionId) }
      }
      runCatching { gateway.create(storeId, deviceLabel) }
        .onSuccess { invitation ->
          if (closed) {
            runCatching { gateway.cancel(invitation.sessionId) }
            _state.value = CounterReceiveState()
          } else {
            openedDeliveryId = null
            _state.value = CounterReceiveState(invitation = invitation)
          }
        }
        .onFailure { error ->
          _state.update { it.copy(isRequesting = false, errorMessage = error.message ?: "Counter session failed") }
        }
      requestRunning = false
    }
  }

  private fun poll(sessionId: UUID) {
    requestRunning = true
    scope.launch {
      runCatching { gateway.status(sessionId) }
        .onSuccess { snapshot ->
          if (closed) {
            // Once closed, snapshots are dropped and the callback never fires.
            return@onSuccess
          }
          _state.update { it.copy(snapshot = snapshot, errorMessage = null) }
          val connectionId = snapshot.connectionId
          val deliveryId = snapshot.delivery?.deliveryId
          // The callback needs the Sent state plus both a connection id and a delivery id.
          if (snapshot.state == CounterSessionState.Sent &&
            connectionId != null &&
            deliveryId != null &&
            openedDeliveryId != deliveryId
          ) {
            openedDeliveryId = deliveryId
            onDeliveryReady(connectionId, deliveryId)
          }
        }
        .onFailure { error ->
          _state.update { it.copy(errorMessage = error.message ?: "Counter session failed") }
        }
      requestRunning = false
    }
  }

  companion object {
    private val REFRESH_BEFORE_EXPIRY: Duration = Duration.ofSeconds(30)
  }
}
