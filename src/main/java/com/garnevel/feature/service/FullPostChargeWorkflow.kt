package com.garnevel.feature.service

/** Error detail to show for a package action; empty when it was applied. */
internal fun PackageActionResult.actionableDetail(): String = when (this) {
  is PackageActionResult.PushFailed -> error ?: "service_package_push_failed"
  is PackageActionResult.Stale -> "service_package_stale"
  is PackageActionResult.Expired -> "service_package_expired"
  is PackageActionResult.Exhausted -> "service_package_exhausted"
  is PackageActionResult.Cancelled -> "service_package_cancelled"
  is PackageActionResult.NotFound -> "service_package_not_found"
  is PackageActionResult.Applied -> ""
}
