package com.garnevel.core.model

/**
 * Lifecycle of a job.
 */
enum class JobStatus(override val cs: Int) : CsEnum {
    /**
     * Each cs is set explicitly, so reordering these constants keeps their cs values.
     */
    Quoted(0),
    InProgress(1),
    Ready(2)
}
