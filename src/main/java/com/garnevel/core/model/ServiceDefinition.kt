/*
 * Immutable service settings for one product, linked by productId; every property has a default,
 * so a no-argument instance can be built.
 */
package com.garnevel.core.model

import java.util.UUID

data class ServiceDefinition(
    val serviceDefinitionId: UUID = EMPTY_UUID,
    val productId: UUID = EMPTY_UUID,
    val duration: Int = 0,
    val bufferTime: Int = 0,
    val color: String? = null,
    val skillTags: List<String> = emptyList(),
    val maxConcurrent: Int = 1,
    val isOnlineBookable: Boolean = false,
    val sortOrder: Int = 0,
)
