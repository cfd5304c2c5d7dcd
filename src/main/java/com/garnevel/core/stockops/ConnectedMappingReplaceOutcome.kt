package com.garnevel.core.stockops

/** Outcome for replace-mapping. */
enum class ConnectedMappingReplaceOutcome { Success, AuthRequired, Transient, Permanent, Malformed }
