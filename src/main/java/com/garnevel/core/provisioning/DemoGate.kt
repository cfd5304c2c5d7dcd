package com.garnevel.core.provisioning

/** Tenant status marking a seeded demo tenant (compared case-insensitively). */
const val SEEDED_TENANT_STATUS = "Seeded"

/**
 * Surrounding whitespace is ignored; a null status yields false, since a null receiver never
 * equals a non-null string.
 */
fun isSeededTenant(raw: String?): Boolean =
    raw?.trim().equals(SEEDED_TENANT_STATUS, ignoreCase = true)

/**
 * The demo sign-in is allowed only when [storeBuild] is false and the tenant is the seeded demo tenant.
 */
fun isDemoSignInAllowed(tenantStatus: String?, storeBuild: Boolean): Boolean =
    !storeBuild && isSeededTenant(tenantStatus)
