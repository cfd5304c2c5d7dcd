package com.garnevel.feature.service

/** Narrow seam over commission creation. */
interface FullCommissionActions {
  /**
   * Suspending form that returns the same result type as CommissionCoordinator.create.
   */
  suspend fun create(request: PostChargeRequest): CommissionCreationResult
}
