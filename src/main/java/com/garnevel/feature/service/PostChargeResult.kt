/*
 * Bundles the completed post-charge steps, package action results and optional rebook context.
 */
package com.garnevel.feature.service

data class PostChargeResult(val completed: List<PostChargeStep>, val packageResults: List<PackageActionResult>, val rebook: RebookContext?)
